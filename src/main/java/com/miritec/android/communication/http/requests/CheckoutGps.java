/*
 * Posts a device purchase order for the active family member, combining that member's uid and name
 * with billing, card and shipping fields from a CheckoutGpsInfo, signed with OAuth parameters.
 * send needs an authorized service and reports every failure by throwing IllegalStateException:
 * the localized server-failure text for network or JSON problems, or the server's own Message when
 * Status is not "200". Returning normally means the server answered with Status "200".
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutGps {
    private static final String LOG_TAG = "CheckoutGps";

    public static void send(Life360Service service, CheckoutGpsInfo info, String fmId) {
        // Checked first because the active member and the OAuth token used below both come from
        // the logged-in session.
        if (!service.isAuthorized())
            throw new IllegalStateException("Not logged in");

        FamilyMember current = service.getActiveFamilyMember();

        HttpRunner.Bean bean = new HttpRunner.Bean();
        bean.setMethod("POST");
        String url = "/api/mobile/purchaseZoombak";
        // The user id travels in the query string, while every other field goes as a form
        // parameter.
        url += "?user_id="+current.uid;
        bean.setParam("firstName", current.firstName);
        bean.setParam("lastName", current.lastName);
        // The id of the member the purchase is for is sent only when it is non-null and non-empty;
        // otherwise the request carries no such parameter.
        if (fmId != null && fmId.length() > 0) bean.setParam("zoombak_user_id", fmId);
        bean.setParam("qty", info.qty);
        bean.setParam("cc_name", info.billing_name);
        bean.setParam("cc_billing_zip", info.billing_zip);
        bean.setParam("cc_num", info.card_number);
        bean.setParam("cc_expiry_year", info.card_exp_year);
        bean.setParam("cc_expiry_month", info.card_exp_month);
        bean.setParam("zoombak_street", info.street);
        bean.setParam("zoombak_suite", info.suite);
        bean.setParam("zoombak_city", info.city);
        bean.setParam("zoombak_state", info.state);
        bean.setParam("zoombak_zip", info.zip);
        bean.setUrl(url);
        service.getOAuth().addOAuthParams(bean);
        bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
        bean.setCookie(false);

        String errMsg = null;
        try {
            HttpRunner httpRunner = HttpRunner.newInstance(service);
            String response = httpRunner.execute(bean);
            JSONObject result = new JSONObject(response);
            // Status is compared as a string; a missing Status or Message key raises JSONException
            // and ends as the generic server-failure text.
            if (!result.getString("Status").equals("200")) {
                errMsg = result.getString("Message");
            }
        } catch (IOException e) {
            throw new IllegalStateException(service.getString(R.string.server_fail));
        } catch (JSONException e) {
            throw new IllegalStateException(service.getString(R.string.server_fail));
        }
        // A non-200 reply surfaces the server's Message as the exception text.
        if (errMsg != null)
            throw new IllegalStateException(errMsg);
    }
}
