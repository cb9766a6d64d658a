/*
 * Collects a new family member's first name, last name, email, phone and optional photo, then adds
 * that member through lifeInterface, or edits it when a user id is already known, and opens
 * InviteSentActivity. Both name fields suggest device contacts, and picking one fills email and
 * phone from that contact's data rows, but only while those fields are empty. Extra emails and
 * phones passed in the launching intent are offered through context menus on two buttons. A picked
 * photo goes through a picker (request 106) and ZoomCropActivity (request 107) and waits in
 * mPicture until the save task uploads it. Values pass between steps through this activity's own
 * intent extras, which the tasks write and the later screens read.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.alerts.AlertDialog;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * User interface for family member registration
 */
public class AddFamilyActivity extends BaseFamilyMemberActivity {

    /**
     * Tag for the error logs written by the two tasks.
     */
    private static final String LOG_TAG = "AddFamilyActivity";

    /**
     * An AsyncTask can be executed only once, so Save starts this one only while it is PENDING,
     * and onComplete replaces it with a fresh instance so a later Save can run again.
     */
    private AddMemberTask memberTask;
    /**
     * Follows the same one-shot pattern as memberTask, but it is replaced only when the activity
     * is not finishing.
     */
    private SendTask sendTask;

    /**
     * Read from the launching intent in onResume, and null when the extra is missing or empty.
     * Context menu item ids are indexes into these arrays.
     */
    private String[] emailArray;
    private String[] phoneArray;

    private Button moreEmailsButton;
    private Button morePhonesButton;

    /**
     * Cropped bitmap from request 107. AddMemberTask sets it back to null after a successful
     * upload, so a later save does not upload the same picture again.
     */
    private Bitmap mPicture;

    private EditText mEmail;
    private EditText mPhone;
    private AutoCompleteTextView mFirstName;
    private AutoCompleteTextView mLastName;

    /**
     * Cursor over every contact, shared by both name fields as their suggestion source.
     */
    private SimpleCursorAdapter mAdapter;

    /**
     * initUI runs here, before onResume, which relies on the buttons that initUI assigns.
     */
    protected void onCreate(Bundle save) {
        super.onCreate(save, R.layout.add_family);
        setTitle(R.string.add_family);
        initUI();
        // Falls back to a fixed back title only when the caller supplied none.
        if (TextUtils.isEmpty(getIntent().getStringExtra("com.miritec.ui.BACK_TITLE")))
            setBackTitle("Add Family Member");
        // AddMemberTask chooses its progress message from getUid in its constructor, so the
        // wording reflects the state at the moment it is built.
        memberTask = new AddMemberTask();
        sendTask = new SendTask();
    }

    /**
     * The photo listeners are attached again on every resume because SelectImageListener removes
     * the avatar's listener after one tap. Returning from the picker resumes the activity, which
     * restores that listener.
     */
    protected void onResume() {
        super.onResume();
        View.OnClickListener listener = new SelectImageListener();
        findViewById(R.id.img_avatar).setOnClickListener(listener);
        findViewById(R.id.txt_add_photo).setOnClickListener(listener);

        emailArray = getIntent().getStringArrayExtra("com.miritec.ui.EMAILS");
        // An empty array is treated like a missing one, so the button only appears when there is
        // at least one option.
        if (emailArray == null || emailArray.length < 1) {
            emailArray = null;
            moreEmailsButton.setVisibility(View.GONE);
        } else {
            moreEmailsButton.setVisibility(View.VISIBLE);
        }
        phoneArray = getIntent().getStringArrayExtra("com.miritec.ui.PHONE_NUMBERS");
        if (phoneArray == null || phoneArray.length < 1) {
            phoneArray = null;
            morePhonesButton.setVisibility(View.GONE);
        } else
            morePhonesButton.setVisibility(View.VISIBLE);
    }

    /**
     * Calls onServiceConnected directly only when getService already returns a service.
     */
    protected void onStart() {
        super.onStart();
        if (getService() != null)
            onServiceConnected();
    }

    /**
     * Overwrites the email that initUI filled in whenever getFamilyMember has a non-empty email.
     * It also logs the "add-fm" event each time it runs.
     */
    public void onServiceConnected() {
        FamilyMember mem = getFamilyMember();
        if (mem != null) {
            String email = mem.getEmail();
            if (!TextUtils.isEmpty(email)) {
                EditText emailEdit = (EditText) findViewById(R.id.edit_email);
                emailEdit.setText(email);
            }
        }
        Metrics.event("add-fm");
    }

