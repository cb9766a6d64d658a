package com.miritec.android.ui.addmember;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Last screen of adding a member who has no phone: notes that the member was added and ends the
 * add-member chain with RESULT_OK.
 */
public class AddMemberNoteActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "AddMemberNoteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.add_member_note_screen);

        setBackTitle("Member Added");

        // The layout text is a format pattern filled with the member's first name.
        TextView txtTitle = (TextView) findViewById(R.id.txt_title1);
        // A null first name is formatted as "null"; a pattern without %s ignores the name.
        txtTitle.setText(String.format(txtTitle.getText().toString(),
                getIntent().getStringExtra(EXTRA_FIRST_NAME)));

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_OK tells the caller that adding the member is done so the chain can
                // close.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
