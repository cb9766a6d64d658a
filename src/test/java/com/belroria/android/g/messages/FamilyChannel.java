package com.belroria.android.g.messages;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.belroria.android.g.settings.SettingsSteps;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.database.ChatHelper;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;

import backend.Backend;
import backend.Model.Member;
import backend.Model.Message;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The messages tests' family on the backend stand-in (Ann, who uses the app, and Ben) and the
 * user's steps in the app: signing Ann in, the messages view and its rows. The map screen is
 * AppHost's launcher, taps are AppHost's.
 */
final class FamilyChannel {

    /**
     * Shared by every test in this package and replaced by each seed(), so a test must call seed()
     * before it reads any of these.
     */
    static Backend backend;
    static Member ann;
    static Member ben;
    static Life360Service service;

    private FamilyChannel() {
    }

    /** A fresh stand-in with Ann's account and Ben, who is at Coit Tower. */
    static void seed() {
        backend = Backend.start();
        backend.reset();
        ann = backend.addAccount("ann@example.com", "secret1", "Ann", "Lee");
        ben = backend.addMember(ann.family, "Ben", "Lee");
        backend.setLocation(ben, Backend.location(37.8024, -122.4058, 35, "Coit Tower", "San Francisco, CA"));
    }

    /** Signs Ann in through the app, and waits for the family and the first message sync. */
    static void signIn() {
        service = AppHost.bindRealService();
        AppHost.signIn("ann@example.com", "secret1");
        AppHost.waitUntil("the family", 10000, () -> service.getFamilyMember(ben.id) != null);
        // awaitSync() reads the last message, so with no messages it would fail on an empty list;
        // there is then nothing to wait for.
        if (!backend.messages().isEmpty()) {
            awaitSync();
        }
    }

    /** Waits until a message sync of the app has stored the stand-in's newest message as its anchor. */
    static void awaitSync() {
        List<Message> all = backend.messages();
        String newest = all.get(all.size() - 1).id;
        AppHost.waitUntil("the message sync", 10000, () -> newest.equals(
                SettingsProvider.getString(RuntimeEnvironment.getApplication(), "lastMessageSync", null)));
    }

    /** Opens the messages view from the slide menu, and returns its list. */
    static ListView openMessages(MainActivity main) {
        SettingsSteps.slideMenu(main, "Messages");
        return (ListView) main.findViewById(R.id.list_messages);
    }

    /** The list's rows, bound by its adapter, oldest first. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // A null convertView makes the adapter bind a fresh view for each row, so the returned
        // rows never share a view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The row's text view's text. */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What chat.db holds, oldest first. */
    static List<ChatMessage> stored() {
        ChatHelper chat = new ChatHelper(RuntimeEnvironment.getApplication());
        // Closed in finally so the helper is released even when the read throws.
        try {
            return chat.getMessages();
        } finally {
            chat.close();
        }
    }
}
