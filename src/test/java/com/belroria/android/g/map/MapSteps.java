package com.belroria.android.g.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.google.android.maps.GeoPoint;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.ui.map.SafetyMapView;

import java.io.ByteArrayOutputStream;

import backend.Backend;
import backend.Model;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps the map tests share: a family in the backend stand-in, signing in through the service
 * and opening the launcher, the phone's own location fix, and taps on the map.
 */
final class MapSteps {

    static final String LOGIN = "ann@example.com";
    static final String PASSWORD = "secret1";

    private MapSteps() {
    }

    /** The colour of Bob's photo. */
    static final int PHOTO_COLOUR = 0xFF22AA44;

    /**
     * Ann (the account), Bob (with a photo) and Cid (located ten minutes before Bob), each at a
     * fresh location a few hundred metres apart.
     */
    static Model.Family family(Backend b) {
        b.reset();
        Model.Member ann = b.addAccount(LOGIN, PASSWORD, "Ann", "Lee");
        b.setLocation(ann, Backend.location(37.7800, -122.4100, 20, "1 Main St", "San Francisco, CA"));
        Model.Member bob = b.addMember(ann.family, "Bob", "Lee");
        b.setLocation(bob, Backend.location(37.7820, -122.4080, 30, "2 Oak St", "San Francisco, CA"));
        b.setPhoto(bob, photo());
        Model.Location cid = Backend.location(37.7785, -122.4120, 50, "3 Pine St", "San Francisco, CA");
        cid.time -= 600;
        b.setLocation(b.addMember(ann.family, "Cid", "Lee"), cid);
        return ann.family;
    }

    /** A PNG photo of one colour. */
    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOUR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static Model.Member member(Model.Family f, String firstName) {
        for (Model.Member m : f.members) {
            if (m.firstName.equals(firstName)) {
                return m;
            }
        }
        throw new AssertionError("No member " + firstName);
    }

    /** Signs in through the service, then opens the launcher and waits for the family on the map. */
    static MainActivity openMap(int pins) {
        AppHost.bindRealService();
        return openBoundMap(pins);
    }

    /** openMap with the service that the test has bound already. */
    static MainActivity openBoundMap(int pins) {
        AppHost.signIn(LOGIN, PASSWORD);
        fix(37.7800, -122.4100);
        MainActivity main = AppHost.launchLauncher();
        AppHost.waitUntil(pins + " pins", 15000, () -> map(main) != null && map(main).getFamilyOverlay().size() == pins);
        return main;
    }

    /** The phone's network location provider reports a fix. */
    static void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        AppHost.idle();
    }

    /** The map, once MainActivity has shown it. */
    static SafetyMapView map(MainActivity main) {
        ViewAnimator center = (ViewAnimator) main.findViewById(R.id.center);
        View shown = center.getCurrentView();
        return shown instanceof SafetyMapView ? (SafetyMapView) shown : null;
    }

    /** The member's pin, or null when the member has none. */
    static FamilyOverlayItem pin(MainActivity main, String uid) {
        FamilyOverlay overlay = map(main).getFamilyOverlay();
        for (int i = 0; i < overlay.size(); i++) {
            if (overlay.getItem(i).getUserID().equals(uid)) {
                return overlay.getItem(i);
            }
        }
        return null;
    }

    /** The colour in the middle of the pin's marker: the member's photo, or the placeholder's. */
    static int pinColour(FamilyOverlayItem pin) {
        Drawable marker = pin.getMarker(0);
        Rect bounds = marker.getBounds();
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-bounds.left, -bounds.top);
        marker.draw(canvas);
        return bitmap.getPixel(bounds.width() / 2, bounds.height() / 2);
    }

    /** A finger tap on the map just above the point (pins stand on their point). */
    static void tapMap(MainActivity main, GeoPoint point) {
        SafetyMapView map = map(main);
        Point p = map.getProjection().toPixels(point, null);
        tap(map, p.x, p.y - 5);
    }

    /** A finger tap on the view at x, y of its own. */
    static void tap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** The texts a view group shows, a line each. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
