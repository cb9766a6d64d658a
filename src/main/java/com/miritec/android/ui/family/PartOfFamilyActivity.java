/*
 * Presents a message screen whose title and body are format patterns filled from intent extras
 * (invitee first name, admin full name, admin first name), with a close link and a send button.
 * Send runs SendTask, which passes the user id, email and phone extras to lifeInterface.sendInvite
 * behind a progress dialog. On success the invite-sent screen is opened for result, and that
 * result decides whether this activity finishes and with which code. On failure the exception
 * message, or a generic server string, is toasted. A fresh task is made after each run so the
 * button can be pressed again.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class PartOfFamilyActivity extends BaseActivity
{
    private static final String LOG_TAG = "PartOfFamilyActivity";
    
    /**
     * Intent extra keys read in onCreate to fill the admin names into the message pattern.
     */
    public static final String EXTRA_ADMIN_FIRST = "com.miritec.ui.ADMIN_FIRST";
    public static final String EXTRA_ADMIN_FULL_NAME = "com.miritec.ui.ADMIN_FULL_NAME";
    
    /**
     * Single-use task; it is replaced in onPostExecute because an AsyncTask may be executed only
     * once.
     */
    private SendTask sendTask;
    

    @Override protected void onStart()
    {
        super.onStart();
        Metrics.event("add-fm-merge");
    }

    @Override protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle, R.layout.add_family_part_of_family);
        
        setBackTitle("Add Family Member");
        
        TextView closeBtn = (TextView) findViewById(R.id.btn_close);
        // Wraps the label's own text in u tags so it renders underlined like a link.
        closeBtn.setText(Html.fromHtml("<u>" + closeBtn.getText().toString() + "</u>"));
        closeBtn.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // Closing reports RESULT_OK to the caller, the same code returned after a sent
                // invite.
                setResult(Activity.RESULT_OK);
                finish();
                Metrics.event("add-fm-merge-cancel");
            }
        });
        
        View sendBtn = findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a task that has not started is run, so taps during a send are ignored,
                // though the metrics event is still logged for each tap. Extras are passed in the
                // order doInBackground reads them: user id, email, phone.
                if (sendTask.getStatus() == AsyncTask.Status.PENDING)
                    sendTask.execute(getIntent().getStringExtra("com.miritec.ui.USER_ID"), getIntent().getStringExtra("com.miritec.ui.EMAIL"), getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
                Metrics.event("add-fm-merge-send");
            }
            
        });
        
        TextView titleText = (TextView) findViewById(R.id.txt_title);
        // The layout's title text is used as a format pattern whose placeholder takes the
        // first-name extra.
        titleText.setText(String.format(titleText.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME")));
        
        TextView messageText = (TextView) findViewById(R.id.txt_message);
        // The message pattern receives three arguments in this order: invitee first name, admin
        // full name, admin first name.
        messageText.setText(String.format(messageText.getText().toString(), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"),
                getIntent().getStringExtra(EXTRA_ADMIN_FULL_NAME), getIntent().getStringExtra(EXTRA_ADMIN_FIRST)));
        
        // Created last; no click reaches the send listener before onCreate returns, so sendTask is
        // set by then.
        sendTask = new SendTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the invite-sent screen (request 110): RESULT_OK finishes this screen with
        // RESULT_OK, code 109 is passed up unchanged, and any other code leaves this screen open.
        if (resultCode == Activity.RESULT_OK)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (resultCode == 109) {
        	setResult(109);
            finish();
        }
    }
    
    private class SendTask extends AsyncTask<String, Void, Exception>
    {
        private ProgressDialog progressAlert;
        private String uid;
        private String email;
        private String phone;
    
        @Override protected void onPreExecute()
        {
            progressAlert = new ProgressDialog(PartOfFamilyActivity.this);
            progressAlert.setMessage("Sending invite...");
            progressAlert.show();
        }
        
        /**
         * Runs off the UI thread; any exception from sendInvite is caught and returned instead of
         * thrown, so onPostExecute can report it, and null means success.
         */
        @Override protected Exception doInBackground(String... params)
        {
            uid = params[0];
            email = params[1];
            phone = params[2];
            
            Exception exception = null;
            try
            {
                lifeInterface.sendInvite(uid, email, phone);
            }
            catch (Exception e)
            {
                exception = e;
                Log.e(LOG_TAG, "Could not send invite", e);
            }
            return exception;
        }
        
        @Override protected void onPostExecute(Exception error)
        {
            // Guarded so a dialog that is already closed is not dismissed again.
            if (progressAlert.isShowing())
                progressAlert.dismiss();
            
            if (error == null)
            {               
            	// The invite-sent screen is told not to show instructions; its result comes back
            	// through onActivityResult.
            	Intent i = createIntent(InviteSentActivity.class);
            	i.putExtra("com.miritec.ui.SHOW_INSTRUCTIONS", false);
                startActivityForResult(i, 110);
            }
            else
            {
                String errMsg = error.getMessage();
                // An exception with a null or empty message falls back to the generic server
                // failure string.
                if (TextUtils.isEmpty(errMsg))
                    errMsg = getString(R.string.server_fail);
    
                Toast toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
                toast.show();
            }
    
            // Replaces the finished task so the send button works again, for example after a
            // failed attempt.
            sendTask = new SendTask();
        }
    }
    
}
