/*
 * Drives the troubleshooting screen for a family member whose location has gone stale. onCreate
 * inflates the guide layout, disables the send-instructions button and calls updateUI, which links
 * the four guide sections to their help activities. onServiceConnected then fills the
 * member-specific text, builds the avatar, links to the member's preferences and enables the
 * button. The button runs SendStaleLocationEmailTask, whose result becomes a metrics event and a
 * centered toast.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

public class TroubleshootingStaleLocationActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "TroubleshootingStaleLocationActivity";

    /**
     * A new cache is created on each onServiceConnected call and is used only there to look up the
     * member's photo.
     */
    private FamilyPhotoCache photoCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.stale_location_troubleshooting_guide);


        setBackTitle("Troubleshoot - Reconnect Family Member");

        final Button sendInstructionsButton = (Button) findViewById(R.id.sendInstructionsBtn);
        // The button stays disabled until onServiceConnected enables it and attaches its click
        // handler, so the email task cannot start before that callback has run.
        sendInstructionsButton.setEnabled(false);


        updateUI();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-running updateUI only resets the second status line and the section listeners. Member
        // text and the avatar are refreshed only by onServiceConnected.
        updateUI();
    }


    /**
     * Override of the base activity's service callback. It enables the send button and builds
     * every member-dependent view from getFamilyMember(). Each format string below receives
     * fm.firstName as its only argument.
     */
    @Override
    public void onServiceConnected() {
        final Button sendInstructionsButton = (Button) findViewById(R.id.sendInstructionsBtn);
        sendInstructionsButton.setEnabled(true);


        final FamilyMember fm = getFamilyMember();


        final TextView firstLineTxt = (TextView) findViewById(R.id.connection_status_line1);
        String line1text = String.format(getString(R.string.member_view_connection_has_been_lost_line1), fm.firstName);
        firstLineTxt.setText(line1text);


        final TextView hintTxt = (TextView) findViewById(R.id.send_instructions);
        line1text = String.format(getString(R.string.troubleshooting_guide_view_send_instructions_question), fm.firstName);
        hintTxt.setText(line1text);


        final TextView viewThisPersonTxt = (TextView) findViewById(R.id.txt_view_this_person);
        final String viewThisPerson = String.format(getString(R.string.member_view_view_this_person), fm.firstName);
        // The name is underlined and colored blue so it reads as a link. Tapping it opens
        // MemberPreferencesActivity with the member under the "com.miritec.ui.FAMILY_MEMBER"
        // extra, the same intent the profile row below builds.
        viewThisPersonTxt.setText(Html.fromHtml("<u>"+viewThisPerson+"</u>"));
        viewThisPersonTxt.setTextColor(Color.BLUE);
        viewThisPersonTxt.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), MemberPreferencesActivity.class);
                        i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
                        startActivity(i);
                    }
                }
        );


        photoCache = new FamilyPhotoCache();
        ImageView iconImageView = (ImageView)findViewById(R.id.img_avatar);
        iconImageView.setBackgroundColor(0);


        // The size is 50 dp converted to pixels by display density, so density 2.0 gives a 100x100
        // px view. The margins are passed as raw pixels.
        LinearLayout.LayoutParams laparam = new LinearLayout.LayoutParams(
                (int)(50 * iconImageView.getResources().getDisplayMetrics().density),
                (int)(50 * iconImageView.getResources().getDisplayMetrics().density));
        laparam.setMargins(4, 2, 4, 4);
        iconImageView.setLayoutParams(laparam);
        iconImageView.setTag(fm.uid);


        // Set the image for the user
        Drawable d = null;
        // These bounds are 50 unscaled units, unlike the density-scaled view size above, and are
        // applied only to the cached-photo drawable.
        Rect bounds = new Rect(0, 0, 50, 50);
        Bitmap b = photoCache.getFamilyPhoto(this, fm.uid);


        // If the cache has a bitmap use that
        if (b != null) {
            d = new RoundRectDrawable(b, 8);
            d.setBounds(bounds);
        }


        // With no cached photo, the member_photo placeholder is layered with a TitleDrawable of
        // the first name. The name is drawn in black anti-aliased sans-serif at 10 times density,
        // which is 20 px at density 2.0.
        if (d == null) {
            d = iconImageView.getResources().getDrawable(R.drawable.member_photo);
            String title = fm.firstName;
            TextPaint p = new TextPaint();
            p.setColor(Color.BLACK);
            p.setTextSize(10 * iconImageView.getResources().getDisplayMetrics().density);
            p.setTypeface(Typeface.SANS_SERIF);
            p.setAntiAlias(true);
            p.setSubpixelText(true);
            Drawable name = new TitleDrawable(title, p);
            d = new LayerDrawable(new Drawable[]{d, name});
        }


        // The drawable from either branch becomes the bottom layer, and a BadgeDrawable for the
        // member is drawn over it, so the badge shows in both cases.
        d = new LayerDrawable(new Drawable[] {
                d, new BadgeDrawable(TroubleshootingStaleLocationActivity.this, fm)  } );


        iconImageView.setBackgroundDrawable(d);


        // Show the rounded photo on top when one was cached
        if (b != null) {
            // A cached photo is also set as the foreground image after
            // Utils.getRoundedCornerBitmap, so it sits above the background layers. Without a
            // cached photo, only the placeholder background shows.
            b = Utils.getRoundedCornerBitmap(b, true);
            iconImageView.setImageBitmap(b);
        }


        View vtpll = findViewById(R.id.viewThisPersonProfileLinearLayout);
        vtpll.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), MemberPreferencesActivity.class);
                        i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
                        startActivity(i);
                    }
                }
        );


        // The uid is copied into a final local so the anonymous listener can capture it. Each
        // press creates and executes a new SendStaleLocationEmailTask instance.
        final String uid = fm.uid;
        sendInstructionsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Metrics.event("StaleLocation-SendInstructions");


                        SendStaleLocationEmailTask task = new SendStaleLocationEmailTask(uid);
                        task.execute();
                    }
                }
        );
    }


    /**
     * Sets the second connection-status line and gives each of the four guide sections a listener.
     * Each listener opens its help activity via createIntent and then passes a section-specific
     * tag to Metrics.event. Calling this again replaces the listeners rather than adding more.
     */
    private void updateUI() {
        TextView line2 = (TextView) findViewById(R.id.connection_status_line2);
        line2.setText(getString(R.string.member_view_connection_has_been_lost_line2));


        LinearLayout ctb = (LinearLayout) findViewById(R.id.check_the_basics_layout);
        ctb.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = createIntent(CheckTheBasicsActivity.class);
                        startActivity(intent);


                        Metrics.event("StaleLocation-CheckTheBasics");
                    }
                }
        );


        LinearLayout cps = (LinearLayout) findViewById(R.id.confirm_proper_settings_layout);
        cps.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = createIntent(ConfirmProperSettingsActivity.class);
                        startActivity(intent);


                        Metrics.event("StaleLocation-ConfirmProperSettings");
                    }
                }
        );


        LinearLayout rari = (LinearLayout) findViewById(R.id.restart_and_reinstall_layout);
        rari.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = createIntent(RestartAndReinstallActivity.class);
                        startActivity(intent);


                        Metrics.event("StaleLocation-RestartReinstall");
                    }
                }
        );


        LinearLayout csl = (LinearLayout) findViewById(R.id.contact_support_layout);
        csl.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = createIntent(ContactSupportActivity.class);
                        startActivity(intent);


                        Metrics.event("StaleLocation-ContactSupport");
                    }
                }
        );
    }




    /**
     * Sends the stale-location instructions off the UI thread. It passes this activity and the
     * "Sending email..." message to ProgressAsyncTask.
     */
    private class SendStaleLocationEmailTask extends ProgressAsyncTask<Void, Void, Exception> {
        private final String userId;


        public SendStaleLocationEmailTask(String userId) {
            super(TroubleshootingStaleLocationActivity.this, "Sending email...");
            this.userId = userId;
        }


        @Override
        protected Exception doInBackground(Void... arg) {
            try {
                lifeInterface.sendStaleLocationInstructions(userId);
                return null;
            } catch (Exception e) {
                return e;
            }
        }


        @Override
        protected void onComplete(Exception result) {
            // A null result logs the success event and shows a fixed confirmation. Otherwise the
            // fail event is logged and the toast shows the exception's message, centered, for the
            // long duration.
            if (result == null) {
                Metrics.event("StaleLocation-SendInstructionsSuccess");
            } else {
                Metrics.event("StaleLocation-SendInstructionsFail");
            }


            String toastText = result == null ? "Your email was sent successfully" : result.getMessage();
            Toast toast = Toast.makeText(TroubleshootingStaleLocationActivity.this, toastText, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
