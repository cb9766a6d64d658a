/*
 * Shows the user that a family invite was found for their email or id, using the admin names,
 * invite date and email or id that LoginActivity puts in the launching intent. Continue posts a
 * resend request in a background task; on success the invite-sent screen opens, and on failure the
 * server message is toasted and this screen closes. The create-account link opens account creation
 * instead. Both click listeners are removed after one tap and set again in onResume. Any child
 * screen that returns RESULT_OK makes this screen finish with RESULT_OK as well.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.family.InviteSentActivity;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFoundActivity extends BaseActivity
{
    private final static String LOG_TAG = "InviteFoundActivity";

    /**
     * Holds a task that has not yet run whenever Continue can start it; onComplete swaps in a
     * fresh one, because an AsyncTask can be executed only once.
     */
    private ResendInviteTask resendTask;

    private class CreateAccountListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent i = createIntent(CreateAccountActivity.class);
            startActivityForResult(i, 100);
            TextView text = (TextView) findViewById(R.id.txt_link_create);
            // Dropping the listener stops a second tap from opening another account screen;
            // onResume attaches a new one when this screen shows again.
            text.setOnClickListener(null);
        }
    }

    private class ContinueListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Executing an AsyncTask that is running or finished throws IllegalStateException, so
            // a tap while a resend is in flight does nothing.
            if(resendTask.getStatus() == AsyncTask.Status.PENDING)
            {
                String emailOrId = getIntent().getStringExtra(LoginActivity.EXTRA_EMAILORID);
                resendTask.execute(emailOrId);
            }

            // Removed whether or not a task started; onResume restores it.
            findViewById(R.id.btn_continue).setOnClickListener(null);
        }
    }

    private class ResendInviteTask extends ProgressAsyncTask<String, Void, String>
    {
        public ResendInviteTask()
        {
            super(InviteFoundActivity.this, "Sending invite...");
        }

        /**
         * Returns null on success and an error text otherwise. For example, a reply with Status
         * 200 gives null, and a reply with Status 400 and Message "x" gives "x". An IOException,
         * or a reply with no Status field, gives the server_fail string.
         */
        @Override
        protected String doInBackground(String... strings)
        {
            HttpRunner http = HttpRunner.newInstance(InviteFoundActivity.this);

            HttpRunner.Bean bean = new HttpRunner.Bean();
            bean.setMethod("POST");
            bean.setUrl("/api/mobile/v2/sendConfirmInvite");
            bean.setParam("email", strings[0]);

            String response = null;
            try
            {
                String json_string = http.execute(bean);
                JSONObject json = new JSONObject(json_string);
                int status = json.getInt("Status");
                if(status != 200)
                    response = json.getString("Message");
            }
            catch(IOException e)
            {
                Log.e(LOG_TAG, "Connection failure", e);
                response = getString(R.string.server_fail);
            }
            catch(JSONException e)
            {
                Log.e(LOG_TAG, "Bad response", e);
                response = getString(R.string.server_fail);
            }

            return response;
        }

        @Override
        protected void onComplete(String message)
        {
            // A null or empty message is the success case from doInBackground.
            if(TextUtils.isEmpty(message))
            {
                Intent i = createIntent(InviteSentActivity.class);
                startActivityForResult(i, 100);
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }

            // Replaced before the screen may finish, so a later Continue tap can start a new
            // request.
            resendTask = new ResendInviteTask();
            // This screen closes here only if the resend failed; otherwise it waits for the sent
            // screen's result.
            if(!TextUtils.isEmpty(message))
                InviteFoundActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.reg_invitefound);
        setTitle(R.string.reg_invitefound);

        resendTask = new ResendInviteTask();

        TextView text = (TextView) this.findViewById(R.id.txt_link_create);
        text.setText(Html.fromHtml(getString(R.string.create_account)));

        // Builds "First Last" from the trimmed names. When the last name is missing, admin_last
        // takes the untrimmed first name, so the second line still shows a name; with first " Ann
        // " and no last name, the title gets "Ann" and the question gets " Ann ".
        String admin_first = getIntent().getStringExtra(LoginActivity.EXTRA_ADMIN_FIRST_NAME);
        String admin_last = getIntent().getStringExtra(LoginActivity.EXTRA_ADMIN_LAST_NAME);

        StringBuilder admin_sb = new StringBuilder();
        if(!TextUtils.isEmpty(admin_first))
            admin_sb.append(admin_first.trim());
        if(!TextUtils.isEmpty(admin_last))
            admin_sb.append(' ').append(admin_last.trim());
        else
            admin_last = admin_first;

        TextView txt_title1 = (TextView) this.findViewById(R.id.txt_title1);
        // Four or more M letters print the full month name, so a date in the fifth of March prints
        // as "March 5".
        SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMM d");

        // The extra is absent when LoginActivity could not parse the invite date; the template
        // then gets an empty date string.
        Date invite_date = (Date)getIntent().getSerializableExtra(LoginActivity.EXTRA_INVITE_DATE);
        String date_str = "";
        if(invite_date != null)
        {
            date_str = sdf.format(invite_date);
        }

        String template = getString(R.string.reg_invite_family);
        txt_title1.setText(String.format(template, date_str, admin_sb.toString()));

        TextView txt_title2 = (TextView) this.findViewById(R.id.txt_title2);
        txt_title2.setText(String.format(getString(R.string.reg_invite_ask_join), admin_last));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        TextView text = (TextView) this.findViewById(R.id.txt_link_create);
        text.setOnClickListener(new CreateAccountListener());

        this.findViewById(R.id.btn_continue).setOnClickListener(new ContinueListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code is not checked, so a RESULT_OK from either the account screen or the
        // invite-sent screen closes this one.
        if(resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
