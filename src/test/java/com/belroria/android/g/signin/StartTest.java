package com.belroria.android.g.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.signin.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: signed out, the launcher sends the user to the intro, which waits for the service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSignedOutShowsIntroOnceTheServiceIsBound() {
        // Bound first, because the intro's service is checked below.
        AppHost.bindRealService();
        Activity main = AppHost.launchLauncher();
        assertTrue(main instanceof MainActivity);
        // Signed out, MainActivity finishes at once and hands over to the intro.
        assertTrue(main.isFinishing());

        // This follows the activity MainActivity started.
        Activity intro = AppHost.followStartedActivity();
        assertTrue(intro instanceof IntroActivity);
        assertNotNull(((IntroActivity) intro).getService());
        // The intro shows this text only once the service is bound.
        assertEquals("Tap to Continue", ((TextView) intro.findViewById(R.id.txt_loading)).getText().toString());
    }
}
