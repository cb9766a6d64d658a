/*
 * Collects sign-up details (email, password, names, phone, optional profile photo), creates or
 * updates the account on a background task, then either opens the main screen or hands a list of
 * likely family contacts to a suggestion screen. Fields are prefilled from intent extras or the
 * device line number in onCreate. The avatar click starts an image picker whose result goes
 * through a crop screen and is kept as a bitmap. The continue button validates input and runs a
 * single-use CreateAccountTask, which sends the account data, uploads any photo and searches the
 * contacts provider in several passes before onComplete decides where to go. The returned user id
 * is written back into the activity's intent so a later attempt finds it.
 */
package com.miritec.android.ui.reg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The EXTRA_ keys are read from the launching intent, and the whole extras bundle is forwarded to
 * the suggestion screen together with the typed names and the suggestion lists.
 */
public class CreateAccountActivity extends BaseActivity {

    private static final String LOG_TAG = "CreateAccountActivity";

    public static final String EXTRA_FIRST_NAME = "com.miritec.ui.FIRST_NAME";

    public static final String EXTRA_LAST_NAME = "com.miritec.ui.LAST_NAME";

    public static final String EXTRA_PHONE = "com.miritec.ui.PHONE";

    public static final String EXTRA_PHOTO = "com.miritec.ui.PHOTO";

    /**
     * Passed as the sixth task parameter; when no photo was picked and it is non-empty, the task
     * uploads a contact photo with it instead.
     */
    public static final String EXTRA_CONTRACT_ID = "com.miritec.ui.CONTRACT_ID";


    /**
     * An AsyncTask may run only once, so onComplete replaces this with a fresh instance, and the
     * PENDING check in ContinueListener blocks a second start while one is running or finished.
     */
    private CreateAccountTask accountTask;

