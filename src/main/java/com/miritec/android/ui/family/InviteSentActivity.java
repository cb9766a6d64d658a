/*
 * Confirmation screen shown after an invite is sent or a member is saved, with texts and buttons
 * chosen by the launch intent's REQUEST_CODE extra. A value of 10 or a missing extra gives the
 * "Member Added" title and shows the add-another button, while any other value gives "Member
 * Updated" and hides that button. The done link shows the settings text only for 10 and the map
 * text otherwise. SHOW_INSTRUCTIONS, set by ChoosePhoneActivity for an admin, chooses the
 * instructions panel over the plain one and fills FIRST_NAME and ADMIN_EMAIL into layout texts
 * used as format templates.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.Log;

public class InviteSentActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "InviteSentActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.add_family_invite_sent);
        if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
            // hasExtra was checked first, so the RESULT_CANCELED default never applies; any value
            // other than 10 counts as an update.
            int requestCode = getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", RESULT_CANCELED);
            if (requestCode == 10) {
                setBackTitle("Member Added");
            } else {
                setBackTitle("Member Updated");
            }
        } else {
            setBackTitle("Member Added");
        }
        setTitle(R.string.add_family_droid_email);

        TextView txtDone = (TextView) findViewById(R.id.txt_link_gomap);
        if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
            int requestCode = getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", RESULT_CANCELED);
            if (requestCode == 10) {
                txtDone.setText(Html.fromHtml(getString(R.string.add_family_done_goto_settings)));
            } else {
                txtDone.setText(Html.fromHtml(getString(R.string.add_family_done_goto_map)));
            }
        } else {
            txtDone.setText(Html.fromHtml(getString(R.string.add_family_done_goto_map)));
        }

        if (getIntent().getBooleanExtra("com.miritec.ui.SHOW_INSTRUCTIONS", false)) {

            LinearLayout panelLayout = (LinearLayout) findViewById(R.id.panel_instructions);
            // With instructions requested, the panel is hidden only when REQUEST_CODE is present
            // and is not 10.
            if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
                int requestCode = getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", RESULT_CANCELED);
                if (requestCode == 10) {
                    panelLayout.setVisibility(View.VISIBLE);
                } else {
                    panelLayout.setVisibility(View.GONE);
                }
            } else {
                panelLayout.setVisibility(View.VISIBLE);
            }


            TextView txtTitle2 = (TextView) findViewById(R.id.txt_title2);
            // The layout text itself is the format template, so it needs a %s; a missing
            // FIRST_NAME formats as the text "null".
            txtTitle2.setText(String.format(txtTitle2.getText().toString(),
                    getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
            txtTitle2.setVisibility(View.VISIBLE);

            TextView txtBullet1 = (TextView) findViewById(R.id.txt_bullet1);
            txtBullet1.setText(Html.fromHtml(String.format(
                    txtBullet1.getText().toString(),
                    getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"))));

            TextView txtBullet2 = (TextView) findViewById(R.id.txt_bullet2);
            // ADMIN_EMAIL is only present when the sender found an active member, and it is
            // inserted into HTML-formatted text.
            txtBullet2.setText(Html.fromHtml(String.format(
                    txtBullet2.getText().toString(),
                    getIntent().getStringExtra("com.miritec.ui.ADMIN_EMAIL"))));

        } else {
            // Without instructions, only the plain panel is made visible, with the first name
            // filled into its title.
            findViewById(R.id.panel_plain).setVisibility(View.VISIBLE);

            TextView txtTitle1 = (TextView) findViewById(R.id.txt_title1);
            txtTitle1.setText(String.format(txtTitle1.getText().toString(),
                    getIntent().getStringExtra(
                            "com.miritec.ui.FIRST_NAME")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set in onResume; the button's visibility follows the same REQUEST_CODE
        // rule as the title.
        findViewById(R.id.txt_link_gomap).setOnClickListener(new ExitListener());
        if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE")) {
            int requestCode = getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", RESULT_CANCELED);
            if (requestCode == 10) {
                findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_add).setOnClickListener(new AddAnotherListener());
            } else {
                findViewById(R.id.btn_add).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add).setOnClickListener(new AddAnotherListener());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result closes this screen and forwards OK, whatever the request code; other
        // results leave it showing.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as done: it reports RESULT_OK rather than a cancel, so callers close just as
        // they do for the done link.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(LOG_TAG, "back button pressed");
            setResult(RESULT_OK);
            finish();

            findViewById(R.id.txt_link_gomap).setOnClickListener(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ExitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();

            findViewById(R.id.txt_link_gomap).setOnClickListener(null);
        }
    }

    private class AddAnotherListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 109 is a custom result code, different from RESULT_OK and RESULT_CANCELED; because
            // it carries no data, ChoosePhoneActivity's onActivityResult neither finishes nor sets
            // a result for it.
            setResult(109);
            finish();

            // Cleared after finish so later taps during the closing animation are ignored.
            findViewById(R.id.btn_add).setOnClickListener(null);
        }
    }
    
}
