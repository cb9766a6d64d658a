/*
 * Sends edits and deletions of family members to the server as OAuth-signed POSTs and turns the
 * JSON reply into a normal return or an IllegalStateException. Each request method clears
 * createresult and statusMessage, builds an HttpRunner.Bean, executes it through the shared
 * runner, parses the reply into createresult, and ends in checkError, which reads that field.
 * Calls on one instance therefore share state and should not overlap. The KEY_ constants are
 * server field names that callers pass as keys to the edit methods. After a non-200 reply,
 * statusMessage holds the server's Message.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberEditor {
    private static final String LOG_TAG = "FamilyMemberEditor";

    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_MAP_FAMILY = "map_family";
    public static final String KEY_MAP_FIRE = "map_fire";
    public static final String KEY_MAP_POLICE = "map_police";
    public static final String KEY_MAP_HOSPITALS = "map_hospital";
    public static final String KEY_MAP_OFFENDERS = "map_offender";
    public static final String KEY_MAP_ADVISOR = "map_assist";
    public static final String KEY_LOGIN_EMAIL = "new_email";
    public static final String KEY_LOGIN_EMAIL_CONFIRM = "confirm_new_email";
    /**
     * editFamilyMemberValue sends only one key per request, while editFamilyMemberValues can send
     * several keys such as these together in one request.
     */
    public static final String KEY_CURRENT_PASSWORD = "old_password";
    public static final String KEY_NEW_PASSWORD = "new_password";
    public static final String KEY_NEW_PASSWORD_CONFIRM = "confirm_new_password";
    public static final String KEY_ADMIN = "admin";

    public String statusMessage = "";

    /**
     * Parsed reply of the latest request; it stays null until parsing succeeds, and checkError
     * treats null as a server failure.
     */
    private JSONObject createresult;

    private Life360Service service;
    /**
     * Created once at construction and reused by every request this instance makes.
     */
    private final HttpRunner httpRunner;


    public FamilyMemberEditor(Life360Service service) {
        this.service = service;
        httpRunner = HttpRunner.newInstance(service);
    }

    public void editFriendValue(String uid, String key, String value) {
    }

    public void editFamilyMemberValue(String uid, String key, String value) {

        createresult = null;
        statusMessage = "";

        // update a family member's properties
        // POST
        // path: /api/mobile/v2/editFamilyMember
        // params: userId and the edited field (e.g. first_name, last_name, phone, email)
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/v2/editFamilyMember");
        bean.setParam("userId", uid);
        // an email-login member's email is changed through the login email fields
        if (KEY_EMAIL.equals(key) && service.getFamilyMember(uid).isEmailLogin) {
            bean.setParam(KEY_LOGIN_EMAIL, value);
            bean.setParam(KEY_LOGIN_EMAIL_CONFIRM, value);
        } else {
            bean.setParam(key, value);
        }

        service.getOAuth().addOAuthParams(bean);

        String response;
        try {
            response = httpRunner.execute(bean);
            createresult = new JSONObject(response);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect", e);
            // Transport and parse failures carry the raw exception message, not the localized
            // server-failure text that checkError uses.
            throw new IllegalStateException(e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(e.getMessage());
        }

        checkError();
    }

    public void deleteFriend(String uid) {
    }

    public void deleteFamilyMember(String uid) {

        createresult = null;
        statusMessage = "";

        // delete a family member
        // POST
        // path: /api/mobile/v2/deleteFamilyMember
        // params: userId
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/v2/deleteFamilyMember");
        bean.setParam("userId", uid);

        service.getOAuth().addOAuthParams(bean);

        String response;
        try {
            response = httpRunner.execute(bean);
            createresult = new JSONObject(response);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect", e);
            throw new IllegalStateException(e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(e.getMessage());
        }

        checkError();
    }

    public void editFriendValues(String uid, Map<String, String> values) {
    }

    /**
     * Sends every map entry in one request alongside userId; an empty map posts only userId.
     */
    public void editFamilyMemberValues(String uid, Map<String, String> values) {

        createresult = null;
        statusMessage = "";

        // update a family member's properties
        // POST
        // path: /api/mobile/v2/editFamilyMember
        // params: userId and the edited fields (e.g. first_name, last_name, phone, email)
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/v2/editFamilyMember");
        bean.setParam("userId", uid);
        for (Map.Entry<String,String> pair : values.entrySet()) {
            String k = pair.getKey();
            String v = pair.getValue();
            // A key mapped to null is still sent, as an empty value, rather than being passed on
            // as null.
            bean.setParam(k, v == null ? "" : v);
        }

        service.getOAuth().addOAuthParams(bean);

        String response;
        try {
            response = httpRunner.execute(bean);
            createresult = new JSONObject(response);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect", e);
            throw new IllegalStateException(e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(e.getMessage());
        }

        checkError();
    }


    /**
     * A null reply, a missing Status or Message, or a non-numeric Status all end as the localized
     * server-failure text. A numeric Status other than 200 is logged with its code and thrown with
     * the server's Message; for example, Status 403 with Message "Denied" sets statusMessage to
     * "Denied" and throws with that text.
     */
    private void checkError() {
        try {
            if (createresult == null)
                throw new IllegalStateException(service.getString(R.string.server_fail));

            int status = createresult.getInt("Status");
            if (status != 200) {
                statusMessage = createresult.getString("Message");
                Log.e(LOG_TAG, "Error: "+status+" "+statusMessage);
                throw new IllegalStateException(statusMessage);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unexpected result", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        }
    }
}
