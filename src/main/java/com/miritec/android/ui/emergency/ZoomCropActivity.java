/*
 * Lets the user crop a picture chosen elsewhere. The picture at the intent's data URI is loaded in
 * the background into a PannableImageView, the user pans and zooms it, and saving captures what
 * the view shows as a bitmap returned under EXT_IMG. onStart creates a new ReadImageTask and
 * onResume runs it only while it is still pending, so the load runs after each start rather than
 * on every resume. A load failure or cancel ends the activity with RESULT_CANCELED.
 */
package com.miritec.android.ui.emergency;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.FileNotFoundException;

public class ZoomCropActivity extends BaseActivity {

    public static final String EXT_IMG = "img_profile";
    private static final String LOG_TAG = "ZoomCropActivity";
    /**
     * The most the returned image's shorter side may be; FileProvider.loadBitmap reads the picture
     * at about that size.
     */
    private static final int MAX_SIZE = 200;

    /**
     * Reads the image at the intent's data URI, not at the URI passed to execute;
     * FileProvider.loadBitmap receives two separately opened streams of the same content.
     */
    private class ReadImageTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... arg0) {
            Bitmap bitmap = null;
            try {
                bitmap = FileProvider.loadBitmap(getContentResolver().openInputStream(
                        getIntent().getData()), getContentResolver().openInputStream(
                        getIntent().getData()));
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Could not load photo", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On failure the activity finishes with a canceled result, and a centred toast tells
            // the user.
            if (bitmap == null) {// error loading picture
                setResult(RESULT_CANCELED);
                finish();
                Toast toast = Toast
                        .makeText(getApplicationContext(), "Can't load picture", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // set to image view.
                PannableImageView iv = ((PannableImageView) findViewById(R.id.img));
                // setImage relies on the zoom controls that onCreate attached.
                iv.setImage(bitmap);
            }
        }
    }

    private ReadImageTask readImageTask;

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("profile-photo-upload");

        // An AsyncTask can run only once, so a task that has already started or finished is not
        // executed again.
        if (readImageTask != null && readImageTask.getStatus() == AsyncTask.Status.PENDING) {
            readImageTask.execute(getIntent().getData());
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.image_upload_screen);
        getWindow().setBackgroundDrawableResource(R.drawable.translucent_blue);
        PannableImageView image = (PannableImageView) findViewById(R.id.img);
        // Must happen before ReadImageTask.onPostExecute calls setImage, which uses the zoom
        // controller.
        image.setZoomControl((ZoomControls) findViewById(R.id.zoom));

        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PannableImageView image = ((PannableImageView) findViewById(R.id.img));
                // Captures exactly what the view shows, scaled down so that its shorter side is at
                // most MAX_SIZE: the image returned under EXT_IMG must fit in the result intent.
                float scale = Math.min(1f, MAX_SIZE / (float) Math.min(image.getWidth(), image.getHeight()));
                // A 400×300 view gives scale 200/300 ≈ 0.667 and a 267×200 bitmap, while a view
                // whose short side is 150 keeps scale 1.
                Bitmap bmp = Bitmap.createBitmap(Math.round(image.getWidth() * scale),
                        Math.round(image.getHeight() * scale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.scale(scale, scale);
                // The canvas scale shrinks the view's drawing, including its current matrix, into
                // the smaller bitmap.
                image.draw(canvas);
                // The result reuses the launching intent, so it also carries the original data URI
                // back.
                getIntent().putExtra(EXT_IMG, bmp);
                setResult(RESULT_OK, getIntent());
                finish();
                bmp.recycle();
            }
        });
        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        readImageTask = new ReadImageTask();
    }
}
