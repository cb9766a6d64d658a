package com.belroria.android.g.locate;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.AppHost.waitFinished;
import static com.belroria.android.g.locate.LocateSteps.accepted;
import static com.belroria.android.g.locate.LocateSteps.annAndBen;
import static com.belroria.android.g.members.MemberSteps.openProfile;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.RemoteException;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.UpgradeCcActivity;
import com.miritec.android.ui.instantupdate.UpgradeSuccessActivity;

import backend.Backend;
import backend.Model.Member;
import backend.Model.Purchase;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Instant update: with no free locates left and the account unpaid, locating Ben's phone
 * asks for the upgrade, and the card goes to the billing stand-in, which declines unless the test
 * lets it accept.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private Backend backend;
    private Member ann;
    private Member ben;

    @Before
    public void setUp() {
        backend = Backend.start();
        Member[] family = annAndBen(backend);
        ann = family[0];
        ben = family[1];
        accepted(ben);
        ann.family.instantLeft = 0;
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    @Test
    public void theUpgradeIsDeclinedByDefault() {
        UpgradeCcActivity card = upgradeFromBensProfile(signedInMap());
        pay(card);

        AppHost.waitUntil("the answer", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment was declined. Your card was not charged.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(card.isFinishing());
        Purchase purchase = backend.purchases().get(0);
        assertFalse(purchase.accepted);
        assertEquals("instant", purchase.kind);
        assertEquals("Ann Lee", purchase.params.get("cc_name"));
        assertEquals("4111111111111111", purchase.params.get("cc_num"));
        assertEquals("03", purchase.params.get("cc_expiry_month"));
        assertEquals("94103", purchase.params.get("cc_billing_zip"));
        assertFalse(ann.family.instantPaid);
    }

    @Test
    public void anAcceptedUpgradeLetsTheLocateThrough() {
        backend.acceptPurchases(true);
        Activity profile = openProfile(signedInMap(), ben.id);
        tap(profile, R.id.btnUpdate);
        UpgradeCcActivity card = upgrade(next());
        pay(card);

        UpgradeSuccessActivity success = next();
        tap(success, R.id.continue_btn);
        returnResult(card, success);
        assertTrue(card.isFinishing());
        assertTrue(backend.purchases().get(0).accepted);
        assertTrue(ann.family.instantPaid);

        // once the app has synced the paid account, update locates without asking again
        AppHost.waitUntil("the paid account", 20000, () -> {
            try {
                return ((BaseActivity) profile).getService().isInstantUpdatePaid();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        tap(profile, R.id.btnUpdate);
        LocateUserAlert locating = next();
        tap(locating, R.id.btn_close);
        waitFinished(locating);
    }

    /** Ben's profile, update: the paid gate offers the upgrade; Upgrade Now opens the card form. */
    private UpgradeCcActivity upgradeFromBensProfile(MainActivity main) {
        tap(openProfile(main, ben.id), R.id.btnUpdate);
        return upgrade(next());
    }

    private static UpgradeCcActivity upgrade(InstantUpdateAlert offer) {
        String shown = AppHost.screenText(offer);
        assertTrue(shown, shown.contains("for $2.99."));
        assertTrue(shown, shown.contains("Ben's phone can be located as soon as you upgrade."));
        tap(offer, R.id.btnUpgradeNow);
        assertTrue(offer.isFinishing());
        UpgradeCcActivity card = next();
        assertTrue(AppHost.screenText(card).contains("for $2.99."));
        return card;
    }

    /** Fills in the card, with March of next year from the expiry picker, and submits it. */
    private static void pay(UpgradeCcActivity card) {
        type(card, R.id.cc_name, "Ann Lee");
        type(card, R.id.card_number, "4111111111111111");
        type(card, R.id.zip, "94103");
        tap(card, R.id.expire);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.month_spin)).setSelection(2);
        ((Spinner) picker.findViewById(R.id.year_spin)).setSelection(1);
        picker.findViewById(R.id.btn_done).performClick();
        AppHost.idle();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        assertEquals("03/" + year, ((TextView) card.findViewById(R.id.expire)).getText().toString());
        tap(card, R.id.btn_submit);
    }
}
