/*
 * Holds the current access token and turns it into OAuth 1.0 request parameters using the
 * PLAINTEXT signature method. getOAuthParameters builds the timestamp, nonce, signature, consumer
 * key, token and method entries, and addOAuthParams copies them into a request. When no token is
 * set the map is empty, so requests go out without OAuth parameters.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;

import java.util.HashMap;
import java.util.Map;

public class OAuth {
	private static final String LOG_TAG = "OAuth";

	private static final String consumerToken = "YOUR_CONSUMER_KEY";
	private static final String consumerTokenSecret = "YOUR_CONSUMER_SECRET";

	private static final String signatureMethod = "PLAINTEXT";

	private OAuthToken _accessToken;

	public static class OAuthToken {
		private String token;
		private String tokenSecret;

		public OAuthToken(String token, String tokenSecret) {
			this.token = token;
			setTokenSecret(tokenSecret);
		}

		public String getToken() {
			return token;
		}

		public void setTokenSecret(String tokenSecret) {
			this.tokenSecret = tokenSecret;
		}

		public String getTokenSecret() {
			return tokenSecret;
		}
	}
	
	public OAuthToken getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(OAuthToken token) {
		this._accessToken = token;
	}
	
	/**
	 * After this, getOAuthParameters returns an empty map until a new token is set.
	 */
	public void resetOAuthValues() {
		_accessToken = null;
	}
	
	public HashMap<String, String> getOAuthParameters() {
		final HashMap<String, String> params = new HashMap<String, String>();
		if (_accessToken != null) {
			// The timestamp is in whole seconds while the nonce is in milliseconds; each reads the
			// clock separately.
			final String timeStamp = "" + OAuth.getTimeStamp();
			final String nonce = OAuth.createNonce();
			// Under PLAINTEXT the signature is just the two secrets joined by "&", consumer secret
			// first.
			final String signature = consumerTokenSecret + "&" + _accessToken.getTokenSecret();
			params.put("oauth_timestamp", timeStamp);
			params.put("oauth_nonce", nonce);
			params.put("oauth_signature", signature);

			params.put("oauth_consumer_key", consumerToken);
			params.put("oauth_token", _accessToken.token);
			params.put("oauth_signature_method", signatureMethod);
		}

		return params;
	}
	
	/**
	 * Entries are copied with setParam, one per key, so a request gets all six or none.
	 */
	public void addOAuthParams(HttpRunner.Bean reqBean) {
		final HashMap<String, String> params = getOAuthParameters();
		for (Map.Entry<String, String> param: params.entrySet()) {
			reqBean.setParam(param.getKey(), param.getValue());
		}
	}
	
	private static String createNonce() {
		return "" + System.currentTimeMillis();
	}

	private static long getTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}
}
