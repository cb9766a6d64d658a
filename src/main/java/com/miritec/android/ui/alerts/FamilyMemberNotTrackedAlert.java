/*
 * Shows a dialog saying a family member has not connected yet, with the member's email and phone
 * prefilled and editable, and resends an invitation using those values. onStart opens the dialog
 * and records a metric. The positive button runs a SendInviteTask with the edited phone and email;
 * its result either finishes the activity or shows the error and reopens the dialog. The
 * inviteTask field is shared by the dialog handlers and the task callback, and it is replaced with
 * a fresh task whenever a dialog is built.
 */
package com.miritec.android.ui.alerts;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask.Status;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.ProgressAsyncTask;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

public class FamilyMemberNotTrackedAlert extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "FamilyMemberNotTrackedAlert";

    /**
     * Sends the invite off the UI thread and returns any failure as its result instead of
     * throwing, so onComplete can report it on the UI thread; a null result means success.
     */
    private class SendInviteTask extends ProgressAsyncTask<String, Void, Exception> {

        public SendInviteTask() {
            super(FamilyMemberNotTrackedAlert.this, "Sending invite...");
        }

        @Override
        protected Exception doInBackground(String... params) {

            // Parameters arrive in the order phone, then email, matching the execute call in the
            // positive button handler.
            String phone = params[0];
            String email = params[1];
            Log.e(LOG_TAG, "Start sending");
            try {
                getService().sendInvite(getUid(), email, phone);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not send invite", e);
                return e;
            }
            Log.e(LOG_TAG, "Stop Sending");
            return null;
        }

        @Override
        protected void onComplete(Exception e) {
            if (e == null) FamilyMemberNotTrackedAlert.this.finish();
            else {
                Toast toast = Toast.makeText(FamilyMemberNotTrackedAlert.this, e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                // A finished AsyncTask cannot be executed again, so a new one is prepared before
                // the dialog is shown again for a retry.
                inviteTask = new SendInviteTask();
                showDialog();
            }
        }
    }

    private SendInviteTask inviteTask = new SendInviteTask();

    public static void show(Context parent, FamilyMember fm) {
        Intent i = new Intent(parent, FamilyMemberNotTrackedAlert.class);
        i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
        parent.startActivity(i);

    }

    @Override
    protected void onStart() {
        super.onStart();
        showDialog();
        Metrics.event("fm-not-tracked");
    }

    private void showDialog() {
        Builder builder = new Builder(FamilyMemberNotTrackedAlert.this);
        builder.setTitle(getFirstName() + " has not connected to Life360");
        final View view = getLayoutInflater().inflate(R.layout.familymember_nottracked_alert, null);
        initUI(view);


        builder.setView(view);
        builder.setPositiveButton("Resend invite", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String phone = ((EditText) view.findViewById(R.id.edit_phone)).getText().toString();
                String email = ((EditText) view.findViewById(R.id.edit_email)).getText().toString();
                // Only a task that is still pending is started, because executing an AsyncTask
                // instance twice throws IllegalStateException.
                if (inviteTask.getStatus() == Status.PENDING) {
                    inviteTask.execute(phone, email);
                }

            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // Pressing the positive button dismisses the dialog after the task has started, so
                // a running task keeps the activity open for its result; Cancel or back finishes
                // the activity.
                if (inviteTask.getStatus() != Status.RUNNING)
                    finish();

            }
        });
        // Gives each newly built dialog an unused task; the click and dismiss handlers read the
        // field when they run, so they act on this one.
        inviteTask = new SendInviteTask();
    }

    private void initUI(View view) {
        EditText emailEdit = (EditText) view.findViewById(R.id.edit_email);
        emailEdit.setText(getFamilyMemberEmail());
        EditText phoneEdit = (EditText) view.findViewById(R.id.edit_phone);
        // The watcher is attached before setText so the prefilled number is formatted too.
        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneEdit.setText(getPhone());

    }
}
