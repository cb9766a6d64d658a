package com.miritec.android.ui.reg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;

/**
 * Lists the members that were just added to the new family (extra ADDED_NAMES) and goes on to
 * the main screen; the screen that started it has already finished.
 */
public class MembersAddedActivity extends BaseActivity {

    private static final String LOG_TAG = "MembersAddedActivity";

    public static final String EXTRA_ADDED_NAMES = "com.miritec.ui.ADDED_NAMES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg_members_added);

        String[] names = getIntent().getStringArrayExtra(EXTRA_ADDED_NAMES);
        // Without the extra the member list keeps the layout's own text.
        if (names != null) {
            TextView txtMembers = (TextView) findViewById(R.id.txt_members);
            txtMembers.setText(TextUtils.join("\n", names));
        }

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // RESULT_OK reaches whichever screen waits for this one; finishing first keeps
                // this screen out of the back stack.
                setResult(RESULT_OK);
                finish();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // SINGLE_TOP: a MainActivity already on top gets the intent in onNewIntent instead
                // of a second copy.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                // This has to come right after startActivity to animate that change of screen.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }
}
