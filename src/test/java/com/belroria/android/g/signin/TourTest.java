package com.belroria.android.g.signin;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.tapScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.ui.tour.TourActivity;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tour's pages turn by swipes; its last page's button goes to the login screen when
 * signed out (tour from the welcome screen) and to the map when signed in (tour from help).
 */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        AppHost.bindRealService();
    }

    /** Swipes from page to page up to the last (12 pages) and waits for its button to fade in. */
    private static Button swipeToTheEnd(TourActivity tour) {
        View pages = tour.findViewById(R.id.tour_screen);
        View button = tour.findViewById(R.id.continue_btn);
        for (int page = 1; page < 12; page++) {
            assertEquals(View.GONE, button.getVisibility());
            swipeLeft(pages);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, button.getVisibility());
        return (Button) button;
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 220, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, y, 0));
        AppHost.idle();
    }

    @Test
    public void signedOutTheTourEndsAtTheLogin() {
        AppHost.launchLauncher();
        Activity intro = next();
        tapScreen(intro);
        Activity welcome = next();
        tap(welcome, R.id.tour_btn);
        TourActivity tour = next();

        Button button = swipeToTheEnd(tour);
        assertEquals("Let's get started", button.getText().toString());
        button.performClick();

        assertTrue(tour.isFinishing());
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void signedInTheTourFromHelpEndsOnTheMap() {
        AppHost.signIn("ann@example.com", "secret1");
        HelpActivity help = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class));
        tap(help, R.id.tour_btn);
        TourActivity tour = next();

        Button button = swipeToTheEnd(tour);
        assertEquals("Exit Tour", button.getText().toString());
        button.performClick();

        assertTrue(tour.isFinishing());
        assertTrue(next() instanceof MainActivity);
    }
}
