package com.belroria.android.g.messages;

import static com.belroria.android.g.AppHost.tap;
import static com.belroria.android.g.messages.FamilyChannel.ann;
import static com.belroria.android.g.messages.FamilyChannel.backend;
import static com.belroria.android.g.messages.FamilyChannel.ben;
import static com.belroria.android.g.messages.FamilyChannel.rows;
import static com.belroria.android.g.messages.FamilyChannel.stored;
import static com.belroria.android.g.messages.FamilyChannel.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.database.ChatHelper;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;

import backend.Model.Call;
import backend.Model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that family messages rest on: paging through the stand-in's messages, a failed send and
 * its resend, and how the messages view shows a message's type, sender and state.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private static final String GET_MESSAGES = "/api/mobile/v2/getMessages";
    private static final String SEND_MESSAGE = "/api/mobile/v2/sendMessage";

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void pagingPastTwentyGetsEveryMessageOnce() {
        FamilyChannel.seed();
        for (int i = 1; i <= 45; i++) {
            backend.addMessage(ben, "Message " + i, null);
        }
        FamilyChannel.signIn();
        assertEquals(List.of("0", "20", "40"), offsets(null));
        assertEquals(ids(backend.messages()), storedIds());

        String anchor = backend.messages().get(44).id;
        for (int i = 46; i <= 50; i++) {
            backend.addMessage(ben, "Message " + i, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app.getPackageName() + ".service.UPDATE_MESSAGES").setPackage(app.getPackageName()));
        FamilyChannel.awaitSync();
        assertEquals(List.of("0"), offsets(anchor));
        assertEquals(ids(backend.messages()), storedIds());
    }

    @Test
    public void aFailedSendIsShownAndResentByATap() {
        FamilyChannel.seed();
        FamilyChannel.signIn();
        MainActivity main = AppHost.launchLauncher();
        ListView list = FamilyChannel.openMessages(main);

        backend.refuse(SEND_MESSAGE, true);
        ((EditText) main.findViewById(R.id.edit_message)).setText("Running late");
        tap(main.findViewById(R.id.btn_send));
        assertTrue(backend.messages().isEmpty());
        View failed = rows(list).get(0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.txt_failed).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.txt_time).getVisibility());
        assertEquals(2, stored().get(0).flag);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification(1053);
        assertEquals("Failed to send message", note.tickerText.toString());
        assertTrue(shadowOf(note.contentIntent).getSavedIntent().getBooleanExtra(MainActivity.EXTRA_OPEN_MESSAGES, false));

        backend.refuse(SEND_MESSAGE, false);
        tap(failed);
        List<Message> sent = backend.messages();
        assertEquals(1, sent.size());
        assertEquals("Running late", sent.get(0).text);
        assertEquals(List.of(sent.get(0).id), storedIds());
        assertEquals(0, stored().get(0).flag);
        View resent = rows(list).get(0);
        assertEquals(View.GONE, resent.findViewById(R.id.txt_failed).getVisibility());
        assertTrue(text(resent, R.id.txt_time).startsWith("Today - "));
        assertNull(shadowOf(nm).getNotification(1053));
    }

    @Test
    public void bubblesAndTimesFollowTypeSenderAndState() {
        FamilyChannel.seed();
        backend.addMessage(ben, "I am safe", "S");
        backend.addMessage(ben, "I need help", "H");
        backend.addMessage(ben, "Last week", null).time -= 3 * 24 * 3600;
        backend.addMessage(ann, "On my way", null);
        FamilyChannel.signIn();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(4, MessagesManager.getUnreadCount(app));

        ChatMessage sending = new ChatMessage();
        sending.messageId = "temp-1";
        sending.senderUserId = ann.id;
        sending.message = "Almost there";
        sending.timestamp = System.currentTimeMillis();
        sending.flag = 1;
        ChatHelper chat = new ChatHelper(app);
        chat.saveMessage(sending);
        chat.close();

        ListView list = FamilyChannel.openMessages(AppHost.launchLauncher());
        assertEquals(0, MessagesManager.getUnreadCount(app));
        Map<String, View> rows = new HashMap<>();
        for (View row : rows(list)) {
            rows.put(text(row, R.id.txt_message), row);
        }
        assertEquals(R.drawable.bubble_green, bubble(rows.get("Ben: I am safe")));
        assertEquals(R.drawable.bubble_red, bubble(rows.get("Ben: I need help")));
        assertEquals(R.drawable.bubble_blue, bubble(rows.get("Ben: Last week")));
        assertEquals(R.drawable.bubble_blue_right, bubble(rows.get("Ann: On my way")));
        assertTrue(text(rows.get("Ben: I am safe"), R.id.txt_time).startsWith("Today - "));
        assertTrue(text(rows.get("Ben: Last week"), R.id.txt_time).matches("\\w{3} \\d{2} - \\d{2}:\\d{2} \\w{2}"));
        assertEquals("Sending...", text(rows.get("Ann: Almost there"), R.id.txt_time));
        assertEquals(R.drawable.bubble_blue_right, bubble(rows.get("Ann: Almost there")));
        for (ChatMessage m : stored()) {
            assertEquals(m.messageId.equals("temp-1") ? 1 : 0, m.flag);
        }
    }

    /** The offsets of the app's getMessages calls that carried the anchor (null: none). */
    private static List<String> offsets(String anchor) {
        List<String> offsets = new ArrayList<>();
        for (Call call : backend.calls()) {
            if (call.path.equals(GET_MESSAGES) && Objects.equals(anchor, call.params.get("message_id"))) {
                offsets.add(call.params.get("offset"));
            }
        }
        return offsets;
    }

    private static List<String> ids(List<Message> messages) {
        List<String> ids = new ArrayList<>();
        for (Message m : messages) {
            ids.add(m.id);
        }
        return ids;
    }

    /** The ids chat.db holds, ordered as the stand-in numbers them. */
    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (ChatMessage m : stored()) {
            ids.add(m.messageId);
        }
        ids.sort((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
        return ids;
    }

    private static int bubble(View row) {
        return shadowOf(row.findViewById(R.id.panel_bubble).getBackground()).getCreatedFromResId();
    }
}
