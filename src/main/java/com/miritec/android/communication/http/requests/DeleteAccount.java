/*
 * Asks the server to delete an account by posting a user id and a reason with OAuth parameters,
 * then inspects the parsed JSON reply. deleteAccount resets the stored reply and message, runs the
 * request, and hands off to checkError, which reads that stored reply, so the steps rely on
 * running in that order on one instance. Any failure surfaces as IllegalStateException; after a
 * non-200 status, statusMessage also holds the server's Message for callers to read.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccount {
    private static final String LOG_TAG = "DeleteAccount";

    public OAuth.OAuthToken oauth;
    public String userId;
    public String status = "";
    public String statusMessage = "";

    private JSONObject deleteResult;

    private Life360Service service;
    private HttpRunner httpRunner;

    public DeleteAccount(Life360Service service) {
        this.service = service;
        httpRunner = HttpRunner.newInstance(this.service);
    }

    /**
     * A null reply or a missing or malformed field gives the localized server-failure text; a
     * Status other than 200 gives the server's message.
     */
    private void checkError() {
        try {
            if (deleteResult == null)
                throw new IllegalStateException(service.getString(R.string.server_fail));

            int status = deleteResult.getInt("Status");
            if (status != 200) {
                statusMessage = deleteResult.getString("Message");
                throw new IllegalStateException(statusMessage);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(service.getString(R.string.server_fail));
        }
    }

    public void deleteAccount(String userId, String reason) {
        // Cleared first so a reply or message from an earlier call cannot carry over into this
        // one.
        deleteResult = null;
        statusMessage = "";

        // /api/mobile/v2/deleteAccount POST params: userId, reason
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/v2/deleteAccount");
        bean.setParam("userId", userId);
        bean.setParam("reason", reason);

        service.getOAuth().addOAuthParams(bean);

        String response;
        try {
            response = httpRunner.execute(bean);
            deleteResult = new JSONObject(response);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect", e);
            // Unlike checkError, transport and parse failures carry the raw exception message
            // rather than the localized server-failure string.
            throw new IllegalStateException(e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(e.getMessage());
        }

        checkError();
    }
}
