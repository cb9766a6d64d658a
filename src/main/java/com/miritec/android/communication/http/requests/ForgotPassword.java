/*
 * Requests a password-reset email for an address and reports the outcome as a boolean instead of
 * throwing. send posts the email without OAuth or cookies and stores the parsed reply in result,
 * then _handleResponse turns result into a success flag and a user-facing statusMessage. A
 * connection or parse failure leaves result null and statusMessage set to a fixed
 * connection-failure text.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword {
    protected static final String LOG_TAG = "ForgotPassword";

    public JSONObject result = null;
    public String statusMessage = "";

    private final HttpRunner httpRunner;

    public ForgotPassword(Context context) {
        this.httpRunner = HttpRunner.newInstance(context);
    }

    /**
     * Returns true only when the reply's Status string is "200"; statusMessage then holds the
     * server's Message, which is also set on non-200 replies.
     */
    public boolean send(String email) {
        statusMessage = "";

        // /api/mobile/forgotPassword POST params: email
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/forgotPassword");
        bean.setParam("email", email);
        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        try {
            String response = httpRunner.execute(bean);
            result = new JSONObject(response);
        } catch (IOException e) {
            statusMessage = "Could not connect to Life360";
            Log.e(LOG_TAG, statusMessage, e);
            result = null;
        }
        catch (JSONException e) {
            statusMessage = "Could not connect to Life360";
            Log.e(LOG_TAG, statusMessage, e);
            result = null;
        }

        return _handleResponse(email);
    }

    /**
     * Runs after send has set result; a null result or a missing Status or Message key gives false
     * and the connection-failure text.
     */
    private boolean _handleResponse(String email) {
        boolean success = false;
        try {
            if (result != null) {
                String status = result.getString("Status");
                statusMessage = result.getString("Message");
                if (status.equals("200")) {
                    success = true;
                }
            } else {
                statusMessage = "Could not connect to Life360";
                success = false;
            }
        } catch (JSONException e) {
                statusMessage = "Could not connect to Life360";
            success = false;
        }

        return success;
    }
}
