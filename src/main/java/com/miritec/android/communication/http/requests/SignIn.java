/*
 * Sends the account sign-in requests through HttpRunner and keeps their outcome in public fields.
 * send and exchangeToken both clear status and reset the service's OAuth values, POST their
 * credentials, parse the JSON reply and pass it to handleAuthorize. handleAuthorize fills oauth
 * and userId on a 200 status or throws with the server's Message. changeLoginInfo signs an edit
 * request with the service's OAuth parameters and checks the reply with checkError. checkLogin and
 * getLoginType are static helpers: the first asks the server for a login's type, and the second
 * maps the reply's one-letter code to a LOGIN_TYPE constant.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn {
	
	private static final String LOG_TAG = "SignIn";
	
	/**
	 * Values returned by getLoginType; LOGIN_TYPE_FAIL covers a missing or unrecognised LoginType
	 * code.
	 */
	public static final int LOGIN_TYPE_FAIL = -1;
	public static final int LOGIN_TYPE_EMAIL = 1;
	public static final int LOGIN_TYPE_PIN = 2;
	public static final int LOGIN_TYPE_UNKNOWN = 3;
	public static final int LOGIN_TYPE_INVITE = 4;
	public static final int LOGIN_TYPE_MYSELF = 5;
	
	/**
	 * One-letter LoginType codes from the getLoginType reply, compared without regard to case.
	 */
	private static final String LOGIN_EMAIL = "E";
	private static final String LOGIN_PIN = "P";
	private static final String LOGIN_UNKNOWN = "U";
	private static final String LOGIN_INVITE = "I";
	private static final String LOGIN_MYSELF = "M";
	
	private HttpRunner httpRunner;
	
	/**
	 * status holds the reply's Status text after send or exchangeToken; statusMessage holds the
	 * server's Message whenever a reply is rejected.
	 */
	public String status = "";
	public String statusMessage = "";
	public String userId;
	/**
	 * Set only by a reply with Status 200; a rejected call throws before reaching the assignments,
	 * so the previous values stay here.
	 */
	public OAuth.OAuthToken oauth;
	
	/**
	 * Last parsed reply, read by handleAuthorize and checkError.
	 */
	private JSONObject signinResult;
	private Life360Service service;
	
	public SignIn(Life360Service service) {
		this.service = service;
		httpRunner = HttpRunner.newInstance(service);
	}
	
	
	public void send(String login, String password) {
		this.status = "";	
		// The service's OAuth values are reset before anything is sent, and this request adds no
		// OAuth parameters, unlike changeLoginInfo.
		service.getOAuth().resetOAuthValues();
		
		// Send request
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/login");
		data.setParam("login", login);
		data.setParam("password", password);

		try {
			String rsp = httpRunner.execute(data);
			this.signinResult = new JSONObject(rsp);

			// Throws IllegalStateException with the server's Message on a non-200 status; a reply
			// missing Status, Token or TokenSecret lands in the JSONException branch below.
			handleAuthorize();

		} catch (IOException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail), e);
		}
	}
	
	/**
	 * The token is split at its last two '/' characters: for "abc/def/ghi/" the trailing '/' is
	 * dropped, "ghi" becomes login_secret and "def" becomes login_hash, and "abc" is ignored.
	 */
	public void exchangeToken(String token) {
		this.status = "";			
		service.getOAuth().resetOAuthValues();
		
		// Send request
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		
		if (TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("No token");
		}
		
		// Only one trailing '/' is removed; a token that was just "/" becomes empty and is
		// rejected below.
		if (token.charAt(token.length() - 1) == '/') { 
			token = token.substring(0, token.length() - 1);
		}
		
		if (TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("No token");
		}
		
		int split = token.lastIndexOf('/');
		// Rejects a token with no '/', one that starts with '/', or one whose secret would be
		// empty, such as "x//", which trims to "x/".
		if (split <= 0 || split >= token.length() - 1) {
			throw new IllegalArgumentException("No secret token");
		}
		data.setUrl("/api/mobile/v2/exchangeToken");
		data.setParam("login_secret", token.substring(split + 1));
		
		token = token.substring(0, split);
		
		// -1 when there is no further '/', so the whole remainder is the hash
		split = token.lastIndexOf('/');

		if (token.length() == 0) {
			throw new IllegalArgumentException("No hash token");
		}

		data.setParam("login_hash", token.substring(split + 1));
		
		try {
			String rsp = httpRunner.execute(data);
			this.signinResult = new JSONObject(rsp);

			handleAuthorize();

		} catch (IOException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			throw new IllegalStateException(service.getString(R.string.server_fail), e);
		}
	}	
	
	/**
	 * An empty email or password is left out of the request, and each value that is sent is
	 * repeated in its confirm field.
	 */
	public void changeLoginInfo(String userId, String email, String password) {
		// reset
		this.signinResult = null;
		this.statusMessage = "";
		
		// Send request
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/editFamilyMember");
		data.setParam("userId", userId);
		if (!TextUtils.isEmpty(password)) {
			data.setParam("password", password);
			data.setParam("confirm_password", password);
		}
		
		if (!TextUtils.isEmpty(email)) {
			data.setParam("email", email);
			data.setParam("confirm_email", email);
		}
		
		service.getOAuth().addOAuthParams(data);
		
		// Send request
		try {
			String rsp = httpRunner.execute(data);
			this.signinResult = new JSONObject(rsp);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connecT", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		// checkError reads Status as an int, whereas handleAuthorize compares it as the text
		// "200".
		checkError();
	}
	
	private void handleAuthorize() throws JSONException {
		if (this.signinResult == null)  {
			this.statusMessage = "Temporary Internal Error";
		} else {
			this.status = this.signinResult.getString("Status");
			Log.v("LoginUser", "send: status = " + this.status);
			
			if (!this.status.equals("200")) {
				this.statusMessage = this.signinResult.getString("Message");
				throw new IllegalStateException(this.statusMessage);
			}
		
			// UserId is optional and becomes an empty string when absent, while Token and
			// TokenSecret are required.
			String uid = this.signinResult.optString("UserId");
			String token = this.signinResult.getString("Token");
			String tokenSecret = this.signinResult.getString("TokenSecret");
			this.oauth = new OAuth.OAuthToken(token, tokenSecret);
			this.userId = uid;
		}
	}
	
	/**
	 * Returns null when the request fails or the reply is not JSON, so callers must check the
	 * result before passing it to getLoginType. No OAuth parameters are added.
	 */
	public static JSONObject checkLogin(Context context, String login) {
		HttpRunner.Bean httpData = new HttpRunner.Bean();
		httpData.setMethod("POST");
		httpData.setUrl("/api/mobile/v2/getLoginType");
		
		// Login data
		httpData.setParam("login", login);
		
		HttpRunner runner = HttpRunner.newInstance(context);
		JSONObject jobj =  null;
		try {
			String rsp = runner.execute(httpData);
			jobj = new JSONObject(rsp);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not login", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
		}

		return jobj;
	}
	
	public static int getLoginType(JSONObject checkLoginResult) {
		// optString yields an empty string for a missing key, which matches no code and gives
		// LOGIN_TYPE_FAIL; "p" and "P" both give LOGIN_TYPE_PIN.
		String type = checkLoginResult.optString("LoginType");
		
		if (LOGIN_EMAIL.equalsIgnoreCase(type)) {
			return LOGIN_TYPE_EMAIL;
		}
		
		if (LOGIN_PIN.equalsIgnoreCase(type)) {
			return LOGIN_TYPE_PIN;
		}

		if (LOGIN_INVITE.equalsIgnoreCase(type)) {
			return LOGIN_TYPE_INVITE;
		}
		
		if (LOGIN_MYSELF.equalsIgnoreCase(type)) {
			return LOGIN_TYPE_MYSELF;
		}		
		
		if (LOGIN_UNKNOWN.equalsIgnoreCase(type)) {
			return LOGIN_TYPE_UNKNOWN;
		}
		
		return LOGIN_TYPE_FAIL;
	}
	
	/**
	 * A null reply, a missing Status or Message, or a non-numeric Status all end as the generic
	 * server_fail error; only a readable non-200 reply throws the server's own Message.
	 */
	private void checkError() {
		try {
			if (this.signinResult == null) {
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			int status = this.signinResult.getInt("Status");
			if (status != 200) {
				this.statusMessage = this.signinResult.getString("Message");
				throw new IllegalStateException(this.statusMessage);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
}
