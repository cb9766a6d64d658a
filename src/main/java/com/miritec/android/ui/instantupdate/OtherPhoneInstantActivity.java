/*
 * Once onServiceConnected runs, builds and shows a light-themed list dialog whose custom title
 * names the person from the FIRST_NAME intent extra. The first entry opens LocateUserAlert. Any
 * other entry opens MemberPreferencesActivity with the family member as an extra, and Cancel
 * dismisses. The dismiss listener finishes the activity, so this activity lasts only as long as
 * its dialog.
 */
package com.miritec.android.ui.instantupdate;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

/**
 * Popup options for instant update on other phones.  Allow users to try to locate other phone
 * or go to the member's profile
 */
public class OtherPhoneInstantActivity extends BaseFamilyMemberActivity {
    private static final String LOG_TAG = "OtherPhoneInstantActivity";

    @Override
    public void onServiceConnected() {
        // Create the alert dialog from this activity

        // Dialog builder uses the light theme
        ContextWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        // Inflated with a null parent because the view is handed to the builder as a custom title,
        // not attached to this activity's layout.
        View titleView = getLayoutInflater().inflate(R.layout.dialog_header, null);

        TextView title = (TextView) titleView.findViewById(R.id.txt_message);
        String text = String.format(getString(R.string.person_being_tracked), getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"));
        title.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(titleView);

        builder.setInverseBackgroundForced(true);

        // Built on the themed context, so the list rows match the dialog's light theme rather than
        // the activity's own.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        adapter.add("Try to Locate Now");
        adapter.add("Go to Profile");

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                // Index 0 is the first string added to the adapter; every other index, here only
                // 1, takes the profile branch.
                if (which == 0) {
                    // Try to locate
                    finish();
                    intent = createIntent(LocateUserAlert.class);
                    startActivity(intent);
                } else {
                    // Go to profile
                    finish();
                    intent = createIntent(MemberPreferencesActivity.class);
                    intent.putExtra("com.miritec.ui.FAMILY_MEMBER", getFamilyMember());
                    startActivity(intent);
                }
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Show dialog box
        AlertDialog diag = builder.show();
        // Set after show returns, because show is what creates the dialog; dismissing it by Cancel
        // or any other way finishes this activity.
        diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
