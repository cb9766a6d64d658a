/*
 * First step of registration: the user enters an email or pin, LoginTask checks it with the server
 * in the background, and the login type in the reply picks the next screen. Types 1 and 2 open the
 * password screen with that type, type 4 opens the invite-found screen with the invite details,
 * and type 3 opens account creation, prefilled from the device contacts that match the email or
 * the device's email accounts. The EXTRA_ keys declared here are the ones those screens read.
 * Every child is started with request code 100, and a RESULT_OK from any of them makes this screen
 * finish with RESULT_OK. loginTask is replaced after each run because an AsyncTask executes only
 * once.
 */
package com.miritec.android.ui.reg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
    private static final String LOG_TAG = "LoginActivity";

    /**
     * Intent extra keys shared with the screens this one starts; InviteFoundActivity reads
     * EXTRA_EMAILORID and the admin and invite-date keys.
     */
    public final static String EXTRA_EMAILORID = "com.miritec.ui.EMAIL_OR_ID";
    public final static String EXTRA_ADMIN_FIRST_NAME = "com.miritec.ui.ADMIN_FIRST_NAME";
    public final static String EXTRA_ADMIN_LAST_NAME = "com.miritec.ui.ADMIN_LAST_NAME";
    public final static String EXTRA_INVITE_DATE = "com.miritec.ui.INVITE_DATE";
    public final static String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";
    public final static String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";

    /**
     * Always a not-yet-run task while the connect button can start it; onComplete replaces it
     * first thing.
     */
    private LoginTask loginTask;

    private class LoginTask extends ProgressAsyncTask<String, Void, JSONObject>
    {
        /**
         * Set in the background step and read in onComplete, so each screen that follows gets the
         * exact text that was checked.
         */
        private String login;

        public LoginTask()
        {
            super(LoginActivity.this, "Checking login...");
        }

        @Override
        protected void onPreExecute()
        {
            // Hide keyboard when we hit the button.
            InputMethodManager inputManager = (InputMethodManager)LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs on the UI thread before the background work, so the keyboard is gone before the
            // progress dialog of the base task appears.
            inputManager.hideSoftInputFromWindow(findViewById(R.id.btn_connect).getWindowToken(), 0);

            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            this.login = params[0];

            // onComplete treats a null result as the server being unreachable.
            return SignIn.checkLogin(LoginActivity.this, login);
        }

        @Override
        protected void onComplete(JSONObject result)
        {
            // Replaced before the early return and before any parsing, so the button works again
            // after a failure or a bad reply.
            loginTask = new LoginTask();
            if(result == null)
            {
                Toast.makeText(LoginActivity.this, "Could not contact Life360", Toast.LENGTH_LONG).show();
                return;
            }

            try
            {
                // A missing Status throws JSONException, which the catch at the end only logs, so
                // the user sees no message.
                int status = result.getInt("Status");
                if(status != 200)
                {
                    Metrics.event("intro-login-fail");
                    String message = result.getString("Message");
                    Toast toast = Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    // Only types 1 to 4 are handled; any other value leaves the user on this
                    // screen with no feedback.
                    int type = SignIn.getLoginType(result);

                    // optString returns "" for a missing key, which the isEmpty check below skips.
                    String adminFirstName = result.optString("AdminFirstName");

                    if(type == 1)
                    {
                        Metrics.event("intro-login-email");

                        Intent i = createIntent(PasswordActivity.class);
                        i.putExtra("type", 1);
                        i.putExtra(EXTRA_FIRST_NAME, result.optString("FirstName"));
                        i.putExtra(EXTRA_EMAILORID, login);
                        startActivityForResult(i, 100);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else if(type == 2)
                    {
                        Metrics.event("intro-login-pin");
                        Intent i = createIntent(PasswordActivity.class);
                        i.putExtra("type", 2);
                        i.putExtra(EXTRA_EMAILORID, login);
                        startActivityForResult(i, 100);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else if(type == 4)
                    {
                        Metrics.event("intro-login-invite");
                        // getString throws when any of these five fields is missing; the invite
                        // screen is then not opened and the error is only logged.
                        String firstName = result.getString("InviteFirstName");
                        String lastName = result.getString("InviteLastName");
                        String adminLast = result.getString("AdminLastName");
                        String time = result.getString("InviteDate");

                        String zone = result.getString("InviteZone");
                        // The trailing Z takes an RFC 822 offset, so the time and zone strings are
                        // joined before parsing; a time ending in "12:30:00" with a zone of
                        // "-0800" parses as 12:30 at UTC minus eight hours.
                        SimpleDateFormat first = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

                        Intent i = createIntent(InviteFoundActivity.class);
                        i.putExtra("com.miritec.ui.BACK_TITLE", "Create Account");
                        i.putExtra(EXTRA_EMAILORID, login);

                        try
                        {
                            // A parse failure only logs, and InviteFoundActivity then shows an
                            // empty date.
                            Date date = first.parse(time+zone);
                            i.putExtra(EXTRA_INVITE_DATE, date);
                        }
                        catch(ParseException pe)
                        {
                            Log.e(LOG_TAG, "Could not resolve invite date", pe);
                        }

                        if(!TextUtils.isEmpty(firstName))
                            i.putExtra(EXTRA_FIRST_NAME, firstName);
                        if(!TextUtils.isEmpty(lastName))
                            i.putExtra(EXTRA_LAST_NAME, lastName);
                        if(!TextUtils.isEmpty(adminFirstName))
                            i.putExtra(EXTRA_ADMIN_FIRST_NAME, adminFirstName);
                        if(!TextUtils.isEmpty(adminLast))
                            i.putExtra(EXTRA_ADMIN_LAST_NAME, adminLast);

                        startActivityForResult(i, 100);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else if(type == 3)
                    {
                        Metrics.event("intro-login-unknown");

                        Intent i = createIntent(CreateAccountActivity.class);
                        i.putExtra(EXTRA_EMAILORID, login);

                        // Look for a contact with the entered email.
                        Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(login));
                        // Finds contacts that have the entered text as an email address, returning
                        // each match's lookup key.
                        Cursor cursor = getContentResolver().query(
                                lookupUri,
                                new String[]{ ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.DATA },
                                null,
                                null,
                                null);
                        // With no match for the entered email, each device account whose name has
                        // '@' after its first character is tried in turn. The previous cursor is
                        // closed each time, so the cursor kept is the one from the last such
                        // account, even if an earlier account matched.
                        if(cursor.getCount() == 0)
                        {
                            // No contact has the entered email, so fall back to the device's
                            // email accounts and look up the contact for those.
                            AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
                            Account[] accounts = accountManager.getAccounts();
                            for(Account account : accounts)
                            {
                                if(account.name.indexOf('@') > 0)
                                {
                                    cursor.close();

                                    lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(account.name));
                                    cursor = getContentResolver().query(
                                            lookupUri,
                                            new String[]{ ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.DATA },
                                            null,
                                            null,
                                            null);

                                    Log.e("LoginActivity", "Uri: " + lookupUri + ", " + cursor.getCount());
                                }
                            }
                        }

                        // Only the first matching email row is used.
                        if(cursor.moveToNext())
                        {
                            String lookup = cursor.getString(0);

                            // Fetch the structured name of the matched contact.
                            String select = ContactsContract.Data.LOOKUP_KEY + " = ? AND " +
                                    ContactsContract.Data.MIMETYPE + " = ?";
                            Cursor lookupCursor = getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    new String[]{ ContactsContract.Data.DATA1, ContactsContract.Data.DATA3, ContactsContract.Data.DATA2 },
                                    select,
                                    new String[]{ lookup, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                                    null
                            );

                            // For a structured name, DATA1 is the display name, DATA2 the given
                            // name and DATA3 the family name. Only the first name row is used,
                            // because of the break.
                            while(lookupCursor.moveToNext())
                            {
                                String fullName = lookupCursor.getString(0);
                                String lastName = lookupCursor.getString(1);
                                String firstName = lookupCursor.getString(2);

                                // With no given or family name, the display name is split at its
                                // last space: "Mary Ann Smith " trims to "Mary Ann Smith" and
                                // gives first "Mary Ann" and last "Smith". A single word such as
                                // "Cher" becomes the first name only.
                                if(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(fullName))
                                {
                                    fullName = fullName.trim();
                                    int j = fullName.lastIndexOf(' ');
                                    if(j > 0 && j < fullName.length()-1)
                                    {
                                        firstName = fullName.substring(0, j);
                                        lastName = fullName.substring(j+1);
                                    }
                                    else
                                    {
                                        firstName = fullName;
                                    }
                                }

                                if(!TextUtils.isEmpty(firstName))
                                    i.putExtra(EXTRA_FIRST_NAME, firstName);
                                if(!TextUtils.isEmpty(lastName))
                                    i.putExtra(EXTRA_LAST_NAME, lastName);
                                break;
                            }

                            lookupCursor.close();

                            // Resolves the lookup key to a contact URI so its photo, if any, can
                            // be decoded and passed on as a bitmap extra.
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
                            Uri contactUri = ContactsContract.Contacts.lookupContact(getContentResolver(), uri);
                            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
                            if(input != null)
                            {
                                Bitmap pic = FileProvider.loadBitmap(input, null);
                                i.putExtra("com.miritec.ui.PHOTO", pic);
                            }

                            // The contact's lookup key is passed to the account screen under this
                            // extra name.
                            i.putExtra("com.miritec.ui.CONTRACT_ID", lookup);

                            // Picks the contact's mobile number; only the first mobile row is
                            // passed on.
                            String cflt = ContactsContract.Data.LOOKUP_KEY + " = ? AND " +
                                    ContactsContract.Data.MIMETYPE + " = ? AND " +
                                    ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";

                            lookupCursor = LoginActivity.this.getContentResolver().query(ContactsContract
                                    .Data.CONTENT_URI, new String[]{ContactsContract
                                    .CommonDataKinds.Phone.NUMBER}, cflt, new String[]{ lookup, ContactsContract
                                    .CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)}, null);

                            if(lookupCursor.moveToNext())
                            {
                                String phone = lookupCursor.getString(0);
                                i.putExtra("com.miritec.ui.PHONE", phone);
                            }

                            lookupCursor.close();
                        }

                        // Closed whether or not a contact matched.
                        cursor.close();

                        startActivityForResult(i, 100);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }
            catch(JSONException ex)
            {
                Log.e(LOG_TAG, "Invalid response", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.reg_login);

        loginTask = new LoginTask();

        findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The PENDING check ignores taps while a check is running; an empty field shows a
                // toast and starts nothing.
                if(loginTask.getStatus() == AsyncTask.Status.PENDING)
                {
                    EditText text = (EditText)findViewById(R.id.edit_id);
                    String t = text.getText().toString();

                    if(TextUtils.isEmpty(t))
                    {
                        Toast toast = Toast.makeText(LoginActivity.this, "Please enter an email or pin", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        loginTask.execute(t);
                    }
                }
            }
        });

        EditText text = (EditText)findViewById(R.id.edit_id);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Every editor action, including the keyboard's done or enter key, acts as a tap
                // on connect; returning true consumes the action.
                LoginActivity.this.findViewById(R.id.btn_connect).performClick();
                return true;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Recorded on each start, so returning to this screen counts again.
        Metrics.event("intro-login");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // No slide-out animation when started from the launcher.
        Intent i = getIntent();
        // The reverse slide plays only when this screen was not opened as the launcher entry.
        if(!i.hasCategory(Intent.CATEGORY_LAUNCHER))
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();

            // Zero resources turn off the closing animation, so the registration chain unwinds
            // without a slide for each screen.
            overridePendingTransition(0, 0);
        }
    }
}
