package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.ChatMessage;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.database.ChatHelper;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.checkin.FailedSentAlert;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.InfoUpdateParser;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sending, syncing and storing chat messages and status updates (check ins and panics).
 * Messages are kept in the local {@link ChatHelper} database.
 */
public class MessagesManager {
	//Log Tag
	private static final String LOG_TAG = "MessagesManager";
	//Suffix for when the messages database updates. The prefix is the package name.
	public static final String CHAT_UPDATE_ACTION_EXT = ".CHAT_UPDATE";
	//Suffix for the intent that lets us know if we got a chat message while sending a check in/panic
	public static final String CHAT_TRAP_ACTION_EXT = ".CHAT_TRAP";
	//Key for extra in the {@link CHAT_UPDATE_ACTION} Intent. 
	//Filled with a {@link ChatMessage} for failures only.
	public static final String EXTRA_MESSAGE_FAILED = "com.miritec.service.MESSAGE_FAILED";
	//Key for extra in the {@link CHAT_UPDATE_ACTION} Intent. 
	//Filled with a {@link ChatMessage} for successfully sent messages only.
	public static final String EXTRA_MESSAGE_SENT = "com.miritec.service.MESSAGE_SENT";
	
	//Definitions for different codes returned from the server indicating different alert types. 
	public static final String SERVER_CODE_SAFE = "S"; 			//A checkin.
	public static final String SERVER_CODE_HELP = "H"; 			//A panic.
	public static final String SERVER_CODE_UNKNOWN= "U";		//Some unknown value.
	
	//Number of messages to fetch per page when syncing.
	private static final int MESSAGES_PER_PAGE = 20;
	
	//Timeout for sending a status, in milliseconds.
	private static final long SEND_STATUS_TIMEOUT = 2 * 60 * 1000;
	
	
	
	//Tags used for status notifications. 
	private static final String NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX = "com.miritec.service.REQUEST_CHECKIN_SENT.";
	private static final String NOTIFICATION_SENDING_CHECKIN_TAG = "com.miritec.service.SENDING_CHECKIN";
	private static final String NOTIFICATION_STATUS_SENT_TAG = "com.miritec.service.STATUS_SENT";
	
	//IDs for various notifications. Generic, and not picky.
	private static final int NOTIFICATION_REQUEST_CHECKIN_SENT_ID = 1050; 	//A notification that says we've successfully requested a checkin.
																			//Its tag gets appended with the user ID the request was sent for. 
	private static final int NOTIFICATION_SENDING_CHECKIN_ID = 1051; 		//A general notification that lets the user know that they are in the middle of checking in.
	private static final int NOTIFICATION_STATUS_SENT_ID = 1052;	 		//A notification that gets sent on status success or failure. 
																			//If you click this after a failed event you will get a PendingIntent taking you to FailedSentAlert.
																			//Otherwise you'll get a PendingIntent taking you to MainActivity. 
	private static final int NOTIFICATION_MESSAGE_FAILED = 1053;			//A notification that tells us about a message that failed. 
	
	/**
	 * Make sure no one uses this class
	 */
	private MessagesManager(){
		
	}
	
