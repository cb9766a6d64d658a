package com.miritec.android.data;
parcelable HistoryRecord;