    /**
     * Fills the fields from the base class getters and wires every listener. It must run before
     * onResume because it assigns moreEmailsButton and morePhonesButton.
     */
    public void initUI() {
        mFirstName = (AutoCompleteTextView) findViewById(R.id.edit_first_name);
        String firstName = getFirstName();
        mFirstName.setText(firstName);

        mLastName = (AutoCompleteTextView) findViewById(R.id.edit_last_name);
        mLastName.setText(getLastName());

        mEmail = (EditText) findViewById(R.id.edit_email);
        mEmail.setText(getFamilyMemberEmail());

        mPhone = (EditText) findViewById(R.id.edit_phone);
        // With no projection or selection, this returns every contact row with all of its columns,
        // and the adapter below reads only DISPLAY_NAME.
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, c,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView tv = (TextView) view;
                int col = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                StringBuilder name = new StringBuilder(cursor.getString(col));
                String fname = mFirstName.getText().toString().trim();
                String lname = mLastName.getText().toString().trim();
                String full = fname + " " + lname;
                if (name.indexOf(full) == 0) {
                    name.insert(full.length(), "</b>");
                    name.insert(0, "<b>");
                }
                int index = name.indexOf(" " + full);
                if (index != -1) {
                    name.insert(full.length() + index, "</b>");
                    name.insert(index, "<b>");
                }
                tv.setText(Html.fromHtml(name.toString()));
            }

