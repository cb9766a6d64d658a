package com.belroria.android.g.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import com.miritec.android.database.SettingsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings provider of the manifest keeps the app's settings and its sign-in values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesValuesAndHandsThemBackThroughItsContentUri() {
        SettingsProvider.set(context, SettingsProvider.PREF_FREQUENCY, 15);
        SettingsProvider.set(context, SettingsProvider.PREF_BACKGROUND_ENABLE, true);
        SettingsProvider.set(context, SettingsProvider.PREF_QUICKNOTE_1, "first");
        // The second write to the same name replaces the first.
        SettingsProvider.set(context, SettingsProvider.PREF_QUICKNOTE_1, "second");

        Cursor c = context.getContentResolver().query(Uri.parse("content://com.belroria.android.g.settings"),
                new String[]{"value"}, "name = ?", new String[]{SettingsProvider.PREF_QUICKNOTE_1}, null);
        // One row, not two: repeated set calls for a name update its row rather than add another.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("second", c.getString(0));
        c.close();
        assertEquals(15, SettingsProvider.getInt(context, SettingsProvider.PREF_FREQUENCY, 0));
        assertTrue(SettingsProvider.getBoolean(context, SettingsProvider.PREF_BACKGROUND_ENABLE, false));

        SettingsProvider.remove(context, SettingsProvider.PREF_FREQUENCY);
        // After remove, the lookup falls back to the caller's default.
        assertEquals(7, SettingsProvider.getInt(context, SettingsProvider.PREF_FREQUENCY, 7));
    }

    @Test
    public void isAuthorizedOnlyWhenAllThreeSignInValuesAreSet() {
        // set takes name and value pairs; here two of the three sign-in values are written in one
        // call.
        SettingsProvider.set(context, SettingsProvider.PREF_ACTIVE_USER_ID, "u1",
                SettingsProvider.PREF_ACCESS_TOKEN, "token");
        assertFalse(SettingsProvider.isAuthorized(context));
        // An empty secret counts as unset.
        SettingsProvider.set(context, SettingsProvider.PREF_TOKEN_SECRET, "");
        assertFalse(SettingsProvider.isAuthorized(context));
        SettingsProvider.set(context, SettingsProvider.PREF_TOKEN_SECRET, "secret");
        assertTrue(SettingsProvider.isAuthorized(context));
    }
}
