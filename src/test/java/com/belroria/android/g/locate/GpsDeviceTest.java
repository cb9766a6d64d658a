package com.belroria.android.g.locate;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.locate.LocateSteps.annAndBen;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.alerts.GpsDetailsAlert;
import com.miritec.android.ui.gpscheckout.GpsBuyActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutSuccessActivity;

import backend.Backend;
import backend.Model.Member;
import backend.Model.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The GPS device: its offer, the order form and the billing stand-in, which declines unless
 * the test lets it accept. Nothing in the app starts the offer (GpsBuyActivity), so the tests open
 * it for Ben as a member screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsDeviceTest {

    private Backend backend;
    private Member ben;

    @Before
    public void setUp() {
        backend = Backend.start();
        ben = annAndBen(backend)[1];
        signedInMap();
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    @Test
    public void theOrderIsDeclinedByDefault() {
        GpsBuyActivity offer = offer();
        TextView about = (TextView) offer.findViewById(R.id.gps_txt);
        Spanned text = (Spanned) about.getText();
        ClickableSpan details = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Full Details", text.subSequence(text.getSpanStart(details), text.getSpanEnd(details)).toString());
        details.onClick(about);
        GpsDetailsAlert detailsAlert = next();
        tap(detailsAlert, R.id.close_btn);
        assertTrue(detailsAlert.isFinishing());

        tap(offer, R.id.buy_btn);
        GpsCheckoutActivity checkout = next();
        fillIn(checkout);
        // the expiry field's focus opens the date picker (DatePicker months count from 0)
        checkout.findViewById(R.id.expire).requestFocus();
        AppHost.idle();
        DatePickerAlert date = next();
        ((DatePicker) date.findViewById(R.id.date)).updateDate(2031, 10, 1);
        tap(date, R.id.ok_btn);
        returnResult(checkout, date);
        assertEquals("11/2031", ((TextView) checkout.findViewById(R.id.expire)).getText().toString());
        tap(checkout, R.id.continue_btn);

        AppHost.waitUntil("the answer", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment was declined. Your card was not charged.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Purchase order = backend.purchases().get(0);
        assertFalse(order.accepted);
        assertEquals("zoombak", order.kind);
        assertEquals(ben.id, order.params.get("zoombak_user_id"));
        assertEquals("Ann", order.params.get("firstName"));
        assertEquals("2", order.params.get("qty"));
        assertEquals("11", order.params.get("cc_expiry_month"));
        assertEquals("2031", order.params.get("cc_expiry_year"));
        assertEquals("CA", order.params.get("zoombak_state"));
        assertEquals("94110", order.params.get("zoombak_zip"));
    }

    @Test
    public void anAcceptedOrderEndsOnTheSuccessScreen() {
        backend.acceptPurchases(true);
        GpsBuyActivity offer = offer();
        tap(offer, R.id.buy_btn);
        GpsCheckoutActivity checkout = next();
        fillIn(checkout);
        // a tap on the expiry field opens the month and year picker
        tap(checkout, R.id.expire);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.month_spin)).setSelection(0);
        picker.findViewById(R.id.btn_done).performClick();
        AppHost.idle();
        assertTrue(((TextView) checkout.findViewById(R.id.expire)).getText().toString().startsWith("01/"));
        tap(checkout, R.id.continue_btn);

        GpsCheckoutSuccessActivity success = next();
        tap(success, R.id.continue_btn);
        returnResult(checkout, success);
        assertTrue(checkout.isFinishing());
        returnResult(offer, checkout);
        assertTrue(offer.isFinishing());
        Purchase order = backend.purchases().get(0);
        assertTrue(order.accepted);
        assertEquals("01", order.params.get("cc_expiry_month"));
    }

    private GpsBuyActivity offer() {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), GpsBuyActivity.class)
                .putExtra("com.miritec.ui.USER_ID", ben.id));
    }

    /** Two devices, Ann's card, shipped to 5 Elm St, San Francisco, CA 94110. */
    private static void fillIn(GpsCheckoutActivity checkout) {
        type(checkout, R.id.qty, "2");
        type(checkout, R.id.cc_name, "Ann Lee");
        type(checkout, R.id.card_number, "4111111111111111");
        type(checkout, R.id.zip, "94103");
        type(checkout, R.id.address1, "5 Elm St");
        type(checkout, R.id.city, "San Francisco");
        ((Spinner) checkout.findViewById(R.id.state_spinner)).setSelection(4);
        AppHost.idle();
        assertEquals("CA", ((TextView) checkout.findViewById(R.id.state)).getText().toString());
        type(checkout, R.id.ship_zip, "94110");
    }
}