	/**
	 * Sends a message to the server and attempts to save it to the local database. 
	 * All location data is taken from the currently logged in user. 
	 * The message is saved with a temporary ID until the server returns its real message_id.
	 * 
	 * @param service An instance of the Life360Service
	 * @param message The message we want to send
	 */
	public static ChatMessage sendMessage(Life360Service service, String message) {
		//Clear notification saying that message failed to send if one is showing.
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting any new send clears the previous "failed to send" notification, since only one
		// is ever shown, under one ID.
		nm.cancel(NOTIFICATION_MESSAGE_FAILED);
		
		ChatHelper chat = new ChatHelper(service);
		//Get the active family member and their location
		FamilyMember fm = service.getActiveFamilyMember();
		MapLocation loc = (fm == null) ? null : fm.location;
		
		//Create a ChatMessage object from the message and the user's last location
		ChatMessage chatMessage = new ChatMessage();
		if (loc != null && loc.getLocation() != null) {
			chatMessage.setLocation(loc.getLocation());
			if (loc.isAddressSpecified()){
				chatMessage.setAddress(loc.getAddress1(), loc.getAddress2());
			}
		}
		
		//Set all the other data members of the chatMessage object
		chatMessage.message = message;
		chatMessage.timestamp = System.currentTimeMillis();
		chatMessage.senderUserId = service.getActiveFamilyMemberID();
		//Set the flag to sending. If we haven't sent the message yet, don't show it as having failed.
		chatMessage.flag = 1;
		//Set a temporary message id until we get the real one from the server.
		chatMessage.messageId = "temp-" + UUID.randomUUID().toString();
		
		HttpRunner.Bean request = new HttpRunner.Bean();
		request.setUrl("/api/mobile/v2/sendMessage");
		request.setMethod("POST");
		request.setParam("message", message);
		//Add the current location parameters to the request bean.
		service.addLocationParams(request);	
		
		//Add auth to the request bean
		service.getOAuth().addOAuthParams(request);
		
		//Save the message to the local database.
		chat.saveMessage(chatMessage);
		
		//Let everyone know we've got a new message.
		broadcastUpdate(service, null, null);
		
		//Get a physical address if one was not found off the bat. This is done after 
		//saving the message to the database so the message shows up without waiting for the geocoder. 
		if (loc != null && !loc.isAddressSpecified()) {
			// Geocoding may block, which is why it runs after the first save. The address is added
			// to the request only if geocoding succeeds.
			GeocoderHelper.ensureAddress(service, loc);
			if (loc.isAddressSpecified()) {
				//Set the address in the ChatMessage object, and in the request bean. 
				chatMessage.setAddress(loc.getAddress1(), loc.getAddress2());
				request.setParam("address1", loc.getAddress1());
				request.setParam("address2", loc.getAddress2());
				//Set the address in the local database as well.
				chat.saveMessage(chatMessage);
				broadcastUpdate(service, null, null);
			}
		}
		
		try {
			//Send the request and parse the json returned (should be a JSONObject)
			HttpRunner httpClient = HttpRunner.newInstance(service);
			String resultData = httpClient.execute(request);					 
			JSONObject result = new JSONObject(resultData);		 				
			String code = result.getString("MessageId");
						
			// The placeholder row is keyed by its temporary ID, so it must be deleted before the
			// ID is replaced. Saving under the server ID alone would leave the "temp-" row behind
			// as a duplicate.
			chat.deleteMessage(chatMessage.messageId); //Delete the placeholder before setting the real one. 
			chatMessage.messageId = code; //Message is sent, set the official message id. 
			chatMessage.flag = 0;
			chat.saveMessage(chatMessage); //Update the local database.
			
			//Let everyone know about the change to the message. 
			broadcastUpdate(service, chatMessage, null);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not send message", e);
			messageFailed(service, chat, chatMessage);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not send message", e);
			messageFailed(service, chat,chatMessage);
		}
		finally {
			//If we are still flagged as sending here, the send didn't complete, so mark it as failed. 
			if (chatMessage.flag == 1){ 
				messageFailed(service, chat, chatMessage); //Mark as failed, set stuff, and give feedback. 
			}
			chat.close(); // Close the ChatHelper.
		}
		//Return the message in whatever state it ended up.
		return chatMessage;
	}

