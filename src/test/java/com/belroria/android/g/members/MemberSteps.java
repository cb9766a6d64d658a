package com.belroria.android.g.members;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.MainActivity;

import backend.Backend;
import backend.Model.Member;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps the member tests share: Ann's family on the backend stand-in, Ann signed in on the
 * map, and her way to a member's profile (the last two shared with the locate tests). Taps and
 * typing are AppHost's.
 */
public final class MemberSteps {

    private MemberSteps() {
    }

    /** Ann, the family's administrator who signs in, and Ben, both with a place on the map. */
    static Member[] annAndBen(Backend backend) {
        // The email and password must match the sign-in in signedInMap.
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        Member ben = backend.addMember(ann.family, "Ben", "Lee");
        // The phone and contact email that the profile test expects to see.
        ben.phone = "4155550101";
        ben.contactEmail = "ben@example.com";
        // Ben's place is the destination the directions test checks.
        backend.setLocation(ann, Backend.location(37.78, -122.41, 20, "1 Main St", "San Francisco, CA"));
        backend.setLocation(ben, Backend.location(37.79, -122.40, 30, "2 Oak St", "San Francisco, CA"));
        return new Member[] {ann, ben};
    }

    /** Ann signs in and the launcher shows the map with the family's strip filled. */
    public static MainActivity signedInMap() {
        // The real service is bound before sign-in so the map has it when the launcher starts.
        AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
        MainActivity main = AppHost.launchLauncher();
        // The strip ends with "+", so finding it means the strip has been filled.
        AppHost.waitUntil("the member strip", 15000, () -> strip(main).findViewWithTag("+") != null);
        return main;
    }

    /**
     * The phone's own fix, from its network provider: the app shows the signed-in member where
     * the phone is. Waits until the member has it.
     */
    static void phoneFix(MainActivity main, double lat, double lon) throws RemoteException {
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned on before the fix is sent through it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(25f);
        // Both the wall-clock and the elapsed-realtime time are set, so the fix reads as current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        Life360ServiceInterface service = main.getService();
        String me = service.getActiveFamilyMemberID();
        AppHost.waitUntil("the phone's fix", 15000, () -> {
            try {
                return service.getFamilyMember(me).hasValidLocation();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The map's strip of member photos, ending with "+". */
    static ViewGroup strip(Activity main) {
        return (ViewGroup) main.findViewById(R.id.family_members_photos);
    }

    /**
     * A tap on the member's photo in the strip; when that opens the member's balloon on the map,
     * a tap on its "full profile".
     */
    public static <T extends Activity> T openProfile(MainActivity main, String userId) {
        tap(strip(main).findViewWithTag(userId));
        // No started activity means the tap opened the balloon, so the full profile is tapped from
        // there.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            tap(main, R.id.btnFullProfile);
        }
        return next();
    }
}
