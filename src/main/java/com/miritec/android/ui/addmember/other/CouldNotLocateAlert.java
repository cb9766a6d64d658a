/*
 * Shows why a family member could not be located and offers to close or retry. On create it clears
 * the member's located notification, picks one of two message layouts from a boolean extra, fills
 * that layout's text fields with the member's first name, and swaps it into the scroll view. Close
 * returns RESULT_OK. Try Again reopens the locating screen so it sends a fresh request, then ends
 * this one. Each resume records a metrics event.
 */
package com.miritec.android.ui.addmember.other;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Metrics;
import com.miritec.android.safetymap.service.Life360Service;

/**
 * The User cannot be located: Instant Update from "outside" of Life360
 * 
 * Incoming intents:
 * @extra com.miritec.ui.ODL_APP [ true ] - show the app message if true, the instant message otherwise
 */
public class CouldNotLocateAlert extends BaseFamilyMemberActivity {

    public static final String EXTRA_ODL_APP = "com.miritec.ui.ODL_APP";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.could_not_locate);

        // A result code other than RESULT_OK is set first, so leaving by Back or by Try Again does
        // not report RESULT_OK; only Close replaces it.
        setResult(105);

        ScrollView scrollMessage = (ScrollView)findViewById(R.id.scroll_message);
        
        // clear notification
        NotificationManager mNotificationMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is cancelled by the tag and id pair it was posted with, so the tag is
        // built from the service's prefix plus this member's uid.
        mNotificationMgr.cancel(Life360Service.NOTIFICATION_TAG_LOCATED_PREFIX + getUid(), Life360Service.NOTIFICATION_ID_LOCATED);

        View v;
        // A missing extra defaults to true, so the app variant is shown unless the caller passes
        // false.
        if (getIntent().getBooleanExtra(EXTRA_ODL_APP, true)) {
            v = getLayoutInflater().inflate(R.layout.could_not_locate_app, null);
            
            // Each resource string is used as a format pattern whose only argument is the member's
            // first name.
            String text = getString(R.string.odl_error_app_text);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_info)).setText(text);
            
            text = getString(R.string.odl_error_app_bullet1);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet1)).setText(text);
            
            text = getString(R.string.odl_error_app_bullet2);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet2)).setText(text);

            text = getString(R.string.odl_error_app_bullet3);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet3)).setText(text);
        }
        else {
            v = getLayoutInflater().inflate(R.layout.could_not_locate_instant, null);
            
            String text = getString(R.string.odl_error_instant_text);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_info)).setText(text);
            
            text = getString(R.string.odl_error_instant_bullet1);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet1)).setText(text);
            
            text = getString(R.string.odl_error_instant_bullet2);
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet2)).setText(text);

            text = getString(R.string.odl_error_instant_bullet3);
            // Only this bullet is parsed as HTML, and it is the only tappable message view;
            // tapping it opens the supported-carrier screen.
            text = String.format(text, getFirstName());
            ((TextView)v.findViewById(R.id.txt_bullet3)).setText(Html.fromHtml(text));
            v.findViewById(R.id.txt_bullet3).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(CouldNotLocateAlert.this, OtherPhoneSupportedCarrierAlert.class);
                    startActivity(i);
                }
            });
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Removing the transaction id leaves LocateUserAlert with a null id, which makes
                // it send a new startLocating request instead of only waiting for an earlier one.
                Intent i = createIntent(LocateUserAlert.class);
                i.removeExtra(LocateUserAlert.EXTRA_LOCATING);
                startActivity(i);
                finish();
            }
        });

        // A ScrollView may hold only one direct child, so the existing child is removed before the
        // inflated layout is added; adding a second child throws IllegalStateException.
        scrollMessage.removeAllViews();
        scrollMessage.addView(v);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.event("instant-could-not-locate");
    }
}
