/*
 * Shows one chat message from the launching intent in a light-themed dialog, built once the
 * service connects; the sender's first name comes from the service. For a message with a location,
 * a static map and a reverse-geocoded address are each fetched by their own AsyncTask. Each task
 * writes into the dialog only while the dialog field is still set. Dismissing the dialog clears
 * that field and finishes the activity, which is how late task results get dropped. A message
 * without a location hides the map and location rows and may show its source instead.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.miritec.android.communication.http.requests.StaticMaps;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity to display a Life360 message.
 */
public class MessageViewActivity extends BaseActivity {
    private static final String LOG_TAG =  "MessageViewActivity";
    public static final String EXTRA_MESSAGE = "com.miritec.ui.MESSAGE";


    private AlertDialog dialog;

    @Override
    public void onServiceConnected() {
        // Builds the dialog only when none exists, so a repeated connection callback does not
        // stack a second dialog.
        if (dialog == null) {
            ContextWrapper ctx = new ContextThemeWrapper(this, android.R.style.Theme_Light);

            ChatMessage msg = (ChatMessage) getIntent().getParcelableExtra(EXTRA_MESSAGE);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            FamilyMember member;
            try {
                // If the service call fails, the activity finishes without showing anything.
                member = getService().getFamilyMember(msg.senderUserId);
            } catch (RemoteException e1) {
                Log.e(LOG_TAG, "Could not load family mmeber", e1);
                finish();
                return;
            }

            builder.setTitle("Message Details");
            builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            View lay = getLayoutInflater().inflate(R.layout.message_view, null);
            TextView nameView = (TextView)lay.findViewById(R.id.txt_sender);
            nameView.setText(member.firstName);
            TextView msgText = (TextView)lay.findViewById(R.id.txt_message);
            msgText.setText(msg.message);

            builder.setView(lay);
            dialog = builder.create();
            // Clearing the field here is what tells both tasks that their results are no longer
            // wanted.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    MessageViewActivity.this.dialog = null;
                    finish();
                }
            });
            dialog.show();

            if (msg.getLocation() != null) {
                // Coordinates are narrowed to float for the map request.
                UpdateMap um = new UpdateMap(member, (float) msg.getLocation().getLatitude(), (float)msg.getLocation().getLongitude());
                um.execute();
                TextView text = (TextView)lay.findViewById(R.id.txt_address);
                // A stored address is shown at once; otherwise a placeholder stays until the
                // geocoding task replaces it.
                if (msg.isAddressSpecified()) {
                    text.setText(msg.getAddress1()+"\n"+msg.getAddress2());
                } else {
                    text.setText("Loading...");
                    UpdateAddressTask ad = new UpdateAddressTask();
                    ad.execute(msg);
                }

                text = (TextView)lay.findViewById(R.id.txt_accuracy);
                // Accuracy is scaled by 3.28 and truncated before formatting, e.g. 10.0 becomes
                // 32.8 and then 32.
                text.setText(Utils.formatAccuracy((int)(msg.getLocation().getAccuracy() * 3.28f)));

                text = (TextView)lay.findViewById(R.id.txt_latlong);
                // Six decimals each, e.g. 51.5 and -0.12 print as 51.500000/-0.120000.
                text.setText(String.format("%.6f/%.6f", msg.getLocation().getLatitude(), msg.getLocation().getLongitude()));
                text = (TextView)lay.findViewById(R.id.txt_source);
                text.setVisibility(View.GONE);
            } else {
                // Without a location, the map animator and every address, accuracy and lat/long
                // row are hidden.
                lay.findViewById(R.id.viewanim).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_title_address).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_address).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_title_accuracy).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_accuracy).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_title_latlong).setVisibility(View.GONE);
                lay.findViewById(R.id.txt_latlong).setVisibility(View.GONE);
                TextView tv = (TextView)lay.findViewById(R.id.txt_source);
                if (!TextUtils.isEmpty(msg.source)) {
                    // The layout's own text for this view serves as a format template, with the
                    // source filled in.
                    tv.setText(String.format(tv.getText().toString(), msg.source));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            // Prepare the message date
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(msg.timestamp);
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(System.currentTimeMillis());
            TextView cal = (TextView)lay.findViewById(R.id.txt_time);
            // Today means under 24 hours old, not the same calendar day, e.g. a message from 23:00
            // viewed at 10:00 next morning is labelled Today, while one 25 hours old gets the
            // weekday form; a future timestamp gives a negative gap and also counts as Today.
            if (d.getTimeInMillis() - c.getTimeInMillis() < 24*3600*1000L) {
                SimpleDateFormat sdf = new SimpleDateFormat("'Today' hh:mm aa");
                cal.setText(sdf.format(c.getTime()));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEEEE, MMMMM dd h:mm aa");
                cal.setText(sdf.format(c.getTime()));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A metrics event is recorded on every start, not once per message.
        Metrics.event("message-view");
    }

    /**
     * Runs GeocoderHelper.ensureAddress on the message off the UI thread, then reads the address
     * fields from that same object.
     */
    private class UpdateAddressTask extends AsyncTask<ChatMessage, Void, ChatMessage> {
        @Override
        protected ChatMessage doInBackground(ChatMessage... params) {
            GeocoderHelper.ensureAddress(MessageViewActivity.this, params[0]);
            return params[0];
        }

        protected void onPostExecute(ChatMessage result) {
            // Skips the update once the dialog is dismissed or hidden.
            if (dialog != null && dialog.isShowing()) {
                TextView text = (TextView)dialog.findViewById(R.id.txt_address);
                // An address still missing after the lookup shows a failure text in place of the
                // placeholder.
                if (result.isAddressSpecified()) {
                    text.setText(result.getAddress1()+"\n"+result.getAddress2());
                } else {
                    text.setText("Could not get location");
                }
            }
        }
    }


    /**
     * Loads a static map image around the message location in the background and, back on the UI
     * thread, draws the sender at its centre.
     */
    private class UpdateMap extends AsyncTask<Void, Void, Bitmap> {
        private float latitude, longitude;
        private FamilyMember member;

        public UpdateMap(FamilyMember member, float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.member = member;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {

            // Defaults of 280 by 160 apply when the dialog is gone, or when the animator has not
            // been laid out and reports 0 for a side.
            int width = 280;
            int height = 160;
            AlertDialog shown = dialog;
            ViewAnimator va = shown != null ? (ViewAnimator)shown.findViewById(R.id.viewanim) : null;
            if (va != null) {
                width = va.getWidth();
                if (width == 0) width = 280;
                height = va.getHeight();
                if (height == 0) height = 160;
            }

            // Requests zoom level 14 and passes the screen density along with the size.
            return StaticMaps.loadMap(latitude, longitude, 14, width, height, getResources().getDisplayMetrics().densityDpi);
        }

        protected void onPostExecute(Bitmap bmp) {
            // If the dialog has been dismissed, the bitmap is simply dropped.
            if (dialog != null) {
                if (bmp != null) {
                    ImageView img = ((ImageView)dialog.findViewById(R.id.mapview));
                    // A new, empty photo cache is passed for each draw, so nothing cached by the
                    // activity is reused.
                    img.setImageBitmap(FamilyMemberDrawable.drawMemberAtCenter(MessageViewActivity.this, bmp, new FamilyPhotoCache(), member, getResources().getDisplayMetrics().densityDpi));
                } else {
                    Toast toast = Toast.makeText(MessageViewActivity.this, "Failed to load map", Toast.LENGTH_LONG);
                    toast.show();
                }

                ViewAnimator va = (ViewAnimator)dialog.findViewById(R.id.viewanim);
                // Advances the animator to its next child in both outcomes, after a failure as
                // well as a success.
                va.showNext();
            }
        }
    }
}
