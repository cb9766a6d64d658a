package com.belroria.android.g.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.signin.IntroActivity;

import backend.Model.Member;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's steps on the sign-in screens, shared by the sign-in tests: typing, tapping, and
 * going on to the screen the app opens once its background work is done.
 */
final class SignInSteps {

    private SignInSteps() {
    }

    /** Types the text into the activity's field. */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps the activity's view. */
    static void tap(Activity activity, int view) {
        activity.findViewById(view).performClick();
        AppHost.idle();
    }

    /** A finger tap on the activity's window. */
    static void tapScreen(Activity activity) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        AppHost.idle();
    }

    /** From the launcher, signed out, to the login screen: the intro, a tap, the welcome screen's login button. */
    static LoginActivity openLogin() {
        AppHost.launchLauncher();
        IntroActivity intro = next();
        tapScreen(intro);
        Activity welcome = next();
        tap(welcome, R.id.login_btn);
        return next();
    }

    /** The phone's part: hands the result of a finished screen to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        AppHost.idle();
    }

    /** Waits until the map's family strip shows each of the members. */
    static void waitForFamily(MainActivity main, Member... members) {
        AppHost.waitUntil(members.length + " members on the map", 30000, () -> {
            View strip = main.findViewById(R.id.family_members_photos);
            for (Member m : members) {
                if (strip == null || strip.findViewWithTag(m.id) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Waits until the app shows a toast (after its background work) and returns its text. */
    static String toast() {
        AppHost.waitUntil("a message", 15000, () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the app starts a screen (after its background work), then opens it. */
    static <T extends Activity> T next() {
        AppHost.waitUntil("a new screen", 15000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppHost.followStartedActivity();
    }
}
