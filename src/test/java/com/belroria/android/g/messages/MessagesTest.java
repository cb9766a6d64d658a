package com.belroria.android.g.messages;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.messages.FamilyChannel.ann;
import static com.belroria.android.g.messages.FamilyChannel.backend;
import static com.belroria.android.g.messages.FamilyChannel.ben;
import static com.belroria.android.g.messages.FamilyChannel.rows;
import static com.belroria.android.g.messages.FamilyChannel.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.MessageViewActivity;
import com.miritec.android.ui.QuickNoteActivity;

import backend.Model.Message;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Family messages: the messages view lists the family's messages, sends one and opens one;
 * the quick note sends a stored note after editing it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void signedIn() {
        FamilyChannel.seed();
        backend.addMessage(ben, "I am safe", "S");
        FamilyChannel.signIn();
    }

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void messagesViewListsSendsAndOpensAMessage() {
        MainActivity main = AppHost.launchLauncher();
        ListView list = FamilyChannel.openMessages(main);

        View bens = rows(list).get(0);
        assertEquals("Ben: I am safe", text(bens, R.id.txt_message));
        assertEquals("Near: Coit Tower San Francisco, CA", text(bens, R.id.txt_location));
        assertTrue(text(bens, R.id.txt_time).startsWith("Today - "));

        ((EditText) main.findViewById(R.id.edit_message)).setText("Home by six");
        tap(main.findViewById(R.id.btn_send));
        Message sent = backend.messages().get(1);
        assertEquals("Home by six", sent.text);
        assertEquals(ann.id, sent.senderId);
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("Ann: Home by six", text(rows.get(1), R.id.txt_message));

        tap(rows(list).get(0));
        MessageViewActivity details = AppHost.followStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewAnimator map = (ViewAnimator) dialog.findViewById(R.id.viewanim);
        AppHost.waitUntil("the static map", 10000, () -> map.getDisplayedChild() == 1);
        assertEquals("Ben", text(dialog.getWindow().getDecorView(), R.id.txt_sender));
        assertEquals("I am safe", text(dialog.getWindow().getDecorView(), R.id.txt_message));
        assertEquals("Coit Tower\nSan Francisco, CA", text(dialog.getWindow().getDecorView(), R.id.txt_address));
        assertNotNull(((ImageView) dialog.findViewById(R.id.mapview)).getDrawable());
        assertNotNull(details);
    }

    @Test
    public void quickNoteSendsAnEditedNoteAndSaysSo() {
        MainActivity main = AppHost.launchLauncher();
        tap(main.findViewById(R.id.btn_quicknote));
        QuickNoteActivity note = AppHost.followStartedActivity();

        tap(note.findViewById(R.id.btn_edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_quicknote1)).setText("Home by six");
        tap(edit.findViewById(R.id.btn_done));
        Button first = (Button) note.findViewById(R.id.btn_quicknote1);
        assertEquals("Home by six", first.getText().toString());

        tap(first);
        AppHost.waitUntil("the reply", 10000, () -> note.isFinishing());
        assertEquals("Your message was sent successfully", ShadowToast.getTextOfLatestToast());
        Message sent = backend.messages().get(1);
        assertEquals("Home by six", sent.text);
        assertEquals(ann.id, sent.senderId);
    }
}
