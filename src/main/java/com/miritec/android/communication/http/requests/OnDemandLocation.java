/*
 * Asks the server to locate a user on demand and then polls for the outcome. startLocating sends
 * an OAuth-signed POST, checks Status through checkError and returns the TransactionId. The caller
 * passes that id to pollLocation repeatedly until it returns LOCATION_COMPLETE or LOCATION_ERROR.
 * Server and parse failures become IllegalStateException with a user-facing message.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandLocation {

	private static final String LOG_TAG = "OnDemandLocation";

	/**
	 * Return values of pollLocation, mapped from TransactionStatus.
	 */
	public static final int LOCATION_COMPLETE = 1;
	public static final int LOCATION_PENDING = 2;
	public static final int LOCATION_ERROR = 3;

	private final HttpRunner httpRunner;

	public String statusMessage = "";

	private Life360Service service;
	private JSONObject createresult;
	public String userId;

	public OnDemandLocation(final Life360Service service) {
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}

	/**
	 * createresult and statusMessage are reset first, so checkError never sees an earlier reply.
	 * Returns the transaction id to pass to pollLocation, and throws if Status is not 200 or
	 * TransactionId is missing.
	 */
	public String startLocating(final String userId) {
		createresult = null;
		statusMessage = "";

		final HttpRunner.Bean reqBean = new HttpRunner.Bean();
		reqBean.setMethod("POST");
		reqBean.setUrl("/api/mobile/v2/startLocationUpdate");
		reqBean.setParam("userId", userId);
		service.getOAuth().addOAuthParams(reqBean);

		try {
			String rsp = httpRunner.execute(reqBean);
			createresult = new JSONObject(rsp);
			checkError();

			return createresult.getString("TransactionId");
		}
		catch (IOException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		catch (JSONException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * Reads only TransactionStatus. "A" in any case means complete and "E" means error. Any other
	 * value, including an empty one, means still pending, so callers keep polling. A missing
	 * TransactionStatus throws.
	 */
	public int pollLocation(final String transactionId) {
		createresult = null;
		statusMessage = "";

		final HttpRunner.Bean reqBean = new HttpRunner.Bean();
		reqBean.setMethod("POST");
		reqBean.setUrl("/api/mobile/v2/pollLocationUpdate");
		reqBean.setParam("transactionId", transactionId);
		service.getOAuth().addOAuthParams(reqBean);

		try {
			String rsp = httpRunner.execute(reqBean);
			createresult = new JSONObject(rsp);
			final String locStatus = createresult.getString("TransactionStatus");
			if ("A".equalsIgnoreCase(locStatus)) {
				return LOCATION_COMPLETE;
			}
			else if ("E".equalsIgnoreCase(locStatus)) {
				return LOCATION_ERROR;
			}
			return LOCATION_PENDING;

		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

	/**
	 * A null reply or a Status other than 200 throws. On a non-200 Status the server's Message is
	 * kept in statusMessage and used as the exception text.
	 */
	private void checkError() {
		try {
			if (createresult == null) {
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			final int status = createresult.getInt("Status");
			if (status != 200) {
				statusMessage = createresult.getString("Message");
				throw new IllegalStateException(statusMessage);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}

}
