/*
 * Lets a user edit one family member's name, email, phone, admin flag and photo, or delete that
 * member, through the app's background service. onCreate fills the form from the member supplied
 * by the base class and from the photo cache, then wires up the buttons. Choosing a photo takes
 * two activity results: the gallery pick is passed to the crop screen, and the cropped bitmap is
 * held in photoChosen until SaveTask uploads it. SaveTask reads the form on the UI thread, sends
 * the values and any photo in the background, syncs, and returns the refreshed member to the
 * caller. DeleteMemberTask removes the member, logs out if it was the active one, and returns to
 * the main screen.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * View to edit details about a family member
 * 
 * 
 */
public class EditFamilyMemberActivity extends BaseFamilyMemberActivity {
  private final static String LOG_TAG = "EditFamilyMemberActivity";

  /**
   * An AsyncTask can execute only once, so the Save button runs this task only while it is
   * PENDING, and a failed save replaces it with a fresh instance.
   */
  private SaveTask saveTask;
  private DeleteMemberTask deleteMemberTask;
  /**
   * Cropped photo waiting to be uploaded; null means the photo is unchanged. It is set on the UI
   * thread by onActivityResult and cleared by SaveTask after a successful upload.
   */
  private Bitmap photoChosen;
  private FamilyPhotoCache photoCache;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle, R.layout.member_edit);
    FamilyMember member = getFamilyMember();

    photoCache = new FamilyPhotoCache();

    ImageView imageView = (ImageView) findViewById(R.id.img_avatar);
    // The cached photo is looked up by member uid; when there is none, the layout's default image
    // stays.
    Bitmap bitmap = photoCache.getFamilyPhoto(this, member.uid);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    }
    imageView.setOnClickListener(new SelectImageListener());
    findViewById(R.id.txt_change_label).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reuses the avatar's picker so both views open the same chooser, but only this label
        // records the metric event.
        new SelectImageListener().onClick(v);
        Metrics.event("member-change-image");
      }

    });

    EditText editText = (EditText) findViewById(R.id.edit_name_first);
    editText.setText(getFirstName());

    editText = (EditText) findViewById(R.id.edit_name_last);
    editText.setText(getLastName());

    TextView labelText = (TextView) findViewById(R.id.txt_email_label);
    if (member.isEmailLogin) {
      labelText.setText("Login Email");
    }
    else {
      labelText.setText("Contact Email");
    }

    editText = (EditText) findViewById(R.id.edit_email);
    if (!TextUtils.isEmpty(member.email)) {
      editText.setText(member.email);
    }

    editText = (EditText) findViewById(R.id.edit_phone);
    if (!TextUtils.isEmpty(member.phoneNumber)) {
      // The stored number is shown formatted, and the watcher keeps formatting while the user
      // types, so SaveTask sends the formatted text.
      editText.setText(PhoneNumberUtils.formatNumber(member.phoneNumber));
    }
    editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

    CheckBox checkBox = (CheckBox) findViewById(R.id.chk_admin);
    checkBox.setChecked(member.isAdmin);

    saveTask = new SaveTask();
    findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Taps during or after a running save are ignored; executing the same AsyncTask a second
        // time would throw IllegalStateException.
        if (saveTask.getStatus() == AsyncTask.Status.PENDING) {
          saveTask.execute();
        }
      }
    });

    findViewById(R.id.img_delete_this_family_member).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditFamilyMemberActivity.this);
        builder.setTitle("Are you sure?");
        builder.setMessage("This member will be deleted.");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A new task is built on each confirmation because an AsyncTask cannot run twice; the
            // uid is passed as its single parameter.
            deleteMemberTask = new DeleteMemberTask();
            deleteMemberTask.execute(getUid());
          }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
        // The metric is recorded when the dialog opens, whether or not the user confirms.
        Metrics.event("member-settings-delete");
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled picks or crops fall through and change nothing.
    if (resultCode == Activity.RESULT_OK) {
      // 106: image picked, 107: image cropped
      if (requestCode == 106) {
        Intent i = new Intent(getApplicationContext(), ZoomCropActivity.class);
        // The crop screen receives the picked image's URI as its data.
        i.setData(data.getData());
        startActivityForResult(i, 107);
      }
      else if (requestCode == 107) {
        // If the crop result carries no "img_profile" extra, photoChosen becomes null and any
        // earlier choice is dropped.
        photoChosen = (Bitmap) data.getParcelableExtra("img_profile");
        if (photoChosen != null) {
          // Only the on-screen avatar uses the RoundRectDrawable wrapper; the unwrapped bitmap is
          // what SaveTask uploads.
          RoundRectDrawable roundDraw = new RoundRectDrawable(photoChosen, 13.0f);
          ImageView avatarView = (ImageView) findViewById(R.id.img_avatar);
          avatarView.setImageDrawable(roundDraw);
        }
      }
    }
  }

  /**
   * The result is null on success, or else the exception caught in the background.
   */
  private class SaveTask extends ProgressAsyncTask<Void, Void, Exception> {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private boolean admin;

    public SaveTask() {
      super(EditFamilyMemberActivity.this, "Saving...");
    }

    @Override
    protected void onPreExecute() {
      // The views are read here because onPreExecute runs on the UI thread; doInBackground copies
      // these fields instead of touching views.
      EditText editText = (EditText) findViewById(R.id.edit_name_first);
      String firstName = editText.getText().toString();
      editText = (EditText) findViewById(R.id.edit_name_last);
      String lastName = editText.getText().toString();

      editText = (EditText) findViewById(R.id.edit_email);
      String email = editText.getText().toString();
      editText = (EditText) findViewById(R.id.edit_phone);
      String phone = editText.getText().toString();

      CheckBox checkBox = (CheckBox) findViewById(R.id.chk_admin);
      boolean admin = checkBox.isChecked();

      this.firstName = firstName;
      this.lastName = lastName;
      this.email = email;
      this.phone = phone;
      this.admin = admin;

      super.onPreExecute();
    }

    @Override
    protected Exception doInBackground(Void... params) {
      Exception error = null;

      try {
        Map<String, String> values = new HashMap<String, String>();
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("email", email);
        values.put("phone", phone);
        // The map holds only strings, so the admin flag is sent as "1" or "0".
        values.put("admin", admin ? "1" : "0");
        getService().editFamilyMemberValues(getUid(), values);

        // Load the picture changes
        if (photoChosen != null) {
          // This code runs on a worker thread, so the progress message is changed through the UI
          // thread.
          runOnUiThread(new Runnable() {
            public void run() {
              SaveTask.this.setMessage("Uploading photo...");
            }
          });

          // The bitmap is written to the member's photo file, and the service uploads it through
          // the returned URI.
          File file = FileProvider.getPhotoFile(getApplicationContext(), getUid());

          Uri uri = FileProvider.writeBmpToFile(getApplicationContext(), photoChosen, file);
          getService().uploadPhoto(getUid(), uri);
          // Cleared only after the upload succeeds, so a retry after a later failure such as the
          // sync does not upload the photo again.
          photoChosen = null;
        }

        // Runs last, so the member fetched in onComplete is read after this sync.
        getService().syncAndWait();
      }
      catch (Exception e) {
        // Any failure, remote or file, becomes the task result instead of propagating.
        android.util.Log.e(LOG_TAG, "lifeInterface.sendAddMember", e);
        error = e;

      }
      return error;
    }

    @Override
    protected void onComplete(Exception error) {
      if (error != null) {
        String errMsg = error.getMessage();
        // An exception with no message falls back to the generic server failure text.
        if (TextUtils.isEmpty(errMsg)) {
          errMsg = getString(R.string.server_fail);
        }
        Toast toast = Toast.makeText(EditFamilyMemberActivity.this, errMsg, Toast.LENGTH_LONG);
        toast.show();
        // Replaces the used task so the Save button works again after an error.
        saveTask = new SaveTask();
      }
      else {
        Intent data = new Intent();

        // Return the updated family member
        if (getService() != null) {
          try {
            data.putExtra("com.miritec.ui.FAMILY_MEMBER", getService().getFamilyMember(getUid()));
          }
          catch (RemoteException e) {
            com.miritec.android.utils.Log.e(LOG_TAG, "Could not get family member", e);
          }
        }

        Toast toast = Toast.makeText(EditFamilyMemberActivity.this, R.string.edit_member_view_saved, Toast.LENGTH_LONG);
        toast.show();
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    }
  }

  private class SelectImageListener implements View.OnClickListener {

    public SelectImageListener() {
    }

    public void onClick(View v) {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"), 106);
    }
  }

  private class DeleteMemberTask extends ProgressAsyncTask<String, Void, Exception> {

    public DeleteMemberTask() {
      super(EditFamilyMemberActivity.this, "Deleting family member...");
    }

    @Override
    protected Exception doInBackground(String... uids) {
      Exception error = null;
      // Only the first uid is used.
      String uid = uids[0];

      try {
        getService().deleteFamilyMember(uid);
        getService().sync();
      }
      catch (Exception e) {
        com.miritec.android.utils.Log.e(LOG_TAG, "Failed to delete user", e);
        error = e;
      }

      return error;
    }

    @Override
    protected void onComplete(Exception error) {
      // Nothing is shown or started once the activity is already finishing.
      if (!isFinishing()) {
        if (error != null) {
          String errStr = error.getMessage();
          if (TextUtils.isEmpty(errStr)) {
            errStr = getString(R.string.server_fail);
          }
          Toast toast = Toast.makeText(EditFamilyMemberActivity.this, errStr, Toast.LENGTH_LONG);
          toast.show();
        }
        else {
          try {
            // If the user just deleted themself, log out
            if (getUid().equals(getService().getActiveFamilyMemberID())) {
              getService().logout();
            }
          }
          catch (RemoteException e) {
            com.miritec.android.utils.Log.e(LOG_TAG, "Could not log out currently active user", e);
          }

          // The edited member no longer exists, so this screen is closed in favour of the main
          // screen.
          Intent intent = new Intent(EditFamilyMemberActivity.this, MainActivity.class);
          startActivity(intent);
          finish();
        }
      }
    }
  }
}
