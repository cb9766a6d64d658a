package com.belroria.android.g.members;

import static com.belroria.android.g.AppHost.next;
import static com.belroria.android.g.AppHost.returnResult;
import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.AppHost.type;
import static com.belroria.android.g.AppHost.waitFinished;
import static com.belroria.android.g.members.MemberSteps.annAndBen;
import static com.belroria.android.g.members.MemberSteps.signedInMap;
import static com.belroria.android.g.members.MemberSteps.strip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.signin.ContactsStandIn;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.addmember.AddMemberFromListActivity;
import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.InviteSentActivity;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import backend.Backend;
import backend.Model;
import backend.Model.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The strip's "+" opens the phone's contacts; a picked contact is added and invited, and
 * "add another" returns to the list; against the backend stand-in and the contacts stand-in. Then
 * the rules it rests on: the list's sections and suggestions, the required fields, a refused
 * invite's message, and the resend for a member who never connected.
 */
@RunWith(RobolectricTestRunner.class)
public class AddMemberTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
    }

    @Test
    public void aPickedContactIsAddedInvitedAndAddAnotherReturnsToTheList() {
        Member ann = annAndBen(backend)[0];
        ContactsStandIn.register()
                .contact("carl", "Carl Lee", 0, false).name("carl", "Carl", "Lee")
                .contact("dana", "Dana Smith", 0, false).name("dana", "Dana", "Smith")
                .email("dana", "dana@example.com").phone("dana", "4155550123");
        MainActivity main = signedInMap();

        tap(strip(main).findViewWithTag("+"));
        AddMemberFromListActivity list = next();
        AmazingListView contacts = (AmazingListView) list.findViewById(R.id.lsComposer);
        assertArrayEquals(new String[] {"Recommended", "C", "D"}, contacts.getAdapter().getSections());
        contacts.performItemClick(null, 2, 2);

        AddFamilyActivity add = next();
        assertEquals("Dana", text(add, R.id.edit_first_name));
        assertEquals("Smith", text(add, R.id.edit_last_name));
        assertEquals("dana@example.com", text(add, R.id.edit_email));
        tap(add, R.id.btn_save);

        InviteSentActivity sent = next();
        Member dana = backend.memberByEmail("dana@example.com");
        assertNotNull(dana);
        assertEquals(ann.family, dana.family);
        assertEquals("Dana Smith", dana.fullName());
        assertNotNull(backend.invite(dana));
        assertTrue(AppHost.screenText(sent).contains("Dana"));

        tap(sent, R.id.btn_add);
        returnResult(add, sent);
        waitFinished(add);
        returnResult(list, add);
        assertFalse(list.isFinishing());
    }

    @Test
    public void contactsFallIntoLetterSectionsAfterTheRecommendedOnes() {
        annAndBen(backend);
        ContactsStandIn contacts = ContactsStandIn.register()
                .contact("amy", "Amy Fox", 0, false).name("amy", "Amy", "Fox")
                // shares the surname but has Ann's own email: not a suggestion
                .contact("boss", "Boss Lee", 0, false).name("boss", "Boss", "Lee").email("boss", "ann@example.com")
                .contact("carl", "Carl Lee", 0, false).name("carl", "Carl", "Lee")
                .contact("mom", "Mom", 0, false).name("mom", "Mom", "").phone("mom", "4155550001")
                .contact("sue", "Sue Park", 0, true).name("sue", "Sue", "Park").phone("sue", "4155550002")
                .contact("tom", "Tom Ray", 5, false).name("tom", "Tom", "Ray").phone("tom", "4155550003")
                .contact("zed", "Zed Quinn", 0, false).name("zed", "Zed", "Quinn");
        contacts.member("zed", contacts.group("My Family", "g1"));
        MainActivity main = signedInMap();

        tap(strip(main).findViewWithTag("+"));
        AddMemberFromListActivity list = next();
        AmazingAdapter adapter = ((AmazingListView) list.findViewById(R.id.lsComposer)).getAdapter();
        assertArrayEquals(new String[] {"Recommended", "A", "B", "C", "M", "S", "T", "Z"}, adapter.getSections());
        String[] recommended = new String[5];
        for (int i = 0; i < recommended.length; i++) {
            recommended[i] = ((Contact) adapter.getItem(i)).getFullName();
        }
        assertArrayEquals(new String[] {"Carl Lee", "Mom", "Sue Park", "Tom Ray", "Zed Quinn"}, recommended);
        assertEquals(1, adapter.getSectionForPosition(5));
    }

    @Test
    public void manualEntryNeedsAFirstNameAndAnEmailAndShowsARefusedInvitesMessage() {
        annAndBen(backend);
        ContactsStandIn.register();
        MainActivity main = signedInMap();
        tap(strip(main).findViewWithTag("+"));
        AddMemberFromListActivity list = next();
        assertEquals(View.VISIBLE, list.findViewById(R.id.txt_empty).getVisibility());
        tap(list, R.id.btn_manual_entry);
        AddFamilyActivity add = next();

        tap(add, R.id.btn_save);
        assertEquals("You didn't enter a first name.", alertMessage());
        type(add, R.id.edit_first_name, "Ed");
        tap(add, R.id.btn_save);
        assertEquals("You didn't enter an email.", alertMessage());
        assertEquals(0, inviteCalls());

        // the email of an account: the server refuses the invite and the app shows why
        type(add, R.id.edit_email, "ann@example.com");
        tap(add, R.id.btn_save);
        AppHost.waitUntil("the refusal", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ann@example.com is already in use.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, inviteCalls());
        assertFalse(add.isFinishing());
        assertEquals(2, backend.members().size());
    }

    @Test
    public void aMemberWhoNeverConnectedGetsTheInviteAgainFromTheStrip() {
        Member ann = annAndBen(backend)[0];
        Member cid = backend.addMember(ann.family, "Cid", "Lee");
        MainActivity main = signedInMap();

        tap(strip(main).findViewWithTag(cid.id));
        FamilyMemberNotTrackedAlert alert = next();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_email)).setText("cid@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinished(alert);

        assertEquals("cid@example.com", cid.email);
        assertNotNull(backend.invite(cid));
        assertEquals("cid@example.com", backend.emails().get(backend.emails().size() - 1).to);
    }

    private int inviteCalls() {
        int n = 0;
        for (Model.Call call : backend.calls()) {
            n += call.path.equals("/api/mobile/v2/inviteFamilyMember") ? 1 : 0;
        }
        return n;
    }

    /** The message of the app's alert on top. */
    private static String alertMessage() {
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(R.id.base_alert_message)).getText().toString();
        alert.dismiss();
        AppHost.idle();
        return message;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
