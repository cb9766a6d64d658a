/*
 * Shows the confirmation screen after a check-in or an emergency alert has been sent. onCreate
 * picks the title, background and police-button behaviour from the intent's status type. Once the
 * base activity's service is available, onServiceConnected fills in the active family member's
 * address, accuracy and map. Two background tasks finish that work: one asks the service to
 * resolve the address and writes it into the location text, and the other fetches a map image,
 * draws the member at its centre and advances the view animator to show it.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

public class SuccessSentAlert extends BaseFamilyMemberActivity {

    private static final String LOG_CAT = "SuccessSentAlert";
    /**
     * Last known position of the active member, set in onServiceConnected; when it is null the map
     * and accuracy panels are hidden.
     */
    private Location location;
    private FamilyOverlay _overlayFamily = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.success_checkin_alert);

        // Status type from the launching intent; 2 selects the emergency layout, while any other
        // value or a missing extra (default 1) gives the "OK" check-in layout.
        int type = getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);

        final View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };

        // The close button may be absent from the layout, so its listener is attached only when
        // the view exists.
        View closeBtn = findViewById(R.id.btn_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(cancelListener);
        }

        TextView title = (TextView) findViewById(R.id.title);
        TextView checkinLabel = (TextView) findViewById(R.id.checkinLabel);
        View background = findViewById(R.id.background);

        Button btnCallPolice = (Button) findViewById(R.id.btnCallPolice);

        // Wraps the button's existing label in underline markup so it reads like a link; this runs
        // for both status types, though the non-emergency branch hides the button afterwards.
        btnCallPolice.setText(Html.fromHtml("<u>" + btnCallPolice.getText().toString() + "</u>"));

        // type 2 is an emergency alert
        if (2 == type) {
            title.setText("We sent a phone call, email and text message to your family");
            background.setBackgroundResource(R.drawable.panic_bg);
            checkinLabel.setVisibility(View.GONE);

            if (btnCallPolice != null) {
                btnCallPolice.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        // ACTION_DIAL opens the dialer with this number filled in and leaves
                        // placing the call to the user.
                        String phone = "911";

                        Intent i = new Intent();
                        String tempNumber = String.format("tel:%s", phone);
                        i.setAction(Intent.ACTION_DIAL);
                        i.setData(Uri.parse(tempNumber));
                        startActivity(i);

                    }
                });
            }
        } else {
            title.setText("We let your family know that you are OK!");
            checkinLabel.setText(R.string.success_checkin_label);
            // The label text is set, but the view stays hidden, as in the emergency branch.
            checkinLabel.setVisibility(View.GONE);
            if (btnCallPolice != null) {
                btnCallPolice.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onServiceConnected() {
        try {
            // Any exception here, including a null member, is caught below and only logged, so the
            // panels keep their layout state.
            FamilyMember familyMember = getService().getActiveFamilyMember();

            location = familyMember.getLocation();
            if (location == null) {
                findViewById(R.id.viewanim).setVisibility(View.GONE);
                findViewById(R.id.panel_accuracy).setVisibility(View.GONE);
            } else {
                // An address already stored on the member is shown at once; otherwise "Loading"
                // stays until UpdateAddressTask replaces it.
                if (familyMember.isAddressSpecified()) {
                    ((TextView) findViewById(R.id.location)).setText(familyMember.getAddress());
                } else {
                    ((TextView) findViewById(R.id.location)).setText("Loading");
                    UpdateAddressTask task = new UpdateAddressTask();
                    task.execute(familyMember.getUserID());
                }

                // getAccuracy is in metres, and multiplying by 3.28 converts it to feet: 10 m
                // gives 32.8, rounded to 33, before Utils.formatAccuracy turns it into text.
                int feet = Math.round(location.getAccuracy() * 3.28f);
                ((TextView) findViewById(R.id.accuracy)).setText(Utils.formatAccuracy(feet));

                // Coordinates are narrowed from double to float for the map request.
                UpdateMap updateMap = new UpdateMap(familyMember, (float) location.getLatitude(),
                        (float) location.getLongitude());
                updateMap.execute();
            }
        } catch (Exception e) {
            Log.e(LOG_CAT, "Could not retrieve family member", e);
        }
    }

    /**
     * Runs off the UI thread: asks the service to refresh the member's address, then rereads the
     * member so the new address is picked up. It returns "Address not found" when no address is
     * specified or any step throws, so onPostExecute gets a fallback text instead of nothing.
     */
    private class UpdateAddressTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String userId = strings[0];
            try {
                getService().updateAddress(userId);
                FamilyMember member = getService().getFamilyMember(userId);
                if (member.isAddressSpecified()) {
                    return member.getAddress();
                }
            } catch (Exception e) {
                Log.e(LOG_CAT, "Unable to update address", e);
            }

            return "Address not found";
        }

        @Override
        protected void onPostExecute(String address) {
            // An empty string leaves the current text in place.
            if (!TextUtils.isEmpty(address)) {
                ((TextView) findViewById(R.id.location)).setText(address);
            }
        }

    }

    /**
     * Loads a static map image for the member's coordinates in the background, then, on the UI
     * thread, composes the member's marker onto it.
     */
    private class UpdateMap extends AsyncTask<Void, Void, Bitmap> {
        private float latitude;
        private float longitude;
        private FamilyMember member;

        public UpdateMap(FamilyMember member, float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.member = member;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Fixed map arguments plus the screen density; a null result is handled in
            // onPostExecute.
            return StaticMaps.loadMap(latitude, longitude, 14, 280,
                    160, getResources().getDisplayMetrics().densityDpi);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {

                ImageView imageView = (ImageView) findViewById(R.id.checkinMapview);
                // The displayed bitmap is built by FamilyMemberDrawable.drawMemberAtCenter from
                // the map, a new FamilyPhotoCache and the member.
                imageView.setImageBitmap(FamilyMemberDrawable.drawMemberAtCenter(
                        SuccessSentAlert.this, bitmap, new FamilyPhotoCache(), member,
                        getResources().getDisplayMetrics().densityDpi));
            }

            // The animator advances to its next child even when no map was loaded, so the first
            // child is replaced either way.
            ViewAnimator viewAnimator = (ViewAnimator) SuccessSentAlert.this
                    .findViewById(R.id.viewanim);
            viewAnimator.showNext();
        }
    }
}
