package com.belroria.android.g.locate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.belroria.android.g.AppHost;

import backend.Backend;
import backend.Model.Location;
import backend.Model.Member;
import backend.Model.Phone;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps the locate and purchase tests share: Ann's family on the backend stand-in, Ben's
 * phone, and the wait for a locate's screen. Signing Ann in on the map and opening a member's
 * profile are MemberSteps'; taps and typing are AppHost's.
 */
final class LocateSteps {

    /** Ben's phone, which has no app. */
    static final String BEN_PHONE = "4155550101";

    /** A locate waits for the service's next poll of the stand-in (one sync round, 15 s). */
    private static final long LOCATE_MS = 40000;

    /**
     * This class holds only static steps and is never instantiated.
     */
    private LocateSteps() {
    }

    /**
     * Ann, the family's administrator who signs in, and Ben, whose phone has no app; both have a
     * place on the map. The family has three free locates at 2.99 each. Ann's map shows no
     * police, fire or hospital layer (those ask the platform's geocoder).
     */
    static Member[] annAndBen(Backend backend) {
        backend.reset();
        Member ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        ann.family.instantPrice = "2.99";
        ann.family.instantLeft = 3;
        ann.mapPrefs.put("sp", 0);
        ann.mapPrefs.put("sf", 0);
        ann.mapPrefs.put("sh", 0);
        Member ben = backend.addMember(ann.family, "Ben", "Lee");
        ben.phone = BEN_PHONE;
        // Both places differ from pineSt, so a locate's arrival shows as 9 Pine St.
        backend.setLocation(ann, Backend.location(37.78, -122.41, 20, "1 Main St", "San Francisco, CA"));
        backend.setLocation(ben, Backend.location(37.79, -122.40, 30, "2 Oak St", "San Francisco, CA"));
        return new Member[] {ann, ben};
    }

    /** Ben has accepted the instant update invite sent to his phone. */
    static void accepted(Member ben) {
        ben.instantPhone = BEN_PHONE;
        ben.instantStatus = "A";
    }

    /** Ben's phone as the stand-in finds it: at 9 Pine St, or unreachable with reachable false. */
    static Phone bensPhone(Backend backend, boolean reachable) {
        // A null location makes the backend unable to find the phone.
        Phone phone = backend.addPhone(BEN_PHONE, reachable ? pineSt() : null);
        // By default Ben's phone has accepted the invite; a test sets answer to null to hold it
        // unanswered.
        phone.answer = "A";
        return phone;
    }

    static Location pineSt() {
        // Accuracy 40 is shown as "131 feet": 40 × 3.28084 = 131.2.
        return Backend.location(37.70, -122.45, 40, "9 Pine St", "San Francisco, CA");
    }

    /** The screen a locate ends on, once the service has polled the stand-in. */
    static <T extends Activity> T afterLocate() {
        // 40 s covers one 15 s sync round with room to spare. Peeking leaves the activity for
        // followStartedActivity to start.
        AppHost.waitUntil("a new screen", LOCATE_MS,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppHost.followStartedActivity();
    }
}
