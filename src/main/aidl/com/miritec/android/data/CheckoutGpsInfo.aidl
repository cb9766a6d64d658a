package com.miritec.android.data;
parcelable CheckoutGpsInfo;
