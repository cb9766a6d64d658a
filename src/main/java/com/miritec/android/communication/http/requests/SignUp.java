/*
 * Sends account creation, family-member invitation, tracking-request and upgrade requests. Most
 * methods POST through HttpRunner, keep the JSON reply in createresult and check it with
 * checkError. sendCreate and setMemberPassword add no OAuth parameters. sendCreate instead returns
 * a new OAuthToken and sets oauth and userId from the reply. The other senders add the service's
 * OAuth parameters and either return nothing or return a value picked from the reply. Failures
 * reach the caller as IllegalStateException, carrying the server's Message when a readable reply
 * is rejected.
 */
package com.miritec.android.communication.http.requests;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp {
	protected static final String LOG_TAG = "SignUp";
	
	/**
	 * Holds the server's Message after a rejected reply; sendCreate, sendAddMember, sendInvite and
	 * instantUpdateUpgrade clear it before sending, but the other senders do not.
	 */
	public String statusMessage = "";
	public OAuth.OAuthToken oauth;
	public String userId;
	
	/**
	 * Last parsed reply; checkError and handleAddMemberResponse read it, so each request must
	 * store its reply here before they run.
	 */
	private JSONObject createresult;
	private Life360Service service;

	/**
	 * Static, so each new SignUp replaces the runner used by every instance; setMemberPassword
	 * builds its own runner instead.
	 */
	private static HttpRunner httpRunner;
	
	public SignUp(Life360Service service) {
		this.service = service;
		SignUp.httpRunner = HttpRunner.newInstance(service);
	}
	
	/**
	 * Entries in authParams are sent as further form fields after the fixed ones, and a null map
	 * adds none.
	 */
	public OAuth.OAuthToken sendCreate(String login, String password, String invite_code, String invite_src, Map<String, String> authParams) {
		this.statusMessage = "";
		
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/signup");
		
		data.setParam("login", login);
		data.setParam("password", password);
		data.setParam("confirm_password", password);
		data.setParam("invite_code", invite_code);
		data.setParam("invite_src", invite_src);
		
		if (authParams != null) {
			for (String key : authParams.keySet()) {
				data.setParam(key, authParams.get(key));
			}
		}

		// Sent as form data with cookies turned off; the tracking request and the batch invite do
		// the same.
		data.addHeader("Content-Type", "application/x-www-form-urlencoded");
		data.setCookie(false);
		
		try {
			String rsp = SignUp.httpRunner.execute(data);
			this.createresult = new JSONObject(rsp);
			
			// checkError runs before the fields are read, so a rejected signup throws with the
			// server's Message and leaves oauth and userId unchanged.
			checkError();
			
			this.userId = this.createresult.getString("UserId");
						
			String token = this.createresult.getString("Token");
			String tokenSecret = this.createresult.getString("TokenSecret");
			this.oauth = new OAuth.OAuthToken(token, tokenSecret);
			return this.oauth;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
	
	/**
	 * The name is always sent, while an empty email or phone is left out; the return value comes
	 * from handleAddMemberResponse.
	 */
	public String sendAddMember(String name, String email, String phone) {
		this.createresult = null;
		this.statusMessage = "";
		
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/inviteFamilyMember");
		data.setParam("name", name);
		if (!TextUtils.isEmpty(email)) {
			data.setParam("email", email);
		}
		if (!TextUtils.isEmpty(phone)) {
			data.setParam("phone", phone);
		}
		
		service.getOAuth().addOAuthParams(data);
				
		try {
			String rsp = SignUp.httpRunner.execute(data);
			Log.e(LOG_TAG, "RSP received");
			this.createresult = new JSONObject(rsp);
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		return this.handleAddMemberResponse();
	}

	public String sendAddFriend(String fullName, String email, String phone) {
		return null;
	}
	
	public FamilyMember[] sendAddFriends(String[] ids) {
		return new FamilyMember[] {};
	}	
	
	/**
	 * Turns contact lookup keys into a JSON array of people and sends them in one signed request.
	 * Each person has a name and, when found, arrays of emails and phones. Returns the name field
	 * of every member the reply lists, in reply order; null or empty ids return an empty array
	 * without any request.
	 */
	public String[] sendAddMembers(String[] ids) {
		String[] results = null;
		
		JSONArray family = new JSONArray();
		
		if (ids == null || ids.length == 0) {
			results = new String[] {};
			return results;
		}
		
		for (String id : ids) {
			JSONObject person = new JSONObject();
			
			// The id is used as a contacts lookup key; a key that matches no contact is skipped
			// after its cursor is closed.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id);
			Cursor lookup = service.getContentResolver().query(lookupUri,
						new String[] {ContactsContract.Contacts.DISPLAY_NAME},
							null, null, null);			
			
			if (lookup.moveToNext()) {
				String displayName = lookup.getString(0);
				
				try {
					person.put("name", displayName);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Could not set name", e);
					// A contact whose name cannot be stored is skipped; the finally block still
					// closes the name cursor before the continue takes effect.
					continue;
				} finally {
					lookup.close();
				}
				
				// Email and phone rows are matched by MIME type and the same lookup key, so one
				// contact can contribute several of each.
				lookup = service.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] {ContactsContract.CommonDataKinds.Email.DATA},
						ContactsContract.Data.MIMETYPE + " = ? AND " +
						ContactsContract.Data.LOOKUP_KEY + " = ?",
						new String[] {
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
							id},
							null
				);

				JSONArray emails = new JSONArray();
						
				while (lookup.moveToNext()) {
					try {
						emails.put(emails.length(), lookup.getString(0));
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Cannot add email", e);
					}
				}
				
				lookup.close();
				
				// Empty email or phone arrays are left out, so a person may carry only a name.
				if (emails.length() > 0) {
					try {
						person.put("email", emails);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Cannot add email", e);
					}
				}				
				
				lookup = service.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] {ContactsContract.CommonDataKinds.Phone.DATA1},
						ContactsContract.Data.MIMETYPE + " = ? AND " +
						ContactsContract.Data.LOOKUP_KEY + " = ?",
						new String[] {
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
							id},
							null
				);
							
				JSONArray phones = new JSONArray();
				
				while (lookup.moveToNext()) {
					try {
						phones.put(phones.length(), lookup.getString(0));
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Could not add phone number", e);
					}
				}
				lookup.close();
				
				if (phones.length() > 0) {
					try {
						person.put("phone", phones);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Cannot add phone", e);
					}
				}
				
				
				try {
					family.put(family.length(), person);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Could not add person to array", e);
				}
			} else {
				lookup.close();
			}
		}		
		
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/inviteNewFamilyMembers");
		
		service.getOAuth().addOAuthParams(data);
		data.setCookie(false);
		
		
		try {
			// The whole family array is sent as one JSON string in the family field.
			data.setParam("family", family.toString());
			String rsp = SignUp.httpRunner.execute(data);
			this.createresult = new JSONObject(rsp);
			this.checkError();
			
			JSONArray fam = this.createresult.getJSONArray("family");
			results = new String[fam.length()];
			for (int i = 0; i < fam.length(); i++) {
				JSONObject member = fam.getJSONObject(i);
				// Reads each member's name, not an id; a member without one gives an empty string.
				String uid = member.optString("name");
				results[i] = uid;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not send members", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not parse response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		return results;
	}

	/**
	 * Differs from resentTrackingRequest only in its path and in sending the form Content-Type
	 * header with cookies turned off.
	 */
	public void sendTrackingRequest(String userId, String phoneNumber) {
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/sendInstantUpdateInvite");
		data.setParam("userId", userId);
		data.setParam("phoneNumber", phoneNumber);
		service.getOAuth().addOAuthParams(data);		
		data.addHeader("Content-Type", "application/x-www-form-urlencoded");
		data.setCookie(false);
		
		try {
			String rsp = this.httpRunner.execute(data);
			createresult = new JSONObject(rsp);
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		checkError();
	}	
	
	public void resentTrackingRequest(String userId, String phoneNumber) {
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/resendInstantUpdateInvite");
		data.setParam("userId", userId);
		data.setParam("phoneNumber", phoneNumber);
		service.getOAuth().addOAuthParams(data);		
		
		try {
			String rsp = this.httpRunner.execute(data);
			createresult = new JSONObject(rsp);
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		checkError();
	}
	

	/**
	 * Uses the same path as sendAddMember, but is keyed by userId instead of name, and returns
	 * nothing once checkError passes.
	 */
	public void sendInvite(String userId, String email, String phone) {
		
		this.createresult = null;
		this.statusMessage = "";		
		
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/v2/inviteFamilyMember");
		data.setParam("userId", userId);
		if (!TextUtils.isEmpty(email)) {
			data.setParam("email", email);
		}
		if (!TextUtils.isEmpty(phone)) {
			data.setParam("phone", phone);
		}		
		service.getOAuth().addOAuthParams(data);		
		try {
			String rsp = this.httpRunner.execute(data);
			createresult = new JSONObject(rsp);
			this.checkError();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Invalid response", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
		
		
	}
	
	/**
	 * Adds no OAuth parameters; the admin password is sent alongside the member's new password and
	 * its confirmation. Transport and parse failures carry the exception's own message rather than
	 * server_fail.
	 */
	public void setMemberPassword(String email, String adminPass, String memberPass) {
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setUrl("/api/mobile/v2/associatePassword");
		data.setMethod("POST");
		data.setParam("login", email);
		data.setParam("admin_password", adminPass);
		data.setParam("new_password", memberPass);
		data.setParam("confirm_password", memberPass);
		
		HttpRunner runner = HttpRunner.newInstance(this.service);
		try {
			String rsp = runner.execute(data);
			Log.d(LOG_TAG, "SignUp response: " + rsp);
			this.createresult = new JSONObject(rsp);
			this.checkError();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(e.getMessage());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	
	/**
	 * Card name, number, expiry month and year and billing zip are sent as given in a signed
	 * request; as in setMemberPassword, failures carry the exception's own message.
	 */
	public void instantUpdateUpgrade(String name, String number, String month, String year, String zip) {
		this.createresult = null;
		this.statusMessage = "";
				
		HttpRunner.Bean data = new HttpRunner.Bean();
		data.setMethod("POST");
		data.setUrl("/api/mobile/purchaseInstantUpdate");

		// Request data
		data.setParam("cc_name", name);
		data.setParam("cc_num", number);
		data.setParam("cc_billing_zip", zip); 
		data.setParam("cc_expiry_month", month);
		data.setParam("cc_expiry_year", year);
	   	
		service.getOAuth().addOAuthParams(data);
		
		// Send request
		try {
			String rsp = this.httpRunner.execute(data);
			this.createresult = new JSONObject(rsp);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not connect", e);
			throw new IllegalStateException(e.getMessage());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(e.getMessage());
		}
		
		this.checkError();
	}	

	/**
	 * Runs checkError first, then returns PersonalPin when the reply has one and otherwise the
	 * lowercase userId field; a reply with neither ends in an IllegalStateException with a fixed
	 * message.
	 */
	private String handleAddMemberResponse() {
		
		this.checkError();
		
		try {
			if (this.createresult.has("PersonalPin")) {
				return this.createresult.getString("PersonalPin");
			} else {
				return this.createresult.getString("userId");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException("Unable to contact Life360");
		}
	}	
	
	/**
	 * Follows the same rules as SignIn's checkError: a null reply, an unreadable Status or a
	 * missing Message gives server_fail, and a readable non-200 reply throws with its Message.
	 */
	private void checkError() {
		try {
			if (this.createresult == null) {
				throw new IllegalStateException(service.getString(R.string.server_fail));
			}
			int status = createresult.getInt("Status");
			if (status != 200) {
				this.statusMessage = this.createresult.getString("Message");
				throw new IllegalStateException(this.statusMessage);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unexpected result", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
}
