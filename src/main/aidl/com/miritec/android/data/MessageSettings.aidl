package com.miritec.android.data;
parcelable MessageSettings;