            @Override
            public CharSequence convertToString(Cursor cursor) {
                int col = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                return cursor.getString(col);
            }
        };

        mFirstName.setAdapter(mAdapter);
        mLastName.setAdapter(mAdapter);
        // The shared listener receives the contact's row id, which it uses to look up email and
        // phone data rows.
        mFirstName.setOnItemClickListener(mOnSelectMember);
        mLastName.setOnItemClickListener(mOnSelectMember);

        // The watcher formats the number as the user types, and Save strips it back to digits.
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The text is set after the watcher is attached, so the prefilled number is formatted too.
        mPhone.setText(getPhone());

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // While the task is running or has finished but not yet been replaced, taps are
                // ignored, which prevents a double submission.
                if (memberTask.getStatus() == AsyncTask.Status.PENDING) {
                    String first = mFirstName.getText().toString();
                    // Only first name and email are required. Last name and phone may be empty.
                    if (TextUtils.isEmpty(first)) {
                        AlertDialog alert = new AlertDialog(AddFamilyActivity.this, "You didn't enter a first name.");
                        alert.show();
                        return;
                    }
                    String email = mEmail.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        AlertDialog alert = new AlertDialog(AddFamilyActivity.this, "You didn't enter an email.");
                        alert.show();
                        return;
                    }
                    // Keep only the digits of the phone number
                    StringBuilder sb = new StringBuilder(mPhone.getText().toString());
                    // Walking backwards means a deletion never shifts characters that are still to
                    // be checked. For example, "(555) 123-4567" becomes "5551234567".
                    for (int i = sb.length() - 1; i >= 0; i--) {
                        if (!Character.isDigit(sb.charAt(i)))
                            sb.deleteCharAt(i);
                    }

                    String phone = sb.toString();
                    // The joined name is sent, not the raw first-name text.
                    String name = getFirstAndLastName();
                    // The parameter order name, email, phone matches the indexes that
                    // doInBackground reads.
                    memberTask.execute(name, email.trim(), phone);
                }
            }
        });

        moreEmailsButton = (Button) findViewById(R.id.btn_more_emails);
        moreEmailsButton.setOnClickListener(new View.OnClickListener() {
            // registerForContextMenu makes the view long-clickable. Turning that off right after
            // means a plain tap is what opens the menu from then on.
            public void onClick(View v) {
                registerForContextMenu(v);
                v.setLongClickable(false);
                openContextMenu(v);
            }
        });
        // The button is registered once here so it can show the menu before the first tap.
        registerForContextMenu(moreEmailsButton);

        morePhonesButton = (Button) findViewById(R.id.btn_more_phones);
        morePhonesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Works the same way as the email button, but with the phone list.
                registerForContextMenu(v);
                v.setLongClickable(false);
                openContextMenu(v);
            }
        });
        registerForContextMenu(morePhonesButton);
    }

    /**
     * Fills email and then phone from the chosen contact, leaving alone any field that already has
     * text.
     */
    private AdapterView.OnItemClickListener mOnSelectMember = new AdapterView.OnItemClickListener() {

        // Tries the contact's primary email first (IS_PRIMARY not 0) and falls back to any email
        // of the contact. The first returned row wins.
        private void setEmail2View(long id) {
            if (mEmail.length() > 0)
                return;

            // The id is a long inserted with %d, so the selection is built as plain text without
            // selection arguments.
            String where = String.format("%s = %d and %s <> %d", ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    id, ContactsContract.CommonDataKinds.Email.IS_PRIMARY, 0);
            String email = getEmail(where);
            if (!TextUtils.isEmpty(email)) {
                mEmail.setText(email);
                return;
            }

            where = String.format("%s = %d", ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
            email = getEmail(where);
            if (!TextUtils.isEmpty(email)) {
                mEmail.setText(email);
                return;
            }
        }

        // Returns the DATA column of the first matching row, or null when there are no rows. The
        // cursor is closed before returning.
        private String getEmail(String where) {

            String email = null;
            Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            Cursor c = getContentResolver().query(uri, null, where, null, null);
            if (c.moveToNext()) {
                email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            c.close();
            return email;
        }

        // Searches in three tiers: primary mobile, then any mobile, then any number. For example,
        // a contact with only a home number fails the first two queries, and the third one returns
        // that home number.
        private void setPhone2View(long id) {
            if (mPhone.length() > 0)
                return;

            String where = String.format("%s = %d and %s <> %d and %s = %d",
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 0, ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            String phone = getPhone(where);
            if (phone != null) {
                mPhone.setText(phone);
                return;
            }

            where = String.format("%s = %d and %s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            phone = getPhone(where);
            if (!TextUtils.isEmpty(phone)) {
                mPhone.setText(phone);
                return;
            }

            where = String.format("%s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone = getPhone(where);
            if (!TextUtils.isEmpty(phone)) {
                mPhone.setText(phone);
                return;
            }
        }

        // Works like getEmail, but reads the NUMBER column of the first matching phone row.
        private String getPhone(String where) {

            String phone = null;

            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = null;
            Cursor c = getContentResolver().query(uri, projection, where, null, null);
            if (c.moveToNext()) {
                phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            c.close();
            return phone;

        }

        // The email is filled before the phone, and each is skipped on its own when its field is
        // already filled.
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            setEmail2View(id);
            setPhone2View(id);
            Metrics.event("add-fm-autocomplete");
        }
    };

    /**
     * Request codes: 108 is InviteSentActivity, 106 is the image picker and 107 is the crop
     * screen.
     */
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // RESULT_OK and 109 are passed up to this activity's caller before finishing. Any other
        // result that carries data means the user came back, so the fields are refilled from what
        // that screen returned.
        if (req == 108) {
            if (res == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (res == 109) {
                setResult(res);
                finish();
            } else if (data != null) {
                // The email that the user selected just in case they go back to
                // see the email address again
                String email = data.getStringExtra("com.miritec.ui.EMAIL");
                if (!TextUtils.isEmpty(email)) {
                    EditText emailEdit = (EditText) findViewById(R.id.edit_email);
                    emailEdit.setText(email);
                }
                // The phone number that the user selected just in case they go back to
                // see the phone number again
                String phone = data.getStringExtra("com.miritec.ui.PHONE_NUMBER");
                if (!TextUtils.isEmpty(phone)) {
                    EditText phoneEdit = (EditText) findViewById(R.id.edit_phone);
                    phoneEdit.setText(phone);
                }
            }
        } else if (res == Activity.RESULT_OK) {
            if (req == 106) {
                // The picked image's uri is handed to the crop screen, whose result comes back as
                // request 107.
                Intent i = new Intent(getApplicationContext(), ZoomCropActivity.class);
                i.setData(data.getData());
                startActivityForResult(i, 107);
            } else if (req == 107) {
                // The crop screen returns the bitmap in the "img_profile" extra. It is shown with
                // 13-pixel-radius corners, and the "add photo" text is hidden.
                mPicture = (Bitmap) data.getParcelableExtra("img_profile");

                // Show the cropped picture as the avatar
                if (mPicture != null) {
                    RoundRectDrawable rrd = new RoundRectDrawable(mPicture, 13f);
                    ImageView imageView = (ImageView) findViewById(R.id.img_avatar);
                    imageView.setImageDrawable(rrd);

                    findViewById(R.id.txt_add_photo).setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Joins the trimmed names with a space when the first name is present. For example, "Ann" and
     * "Lee" give "Ann Lee", an empty first name gives "Lee", and "Ann" with an empty last name
     * gives "Ann ".
     */
    private String getFirstAndLastName() {
        String fname = mFirstName.getText().toString().trim();
        String lname = mLastName.getText().toString().trim();

        if (!TextUtils.isEmpty(fname))
            lname = fname + " " + lname;
        return lname;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == moreEmailsButton) {
            menu.setHeaderTitle("Select an email address");
            if (emailArray != null) {
                for (int i = 0; i < emailArray.length; i++) {
                    menu.add(0, i, 0, emailArray[i]);
                }
            }
        }

        if (v == morePhonesButton) {
            menu.setHeaderTitle("Select a phone number");
            if (phoneArray != null) {
                for (int i = 0; i < phoneArray.length; i++) {
                    menu.add(1, i, 0, phoneArray[i]);
                }
            }
        }
    }

    /**
     * The group picks the field, and the item id picks the entry. Items from any other group are
     * reported as unhandled.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (groupId == 0) {
            String emailAddress = emailArray[itemId];
            mEmail.setText(emailAddress);
        } else if (groupId == 1) {
            String phoneNumber = phoneArray[itemId];
            mPhone.setText(phoneNumber);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Adds the member when no uid is known, otherwise edits it, then uploads any photo, syncs and
     * reloads the member. The result is the exception that stopped it, or null.
     */
    private class AddMemberTask extends ProgressAsyncTask<String, Void, Exception> {

        private String uid;
        private String email;
        private String phone;
        private String adminFullName;
        private String adminFirstName;
        private FamilyMember mem;

        /**
         * The uid is read once here, so the message says "Saving" whenever an id already exists,
         * including one stored by an earlier run.
         */
        public AddMemberTask() {
            super(AddFamilyActivity.this, null);
            uid = getUid();
            if (uid == null)
                setMessage("Adding family member...");
            else
                setMessage("Saving family member...");
        }

        protected Exception doInBackground(String... params) {

            final String name = params[0];
            String email = params[1];
            String phone = params[2];
            Exception error = null;
            // These extras are written before any server call, so they hold the latest attempt
            // even when it fails.
            getIntent().putExtra("com.miritec.ui.FULL_NAME", name);
            getIntent().putExtra("com.miritec.ui.EMAIL", email);
            getIntent().putExtra("com.miritec.ui.PHONE_NUMBER", phone);

            Metrics.event("add-fm-try");
            try {
                if (uid == null) {
                    uid = lifeInterface.sendAddMember(name, email, phone);
                    // Kept where getUid reads it, so a Save after a later failure edits this
                    // member instead of adding another.
                    getIntent().putExtra(EXTRA_USERID, uid);

                    try {
                        // When the login check fails, this returns right away, so the photo upload
                        // and sync are skipped, mem stays null and onComplete reports the error.
                        // The admin name is built like this: "Ann" and "Lee" give "Ann Lee", and
                        // an empty last name gives "Ann".
                        JSONObject checkLogin = SignIn.checkLogin(AddFamilyActivity.this, email);
                        adminFirstName = checkLogin.optString("AdminFirst");
                        adminFullName = checkLogin.optString("AdminLast");
                        if (TextUtils.isEmpty(adminFullName))
                            adminFullName = adminFirstName;
                        else
                            adminFullName = adminFirstName + " " + adminFullName;
                    } catch (Exception e) {
                        error = e;
                        Log.e(LOG_TAG, "Failed to send invite", e);
                        return error;
                    }
                } else {
                    // When editing, all three values are sent, even if only one of them changed.
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("name", name);
                    values.put("email", email);
                    values.put("phone", phone);
                    lifeInterface.editFamilyMemberValues(uid, values);
                }

                // An IOException from the photo step is only logged, so the save still goes on.
                // mPicture is cleared only after the upload call returns.
                try {
                    if (mPicture != null) {
                        File photo = FileProvider.getPhotoFile(getApplicationContext(), uid);
                        Uri imageUri = FileProvider.writeBmpToFile(getApplicationContext(), mPicture, photo);
                        lifeInterface.uploadPhoto(uid, imageUri);
                        mPicture = null;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Upload image", e);
                }

                // Syncing before the reload lets getFamilyMember see the member just added or
                // edited. Its first name decides success in onComplete.
                lifeInterface.syncAndWait();
                mem = lifeInterface.getFamilyMember(uid);
                // These fields are set only when every step above has succeeded.
                this.phone = phone;
                this.email = email;
            } catch (Exception e) {
                Log.e(LOG_TAG, "lifeInterface.sendAddMember", e);
                error = e;
            }
            return error;
        }

        protected void onComplete(Exception error) {
            // Success needs both no error and a reloaded member with a first name. When the
            // exception has no message, server_fail is shown instead.
            String firstName = mem != null ? mem.getFirstName() : null;

            if (error != null || firstName == null) {
                Metrics.event("add-fm-error");
                String errMsg = (error == null) ? null : error.getMessage();
                if (TextUtils.isEmpty(errMsg))
                    errMsg = getString(R.string.server_fail);

                Toast toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
                toast.show();
            } else {
                Metrics.event("add-fm-success");

                // Store the new member's details in this activity's intent
                Intent data = getIntent();
                data.putExtra("com.miritec.ui.USER_ID", uid);
                data.putExtra("com.miritec.ui.FIRST_NAME", firstName);
                if (!TextUtils.isEmpty(email))
                    data.putExtra("com.miritec.ui.EMAIL", email);
                if (!TextUtils.isEmpty(phone))
                    data.putExtra("com.miritec.ui.PHONE_NUMBER", phone);

                Intent i = createIntent(InviteSentActivity.class);
                // The caller's REQUEST_CODE is forwarded, and the active member's admin flag and
                // email are added when the service provides them. A RemoteException is only
                // logged, so the next screen still opens.
                if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE"))
                    i.putExtra("com.miritec.ui.REQUEST_CODE",
                            getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0));
                try {
                    FamilyMember fm = null;
                    if (getService() != null)
                        fm = getService().getActiveFamilyMember();
                    if (fm != null) {
                        i.putExtra("com.miritec.ui.SHOW_INSTRUCTIONS", fm.isAdmin());
                        i.putExtra("com.miritec.ui.ADMIN_EMAIL", fm.getEmail());
                    }
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Could not check admin status", e);
                }
                getIntent().putExtra("com.miritec.ui.EMAIL", email);
                startActivityForResult(i, 108);
            }
            // Runs after both success and failure, so Save works again with a task built from the
            // current uid.
            memberTask = new AddMemberTask();
        }
    }

    /**
     * Sends an invite for a given uid, email and phone. On success it opens InviteSentActivity
     * exactly as AddMemberTask does, and on failure it shows a toast.
     */
    private class SendTask extends ProgressAsyncTask<String, Void, Exception> {

        private String uid;
        private String email;
        private String phone;

        public SendTask() {
            super(AddFamilyActivity.this, "Sending invite...");
        }

        /**
         * The parameters are read in the order uid, email, phone.
         */
        protected Exception doInBackground(String... params) {
            Exception error = null;
            uid = params[0];
            email = params[1];
            phone = params[2];
            try {
                lifeInterface.sendInvite(uid, email, phone);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not send invite", e);
                error = e;
            }

            return error;
        }

        protected void onComplete(Exception error) {
            // Does nothing once the activity is finishing, and in that case the task is not
            // replaced either.
            if (!isFinishing()) {
                if (error == null) {
                    Intent i = createIntent(InviteSentActivity.class);
                    if (getIntent().hasExtra("com.miritec.ui.REQUEST_CODE"))
                        i.putExtra("com.miritec.ui.REQUEST_CODE",
                                getIntent().getIntExtra("com.miritec.ui.REQUEST_CODE", 0));
                    try {
                        FamilyMember fm = null;
                        if (getService() != null)
                            fm = getService().getActiveFamilyMember();
                        if (fm != null) {
                            i.putExtra("com.miritec.ui.SHOW_INSTRUCTIONS", fm.isAdmin());
                            i.putExtra("com.miritec.ui.ADMIN_EMAIL", fm.getEmail());
                        }
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Could not check admin status", e);
                    }
                    getIntent().putExtra("com.miritec.ui.EMAIL", email);
                    startActivityForResult(i, 108);

                } else {
                    String errMsg = error.getMessage();
                    if (TextUtils.isEmpty(errMsg))
                        errMsg = getString(R.string.server_fail);

                    Toast toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
                    toast.show();
                    // Drops the email stored for InviteSentActivity, so a failed send leaves no
                    // stale address behind.
                    getIntent().removeExtra("com.miritec.ui.EMAIL");
                }
                sendTask = new SendTask();
            }

        }
    }

    /**
     * Opens a chooser over gallery images, and its result arrives as request 106.
     */
    private class SelectImageListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(i, "Select Profile Picture"), 106);
            Log.v("ProfileActivity", "starting photo chooser");
            // Remove on click so only one intent can be made
            findViewById(R.id.img_avatar).setOnClickListener(null);
        }
    }
}
