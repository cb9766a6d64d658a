package com.belroria.android.g.locate;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.locate.LocateSteps.annAndBen;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.advisor.AdvisorActivationActivity;
import com.miritec.android.ui.advisor.AdvisorActivity;
import com.miritec.android.ui.advisor.AdvisorBuyActivity;
import com.miritec.android.ui.advisor.AdvisorBuySuccessActivity;

import backend.Backend;
import backend.Model.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The live advisor: the family is offered the advisor (OnStar show) but has not paid for
 * it; the app asks the backend stand-in (v2/onStar) for the advisor's number and dials it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvisorTest {

    private static final String ADVISOR = "18005550199";

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        Member ann = annAndBen(backend)[0];
        ann.family.onStarShow = true;
        ann.family.onStarPhone = ADVISOR;
    }

    @After
    public void tearDown() {
        AppHost.endApp();
    }

    @Test
    public void theAdvisorViewCallsTheAdvisorAndSignsUp() {
        MainActivity main = signedInMap();
        openAdvisorFromTheMenu(main);
        View advisor = ((ViewAnimator) main.findViewById(R.id.viewanim_main)).getCurrentView();
        assertEquals(MainActivity.VIEW_ADVISOR_UNSUBSCRIBED, advisor.getTag());
        assertEquals("This feature is free for 30 days, after which it costs $9.99 a month for your whole family.",
                ((TextView) advisor.findViewById(R.id.advisorNotConnectedPrice)).getText().toString());

        tap(advisor.findViewById(R.id.connectToAdvisorButton));
        AdvisorActivationActivity activation = next();
        tap(activation, R.id.connectToAdvisorButton);
        assertCalled(ADVISOR);

        tap(activation, R.id.signupFromAppButton);
        AdvisorBuyActivity buy = next();
        assertTrue(AppHost.screenText(buy).contains("$9.99 per month"));
        tap(buy, R.id.submit_order_btn);
        AdvisorBuySuccessActivity success = next();
        tap(success, R.id.continue_btn);
        returnResult(buy, success);
        assertTrue(buy.isFinishing());
        returnResult(activation, buy);
        assertTrue(activation.isFinishing());
        assertTrue(backend.purchases().isEmpty());
    }

    @Test
    public void theMapsAdvisorButtonLeadsToTheAdvisorView() {
        MainActivity main = signedInMap();
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.family_members_photos);
        AppHost.waitUntil("the advisor button", 15000, () -> strip.findViewWithTag("/") != null);
        tap(strip.findViewWithTag("/"));
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(((ToggleButton) intro.findViewById(R.id.toggleButton)).isChecked());
        tap(intro.findViewById(R.id.btn_learn_more));
        assertEquals(MainActivity.VIEW_ADVISOR_UNSUBSCRIBED,
                ((ViewAnimator) main.findViewById(R.id.viewanim_main)).getCurrentView().getTag());
    }

    /** Nothing in the app starts AdvisorActivity; opened, it shows its own toggle and calls too. */
    @Test
    public void advisorActivitySetsTheToggleOfTheLayoutItShows() {
        signedInMap();
        AdvisorActivity screen = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AdvisorActivity.class));
        AppHost.waitUntil("the service", 5000, () -> screen.getService() != null);
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggleButton)).isChecked());

        tap(screen, R.id.connectToAdvisorButton);
        assertCalled(ADVISOR);
        assertEquals("Received phone number: " + ADVISOR, ShadowToast.getTextOfLatestToast());
    }

    /** The slide menu's "24/7 Advisor". */
    private static void openAdvisorFromTheMenu(MainActivity main) {
        main.findViewById(R.id.btn_side_menu).performClick();
        AppHost.idle();
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            TextView label = (TextView) items.getView(i, null, menu).findViewById(R.id.txt_primary);
            if (label != null && "24/7 Advisor".contentEquals(label.getText())) {
                menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No 24/7 Advisor in the slide menu");
    }

    /** The app dials the number (after asking the stand-in for it). */
    private void assertCalled(String number) {
        AppHost.waitUntil("the call", 15000,
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
        assertTrue(backend.calls().stream().anyMatch(c -> c.path.equals("/api/mobile/v2/onStar")));
    }
}
