/*
 * Lets the user pick which kind of phone a new family member has and routes to the matching next
 * step. The first two radio choices send an invite in the background through SendTask, using the
 * user id, email and phone taken from this activity's launch intent extras, and on success open
 * InviteSentActivity. The other two choices open a follow-up screen directly. Every follow-up
 * screen is started with NEXT_SCREEN, and an OK result from any of them finishes this screen with
 * OK too. Only one SendTask is held at a time, and it is replaced after each completion because an
 * AsyncTask instance can run only once.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.addmember.AddMemberNoteActivity;
import com.miritec.android.ui.addmember.other.OtherPhoneCongratulationsActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class ChoosePhoneActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "ChoosePhoneActivity";

    /**
     * Request code shared by every screen launched from here; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int NEXT_SCREEN = 0;

    /**
     * The PENDING status of this task is what stops a second send; onComplete swaps in a fresh
     * task so a later click can send again.
     */
    private SendTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.add_family_choose_phone);

        setBackTitle("Choose Phone");
        // Created before any click so the Continue listener can check its status on the first tap.
        sendTask = new SendTask();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attached in onResume rather than onCreate so it is restored when a child screen returns,
        // after the other and none branches cleared it.
        findViewById(R.id.btn_continue).setOnClickListener(
                new ContinueListener());

        Metrics.event("add-fm-choose");
    }

    @Override
    public void onBackPressed() {
        // Copies the launch extras into the cancel result, so the caller gets back what it passed
        // in, including an email replaced after a send.
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEXT_SCREEN) {
            // An OK from any follow-up screen closes this screen as well, passing OK up without
            // data.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (data != null) {
                // On a non-OK result that carries data, the child's extras are merged into this
                // activity's own intent and set as the pending result, but the screen stays open.
                Intent parent = getIntent();
                parent.putExtras(data);
                setResult(resultCode, data);
            }
        }
    }

    private class ContinueListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final RadioButton rbIPhone = (RadioButton) findViewById(R.id.rb_iphone);
            RadioButton rbAndroid = (RadioButton) findViewById(R.id.rb_android);
            RadioButton rbOther = (RadioButton) findViewById(R.id.rb_other);
            RadioButton rbNone = (RadioButton) findViewById(R.id.rb_nophone);

            if (rbIPhone.isChecked() || rbAndroid.isChecked()) {
                // A running or finished task is not PENDING, so taps during a send are ignored;
                // for example, a double tap starts only one invite.
                if (sendTask.getStatus() == AsyncTask.Status.PENDING) {
                    sendTask.execute(
                            getIntent().getStringExtra("com.miritec.ui.USER_ID"),
                            getIntent().getStringExtra("com.miritec.ui.EMAIL"),
                            getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
                }

                // Logged on every click of these options, even when no new send was started.
                Metrics.event("add-fm-choose-"
                        + (rbIPhone.isChecked() ? "iphone" : "android"));
            } else if (rbOther.isChecked()) {
                Intent intent = createIntent(OtherPhoneCongratulationsActivity.class);
                startActivityForResult(intent, NEXT_SCREEN);
                // Cleared so further taps cannot launch a second copy of the child screen before
                // it appears.
                findViewById(R.id.btn_continue).setOnClickListener(null);

                Metrics.event("add-fm-choose-other");
            } else if (rbNone.isChecked()) {
                Intent intent = createIntent(AddMemberNoteActivity.class);
                startActivityForResult(intent, NEXT_SCREEN);
                findViewById(R.id.btn_continue).setOnClickListener(null);

                Metrics.event("add-fm-choose-none");
            } else {

                // Nothing is checked, so the user is prompted with the member's first name inside
                // the message.
                String message = String.format(
                        "Please choose what type of phone %s has",
                        getFirstName());
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);

                toast.show();
            }
        }
    }

    private class SendTask extends ProgressAsyncTask<String, Void, Exception> {

        private String uid;
        private String email;
        private String phone;

        public SendTask() {
            super(ChoosePhoneActivity.this, "Sending invite...");
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Any exception from the service call is returned rather than thrown, so onComplete
            // tells success from failure by whether the result is null.
            Exception error = null;
            // Order must match the execute call in ContinueListener: user id, email, phone; the
            // fields keep them for onComplete.
            uid = params[0];
            email = params[1];
            phone = params[2];

            try {
                lifeInterface.sendInvite(uid, email, phone);
            } catch (Exception e) {
                error = e;
                Log.e(LOG_TAG, "Could not send invite", error);
            }

            return error;
        }

        @Override
        protected void onComplete(Exception error) {
            // If the activity is finishing, don't do anything
            if (!isFinishing()) {
                if (error == null) {
                    Intent intent = createIntent(InviteSentActivity.class);
                    
                    FamilyMember active = null;
                    try {
                        // Admin details are optional: with no service, no active member or a
                        // RemoteException, InviteSentActivity still starts but without these
                        // extras, so it shows its plain panel.
                        if (getService() != null) {
                            active = getService().getActiveFamilyMember();
                        }
                        if (active != null) {
                            intent.putExtra(
                                    "com.miritec.ui.SHOW_INSTRUCTIONS",
                                    active.isAdmin());
                            intent.putExtra(
                                    "com.miritec.ui.ADMIN_EMAIL",
                                    active.getEmail());
                        }
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not check admin status", e);
                    }

                    // Stores the email that was sent, so it is part of the extras returned on back
                    // press.
                    getIntent().putExtra(
                            "com.miritec.ui.EMAIL",
                            this.email);

                    startActivityForResult(intent, NEXT_SCREEN);
                } else {
                    String text = error.getMessage();

                    // Falls back to the generic server-failure text when the exception message is
                    // null or empty.
                    if (TextUtils.isEmpty(text)) {
                        text = getString(R.string.server_fail);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.show();
                    // After a failed send, keeps the attempted email in the intent so a retry from
                    // the Continue button sends it again.
                    getIntent().putExtra("com.miritec.ui.EMAIL", this.email);
                }
                
                // Re-arms the PENDING check after both success and failure; skipped when the
                // activity is finishing.
                sendTask = new SendTask();
            }
        }
    }
}
