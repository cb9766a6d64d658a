/*
 * A facade over one DbHelper, shared by a family-member adapter and a user adapter. Family saves,
 * deletes and loads go to the first adapter. The active user id and access-token lookups go to the
 * second. close releases the shared helper, and the static clear deletes the database file.
 */
package com.miritec.android.database;

import android.content.Context;

import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.family.FamilyMember;

import java.util.List;

public class DBCache {

    private DbHelper dbHelper;
    private FamilyDataAdapter familyAdapter;
    private UserDataAdapter userAdapter;

    public DBCache(Context context) {
        dbHelper = new DbHelper(context);
        familyAdapter = new FamilyDataAdapter(dbHelper);
        userAdapter = new UserDataAdapter(dbHelper);
    }

    public static void clear(Context context) {
        DbHelper.clear(context);
    }

    public void saveFamilyMember(FamilyMember mem) {
        familyAdapter.save(mem);
    }

    public void deleteFamilyMember(String userId) {
        familyAdapter.delete(userId);
    }


    public String getActiveUserID() {
        return userAdapter.getActiveUserID();
    }

    public OAuth.OAuthToken getAccessToken(String uid) {
        return userAdapter.getAccessToken(uid);
    }

    public List<FamilyMember> loadFamily() {
        return familyAdapter.loadFamily();
    }

    /**
     * Closes the helper that both adapters were built on.
     */
    public void close(){
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