	/**
	 * Marks a messages as failed to deliver. 
	 * Displays a message in the alert bar so the user knows what happened.
	 * Broadcasts the update. 
	 * Saves the result to the {@link ChatHelper} database. Note: {@link ChatHelper} should
	 * already be open for write when passed in.
	 *  
	 * @param service An instance of the {@link Life360Service}
	 * @param chat The {@link ChatHelper} that we're modifying the message in. (already open for write)
	 * @param chatMessage The {@link ChatMessage} that failed to send.
	 */
	private static void messageFailed(Life360Service service, ChatHelper chat, ChatMessage chatMessage) {
		//Mark message as having failed to send.
		chatMessage.flag = 2;			
		chat.saveMessage(chatMessage);
		
		//Show an alert that the message failed to send.
		Notification n = new Notification(R.drawable.status_bar_checkin,
				"Failed to send message",
				System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(service.getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.miritec.ui.OPEN_MESSAGES", true);
		PendingIntent pi = PendingIntent.getActivity(service, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(service, "Failed to send message", chatMessage.message, pi);
		
		String uriStr = SettingsProvider.getString(service, "messageNotifySound", null);
		// An empty or missing messageNotifySound setting falls back to the system default sound.
		// Otherwise the stored URI is used.
		if (TextUtils.isEmpty(uriStr)){
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		else {
			n.sound = Uri.parse(uriStr);
		}
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_MESSAGE_FAILED, n);
		
		//Broadcast the failure. Don't need to refresh
		broadcastUpdate(service, null, chatMessage);		
	}
	
	/**
	 * Given the messageId of a message that failed to send, retrieve the its text from 
	 * the local database, and delete it. Then try sending the same message again. 
	 * 
	 * @param service An instance of the {@link Life360Service}
	 * @param messageId The messageId of the message we're trying to resend. 
	 * @return Returns the {@link ChatMessage} object that resulted in attempting to resend this message.
	 */
	public static ChatMessage resendMessage(Life360Service service, String messageId) {
		ChatHelper chatDb = new ChatHelper(service);
		try {
			//Get the message from the messages database.
			String messageText = chatDb.getMessageText(messageId);
			//Delete the failed message from the local database. The new messageId will be different anyway. 
			deleteMessage(service, messageId);
			//Send the message again with a new messageId.
			return sendMessage(service, messageText);
		} finally{
			chatDb.close();
		}
	}
	
	/**
	 * Retrieve any missed messages since the last sync. 
	 * 
	 * @param service An instance of the Life360Service
	 */
	public static void updateMessages(Life360Service service) {
		//Set all the parameters needed to call getMessages. These are:
		//num (number of messages to retrieve)
		//message_id (anchor to start from for the number of messages asked for.)
		HttpRunner.Bean request = new HttpRunner.Bean();
		request.setUrl("/api/mobile/v2/getMessages");
		request.setMethod("POST");
		request.setParam("num", Integer.toString(MESSAGES_PER_PAGE));
		//Add auth to the request bean
		service.getOAuth().addOAuthParams(request);	
		String firstMessageId = null;
		
		//Set the message_id param to the newest message id stored by the last sync. 
		String lastMessageId = SettingsProvider.getString(service, "lastMessageSync", null);
		if (lastMessageId != null) {
			request.setParam("message_id", lastMessageId);
		}
		
		int returnedMessages = MESSAGES_PER_PAGE;
		int offset = 0;
		try {
			//Send the request and parse the json returned (should be a JSONObject)
			HttpRunner httpClient = HttpRunner.newInstance(service);
			//Loop while the number of messages returned is the same as we asked for (paging) 
			while (returnedMessages >= MESSAGES_PER_PAGE) {
				request.setParam("offset", Integer.toString(offset));
				String resultData = httpClient.execute(request);
				JSONObject result = new JSONObject(resultData); 		
				int status = result.getInt("Status");
				if (status == 200) {
					JSONArray messages = result.getJSONArray("Messages");
					returnedMessages = messages.length();
					offset += returnedMessages;
					
					// A fresh ChatHelper is opened and closed for each page, so no database handle
					// is held across the network call for the next page.
					ChatHelper chatDb = new ChatHelper(service);
					try {
						// All saves for one page run inside a single transaction. A message that
						// fails to parse is logged and skipped, and the rest of the page is still
						// committed.
						chatDb.beginSaveTransaction();
						for (int x = 0; x < messages.length(); x++) {
							JSONObject message = messages.getJSONObject(x);
							try {
								//Parse all the fields in the message JSONObject. 
								ChatMessage chatMessage = parseMessage(message);
								//If the result is the first message in the response, set it as the lastMessageId
								//Represents the most recent message we've received, so it's the key to resyncing faster (no pun intended)
								if (firstMessageId == null){
									firstMessageId = chatMessage.messageId;
								}
								//Messages coming down from the server are marked as unread.
								chatMessage.flag = 3; 
								// With the second argument false, a result below zero means a row
								// with this messageId already exists. The first save is never
								// allowed to replace a local flag, so a message the user has
								// already read does not turn unread again.
								long result2 = chatDb.saveMessage(chatMessage, false);
								//If it returned a -1 we already (locally) have this message and shouldn't override its flag. 
								if (result2 < 0){
									// Re-reading the stored flag before the overwriting save keeps
									// the local read, sent or failed state. Meanwhile the text,
									// location and timestamp still take the server's values.
									chatMessage.flag = chatDb.getMessageFlag(chatMessage.messageId);
									//Save it again with its existing flag so any other changed fields get updated.
									chatDb.saveMessage(chatMessage, true);
								}
							}  catch (JSONException e) {
								Log.e(LOG_TAG, "Could not parse message", e);
							}
						}
						chatDb.endSaveTransaction();
					}
					finally {
						chatDb.close();
					}
					//Let everyone know we've got messages.
					broadcastUpdate(service, null, null);
				} else {
					// A non-200 status on any page discards the anchor, including one found on
					// earlier pages. lastMessageSync then stays unchanged for this run.
					returnedMessages = 0;
					firstMessageId = null;
				}
			}	
			// When nothing was parsed, or the server returned an error, the stored anchor is left
			// as it was, so the next sync repeats from the same point.
			if (firstMessageId != null){
				//Set the last sync. We start from here the next time the app runs.
				//If we got no information back, stick with the old lastMessageID. 
				SettingsProvider.set(service, 
						new String[]{"lastMessageSync", firstMessageId});
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not update message table", e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not update message table", e);
		}	
	}
	
	/**
	 * Update the local database figuring that all messages have been read. 
	 * Useful for after viewing the message screen. 
	 * 
	 * @param service An instance of the {@link Life360Service} so we can get to the local database.
	 */
	public static void markAllRead(Life360Service service){
		ChatHelper chatDb = new ChatHelper(service);
		try {
			SQLiteDatabase db = chatDb.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("flags", 0);
			// Only unread rows, flag 3, are cleared to 0. Rows that are sending or failed keep
			// their state.
			db.update("messages", values, 
					"flags = 3", 
					null);
		} finally{
			chatDb.close();
		}
	}
	
	/**
	 * Convert a JSONObject into a {@link ChatMessage} by reading all the relevant fields
	 * and setting their respective members of the {@link ChatMessage} object. 
	 * Any exception in parsing the location is caught, and what we were able to parse is returned. 
	 * 
	 * @param messageObj The JSONObject that points to the message we want to parse. 
	 * @return Returns the parsed {@link ChatMessage}. 
	 * @throws JSONException Any errors that occur in parsing the object. 
	 */
	private static ChatMessage parseMessage(JSONObject messageObj) throws JSONException {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.messageId = messageObj.getString("id");	
		chatMessage.senderUserId = messageObj.getString("sender_id");
		chatMessage.message = messageObj.optString("message");
		// The server sends timestamps in seconds, while ChatMessage stores milliseconds. For
		// example, 1300000000 becomes 1300000000000.
		chatMessage.timestamp = messageObj.getLong("timestamp") * 1000;
		
		//It doesn't always have meta_data and we only
		//want to try to parse this information if there is something there to parse
		JSONObject metaDataObj = messageObj.optJSONObject("meta_data");
		if (metaDataObj != null) {
			// A missing "s" key gives an empty string, which matches neither code. In that case
			// type keeps the ChatMessage default.
			String code = metaDataObj.optString("s");
			if (SERVER_CODE_SAFE.equals(code)) {
				chatMessage.type = 1; //Check in
			} else if (SERVER_CODE_HELP.equals(code)) {
				chatMessage.type = 2; //Panic
			}
			// The source falls back to "mobile device" only when meta_data is present but has no
			// "c" key. Without meta_data, source is left at its default.
			chatMessage.source = metaDataObj.optString("c", "mobile device");
			
			//Now get the location information. We'll try
			//to set our address information in MapLocation.
			try {
				JSONObject locationObj = metaDataObj.optJSONObject("l");
				if (locationObj != null) {
					MapLocation location = InfoUpdateParser.processLocation(locationObj);
					chatMessage.setLocation(location.getLocation());
					chatMessage.setAddress(location.getAddress1(), location.getAddress2());
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Could not process location", e);
			}
		}
		return chatMessage;
	}
	
	/**
	 * Delete an individual message from the local database. 
	 * 
	 * @param service An instance of the {@link Life360Service}
	 * @param messageId The messageId of the message we want to delete. 
	 */
	public static void deleteMessage(Life360Service service, String messageId) {
		ChatHelper chat = new ChatHelper(service);
		try {
			chat.deleteMessage(messageId);
		} finally {
			chat.close();
		}
		
		//Burp out all changes in the database after a delete.
		broadcastUpdate(service, null, null);
	}
	
	/**
	 * Lets everyone know that the {@link ChatHelper} database has changed. 
	 *  
	 * @param context Any context, but really we want it to be an instance of the {@link Life360Service}
	 * @param successfulMessage Points to the location of the last {@link ChatMessage} send successfully. May be null. 
	 * @param failedMessage Points to the location of the last {@link ChatMessage} to fail to send. May be null. 
	 */
	private static void broadcastUpdate(Context context, ChatMessage successfulMessage, ChatMessage failedMessage) {
		// The action is built from the package name, so receivers must register with the same
		// prefix plus CHAT_UPDATE_ACTION_EXT.
		Intent intent = new Intent(context.getPackageName() + CHAT_UPDATE_ACTION_EXT);
		// Either extra may be absent. A broadcast with neither extra means only that the table
		// changed.
		if (failedMessage != null) {
			intent.putExtra(EXTRA_MESSAGE_FAILED, failedMessage);
		}
		if (successfulMessage != null) {
			intent.putExtra(EXTRA_MESSAGE_SENT, successfulMessage);
		}
		context.sendBroadcast(intent);
	}
	
	/**
	 * Send a checkin and add a ChatMessage to the ChatTable with a type of CHECKIN.
	 * 
	 * @param service The instance of the {@link Life360Service} we want to pass in.
	 */
	public static void sendCheckin(Life360Service service) {
		sendStatus(service, "/api/mobile/v2/sendCheckin", 1, System.currentTimeMillis(),"I am safe");
	}

	/**
	 * Send a panic and add a ChatMessage to the ChatTable with a type of PANIC.
	 * 
	 * @param service The instance of the {@link Life360Service} we want to pass in.
	 */
	public static void sendPanic(Life360Service service) {
		sendStatus(service, "/api/mobile/v2/sendPanic", 2, System.currentTimeMillis(),"I need help");
	}
		
	/**
	 * Send a status to the server and wait for a response. Do not return until the server responds.
	 * Upon receiving a success from the server, we delete the placeholder message from the local database
	 * and create a new one with the proper messageId. Post successful notifications.
	 * 
	 * @param service The instance of {@link Life360Service} we want to pass in.
	 * @param messageUrl The URL in the form of a relative path we want to hit.
	 * @param checkInOrPanic Either 1 (check in) or 2 (panic) depending on what we are sending.
	 * @param firstRequestTimestamp The timestamp from when the request was initiated. Currently unused.
	 * @param defaultMessage The default message we want to send.
	 */
	private static void sendStatus(Life360Service service, String messageUrl, int checkInOrPanic, long firstRequestTimestamp, String defaultMessage) {
		// Both status sends and check in requests require authorization and throw before any
		// notification or database change is made.
		if (!service.isAuthorized()) {
			//If people haven't logged in, don't even bother doing anything else.
			throw new IllegalStateException("User not logged in");
		}
		
		//Build a 'sending' notification to appear until the send fails or succeeds.
		Intent intent = new Intent(service, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.miritec.ui.METRICS", "notifications-status-sending");
		intent.putExtra("com.miritec.ui.CHECKING_IN", true);
		intent.putExtra("com.life369.ui.STATUS_TYPE", checkInOrPanic);
		PendingIntent pi = PendingIntent.getActivity(service, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification(R.drawable.status_bar_checkin,
				(checkInOrPanic == 1) ? "Sending Check In" : "Sending Panic",
						System.currentTimeMillis());
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.setLatestEventInfo(service, 
				(checkInOrPanic == 1) ? "Checking in..." : "Sending panic...",
			    (checkInOrPanic == 1) ? "Sending checkin to Life360" : "Sending panic to Life360",
				pi);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		//Overwrite everything in the checkin sending notification id space.
		nm.notify(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID, n);
		
		//Setup any required parameters for sending messages and initialize database.
		HttpRunner.Bean request = new HttpRunner.Bean();
		request.setMethod("POST");
		request.setUrl(messageUrl);
		service.addLocationParams(request);
		service.getOAuth().addOAuthParams(request);	
		ChatHelper chat = new ChatHelper(service);
		
		//Just in case we have pending actions. 
		cancelPendingStatusAlarms(service);
		
		// A status message still pending from an earlier attempt is reused rather than duplicated.
		// This way, repeated check in or panic taps update one row.
		ChatMessage chatMessage = chat.getPendingStatusMessage();
		if (chatMessage == null) {
			chatMessage = new ChatMessage();
			chatMessage.messageId = "temp-" + UUID.randomUUID().toString();
			chatMessage.flag = 1; //Sending
			chatMessage.senderUserId = service.getActiveFamilyMemberID();
		}
		//Reset the timestamp if the status type changed or it was never set.
		if (chatMessage.type != checkInOrPanic || chatMessage.timestamp == 0){
			chatMessage.timestamp = System.currentTimeMillis();
		}
		
		//Set the generic overall type. 
		chatMessage.type = checkInOrPanic;
		//Set the default message
		chatMessage.message = defaultMessage;		
		
		//Use the active member's location and address. 
		FamilyMember fm = service.getActiveFamilyMember();
		if (fm != null && fm.location != null) {
			GeocoderHelper.ensureAddress(service, fm.location);
			chatMessage.setLocation(fm.getLocation());
			chatMessage.setAddress(fm.getAddress1(), fm.getAddress2());
		}
		//Save the messages.
		chat.saveMessage(chatMessage);
		
		//Actually send the values to the server. 
		try {
			//Run request
			HttpRunner httpClient = HttpRunner.newInstance(service);
			String resultData = httpClient.execute(request);
			JSONObject result = new JSONObject(resultData);
			//Get and process the status.
			String status = result.getString("Status");
			result.optString("Message");
			// The status is compared as a string here, while updateMessages reads it with getInt.
			// The server value must parse both ways.
			if (status.equals("200")){
				// The ongoing "sending" notification has to be cancelled explicitly, because
				// FLAG_ONGOING_EVENT stops the user from dismissing it.
				nm.cancel(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID);
				
				//Alert the user that the message was sent properly. 
				Notification resultNotification = new Notification(R.drawable.status_bar_checkin, 
						(2 == checkInOrPanic) ? "Panic sent" : "Check in sent",
						System.currentTimeMillis());
				resultNotification.flags = Notification.FLAG_AUTO_CANCEL;
					intent = new Intent(service, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("com.miritec.ui.METRICS", "notifications-status-sent");
					intent.putExtra("com.miritec.ui.OPEN_MESSAGES", true);
					pi = PendingIntent.getActivity(service, 0, intent,
							Intent.FLAG_ACTIVITY_NEW_TASK);
					if (2 == checkInOrPanic) {
						resultNotification.setLatestEventInfo(service, "Panic Sent", "Family members notified",pi);
						nm.notify(NOTIFICATION_STATUS_SENT_TAG, NOTIFICATION_STATUS_SENT_ID, resultNotification);
					} else{
						resultNotification.setLatestEventInfo(service, "Check in complete", "Your family was told you are safe",pi);
						nm.notify(NOTIFICATION_STATUS_SENT_TAG, NOTIFICATION_STATUS_SENT_ID, resultNotification);
					}
					
					//Delete the placeholder message, create a new one with the correct ID. 
					chat.deleteMessage(chatMessage.messageId);
					// The server ID is read after the placeholder is deleted. If "MessageId" is
					// missing, the JSONException handler saves the message with its temporary ID
					// and flag 2, which re-creates the row as failed.
					chatMessage.messageId = result.getString("MessageId");
					chatMessage.flag = 0;
					chat.saveMessage(chatMessage);
					
					//Let the UI know about the new data.
					broadcastUpdate(service, chatMessage, null);
				
			} else {
				//The call to delete the notification for the the failed send is taken care of by checkinFailed.			
				checkinFailed(service, chatMessage);
			}
		} catch (IOException e) {
			checkinFailed(service, chatMessage);
			Log.e(LOG_TAG, "Request failed", e);	
			// The caller receives an IllegalStateException carrying the server_fail string, and
			// only after the message has been marked failed and the failure broadcast. A non-200
			// status marks the message failed but does not throw.
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			checkinFailed(service, chatMessage);
			Log.e(LOG_TAG, "Request failed", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} finally {
			chat.close();
		}	
	}
	
	/**
	 * Send an alert that a check in or panic has FAILED, offering a retry through {@link FailedSentAlert}.
	 * Marks the message as failed in the local database and broadcasts the update. 
	 * 
	 * @param service The instance of {@link Life360Service} we want to pass in.
	 * @param message The {@link ChatMessage} object for the status message we're trying to send. 
	 */
	private static void checkinFailed(Life360Service service, ChatMessage message) {
		if (Settings.System.getInt(service.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
		}
			//Always clear this notification. We'll set a new one if we need to.
			NotificationManager nm = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The sending notification is cleared on every failure path before the failure
			// notification is shown.
			nm.cancel(NOTIFICATION_SENDING_CHECKIN_TAG, NOTIFICATION_SENDING_CHECKIN_ID);
			Notification checkinFailedNoAirplane = null;
			Intent intent = new Intent(service, FailedSentAlert.class);
			// The status type travels to FailedSentAlert so the retry can resend the same kind of
			// status. The extra key must match the one used in sendStatus.
			intent.putExtra("com.life369.ui.STATUS_TYPE", message.type);
			PendingIntent checkinFailedRetryIntent = PendingIntent.getActivity(service, 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			// Type 2 is a panic. Anything else is shown as a failed check in.
			if (2 == message.type) {
				//Panic failed notification. 
				checkinFailedNoAirplane = new Notification(R.drawable.status_bar_checkin, 
						"Panic failed", System.currentTimeMillis());
				checkinFailedNoAirplane.defaults = Notification.DEFAULT_ALL;
				checkinFailedNoAirplane.flags |= Notification.FLAG_AUTO_CANCEL;
				checkinFailedNoAirplane.setLatestEventInfo(service, "Panic Failed", 
						"Tap here to try again", checkinFailedRetryIntent);
				// Failure and success share the STATUS_SENT tag and ID, so a later result replaces
				// the earlier notification.
				nm.notify(NOTIFICATION_STATUS_SENT_TAG, NOTIFICATION_STATUS_SENT_ID, checkinFailedNoAirplane);
			} else{
				//Check in failed notification. 
				checkinFailedNoAirplane = new Notification(R.drawable.status_bar_checkin, 
						"Check in failed", System.currentTimeMillis());
				checkinFailedNoAirplane.defaults = Notification.DEFAULT_ALL;
				checkinFailedNoAirplane.flags |= Notification.FLAG_AUTO_CANCEL;
				checkinFailedNoAirplane.setLatestEventInfo(service, "Check in Failed", 
						"Tap here to try again", checkinFailedRetryIntent);
				nm.notify(NOTIFICATION_STATUS_SENT_TAG, NOTIFICATION_STATUS_SENT_ID, checkinFailedNoAirplane);
			}
		message.flag = 2; //Error sending
		ChatHelper chat = new ChatHelper(service);
		// This opens its own ChatHelper, so callers do not have to pass one in. In sendStatus, a
		// second helper is briefly open alongside the caller's.
		chat.saveMessage(message);
		chat.close();
		broadcastUpdate(service, null, message);
	}
	
	/**
	 * Cancel the pending status alarms that would otherwise trigger the various
	 * check in and panic intents. 
	 * 
	 * @param service An instance of the {@link Life360Service}
	 */
	private static void cancelPendingStatusAlarms(Life360Service service) {
		//Make sure there are no lingering pendingIntents hanging around that might throw the second notification
		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		String action = service.getPackageName() + ".service.CHECKIN";
		Intent intent = new Intent(action);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so these lookups
		// never create a new one. Cancelling happens only for intents that are already registered.
		PendingIntent pi = PendingIntent.getService(service, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			// The PendingIntent itself is cancelled, and so is the alarm holding it, so neither
			// can fire later.
			pi.cancel();
			am.cancel(pi);
		}
		//Make sure we delete all the panic related intents as well. 
		action = service.getPackageName() + ".service.PANIC"; //Won't always be there
		intent = new Intent(action);
		pi = PendingIntent.getService(service, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			pi.cancel();
			am.cancel(pi);
		}
	}
	
	/**
	 * Send a request to get a checkin and handle the response appropriately.
	 * 
	 * @param service The instance of the {@link Life360Service} we want to pass in.
	 * @param userId The user_id of the family member we wish to request the checkin for. 
	 */
	public static String requestCheckin(Life360Service service, String userId) {
		if (!service.isAuthorized()) {
			//If people haven't logged in, don't even bother doing anything else.
			throw new IllegalStateException("User not logged in");
		}
		
		//Setup the request for a checkin.
		HttpRunner.Bean request = new HttpRunner.Bean();
		request.setMethod("POST");
		request.setUrl("/api/mobile/v2/startRequestCheckin");
		request.setParam("userId", userId);
		service.getOAuth().addOAuthParams(request);
		//Start the request
		try {
			HttpRunner httpClient = HttpRunner.newInstance(service);
			String resultData = httpClient.execute(request);
			JSONObject result = new JSONObject(resultData);
			String status = result.getString("Status");
			String message = result.optString("Message");
			if (status.equals("200")) {
				//Alert the user that the message was sent.			
				showRequestNotification(service, userId);
				// An empty string is returned when the server sends no TransactionId.
				String transactionId = result.optString("TransactionId");
				return transactionId;
			}
			else {
				//On fail, throw the server's error message to the UI.
				throw new IllegalStateException(message);
			}
		} catch (IOException e) {
			android.util.Log.e(LOG_TAG, "Request failed", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		} catch (JSONException e) {
			android.util.Log.e(LOG_TAG, "Request failed", e);
			throw new IllegalStateException(service.getString(R.string.server_fail));
		}
	}
	
	/**
	 * Setup a notification that a check in request has been sent to a particular family member. 
	 * 
	 * @param service An instance of the {@link Life360Service}.
	 * @param userId The userId of the family member who we successfully sent the check in request to.
	 */
	public static void showRequestNotification(Life360Service service, String userId){
		FamilyMember member = service.getFamilyMember(userId);
		NotificationManager nm = (NotificationManager) 
				service.getSystemService(Context.NOTIFICATION_SERVICE);	
		Notification requestCheckinSent = new Notification(R.drawable.status_bar_checkin, 
				"Checkin request sent to " + member.getFirstName(), System.currentTimeMillis());
		requestCheckinSent.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("life360://" 
					+ service.getString(R.string.sms_sender_checking) + ":10"));
		intent.putExtra("com.miritec.push.USER_ID", userId);
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		requestCheckinSent.setLatestEventInfo(service, "Life360", 
				"Check in request sent to " + member.getFirstName(), pendingIntent);
		// The tag includes the userId, so each family member gets their own request notification
		// under the shared ID. clearRequestNotification must build the same tag.
		nm.notify(NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX + userId, NOTIFICATION_REQUEST_CHECKIN_SENT_ID, requestCheckinSent);
		//Let the service know a check in was requested for this user.
		service.checkinRequested(userId);
	}
	
	/**
	 * Clear the notification that a check in request has been sent. 
	 * 
	 * @param context Just some context. Really we want it to be the {@link Life360Service}
	 * @param userId The userId of the family member whose notification we want to clear.
	 */
	public static void clearRequestNotification(Context context, String userId){
		NotificationManager nm = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancel(NOTIFICATION_REQUEST_CHECKIN_SENT_TAG_PREFIX + userId, NOTIFICATION_REQUEST_CHECKIN_SENT_ID);
	}
	
	/**
	 * Get the one letter status code associated with a message that is either indicating a CHECKIN or a PANIC.
	 * 
	 * @param checkInOrPanic Either 1 (check in) or 2 (panic).
	 * @return Returns {@link SERVER_CODE_SAFE}, {@link SERVER_CODE_HELP}, or {@link SERVER_CODE_UNKNOWN} depending on the passed in params. 
	 */
	public static String getStatusCode(int checkInOrPanic) {
		// Any value other than 1 or 2 maps to SERVER_CODE_UNKNOWN.
		return (1 == checkInOrPanic) ? SERVER_CODE_SAFE : 
			((2 == checkInOrPanic) ? SERVER_CODE_HELP : SERVER_CODE_UNKNOWN);
	}
	
	/**
	 * Get the number of unread messages.
	 * 
	 * @param context Some context.
	 * @return Returns the number of messages that are marked as UNREAD in the local database.
	 */
	public static int getUnreadCount(Context context) {		
		ChatHelper chatHelper = new ChatHelper(context);
		SQLiteDatabase chatDb = chatHelper.getReadableDatabase();
		Cursor results = chatDb.query("messages", new String[]{"messageId"},
				"flags = 3", null, null, null, null);
		try {
			// The count covers only rows flagged 3, which are unread.
			return results.getCount();
		} finally {
			// The cursor must be closed before the helper that owns its database.
			results.close();
			chatHelper.close();
		}
	}
	
	/**
	 * Get a {@link Cursor} that we can iterate over to get all the currently 
	 * available messages on the local database.
	 * 
	 * @param chatHelper An open instance of the {@link ChatHelper}.
	 * @return A {@link Cursor} to use to iterate over all the currently available messages.
	 */
	public static Cursor getMessageViewCursor(ChatHelper chatHelper) {
		// The caller owns the cursor and must keep chatHelper open while using it, then close
		// both.
		return chatHelper.getReadableDatabase().query("messages", 
				new String[]{"ROWID as _id", 
				"message", "senderId", "flags", 
				"timestamp", "type", "address1", 
				"address2", "messageId", "source"},
				null, null, null, null, "timestamp");
	}
	
	/**
	 * Delete all the messages in the local database and let the world know that there was a change. 
	 * 
	 * @param service An instance of the {@link Life360Service} used to clear out the database. 
	 */
	public static void clear(Life360Service service) {
		ChatHelper.clear(service);
		broadcastUpdate(service, null, null);		
	}

	/**
	 * Generic facility for adding a message to the local database and letting 
	 * the world know about its existance. 
	 * 
	 * @param context Some instance of the context. Used to get to the {@link ChatHelper} database.
	 * @param senderId The UID of the message sender, in the form of string.
	 * @param message The message text.
	 * @param messageId The id of the message.
	 * @param timestamp The time the message was sent, in milliseconds from the epoch. 
	 */
	public static void addMessage(Context context, String senderId, String message, 
			String messageId, long timestamp) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.messageId = messageId;
		chatMessage.message = message;
		chatMessage.senderUserId = senderId;
		chatMessage.timestamp = timestamp;
		// Added messages always start unread, so they count in getUnreadCount until markAllRead
		// runs.
		chatMessage.flag = 3; //Unread
		ChatHelper chatHelper = new ChatHelper(context);
		try {
			chatHelper.saveMessage(chatMessage);
			// The broadcast goes out after the save, so receivers that query the table see the new
			// row.
			broadcastUpdate(context, null, null);
		} finally {
			chatHelper.close();
		}
	}
}
