/*
 * Shows one offender's name, birth date, address, description and charges, taken from the Offender
 * parcelled into the launching intent under EXTRA_OFFENDER. onCreate reads the offender and fills
 * the views, using a default avatar. Each onStart runs a DownloadInfoTask off the UI thread: it
 * fetches full person info when the charges are missing, downloads the photo, then refreshes the
 * views. The close button finishes the activity. When the "offender_off_shown" setting is false,
 * it first shows an OffenderOffAlert and waits for that alert to be dismissed.
 */
package com.miritec.android.ui.alerts;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.OffenderOffAlert;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.IOException;

public class OffenderAlert extends BaseActivity {

    public static final String EXTRA_OFFENDER = "com.miritec.ui.offender";
    private static final String LOG_TAG = "OffenderAlert";

    private Offender offender = null;
    private DownloadInfoTask task = null;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.offender_alert);
        offender = getIntent().getParcelableExtra(EXTRA_OFFENDER);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Metrics.event("offender");
        // A new task is created on each onStart, since an AsyncTask instance runs only once and
        // onStart runs again whenever the activity returns to the foreground.
        task = new DownloadInfoTask();
        task.execute();
    }

    void initUI() {

        new ContextThemeWrapper(this, android.R.style.Theme_Light);

        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        int height = display.getHeight();

        final float popUpW = Integer.valueOf(height).floatValue() * .5f;

        Button closeButton = ((Button) findViewById(R.id.close_btn));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The setting defaults to false, so the extra alert appears until something stores
                // true under that key.
                if (!SettingsProvider.getBoolean(OffenderAlert.this, "offender_off_shown", false)) {

                    OffenderOffAlert offAlert = new OffenderOffAlert(OffenderAlert.this);
                    offAlert.show();
                    offAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });

                } else {
                    finish();
                }
            }
        });

        ((ImageView) findViewById(R.id.offender_photo)).setImageResource(R.drawable.popup_default_avatar);

        updateTextViews();

    }

    void updateTextViews() {

        // Without an offender or its person info, the views keep their layout contents.
        if (offender != null && offender.getPersonInfo() != null) {

            ((TextView) findViewById(R.id.dob)).setText(offender.getPersonInfo().dob);
            ((TextView) findViewById(R.id.full_name)).setText(offender.getPersonInfo().fullName);

            // An empty first address line is hidden rather than left blank.
            if (TextUtils.isEmpty(offender.getAddress1())) {
                ((TextView) findViewById(R.id.address_str1)).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.address_str1)).setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.address_str1)).setText(offender.getAddress1());
            ((TextView) findViewById(R.id.address_str2)).setText(offender.getAddress2());

            // Gender, race and height joined with a comma and a space.
            String description = String.format("%s, %s, %s", offender.getPersonInfo().gender,
                    offender.getPersonInfo().race, offender.getPersonInfo().height);
            ((TextView) findViewById(R.id.description)).setText(description);
            ((TextView) findViewById(R.id.charges)).setText(offender.getPersonInfo().offence);

        }

    }

    public class DownloadInfoTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

            // Cancelling here makes doInBackground return null at once, and AsyncTask skips
            // onPostExecute for a cancelled task.
            if (isFinishing()) {
                cancel(true);
            } else {
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            if (isCancelled() || offender == null || offender.getPersonInfo() == null) {
                return null;
            }

            // Passed as both the width and the height to downloadFile.
            int photoSize = 70;

            // An empty offence field is treated as a sign that full details are absent, so the
            // full record is loaded; a null result keeps the current info.
            if (TextUtils.isEmpty(offender.getPersonInfo().offence)) {
                Log.v(LOG_TAG, "doInBackground offender._uid - " + offender._uid);
                OffenderInfo info = LoadOffenders.getOffenderInfo(OffenderAlert.this, offender._uid);
                if (info != null) {
                    offender.setPersonInfo(info);
                }
            }

            Bitmap bitmap = null;
            // The photo file name is derived from the lowercased uid, so each offender maps to one
            // file.
            offender.getPersonInfo().photoFile = FileProvider.getPhotoFile(OffenderAlert.this,
                    "_offender" + offender._uid.toLowerCase());
            try {
                bitmap = FileProvider.downloadFile(offender.getPersonInfo().photoLocation, true,
                        OffenderAlert.this, photoSize, photoSize, offender.getPersonInfo().photoFile);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not download offender picture", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Results arriving after the activity started finishing are not applied.
            if (!isFinishing()) {
                Drawable drawable;
                // Without a downloaded photo the default avatar is set; otherwise the bitmap is
                // shown through a RoundRectDrawable.
                if (result == null) {
                    drawable = getResources().getDrawable(R.drawable.popup_default_avatar);
                } else {
                    drawable = new RoundRectDrawable(result, 13.0f);
                }

                ((ImageView) findViewById(R.id.offender_photo)).setImageDrawable(drawable);

                // Text is refreshed because the background step may have replaced the person info.
                updateTextViews();

                // The progress view made visible in onPreExecute is hidden once the result is
                // applied.
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
    }
}
