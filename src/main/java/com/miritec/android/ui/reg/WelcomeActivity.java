package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.tour.TourActivity;

/**
 * Welcome screen after the intro: a returning user logs in, a new user creates an account, and
 * anyone can take the tour. When the login or account flow ends with RESULT_OK, this screen
 * finishes with RESULT_OK too.
 */
public class WelcomeActivity extends BaseActivity
{
    private static final String LOG_TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.reg_welcome);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = createIntent(LoginActivity.class);
                // Both flows use request code 100; onActivityResult looks only at the result code.
                startActivityForResult(i, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // A new user starts at account creation, as LoginActivity does for an unknown login.
        findViewById(R.id.new_user_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = createIntent(CreateAccountActivity.class);
                startActivityForResult(i, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        findViewById(R.id.tour_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = createIntent(TourActivity.class);
                // The tour is started without asking for a result, so its end never finishes this
                // screen.
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-back animation replaces the default one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished sign-in or registration is passed up to IntroActivity, which then finishes.
        if(resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
            // (0, 0) turns off the animation for this finish.
            overridePendingTransition(0, 0);
        }
    }
}
