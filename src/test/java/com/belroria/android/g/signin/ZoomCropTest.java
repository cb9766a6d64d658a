package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.emergency.ZoomCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo crop that account creation opens for a picked picture: Save returns what the view
 * shows (the picture scaled to fill it, centred), scaled down to 200 px on its shorter side;
 * Cancel and a picture that can't be read return nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomCropTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.bindRealService();
    }

    private ZoomCropActivity open(Uri picture) {
        return AppHost.launch(new Intent(app, ZoomCropActivity.class).setData(picture));
    }

    @Test
    public void saveReturnsTheCentreOfThePictureSmallEnoughForTheResultIntent() throws IOException {
        // 60x40: green left edge, red middle, blue right edge; the square view shows the middle
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 8; x++) {
                picture.setPixel(x, y, Color.GREEN);
                picture.setPixel(59 - x, y, Color.BLUE);
            }
        }
        ZoomCropActivity crop = open(file(picture, "picture.png"));
        View image = crop.findViewById(R.id.img);
        AppHost.waitUntil("the picture", 10000, () -> ((ImageView) image).getDrawable() != null);
        tap(crop, R.id.bt_save);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap cropped = shadowOf(crop).getResultIntent().getParcelableExtra(ZoomCropActivity.EXT_IMG);
        // the view's shape, its shorter side scaled down to 200 px
        assertTrue(Math.min(image.getWidth(), image.getHeight()) > 200);
        assertEquals(200, Math.min(cropped.getWidth(), cropped.getHeight()));
        assertEquals((float) image.getWidth() / image.getHeight(), (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
        int middle = cropped.getHeight() / 2;
        assertEquals(Color.RED, cropped.getPixel(2, middle));
        assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() - 3, middle));
    }

    @Test
    public void cancelReturnsNothing() throws IOException {
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        ZoomCropActivity crop = open(file(picture, "picture.png"));
        tap(crop, R.id.bt_cancel);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void aPictureThatCannotBeReadIsRefused() {
        ZoomCropActivity crop = open(Uri.fromFile(new File(app.getCacheDir(), "missing.png")));

        assertEquals("Can't load picture", toast());
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    private Uri file(Bitmap bitmap, String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