    /**
     * Bitmap returned by the crop screen and read by the background task, which clears it after a
     * successful upload. Null means the task falls back to the contract-id upload or sends no
     * photo.
     */
    private Bitmap mPicture;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg_create_account);

        setTitle(R.string.reg_create);

        EditText editLogin = (EditText) findViewById(R.id.edit_email);
        // The login field is prefilled from the launching intent under a key not declared as a
        // constant here.
        editLogin.setText(getIntent().getCharSequenceExtra("com.miritec.ui.EMAIL_OR_ID"));

        ImageView avatarView = (ImageView) findViewById(R.id.img_avatar);
        avatarView.setImageResource(R.drawable.member_photo);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        CheckBox chkShowPassword = (CheckBox) findViewById(R.id.chk_show_password);
        // Both input types keep TYPE_CLASS_TEXT, so only the masking of the characters changes and
        // the keyboard stays a text keyboard.
        chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText editText = (EditText) findViewById(R.id.edit_password);
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        if (getIntent().hasExtra(EXTRA_FIRST_NAME)) {
            EditText editText = (EditText) findViewById(R.id.edit_first_name);
            editText.setText(getIntent().getStringExtra(EXTRA_FIRST_NAME));
        }
        if (getIntent().hasExtra(EXTRA_LAST_NAME)) {
            EditText editText = (EditText) findViewById(R.id.edit_last_name);
            editText.setText(getIntent().getStringExtra(EXTRA_LAST_NAME));
        }
        EditText editText = (EditText) findViewById(R.id.edit_phone);
        // The formatting watcher is attached before any text is set, so the prefilled number below
        // passes through it too.
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        if (getIntent().hasExtra(EXTRA_PHONE)) {
            editText.setText(getIntent().getStringExtra(EXTRA_PHONE));
        } else {
            // Without a phone extra, the device's own line number is used when the telephony
            // service reports a non-empty one; getLine1Number is called once to test and once to
            // fill.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getLine1Number())) {
                editText.setText(tm.getLine1Number());
            }
        }

        if (getIntent().hasExtra(EXTRA_PHOTO)) {
            ImageView img = (ImageView) findViewById(R.id.img_avatar);
            // The bitmap extra is only displayed; mPicture stays null, so on its own it leads the
            // task to the contract-id upload path or to no upload.
            img.setImageBitmap((Bitmap) getIntent().getParcelableExtra(EXTRA_PHOTO));
        }

        accountTask = new CreateAccountTask();

        findViewById(R.id.img_avatar).setOnClickListener(new SelectImageListener());

        editText = (EditText) findViewById(R.id.edit_password);
        // Any editor action on the password field, such as the keyboard's done key, goes through
        // the continue button so validation and task start happen in one place; returning true
        // consumes the action.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                findViewById(R.id.btn_continue).performClick(); //simulate clicking the continue button
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The listener is installed on each resume; ContinueListener removes it while a task runs
        // and onComplete restores it.
        findViewById(R.id.btn_continue).setOnClickListener(new ContinueListener());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reported on each start of the activity, so returning from another screen that covered it
        // counts again.
        Metrics.event("create-account");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing screen slides out to the right, the
        // reverse of the forward slide used in onComplete.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Attempts to find suggested family members in the contacts database. This is done by looking
     * at the names of groups, surnames, titles (eg uncle, mom, dad, aunt), frequently called and
     * starred contacts.
     * @param firstName The first name of the user
     * @param lastName The last name of the user
     * @param names Empty list into which Strings will be placed, containing names of people who
     *        might be family.
     * @param lookupKeys Empty list into which Strings will be placed, containing contact lookup
     *        keys of people who might be family.
     * @param email User's email address. If non-empty, any contacts with this same email address
     *        are excluded.
     */
    private void findSuggestedMembers(String firstName, String lastName, String email,
            List<String> names, List<String> lookupKeys) {
        // First pass: contact groups whose title contains "family" (SQLite LIKE ignores ASCII
        // case), limited to visible, not-deleted groups.
        String select = "title like ? AND group_visible > 0 AND deleted = 0";
        Cursor family = getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID},
                select,
                new String[]{"%family%"},
                null
        );

        if (family.moveToFirst()) {
            do {
                String familyId = family.getString(0);
                String familyName = family.getString(1);

                try {
                    // Members are group-membership data rows whose data1 equals the group's row id
                    // or whose group_sourceid equals its SOURCE_ID, so groups referenced either
                    // way are found.
                    select = "mimetype = ? AND (data1 = ? OR group_sourceid = ?)";
                    Cursor members = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.DISPLAY_NAME,
                                    ContactsContract.Data.LOOKUP_KEY},
                            select,
                            new String[]{ContactsContract.CommonDataKinds.GroupMembership
                                    .CONTENT_ITEM_TYPE, familyId, familyName},
                            null
                    );

                    if (members.moveToFirst()) {
                        do {
                            String name = members.getString(0);
                            String lookupKey = members.getString(1);
                            // Lookup keys already collected are skipped; in a do-while loop,
                            // continue jumps to the moveToNext condition, so the cursor still
                            // advances. Every pass below uses the same pattern.
                            if (lookupKeys.contains(lookupKey)) {
                                continue;
                            }
                            if (!TextUtils.isEmpty(name)) {
                                // Only rows with a non-empty display name that pass the email
                                // check are kept; names and lookupKeys are appended together so
                                // their indexes stay paired.
                                if (isContactUsable(lookupKey, email)) {
                                    lookupKeys.add(lookupKey);
                                    names.add(name);
                                }
                            }
                        } while (members.moveToNext());
                    }
                    members.close();
                } catch (Exception e) {
                    // A failing query is logged and skipped so it doesn't crash.
                    Log.e(LOG_TAG, "Could not run contacts query", e);
                }
            } while (family.moveToNext());
        }
        family.close();

        int suggestedTitles = 0;
        String[] projection = new String[] { ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME };
        // Second pass: visible contacts with a phone number whose display name is exactly Mom,
        // Dad, Sis or Bro, or starts with Uncle, Aunt, Grandpa or Grandma; LIKE without a wildcard
        // acts as a case-insensitive equality.
        select = "(display_name LIKE 'Mom' OR display_name LIKE 'Dad' OR display_name LIKE 'Uncle%'" +
                " OR display_name LIKE 'Aunt%' OR display_name LIKE 'Sis' OR display_name LIKE 'Bro'" +
                " OR display_name LIKE 'Grandpa%' OR display_name LIKE 'Grandma%') AND has_phone_number > 0 AND in_visible_group > 0";
        try {
            family = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                    select, null, null);
            if (family.moveToFirst()) {
                do {
                    String name = family.getString(1);
                    String lookupKey = family.getString(0);
                    if (lookupKeys.contains(lookupKey)) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(name)) {
                        if (isContactUsable(lookupKey, email)) {
                            lookupKeys.add(lookupKey);
                            names.add(name);
                        }
                    }
                } while (family.moveToNext());
            }
            family.close();
        } catch (Exception e) {
            // A failing query is logged and skipped so it doesn't crash.
            Log.e(LOG_TAG, "Could not run contacts query", e);
        }
        // This counts every key collected so far, so it includes the family-group pass as well as
        // the title pass.
        suggestedTitles = lookupKeys.size();

        int suggestedLastNames = 0;
        if (!TextUtils.isEmpty(lastName)) {
            // The counter starts at minus the earlier count and gets the new total added after the
            // surname pass, leaving only what that pass added: with 3 keys before and 5 after, it
            // ends at -3 + 5 = 2. With an empty last name it stays 0.
            suggestedLastNames -= suggestedTitles;

            projection = new String[] {ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
            // Third pass: structured-name rows whose family name matches lastName under LIKE; no
            // wildcards are added, so it is a whole-name match that ignores ASCII case.
            select = ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " like ? AND "
                    + ContactsContract.Data.IN_VISIBLE_GROUP + " > 0";
            try {
                family = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI, projection, select, new String[] {
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                lastName }, null);

                if (family.moveToFirst()) {
                    do {
                        String name = family.getString(1);
                        String lookupKey = family.getString(0);
                        if (lookupKeys.contains(lookupKey)) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(name)) {
                            // Surname matches whose display name contains the user's first name,
                            // ignoring case, are skipped, so with first name Ana and last name Lee
                            // a contact shown as Ana Lee is not suggested.
                            if (!TextUtils.isEmpty(firstName)
                                    && name.toLowerCase().contains(firstName.toLowerCase()))
                            {
                                continue;
                            }
                            if (isContactUsable(lookupKey, email)) {
                                lookupKeys.add(lookupKey);
                                names.add(name);
                            }
                        }
                    } while (family.moveToNext());
                }
                family.close();
            } catch (Exception e) {
                // A failing query is logged and skipped so it doesn't crash.
                Log.e(LOG_TAG, "Could not run contacts query", e);
            }
            suggestedLastNames += lookupKeys.size();
        }

        try {
            // Fourth pass: visible contacts with a phone number contacted more than three times,
            // most contacted first, so the size cap below keeps the most frequent ones.
            select = ContactsContract.CommonDataKinds.Contactables.TIMES_CONTACTED + " > 3 AND "
                    + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + " > 0 AND "
                    + ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER + " > 0";
            family = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME},
                    select, null,
                    ContactsContract.CommonDataKinds.Contactables.TIMES_CONTACTED + " DESC"
            );

            // This pass and the next add only while fewer than 10 names are held, checked before
            // the first row and after each row. The earlier passes have no cap, so if they already
            // gave 10 or more, these two add nothing.
            if (family.moveToFirst() && names.size() < 10) {
                do {
                    String lookupKey = family.getString(0);
                    if (lookupKeys.contains(lookupKey)) {
                        continue;
                    }

                    String name = family.getString(1);
                    if (!TextUtils.isEmpty(name)) {
                        if (isContactUsable(lookupKey, email)) {
                            lookupKeys.add(lookupKey);
                            names.add(name);
                        }
                    }
                } while (family.moveToNext() && names.size() < 10);
            }
            family.close();
        } catch (Exception e) {
            // A failing query is logged and skipped so it doesn't crash.
            Log.e(LOG_TAG, "Could not run contacts query", e);
        }

        try {
            // Fifth pass: starred contacts with a phone number, in provider order, under the same
            // cap of 10.
            select = ContactsContract.CommonDataKinds.Contactables.STARRED + " > 0 AND "
                    + ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER + " > 0";
            family = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME},
                    select, null, null);

            if (family.moveToFirst() && names.size() < 10) {
                do {
                    String lookupKey = family.getString(0);
                    if (lookupKeys.contains(lookupKey)) {
                        continue;
                    }

                    String name = family.getString(1);
                    if (!TextUtils.isEmpty(name)) {
                        if (isContactUsable(lookupKey, email)) {
                            lookupKeys.add(lookupKey);
                            names.add(name);
                        }
                    }
                } while (family.moveToNext() && names.size() < 10);
            }
            family.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not run contacts query.", e);
        }

        // Only the title and surname counts are reported; the frequent and starred passes are not
        // counted separately.
        Metrics.event("create-account-recommender",
                "titles", suggestedTitles,
                "surname", suggestedLastNames
        );
    }


    /**
     * @return true if the contact does not have a matching email address to the one given.
     */
    private boolean isContactUsable(String lookupKey, String email) {
        // With an empty email every contact passes and no query runs. Otherwise it looks for email
        // rows of this contact matching the given address under LIKE, which ignores ASCII case.
        if (!TextUtils.isEmpty(email)) {
            String where = ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.Data.LOOKUP_KEY + " = ? AND "
                    + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.DATA },
                    where,
                    new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            lookupKey, email },
                    null
            );
            try {
                // Any matching row makes the contact unusable; the finally block closes the cursor
                // whether the count returns or throws.
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker listener detaches the avatar click handler while the chooser is open; it is
        // reattached here whatever the result code, so cancelling the picker leaves the avatar
        // clickable.
        if (requestCode == 106) {
            findViewById(R.id.img_avatar).setOnClickListener(new SelectImageListener());
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 106) {
                // A picked image is passed by its content URI to the crop screen, whose result
                // comes back under request code 107.
                Intent i = new Intent(getApplicationContext(), ZoomCropActivity.class);
                i.setData(data.getData());

                startActivityForResult(i, 107);
            } else if (requestCode == 107) {
                // The crop screen returns its bitmap in the img_profile extra; it is drawn through
                // RoundRectDrawable and kept in mPicture for the task to upload.
                mPicture = (Bitmap) data.getParcelableExtra("img_profile");
                if (mPicture != null) {
                    RoundRectDrawable roundDraw = new RoundRectDrawable(mPicture, 13f);
                    ImageView avatarView = (ImageView) findViewById(R.id.img_avatar);
                    avatarView.setImageDrawable(roundDraw);
                }
            } else {
                // Any other request code returning OK, such as the suggestion screen started with
                // 100 in onComplete, ends this screen with RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        }
    }


    /**
     * Clicks do nothing unless the current task has not yet run, so repeated taps cannot start a
     * second run.
     */
    private class ContinueListener implements View.OnClickListener {
        public void onClick(View view) {
            if (accountTask.getStatus() == AsyncTask.Status.PENDING) {
                String error = null;

                EditText editLogin = (EditText) findViewById(R.id.edit_email);
                String email = editLogin.getText().toString();
                EditText editPassword = (EditText) findViewById(R.id.edit_password);
                String password = editPassword.getText().toString();
                EditText editFirstName = (EditText) findViewById(R.id.edit_first_name);
                String firstName = editFirstName.getText().toString();
                EditText editLastName = (EditText) findViewById(R.id.edit_last_name);
                String lastName = editLastName.getText().toString();
                EditText editPhone = (EditText) findViewById(R.id.edit_phone);
                String phone = editPhone.getText().toString();

                // Both checks run; when both fields are empty the email message replaces the
                // password one, though focus still moves to the password field.
                if (TextUtils.isEmpty(password)) {
                    error = getResources().getString(R.string.err_passwd_noenter);
                    findViewById(R.id.edit_password).requestFocus();
                }

                if (TextUtils.isEmpty(email)) {
                    error = getResources().getString(R.string.err_email_noenter);
                }

                // On a validation failure a dialog shows the single message and the task stays
                // pending, so the user can correct the form and press again.
                if (error != null) {
                    Metrics.event("create-account-fail");

                    AlertDialog.Builder b = new AlertDialog.Builder(CreateAccountActivity.this);
                    b.setTitle("Could not create account");
                    b.setMessage(error);
                    b.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.show();

                } else {
                    // Order matters: doInBackground reads email, password, first name, last name,
                    // phone and contract id by index 0 to 5; a missing contract-id extra passes
                    // null.
                    accountTask.execute(
                            email,
                            password,
                            firstName,
                            lastName,
                            phone,
                            getIntent().getStringExtra(EXTRA_CONTRACT_ID)
                    );
                    // The click handler stays detached while the task runs and is reinstalled by
                    // onComplete.
                    findViewById(R.id.btn_continue).setOnClickListener(null);
                    Metrics.event("create-account-success");
                }
            }
        }
    }


    /**
     * Opens a chooser for picking an image; request code 106 ties the result to the crop step in
     * onActivityResult.
     */
    private class SelectImageListener implements View.OnClickListener {
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"),
                    106);
            Log.v("ProfileActivity", "starting photo chooser");
            // Detaching the handler keeps repeated taps from opening more choosers until
            // onActivityResult reattaches it.
            findViewById(R.id.img_avatar).setOnClickListener(null);
        }
    }


    /**
     * Runs the account call, photo upload and contact search off the UI thread and returns the
     * exception that stopped the account call, or null; photo upload failures are only logged.
     */
    private class CreateAccountTask extends ProgressAsyncTask<String, Void, Exception> {

        private String firstName;

        private String lastName;

        /**
         * Read from the intent at construction, where null selects the creating message;
         * sendCreate fills it and onComplete writes it back to the intent for the next task.
         */
        private String userId;

        /**
         * Paired lists filled by findSuggestedMembers; index i of the names matches index i of the
         * lookup keys.
         */
        private ArrayList<String> suggestionNames;

        private ArrayList<String> suggestionIDs;


        public CreateAccountTask() {
            super(CreateAccountActivity.this);
            // Because onComplete stores the user id in the intent, a task built after a successful
            // create finds it here and shows the saving message.
            userId = getIntent().getStringExtra("com.miritec.ui.USER_ID");
            if (userId == null) {
                setMessage("Creating account...");
            } else {
                setMessage("Saving account...");
            }
        }


        @Override
        protected Exception doInBackground(String... param) {

            String email = param[0];
            String password = param[1];
            firstName = param[2];
            lastName = param[3];
            String mobilePhone = param[4];
            String contractID = param[5];
            String name;

            // The name is the first name plus a space and the last name when that is non-empty, so
            // Ana and Lee give "Ana Lee"; an empty last name gives just the first name.
            Map<String, String> q = new HashMap<String, String>();
            if (firstName == null) {
                name = "";
            } else {
                name = firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                name += " " + lastName;
            }
            q.put("name", name);
            q.put("phone", mobilePhone);

            try {
                // Not authorized: create the account and take its id. Authorized with a known id:
                // update that member's values. Authorized with no id: nothing is sent and userId
                // stays null.
                if (!lifeInterface.isAuthorized()) {
                    userId = lifeInterface.sendCreate(email, password, q);
                } else if (userId != null) {
                    lifeInterface.editFamilyMemberValues(userId, q);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "lifeInterface.sendCreate", e);
                // Returning here skips the photo and suggestion steps; onComplete shows the
                // exception's message.
                return e;
            }

            try {
                if (mPicture != null) {
                    File picFile = FileProvider.getPhotoFile(getApplicationContext(), userId);
                    Uri picURI = FileProvider.writeBmpToFile(getApplicationContext(), mPicture,
                                                             picFile);

                    // The progress message is changed on the UI thread because doInBackground runs
                    // on a worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setMessage("Uploading photo...");
                        }
                    });
                    lifeInterface.uploadPhoto(userId, picURI);

                    // Cleared only after uploadPhoto returns, so a failed upload keeps the bitmap
                    // for a later attempt.
                    mPicture = null;
                } else if (!TextUtils.isEmpty(contractID)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setMessage("Uploading photo...");
                        }
                    });
                    lifeInterface.uploadContactPhoto(userId, contractID);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not upload photo", e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not upload photo", e);
            }

            suggestionIDs = new ArrayList<String>();
            suggestionNames = new ArrayList<String>();
            // The contact search runs here on the worker thread, after the account call, so its
            // queries stay off the UI thread.
            findSuggestedMembers(firstName, lastName, email, suggestionNames, suggestionIDs);

            return null;
        }


        @Override
        protected void onComplete(Exception e) {
            // Stored even on failure, so the next task starts from whatever id is known at that
            // point.
            getIntent().putExtra("com.miritec.ui.USER_ID", userId);
            if (e != null) {
                String msg = e.getMessage();
                // An exception without a message falls back to the generic server-failure string.
                if (TextUtils.isEmpty(msg)) {
                    msg = getResources().getString(R.string.server_fail);
                }
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Email and password are disabled once the run succeeds; name and phone stay
                // editable.
                findViewById(R.id.edit_email).setEnabled(false);
                findViewById(R.id.edit_password).setEnabled(false);

                // No suggestions: finish and open the main screen with SINGLE_TOP, so an existing
                // instance at the top of the stack is reused rather than stacked.
                if (suggestionNames == null || suggestionNames.size() == 0) {
                    setResult(RESULT_OK);
                    finish();

                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    Metrics.event("login-success");
                } else {
                    // With suggestions, the original extras, now including the user id, are
                    // forwarded with the names and paired lookup keys; the result under code 100
                    // reaches the last branch of onActivityResult.
                    Intent i = createIntent(SuggestFamilyActivity.class);
                    i.putExtras(getIntent().getExtras());
                    i.putExtra(EXTRA_FIRST_NAME, firstName);
                    i.putExtra(EXTRA_LAST_NAME, lastName);
                    i.putStringArrayListExtra("com.miritec.ui.SUGGEST_NAMES", suggestionNames);
                    i.putStringArrayListExtra("com.miritec.ui.LOOKUP_IDS", suggestionIDs);
                    startActivityForResult(i, 100);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

            // A fresh task replaces the finished one so Continue works again, whether or not this
            // run failed.
            accountTask = new CreateAccountTask();
            findViewById(R.id.btn_continue).setOnClickListener(new ContinueListener());
        }

    }

}
