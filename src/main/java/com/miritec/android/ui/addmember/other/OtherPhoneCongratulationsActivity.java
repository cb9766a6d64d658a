package com.miritec.android.ui.addmember.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseFamilyMemberActivity;

/**
 * Shown after a member whose phone is of another kind was added: continues to the tracking
 * request for that phone, or goes back to the map. Either way the add-member chain ends with
 * RESULT_OK.
 */
public class OtherPhoneCongratulationsActivity extends BaseFamilyMemberActivity {

    private static final String LOG_TAG = "OtherPhoneCongratulationsActivity";

    /**
     * Request code of the tracking screen, checked again in onActivityResult.
     */
    private static final int NEXT_SCREEN = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.other_phone_congratulations);

        setBackTitle("Member Added");

        // The layout text is a format pattern filled with the member's first name.
        TextView txtTitle = (TextView) findViewById(R.id.txt_title1);
        // A null first name is formatted as "null".
        txtTitle.setText(String.format(txtTitle.getText().toString(),
                getIntent().getStringExtra(EXTRA_FIRST_NAME)));

        // The tracking screen reads the USER_ID and PHONE_NUMBER extras this screen was given.
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = createIntent(OtherPhoneTrackActivity.class);
                startActivityForResult(intent, NEXT_SCREEN);
            }
        });

        findViewById(R.id.txt_link_gomap).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going to the map skips the tracking request, yet still ends the chain with
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished tracking request ends the chain; a cancel returns here.
        if (requestCode == NEXT_SCREEN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
