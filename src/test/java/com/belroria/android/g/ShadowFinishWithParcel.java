package com.belroria.android.g;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's part when a screen finishes with a result: the result intent leaves the app as a
 * parcel at finish(), so what the screen does to its extras afterwards (ZoomCropActivity recycles
 * the bitmap it returns) no longer reaches the caller. Robolectric keeps the live intent instead.
 */
@Implements(Activity.class)
public class ShadowFinishWithParcel extends ShadowActivity {

    @Implementation
    @Override
    protected void finish() {
        Intent data = getResultIntent();
        if (data != null) {
            // The result is written to a parcel and read back as a new intent, so what the screen
            // does to the old intent after finish() is not seen by the caller.
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            // The parcel is rewound so createFromParcel reads from its first byte.
            parcel.setDataPosition(0);
            setResult(getResultCode(), Intent.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        super.finish();
    }
}
