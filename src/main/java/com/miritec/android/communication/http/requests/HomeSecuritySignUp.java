/*
 * Submits a name, email and phone number as a lead to the server in one OAuth-signed POST and
 * converts the JSON reply into a normal return or an IllegalStateException. saveHomeLead clears
 * the stored reply and message, runs the request, stores the parsed reply in createresult and
 * calls checkError, which reads that field, so the steps rely on running in order on one instance.
 * A non-200 Status leaves the server's Message in statusMessage.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSecuritySignUp {
    private static final String LOG_TAG = "HomeSecuritySignUp";

    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";

    public String statusMessage = "";

    private JSONObject createresult;

    private Life360Service service;
    private final HttpRunner httpRunner;


    public HomeSecuritySignUp(Life360Service service) {
        this.service = service;
        httpRunner = HttpRunner.newInstance(service);
    }

    public void saveHomeLead(String name, String email, String phone) {

        createresult = null;
        statusMessage = "";

        // save home lead email and phone number
        // POST
        // path: /api/mobile/v2/saveHomeLead
        // params: name, email, phone
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/v2/saveHomeLead");
        bean.setParam("name", name);
        bean.setParam("email", email);
        bean.setParam("phone", phone);
        service.getOAuth().addOAuthParams(bean);

        String response;
        try {
            response = httpRunner.execute(bean);
            createresult = new JSONObject(response);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not connect", e);
            // Network and parse errors keep the raw exception message; only checkError uses the
            // localized server-failure string.
            throw new IllegalStateException(e.getMessage());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response", e);
            throw new IllegalStateException(e.getMessage());
        }

        checkError();
    }

    /**
     * A null reply, a missing or non-numeric Status, or a missing Message gives the localized
     * server-failure text; a numeric Status other than 200 is logged with its code and thrown with
     * the server's Message.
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
