package com.belroria.android.g;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.g.service.Life360Service;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.service.Life360ServiceInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part that Robolectric does not play: the manifest's real service answers
 * bindService, each startService intent reaches its onStartCommand, and the activities that the
 * app starts are created in turn. Shared by the start (StartApp) and the tests.
 */
public final class AppHost {

    /**
     * One service for the whole JVM: bindRealService replaces it and endApp ends it.
     */
    private static Life360Service service;
    /**
     * Counts up over every onStartCommand, so each start gets a new id.
     */
    private static int startId;

    private AppHost() {
    }

    /** Creates the manifest's service and hands its binder to every bindService of the app. */
    public static Life360Service bindRealService() {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null && service.getApplication() != app) {
            // an earlier test's app ends first, so its threads don't reach into this one
            endApp();
        }
        // create() runs the service's onCreate before its binder is handed out.
        service = Robolectric.buildService(Life360Service.class).create().get();
        Intent bind = new Intent(Life360Service.getServiceFullName(app)).setPackage(app.getPackageName());
        // Robolectric returns this binder to every bindService for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Life360Service.class), service.onBind(bind));
        return service;
    }

    /**
     * Signs in through the bound service's own signin (what the sign-in screens call) and waits
     * until the app holds the login. Call bindRealService first.
     */
    public static void signIn(String login, String password) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(Life360Service.getServiceFullName(app)).setPackage(app.getPackageName());
        try {
            // asInterface on an in-process binder gives the stub itself, so signin runs on this
            // thread; its work elsewhere is waited on below.
            Life360ServiceInterface.Stub.asInterface(service.onBind(bind)).signin(login, password);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // Up to 10 seconds for the login to be stored.
        waitUntil("sign-in", 10000, () -> SettingsProvider.isAuthorized(app));
    }

    /**
     * Ends the app after a test, as the end of its process would: the service signs out, and the
     * app's background threads (the family sync's, which sleeps between passes, is woken) finish
     * before the test does. Left running, they would go on in a later test with this test's token
     * and this test's torn-down phone.
     */
    public static void endApp() {
        if (service != null) {
            // Signing out first leaves the background threads nothing to go on with.
            service.logout();
            // At most 15 seconds; after that endApp returns even with threads still running.
            long end = System.currentTimeMillis() + 15000;
            while (appThreadRunning() && System.currentTimeMillis() < end) {
                service.sync();
                // Each pass runs the main looper work and service starts that the threads queued.
                idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the wait stops early.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // A last idle runs what the finished threads left queued.
            idle();
        }
    }

    /** Whether a thread other than this one is running the app's code. */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is left out, as it may itself be inside app code.
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // Test code lives under com.belroria, so only frames of the app count.
                    if (frame.getClassName().startsWith("com.miritec.android.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper and hands each recorded startService intent to the service, until both
     * are quiet. Intents for another app's service (C2DM's, com.google.android.gsf) go nowhere.
     */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        while (more) {
            // Looper work can start services and services can post to the looper, so both are
            // drained in turn until neither has more.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Every recorded intent is consumed, including those that are not delivered.
            more = started != null;
            if (more && service != null && isForThisApp(app, started)) {
                // Flags 0 and a start id one above the last.
                service.onStartCommand(started, 0, ++startId);
            }
        }
    }

    private static boolean isForThisApp(Application app, Intent intent) {
        // An explicit component's package comes first, then the intent's package; with neither,
        // target is null and the intent is dropped.
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return app.getPackageName().equals(target);
    }

    /** Idles until the condition holds, giving the app's background threads time; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline is checked only between polls, so the wait can run one 20 ms poll past the
        // timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt it returns without the condition holding and without failing.
                return;
            }
            idle();
        }
    }

    /**
     * Creates, starts and resumes the activity that the intent names (for a link, the one whose
     * manifest filter takes it), as the phone would: an activity that finishes in onCreate is
     * destroyed without being started.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        if (intent.getComponent() == null) {
            // An implicit intent is resolved the way the phone resolves it; it must match an
            // activity.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        try {
            // T must be the named class, or the cast fails where the caller uses the result.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                // topActivityResumed(true) marks it as the top, focused activity.
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            // Runs the work the lifecycle calls posted and the services they started.
            idle();
            // Returned even when destroyed, so callers can check isFinishing.
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity. */
    public static <T extends Activity> T launchLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the next activity that the app started, or returns null when it started none. */
    public static <T extends Activity> T followStartedActivity() {
        idle();
        // getNextStartedActivity consumes the intent, so each started screen is followed once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : AppHost.<T>launch(next);
    }

    /** Waits until the app starts a screen (after its background work), then opens it. */
    public static <T extends Activity> T next() {
        waitUntil("a new screen", 15000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return followStartedActivity();
    }

    /** Waits until the screen has finished (after its background work). */
    public static void waitFinished(Activity activity) {
        waitUntil(activity.getClass().getSimpleName() + " to finish", 15000, activity::isFinishing);
    }

    /** Types the text into the activity's field. */
    public static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps the activity's view. */
    public static void tap(Activity activity, int view) {
        tap(activity.findViewById(view));
    }

    /** Taps the view. */
    public static void tap(View view) {
        // The click listener runs at once; idle then runs what it posted or started.
        view.performClick();
        idle();
    }

    /** A finger tap on the activity's window. */
    public static void tapScreen(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, read as a tap rather than a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    /** The phone's part: hands the result of a finished screen to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        // The finished screen's own intent is passed as the request, from which Robolectric looks
        // up the caller's request code.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Waits until the app shows a toast (after its background work) and returns its text. */
    public static String toast() {
        // Any latest toast will do, so one shown before this call also satisfies the wait.
        waitUntil("a message", 15000, () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts that the activity's window shows, a line each. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // Hidden views and all their children are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts add no line.
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out is 0 wide; 480 by 800 is used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measured and laid out at exactly that size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
