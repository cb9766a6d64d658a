package com.belroria.android.g.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belroria.android.g.AppHost;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.database.DBCache;
import com.miritec.android.database.SettingsProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service's database: an install whose database is older is upgraded and keeps its signed-in
 * user, and the family's lists come back item by item.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anOlderDatabaseIsUpgradedAndKeepsItsSignedInUser() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Life360.db"), null);
        old.execSQL("CREATE TABLE core_user (uid TEXT PRIMARY KEY, email TEXT, oauth_token TEXT, oauth_secret TEXT)");
        old.execSQL("INSERT INTO core_user VALUES ('u1', 'ann@example.com', 'token', 'secret')");
        old.execSQL("CREATE TABLE core_contacts (uid TEXT PRIMARY KEY, f_name TEXT)");
        old.setVersion(30);
        old.close();

        AppHost.bindRealService();
        assertTrue(SettingsProvider.isAuthorized(context));
        assertEquals("u1", SettingsProvider.getString(context, SettingsProvider.PREF_ACTIVE_USER_ID, null));

        // the family is cached in the new tables
        DBCache cache = new DBCache(context);
        cache.saveFamilyMember(new FamilyMember("Bob", "Lee", "u2", "1234"));
        List<FamilyMember> family = cache.loadFamily();
        cache.close();
        assertEquals(1, family.size());
        assertEquals("Bob", family.get(0).getFirstName());
    }

    @Test
    public void listItemsWithCommasComeBackWhole() {
        FamilyMember bob = new FamilyMember("Bob", "Lee", "u2", "1234");
        bob.medicalInformation_allergies.addAll(Arrays.asList("peanuts, tree nuts", "cats"));
        bob.doc_content.add("Dr. Ames, 1 Main St, San Francisco");
        DBCache cache = new DBCache(context);
        cache.saveFamilyMember(bob);

        FamilyMember loaded = cache.loadFamily().get(0);
        cache.close();
        assertEquals(bob.medicalInformation_allergies, loaded.medicalInformation_allergies);
        assertEquals(bob.doc_content, loaded.doc_content);
    }
}
