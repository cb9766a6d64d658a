/*
 * Fetches the family's current information from the server and interprets the reply in two static
 * steps. update posts the service's location parameters along with OAuth parameters under
 * 10-second timeouts, tells the service the location update was sent, and returns the parsed JSON,
 * or null on failure. processResult takes that object and returns the FamilyMemberInfo array on
 * Status 200, logs the service out on 401, and returns null otherwise.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdate {
    private static final String LOG_TAG = "UpdateInfo";

    public static JSONObject update(Life360Service ctx) {

        // /api/mobile/getFamilyInfo POST
        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        bean.setUrl("/api/mobile/getFamilyInfo");

        ctx.addLocationParams(bean);
        Log.d(LOG_TAG, "After adding location params: "+bean.toString());
        ctx.getOAuth().addOAuthParams(bean);
        Log.d(LOG_TAG, "After adding OAuth params");

        JSONObject result = null;
        // run and parse the response
        HttpRunner httpRunner = HttpRunner.newInstance(ctx);
        HttpParams hparams = httpRunner.getParams();
        // The connect and socket-read phases each give up after 10000 ms, so an unresponsive
        // server makes update log the IOException and return null.
        HttpConnectionParams.setConnectionTimeout(hparams, 10000);
        HttpConnectionParams.setSoTimeout(hparams, 10000);
        httpRunner.setParams(hparams);
        try {
            String response = httpRunner.execute(bean);
            result = new JSONObject(response);
            // Reached only after the reply parses as JSON, so the service is told the location was
            // sent only on a well-formed reply, whatever its Status.
            ctx.locationUpdateSent();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to connect to Life360", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid response from Life360", e);
        }
        return result;
    }

    public static JSONArray processResult(Life360Service ctx, JSONObject result) {
        JSONArray resultsJson = null;
        if (result != null) {
            // Stays -1 when Status is missing or unreadable, which matches neither branch and
            // yields null.
            int stat = -1;

            try {
                stat = result.getInt("Status");
            } catch (Exception e) {
            }

            if (stat == 200) {
                try {
                    resultsJson = result.getJSONArray("FamilyMemberInfo");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse json result from field FamilyMemberInfo", e);
                }
            } else if (stat == 401) {
                // credentials are no longer valid
                ctx.logout();
            }
        }
        return resultsJson;
    }

}
