package com.miritec.android.data.family;
parcelable FamilyMember;
