package com.miritec.android.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.miritec.android.utils.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo cache serves the files the sync writes, and nothing for a member without one.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyPhotoCacheTest {

    @Test
    public void servesWrittenPhotosAndNullForAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FamilyPhotoCache cache = new FamilyPhotoCache();
        // A null id gives null rather than throwing.
        assertNull(cache.getFamilyPhoto(context, null));
        // No file has been written for u1 yet.
        assertNull(cache.getFamilyPhoto(context, "u1"));

        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The photo is written to the path getPhotoFile gives, which is where the cache reads
        // from.
        FileProvider.writeBmpToFile(context, photo, FileProvider.getPhotoFile(context, "u1"));
        // The earlier miss for u1 is not remembered: the written file is served now.
        Bitmap served = cache.getFamilyPhoto(context, "u1");
        assertNotNull(served);
        // Width 8 shows the written bitmap came back unscaled.
        assertEquals(8, served.getWidth());
    }
}
