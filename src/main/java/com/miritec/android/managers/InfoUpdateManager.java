/*
 * Runs family info updates on a background thread owned by a Life360Service, polling the server in
 * a loop and passing results back through the service. start() and sync() create or wake the
 * worker, syncAndWait() blocks a caller until the worker finishes a cycle, and stop() interrupts
 * it. Each cycle fetches and parses the response, applies settings such as stale timeout, map
 * flags, instant-update and advisor options, then updates members and downloads missing photos
 * only when the member list changed. Failures are counted, and the second consecutive failure
 * sends message 8 to the worker handler instead of a plain error callback. The loop ends when no
 * listeners remain, the screen is off or the thread is interrupted.
 */
package com.miritec.android.managers;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miritec.android.communication.http.requests.InfoUpdate;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.FileProvider;
import com.miritec.android.utils.InfoUpdateParser;
import com.miritec.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdateManager {
	private static final String LOG_TAG = "InfoUpdateManager";	
	private static final int EVENT_FAIL_COUNT = 2;
	private Handler _workerHandler     = null;
	private Thread _thread 			   = null;
	private UpdateEvent _updateEvent   = null;
	/**
	 * Source of auth state, listeners, family data and every callback; it is also the Context used
	 * for files and system services.
	 */
	private Life360Service service	   = null;
	/**
	 * While true, the worker updates even with no listeners, so a caller of syncAndWait() still
	 * gets a fresh cycle.
	 */
	private boolean waitingOnJoin	   = false;
	/**
	 * Result of the most recent cycle; it is read by syncAndWait() and picks the sleep interval.
	 */
	private boolean lastUpdateSuccess  = false;
	/**
	 * Reset by start(), sync() and each successful cycle, so only back-to-back failures reach
	 * EVENT_FAIL_COUNT.
	 */
	private int failCount			   = 0; 
	public InfoUpdateManager(Life360Service context, Handler workerHandler) {
		this.service = context;
		_workerHandler = workerHandler;
		_updateEvent = new UpdateEvent();
	}
	public void start() {
		Log.v(LOG_TAG, "Starting updates: ");
		failCount = 0;
		// At most one worker runs, so repeated calls while it is alive only reset failCount.
		if (_thread == null || !_thread.isAlive()) {
			_thread = new Thread(_updateEvent);
			_thread.start();
		}
	}
	public void sync() {
		if (_thread == null || !_thread.isAlive()) {
			start();
		} else {
			failCount = 0;
			// The notify is only felt if the worker is blocked on sleepLock; mid-cycle it is lost
			// and the worker finishes its cycle first.
			_updateEvent.wake();
		}
	}
	public boolean syncAndWait() {
		boolean retVal = true; 
		// On the worker thread itself, waiting would block forever on its own notify, so it
		// returns true without syncing.
		if (_thread != Thread.currentThread()) {
			// Holding joinLock before sync() means the worker cannot reach its notifyAll until
			// wait() releases the lock, so the wakeup is not missed.
			synchronized (_updateEvent.joinLock) {
				try {
					waitingOnJoin = true;
					sync();
					_updateEvent.joinLock.wait();
					waitingOnJoin = false;
					
				} catch (InterruptedException e) {
					Log.v(LOG_TAG, "Interrupted", e);
				}
			}
			retVal = lastUpdateSuccess;
		}
		return retVal;
	}
	public void stop () {
		Log.d(LOG_TAG, "Stop update manager");
		if (_thread != null) {
			_thread.interrupt();
		}
	}
	public boolean isRunning() {
		return _thread != null && _thread.isAlive();
	}
	/**
	 * Converts the server's seconds to milliseconds, e.g. time 3600 gives 3,600,000; with no
	 * "Stale" key the timeout is left unchanged.
	 */
	protected void setStaleTimeout(JSONObject response) {
		try {
			if (response.has("Stale")) {
				JSONObject staleSettings = response.getJSONObject("Stale");
				if (staleSettings != null) {
					if (staleSettings.has("time")) {
						long timeoutInSec = staleSettings.getLong("time");
						service.setStaleTimeout(timeoutInSec* 1000);
					} else {
						// If it is not sent explicitly, consider one day as default timeout.
						service.setStaleTimeout(86400000);
					}
				}				
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Failed to get Stale");
		}
	}
	
	/**
	 * Runs on the worker thread, so downloads delay the next cycle. Existing files are never
	 * fetched again, and each download fires a photo-changed callback.
	 */
	public void syncProfilePhotos() {
		List<FamilyMember> familyMembers = service.getFamilyMembers();
		
		for (FamilyMember familyMember : familyMembers) {
			if (familyMember.photoLink != null) {
				File file = FileProvider.getPhotoFile(service, familyMember.getUserID());
				if (!file.exists()) {
					try {
						Log.v(LOG_TAG, "Downloading photo: " + file);
						FileProvider.downloadFile(service, "https://" + service.getHostPart() + familyMember.photoLink, file);
						service.onInfoUpdate(false, true, false);
					} catch (IOException e) {
						Log.e(LOG_TAG, "Could not download photo", e);
					}
				}
			}
		}
		
		File file = FileProvider.getPhotoFile(service, "Life360");
		if (!file.exists()) {
			try {
				FamilyMember life360Member = service.getFamilyMember("Life360");
				
				Log.v(LOG_TAG, "Downloading photo: " + file);
				FileProvider.downloadFile(service, "https://" + service.getHostPart() + life360Member.photoLink, file);
				service.onInfoUpdate(false, true, false);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Could not download photo", e);
			}
		}
	}
	public class UpdateEvent implements Runnable {
		/**
		 * Sleep after a success; a failed cycle sleeps a third of it, 5000 ms.
		 */
		private final long _retrySleepPeriod = 15000;
		private final Object sleepLock = new Object();
		private final Object joinLock = new Object();
		public void wake() {
			synchronized (sleepLock) {
				sleepLock.notify();
			}
		}
		
		public void run() {
			Log.v(LOG_TAG, "Entered run method");
			boolean _shouldShutdown = false;
			lastUpdateSuccess = false;
			while (!_shouldShutdown) {
				long start = System.currentTimeMillis();
				if (service.isAuthorized() 
						&& (service.hasUpdateListeners() || waitingOnJoin)) {
					
					JSONObject response = InfoUpdate.update(service);
					JSONArray root = InfoUpdate.processResult(service, response);
					// Only a null root counts as a failure; an empty root skips the cycle without
					// touching failCount or lastUpdateSuccess.
					if ((response == null) || (root == null) || (root.length() == 0)) {
						if (root == null) {
							/*Error*/
							lastUpdateSuccess = false;
							failCount++;
							Log.e(LOG_TAG, "Error failCount: " + failCount);
							// With EVENT_FAIL_COUNT at 2, the first failure gives an error
							// callback and the second and later ones post message 8.
							if(failCount >= EVENT_FAIL_COUNT) {
								_workerHandler.sendMessage(_workerHandler.obtainMessage(8));
							} else {
								service.onInfoUpdate(false, false, true);
							}
						}
					} else {
						List<FamilyMember> familyMembers  = null;
						setStaleTimeout(response);
						try {
							familyMembers = InfoUpdateParser.processFamiliesJSON(root, service);
						} catch (JSONException e) {
							Log.e(LOG_TAG, "Failed to parse family response", e);
						}
						
						// Assign the map layer preferences to the active member
						
						if(familyMembers != null){
							boolean so, sh, sp, sf, sa;

							for(FamilyMember member : familyMembers)
							{
								// Map flags go only to the member matching the active ID, and the
								// loop stops at the first match.
								if( TextUtils.equals(service.getActiveFamilyMemberID(), member.uid)){
									
									JSONObject mapObj = response.optJSONObject("Map");
									if(mapObj != null) {
										
										// A missing key defaults to 1, so absent flags read as
										// true; 0 or a negative value turns a layer off.
										so = mapObj.optInt("so", 1) > 0;
										sh = mapObj.optInt("sh", 1) > 0;
										sp = mapObj.optInt("sp", 1) > 0;
										sf = mapObj.optInt("sf", 1) > 0;
										sa = mapObj.optInt("sa", 1) > 0;
										
										member.mapOffenders = so;
										member.mapHospitals = sh;
										member.mapPolice = sp;
										member.mapFire = sf;
										member.mapAdvisor = sa;
										
									}
									break;
								}
							}
						}
						
					
						try {
							// Any missing key throws before a setter runs, so all four values are
							// applied together or not at all, and the OnStar and Home blocks are
							// skipped too.
							JSONObject instantUpdate = response.getJSONObject("InstantUpdate");
							String price = instantUpdate.getString("price");
							int left = instantUpdate.getInt("left");
							boolean paid = instantUpdate.getBoolean("paid");
							String hostPart = response.getString("HostPart");
							service.setInstantUpdatePaid(paid);
							service.setInstantUpdateFreeLeft(left);
							service.setInstantUpdatePrice(price);
							service.setHostPart(hostPart);
							
							if (response.has("OnStar")) {
								JSONObject onStar = response.getJSONObject("OnStar");
								if (onStar != null) {
									boolean onStarPaid = false;
									if (onStar.has("paid")) {
										onStarPaid = onStar.getBoolean("paid");
									}
									service.setLiveAdvisorEnabled(onStarPaid);
									boolean showOnStar = false;
									if (onStar.has("show")) {
										showOnStar = onStar.getBoolean("show");
									}
									service.setShowLiveAdvisor(showOnStar);									
								}
							}
							
							if (response.has("Home")) {
								JSONObject homeJSONObject = response.getJSONObject("Home");
								if (homeJSONObject != null) {
									boolean showHome = false;
									if (homeJSONObject.has("show")) {
										showHome = homeJSONObject.getBoolean("show");
									}
									service.setShowHomeSecurity(showHome);
								}
							}
							
							
						} catch (JSONException e) {
							Log.e(LOG_TAG, "Failed to get InstantUpdate", e);
						}
						if (familyMembers != null) {
							try {
								List<FamilyMember> currentMembers = service.getFamilyMembers();
								boolean infoChanged = false;
								// Members are compared by position; a null current list or a
								// different size is always treated as a change.
								if (currentMembers != null && currentMembers.size() == familyMembers.size()) {
									int len = familyMembers.size();
									for (int i = 0; i < len; i++) {
										FamilyMember newMember = familyMembers.get(i);
										FamilyMember compMember = currentMembers.get(i);
										// The second argument is true for every member except the
										// active one.
										if (!newMember.equals(compMember, !TextUtils.equals(familyMembers.get(i).getUserID(), service.getActiveFamilyMemberID()))) {
										infoChanged = true;
										break;
									}
								}
							} else {
								infoChanged = true;
							}
							failCount = 0;
							lastUpdateSuccess = true;
							if (infoChanged) {
								service.updateMembers(familyMembers);
								service.onInfoUpdate(infoChanged, false, false);
								syncProfilePhotos();
							} else {
								service.onInfoUpdate(infoChanged, false, false);
							}
						} catch (Exception e) {
							lastUpdateSuccess = false;
							failCount++;
							Log.e(LOG_TAG, "Failed to compare family members: " + failCount, e);
							if (failCount >= EVENT_FAIL_COUNT) {
								_workerHandler.sendMessage(_workerHandler.obtainMessage(8));
							} else {
								service.onInfoUpdate(false, false, true);
							}
						}
					}
				}
				if (!_shouldShutdown) {
					// Even after a forced update for syncAndWait(), the loop ends once no listener
					// remains.
					if (!service.hasUpdateListeners()) {
						Log.v(LOG_TAG, "No one is listening");
						_shouldShutdown = true;
					}
					
					PowerManager manager = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
					// Updates stop while the screen is off; the next start() or sync() starts a
					// new thread.
					if (!manager.isScreenOn()) {
						_shouldShutdown = true;
					}
				}
			} else {
				Log.v(LOG_TAG, "No one is listening (2)");
				_shouldShutdown = true;
			}

			// Wakes syncAndWait() callers after every cycle, before the sleep.
			synchronized (joinLock) {
				joinLock.notifyAll();
			}

			// Runs every cycle, even when shutting down; errors are logged so they cannot end the
			// thread.
			try{
				service.updateTransactions();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not update transaction", e);
			}

			if (!_shouldShutdown) {
				try {
					long sleep_timeout;
					if (lastUpdateSuccess) {
						sleep_timeout = _retrySleepPeriod;
					} else {
						sleep_timeout = _retrySleepPeriod/3;
					}
					
					Log.v(LOG_TAG, "Going to sleep for Interval " + sleep_timeout);
					synchronized (sleepLock) {
						sleepLock.wait(sleep_timeout);
					}
					Log.v(LOG_TAG, "Waked after timeout " + sleep_timeout);
				} catch (InterruptedException e) {
					// stop() ends the loop here when the interrupt arrives during the sleep.
					_shouldShutdown = true;
				}
			}
			Log.v(LOG_TAG, "Exiting from run method");
		}
		synchronized (joinLock) {
			// Clears _thread only if it still points to this thread, so isRunning() turns false
			// and a reference to another thread is left alone.
			if (_thread == Thread.currentThread()) {
				_thread = null;
			}
			// Releases any caller still waiting after the final cycle.
			joinLock.notifyAll();
		}
	}			
} 
}
