package com.belroria.android.g.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.g.AppHost;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;

import backend.Backend;
import backend.Model;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The unread badge: with unread family messages the menu button turns to the messages icon with
 * their count for a while, and the menu's Messages row shows the count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnreadBadgeTest {

    @After
    public void endApp() {
        AppHost.endApp();
    }

    @Test
    public void unreadMessagesShowOnTheMenuButtonAndInTheMenu() {
        Model.Family family = MapSteps.family(Backend.start());
        Backend.get().addMessage(MapSteps.member(family, "Bob"), "Home at six", null);
        Backend.get().addMessage(MapSteps.member(family, "Cid"), "On my way", null);
        MainActivity main = MapSteps.openMap(3);

        TextView button = (TextView) main.findViewById(R.id.btn_side_menu);
        AppHost.waitUntil("the badge", 15000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return button.getCompoundDrawables()[0] instanceof LayerDrawable;
        });
        Drawable icon = ((LayerDrawable) button.getCompoundDrawables()[0]).getDrawable(1);
        assertEquals(R.drawable.topbar_toggle_messages, shadowOf(icon).getCreatedFromResId());

        button.performClick();
        AppHost.idle();
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        assertEquals("Messages\n(2)", MapSteps.text(menu.getChildAt(2)).trim());
    }
}
