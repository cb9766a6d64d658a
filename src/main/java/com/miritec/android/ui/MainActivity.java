/*
 * Runs the main screen: a map of family members plus messages, advisor and home-security panels
 * held in a ViewAnimator, with a slide-out menu beside them. Once the base class reports the
 * service bound (onServiceConnected), the code checks login state and hands the service two
 * broadcast PendingIntents. UpdateListener and LocationListener receive those broadcasts and
 * refresh the map, member gallery, banners and menu. Each show*View method records its panel under
 * the "lastViewInMain" setting; onCreate and onNewIntent reopen that panel, and updateTopbar reads
 * the same key to pick a top bar. onStop cancels both PendingIntents and onResume registers them
 * again if they are gone. Inner AsyncTasks send option changes, request an advisor phone number,
 * exchange login tokens and submit home-security leads.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.managers.LocationDispatch;
import com.miritec.android.managers.MessagesManager;
import com.miritec.android.managers.UpdateDispatch;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.addmember.AddMemberFromListActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.addmember.other.OtherPhoneSuccessAlert;
import com.miritec.android.ui.advisor.AdvisorActivationActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyGallery;
import com.miritec.android.ui.family.FamilyGalleryClickListener;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.instantupdate.OtherPhoneInstantActivity;
import com.miritec.android.ui.map.FamilyOverlayItem;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.acra.ErrorReporter;

public class MainActivity extends BaseMapActivity {

	/**
	 * Created lazily by openMap on the first update that reaches it, so it stays null until then;
	 * most callers check it for null.
	 */
	private SafetyMapView mapView;

	/**
	 * Length in milliseconds of both the fade-in and the fade-out of the zoom controls.
	 */
	private static final int ZOOM_FADE_DURATION = 500;
	/**
	 * Milliseconds after the last touch release before scheduleHideZoomControls fades the zoom
	 * controls out.
	 */
	private static final int ZOOM_FADE_OUT_DELAY = 3000;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it stays registered across stop and
	 * start; whether broadcasts arrive depends on the PendingIntent the service holds.
	 */
	private LocationListener locationListener;

	/**
	 * Registered and unregistered on the same lifecycle as locationListener.
	 */
	private UpdateListener updateListener;

	/**
	 * Replaced by a new adapter each time showSideMenu opens the menu; null until the menu has
	 * been opened once.
	 */
	private SlideMenuAdapter slideMenuAdapter;

	/**
	 * Holds an intent carrying a push user ID until an update lets navigateToUser open that
	 * member; it is cleared once that succeeds.
	 */
	private Intent navigateOnUpdate;

	/**
	 * Created the first time showMessagesView inflates the chat panel and reused afterwards.
	 */
	private MessagesView messagesView;

	/**
	 * Shown while the call task asks the service for a number; the task's onPostExecute or the
	 * end-call button dismisses it.
	 */
	private Dialog callingLiveAdvisorDialog;

	/**
	 * When true on the intent, onNewIntent opens the messages panel, and onBackPressed then leaves
	 * the activity instead of returning to the map.
	 */
	public static final String EXTRA_OPEN_ADD_MEMBER = "com.miritec.ui.OPEN_ADD_MEMBER";
	public static final String EXTRA_OPEN_MESSAGES = "com.miritec.ui.OPEN_MESSAGES";
	/**
	 * Tells onNewIntent to open the check-in sending alert; it is removed so the same intent does
	 * not open it twice.
	 */
	public static final String EXTRA_CHECKING_IN = "com.miritec.ui.CHECKING_IN";
	public static final String EXTRA_USER_LOCATED = "com.miritec.ui.USER_LOCATED";
	/**
	 * Its value is sent as a metrics event name when onNewIntent sees it.
	 */
	public static final String EXTRA_METRICS = "com.miritec.ui.METRICS";

	/**
	 * Action of the broadcasts the service sends through the PendingIntent from
	 * getLocationPendingIntent; it is also the filter for LocationListener.
	 */
	public static final String LOCATION_ACTION = "com.miritec.android.ui.LOCATION_ACTION";
	/**
	 * Action of the update broadcasts sent through getUpdatePendingIntent and received by
	 * UpdateListener.
	 */
	public static final String UPDATE_ACTION = "com.miritec.android.ui.UPDATE_ACTION";

	/**
	 * These tags are set on the panels inside viewanim_main to find them again, and the same
	 * strings are stored under "lastViewInMain".
	 */
	public static final String VIEW_MAP = "map";
	public static final String VIEW_MESSAGES = "messages";
	public static final String VIEW_ADVISOR_SUBSCRIBED = "advisor_subscribed";
	public static final String VIEW_ADVISOR_UNSUBSCRIBED = "advisor_unsubscribed";
	public static final String VIEW_HOME_SECURITY = "home_security";
	public static final String VIEW_HOME_SECURITY_SUBMITTED = "home_security_submitted";
	public static final String VIEW_ADVISOR_FEATURE_LIST = "advisor_feature_list";
	
	/**
	 * Static reference set in onCreate; dialogs built inside listeners use it as their Context and
	 * string source.
	 */
	private static MainActivity context = null;

	/**
	 * Non-null while the location reminder is open. That blocks a second reminder and keeps the
	 * 5-second refresh loop in locationServiceCheckUpdate running until dismissal clears it.
	 */
	private Dialog locationCheckDialog;

	private ExchangeTokenTask exchangeTokenTask;
	private HomeSecuritySignUpTask homeSecuritySignUpTask;

	/**
	 * Key for the provider bitmask saved when the reminder is dismissed (Wi-Fi 1, network 2, GPS
	 * 4).
	 */
	private static final String PREF_LAST_LOCATION_STATE = "com.miritec.ui.LAST_LOCATION_STATE";
	/**
	 * Key for the time in milliseconds when the reminder was last dismissed; 0 when absent.
	 */
	private static final String PREF_LAST_LOCATION_CHECK = "com.miritec.ui.LAST_LOCATION_CHECK";
	/**
	 * Appended to the package name to form a SharedPreferences file of its own for the reminder
	 * state.
	 */
	private static final String PREFS_LOCAITON_CHECK_EXT = ".LOCATION_CHECK_PREFS";

	/**
	 * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000, which still fits in an int
	 * before it is widened to long.
	 */
	private static final long LOCATION_REMINDER_TIMEOUT_LONG = 1000 * 60 * 60 * 24 * 14;
	/**
	 * Seven days in milliseconds: 604,800,000; used when the provider state has changed since the
	 * last dismissal.
	 */
	private static final long LOCATION_REMINDER_TIMEOUT_SHORT = 1000 * 60 * 60 * 24 * 7;

	private Animation showBannerAnim;
	private Animation zoomFadeIn;
	private Animation zoomFadeOut;
	/**
	 * Two-thread executor created on first use; it only times the delayed hide, and the hide
	 * itself is posted back to the UI thread.
	 */
	private ScheduledThreadPoolExecutor zoomOutPool;
	/**
	 * The pending hide task, which is cancelled and replaced on each new touch release so only the
	 * latest one fires.
	 */
	private ScheduledFuture zoomFadeOutFuture;

	/**
	 * Rebuilt on each service connection with a fresh click listener; null until the service first
	 * connects.
	 */
	private FamilyGallery membersGallery = null;

	/**
	 * Registered only while there are no unread messages, to rerun the badge check on chat
	 * updates; unregistered once a count is drawn or in onStop.
	 */
	private BroadcastReceiver indicatorReceiver;
	protected final String LOG_TAG = "MainActivity";
	/**
	 * Set in onStop and cleared in onResume; while it is set, onServiceConnected does not register
	 * listeners, because onResume will do that.
	 */
	private boolean isStopped;
	private OnStarTask callOnStarTask;

	/**
	 * Time of the last update broadcast that reached the map-refresh branch of UpdateListener. It
	 * starts at 0, so a first connection finds it older than any ordinary stale timeout.
	 */
	private long lastUpdateEvent = 0;
	private Dialog liveAdvisorDialog;
	private Dialog liveAdvisorReenableDialog;

	/**
	 * Runs each time the base class binds the service. It checks login, exchanges any pending
	 * token, registers listeners, fills any advisor greeting that was restored early, refreshes
	 * the map and gallery, and resets the map when the last update is older than the stale
	 * timeout. Last, it builds a new member gallery whose listener opens members, adds members, or
	 * shows the advisor popups.
	 */
	@Override
	public void onServiceConnected() {
		// Perform initial family check and location register
		try {
			// checkAuthorized finishes the activity and starts IntroActivity when the user is not
			// logged in and the intent is not a login or merge link; everything below is then
			// skipped.
			if (checkAuthorized()) {
				// onNewIntent may already have called this before the service existed, and the
				// method does nothing without a service, so a pending link is exchanged here.
				checkExchangeToken();
				if (!isStopped) {
					// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action,
					// so the service receives a fresh one.
					lifeService.addLocationListener(getLocationPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
					lifeService.addUpdateListener(getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
				}
				ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
				if (mainAnimator != null) {
					View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
					if (displayedView != null) {
						Object displayedViewTag = displayedView.getTag();
						// onCreate can restore the subscribed advisor panel before the service is
						// bound, which leaves its greeting empty; it is filled in here.
						if (displayedViewTag != null && displayedViewTag.equals(VIEW_ADVISOR_SUBSCRIBED)) {
							FamilyMember activeMember;
							try {
								if (lifeService != null) {
									activeMember = lifeService.getActiveFamilyMember();
									TextView textView = (TextView) displayedView.findViewById(R.id.txt_prompt);
									textView.setText(Html.fromHtml("Hi <b>" + activeMember.firstName + "</b>,<br/>Can I help you with something?"));
								}
							} catch (RemoteException e) {
								Log.e(LOG_TAG, "Exception retrieving active family member");
							}
						}
					}
				}
				if (mapView != null) {
					if (isMapVisible()) {
						// The stale-location banner check waits 2 seconds after connecting and
						// runs only if the map is showing.
						mapView.postDelayed(new Runnable() {
							public void run() {
								doStaleActiveLocationCheck();
							}
						}, 2000);
					}
					mapView.updateFamilyOverlay();
				}
				updateMembersGallery();
				if (isMessageView()) {
					if (messagesView != null) {
						messagesView.setup();
					}
				}

				// 24 hours in milliseconds (86,400,000), used when the service cannot supply its
				// own stale timeout.
				long staleTimeout = 1000 * 60 * 60 * 24;
				try {
					staleTimeout = lifeService.getStaleTimeout();
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Accessing the Life360Service for the stale location timeout value failed", e);
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "Accessing the Life360Service for the stale location timeout value failed", e);
				}
				// Example: with lastUpdateEvent still 0, now minus 0 exceeds a 24-hour timeout, so
				// the stale branch runs on the first connection.
				if (System.currentTimeMillis() - lastUpdateEvent > staleTimeout) {
					if (isMapVisible()) {
						if (membersGallery != null) {
							membersGallery.clear();
						}
						if (mapView != null) {
							mapView.clearFamilyOverlay();
						}
						// The center animator is flipped back from the map (child 1) to the
						// previous child, with animations removed so the switch is instant; the
						// old animations are put back afterwards.
						final ViewAnimator animator = (ViewAnimator) findViewById(R.id.center);
						Animation oldIn = animator.getInAnimation();
						Animation oldOut = animator.getOutAnimation();
						animator.setInAnimation(null);
						animator.setOutAnimation(null);
						// After this flip isMapVisible returns false, so the next update broadcast
						// makes UpdateListener call openMap and show fresh data.
						animator.showPrevious();
						animator.setInAnimation(oldIn);
						animator.setOutAnimation(oldOut);
						closeMiniProfile();
					}
				} else {
					if (isMapVisible()) {
						updateMembersGallery();
						if (mapView != null) {
							mapView.updateFamilyOverlay();
						}
					}
				}
				if (slideMenuAdapter != null) {
					slideMenuAdapter.refreshFamilyViews();
				}

				LinearLayout family_members_photos = (LinearLayout) findViewById(R.id.family_members_photos);

				// A new gallery replaces the old one on every connection; its listener routes taps
				// on the add tile, a member tile and the advisor tile.
				membersGallery = new FamilyGallery(family_members_photos, new FamilyGalleryClickListener() {
					@Override
					public void onNewMemberClick() {
						Intent intent = new Intent(MainActivity.this, AddMemberFromListActivity.class);
						// Request code 10 is shared with the add-member flow in onNewIntent.
						startActivityForResult(intent, 10);

						Metrics.event("member-list-add");
					}

					@Override
					public void onExistingMemberClick(FamilyMember fm) {
						Metrics.event("member-list-open-fm");
						openFamilyMember(fm);

					}

					@Override
					public void onLiveAdvisorClick() {
						Metrics.event("member-list-advisor");
						try {
							// A subscribed user gets the popup with the connect button; anyone
							// else gets the intro popup with the show-on-map toggle.
							if (lifeService.isLiveAdvisorEnabled()) {
								// show the live advisor help popup
								liveAdvisorDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
								liveAdvisorDialog.setContentView(R.layout.live_advisor_popup);

								try {
									final FamilyMember activeMember = lifeService.getActiveFamilyMember();
									// String.format fills the active member's first name into the
									// advisor_intro_question resource.
									final String format = context.getString(R.string.advisor_intro_question);
									String introText = String.format(format, activeMember.getFirstName());
									final TextView introTextView = (TextView) liveAdvisorDialog.findViewById(R.id.introText);
									introTextView.setText(introText);
								} catch (RemoteException e) {
									Log.e(LOG_TAG, "Could not get family member", e);
								}

								// Clearing the field on dismiss lets other code tell that no
								// advisor popup is open.
								liveAdvisorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										liveAdvisorDialog = null;
									}
								});

								liveAdvisorDialog.findViewById(R.id.btn_push_to_connect).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										liveAdvisorDialog.dismiss();
										// The click listener is removed once the popup closes, so
										// a second tap does nothing.
										v.setOnClickListener(null);

										// Shown while the advisor number is requested
										callingLiveAdvisorDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
										callingLiveAdvisorDialog.setContentView(R.layout.calling_live_advisor_popup);
										callingLiveAdvisorDialog.show();

										// Starts the background request for the advisor number;
										// its onPostExecute places the call and dismisses
										// callingLiveAdvisorDialog.
										callOnStarTask = new OnStarTask(MainActivity.this, getService(), true);
										callOnStarTask.execute();

										callingLiveAdvisorDialog.findViewById(R.id.btn_endcall).setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												// cancel(true) interrupts the request; AsyncTask
												// then skips onPostExecute, so no call is placed.
												callOnStarTask.cancel(true);
												if (callingLiveAdvisorDialog != null) {
													callingLiveAdvisorDialog.dismiss();
												}

											}
										});

										// The back key cancels the dialog, which stops the task
										// the same way as the end-call button.
										callingLiveAdvisorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												callOnStarTask.cancel(true);
												if (callingLiveAdvisorDialog != null) {
													callingLiveAdvisorDialog.dismiss();
												}
											}
										});
										Metrics.event("live-advisor-connect");
									}
								});

								liveAdvisorDialog.findViewById(R.id.btn_nevermind).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										liveAdvisorDialog.dismiss();
										v.setOnClickListener(null);
										Metrics.event("live-advisor-close");

									}
								});

								liveAdvisorDialog.show();

							} else {

								liveAdvisorDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
								liveAdvisorDialog.setContentView(R.layout.live_advisor_intro_popup);

								ToggleButton toggleButton = (ToggleButton) liveAdvisorDialog.findViewById(R.id.toggleButton);
								if (getService() != null) {
									// The toggle starts from the active member's mapAdvisor flag;
									// a RemoteException here goes to the outer catch and the popup
									// is not shown.
									toggleButton.setChecked(getService().getActiveFamilyMember().mapAdvisor);
								}
								toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										Log.d(LOG_TAG, "checked");
										if (getService() != null) {
											SendOptionsTask optionsTask = new SendOptionsTask(MainActivity.this, getService());
											try {
												// Sends "1" or "0" as the member's map_assist value.
												// If reading the member fails, the toggle is flipped
												// back to its previous state.
												optionsTask.execute(getService().getActiveFamilyMember().uid, isChecked ? "1" : "0");
											} catch (RemoteException e) {
												buttonView.setChecked(!isChecked);
												Log.e(LOG_TAG, "Attempt to update display preference for live advisor");
											} catch (NullPointerException e) {
												buttonView.setChecked(!isChecked);
												Log.e(LOG_TAG, "Attempt to update display preference for live advisor");
											}

										}
									}
								});

								// Handles the back key by dismissing the intro popup and, when the
								// member has the advisor hidden on the map, offering the re-enable
								// popup. It returns true for every key code.
								liveAdvisorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											Log.d(getClass().getName(), "back button pressed");
											if (liveAdvisorDialog != null) {
												liveAdvisorDialog.dismiss();
												try {
													// The re-enable offer appears only when
													// showAdvisorOnMap reports false for the active
													// member.
													if (!lifeService.getActiveFamilyMember().showAdvisorOnMap()) {

														liveAdvisorReenableDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
														liveAdvisorReenableDialog.setContentView(R.layout.live_advisor_reenable_on_map_popup);

														liveAdvisorReenableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
															public void onDismiss(DialogInterface dialog) {
																liveAdvisorReenableDialog = null;
															}
														});

														liveAdvisorReenableDialog.findViewById(R.id.btn_reenable).setOnClickListener(new View.OnClickListener() {
															public void onClick(View v) {

																if (getService() != null) {
																	SendOptionsTask optionsTask = new SendOptionsTask(MainActivity.this, getService());
																	try {
																		// Re-enabling always sends "1" for map_assist.
																		optionsTask.execute(getService().getActiveFamilyMember().uid, "1");
																	} catch (RemoteException e) {
																		Log.e(LOG_TAG, "Attempt to re-enable live advisor display preference for live advisor");
																	} catch (NullPointerException e) {
																		Log.e(LOG_TAG, "Attempt to re-enable live advisor display preference for live advisor");
																	}

																}
																liveAdvisorReenableDialog.dismiss();
																v.setOnClickListener(null);
																Metrics.event("live-advisor-toggle");
															}
														});
														liveAdvisorReenableDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
															public void onClick(View v) {
																// skipped reenabling	
																if (liveAdvisorReenableDialog != null) {
																	liveAdvisorReenableDialog.dismiss();
																}
																// Cleared here as well as in the dismiss listener,
																// so the field is null even if the dialog was
																// already gone.
																liveAdvisorReenableDialog = null;
																v.setOnClickListener(null);
																Metrics.event("live-advisor-close");
															}
														});
														liveAdvisorReenableDialog.show();
													}

												} catch (RemoteException e) {
													Log.e(LOG_TAG, "Error accessing Life360Service");
												}
											}
										}
										return true;
									}
								});

								liveAdvisorDialog.findViewById(R.id.btn_learn_more).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										liveAdvisorDialog.dismiss();
										v.setOnClickListener(null);
										try {
											// Learn more opens the full subscribed or unsubscribed
											// advisor panel, depending on the subscription; a
											// RemoteException leaves the user on the map.
											if (lifeService.isLiveAdvisorEnabled()) {
												showSubscribedAdvisorView();
											} else {
												showUnsubscribedAdvisorView();
											}
										} catch (RemoteException e) {
										}
										Metrics.event("live-advisor-learn-more");
									}
								});

								liveAdvisorDialog.show();

							}
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Error accessing Life360Service");
						}
					}
				}, getFamilyPhotoCache());
				// The updates above ran before the gallery existed: an update that reached the
				// shown map before the service connected leaves it to be filled here.
				if (isMapVisible()) {
					updateMembersGallery();
				}

			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not check family member info", e);
		}

	}

	/**
	 * Does nothing until onServiceConnected has built the gallery; otherwise it redraws the
	 * gallery from the photo cache.
	 */
	private void updateMembersGallery() {
		if (membersGallery != null) {
			membersGallery.update(getFamilyPhotoCache());
		}
	}

	/**
	 * Returns false after finishing and opening IntroActivity when the service reports the user as
	 * not logged in, unless the intent data is a login or merge link whose token is still to be
	 * exchanged. A RemoteException counts as logged in, so the screen stays.
	 */
	private boolean checkAuthorized() {
		Uri data = this.getIntent().getData();
		try {
			// Example: data with host "login" passes the check even while unauthorized, so
			// ExchangeTokenTask can log the user in.
			if (!getService().isAuthorized() && (data == null || (!"login".equals(data.getHost()) && !data.getPath().contains("merge/android")))) {
				finish();
				Intent i = new Intent(getApplicationContext(), IntroActivity.class);
				startActivity(i);
				return false;
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Couldn't check authorized state", e);
		}
		return true;
	}

	/**
	 * Shows the map in the center animator, where it is child 1. The first call creates the map
	 * view, wires its touch handling, appends it and runs the stale-location check; later calls
	 * only step forward with showNext.
	 */
	private void openMap() {

		ViewAnimator animator = (ViewAnimator) findViewById(R.id.center);
		if (animator.getDisplayedChild() != 1) {

			if (mapView != null) {
				animator.showNext();
			} else {
				// The map view takes its API key from the map_api_key string resource.
				mapView = new SafetyMapView(this, getString(R.string.map_api_key));
				mapView.postDelayed(new Runnable() {
					public void run() {
						// The rating prompt is triggered 5 seconds after the map is first created.
						RateHelper.triggerForeground(MainActivity.this);
					}
				}, 5000);
				mapView.setClickable(true);
				mapView.setEnabled(true);
				// The listener returns false so the map still handles its own gestures. A touch
				// down fades the zoom controls in, and a release or cancel schedules their
				// fade-out.
				mapView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						closeMiniProfile();
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							animateShowZoomControls();
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							scheduleHideZoomControls();
						}
						return false;
					}

				});
				mapView.updateFamilyOverlay();
				mapView.updatePublicOfficesOverlay();
				mapView.setTag(VIEW_MAP);
				// isMapVisible and navigateToUser treat center child 1 as the map, so the map is
				// appended after the first child.
				animator.addView(mapView);
				animator.showNext();
				doStaleActiveLocationCheck();
			}
		}
	}

	/**
	 * Both PendingIntents use request code 0 but different actions, so Android treats them as
	 * distinct. With FLAG_NO_CREATE the call returns null when none exists, which onStop and
	 * onResume use to test for one.
	 */
	private PendingIntent getUpdatePendingIntent(int flag) {
		Intent intent = new Intent(UPDATE_ACTION);
		PendingIntent p = PendingIntent.getBroadcast(MainActivity.this, 0, intent, flag);
		return p;
	}

	private PendingIntent getLocationPendingIntent(int flag) {
		Intent intent = new Intent(LOCATION_ACTION);
		PendingIntent p = PendingIntent.getBroadcast(MainActivity.this, 0, intent, flag);
		return p;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs a screen metric and, one second later, refreshes the unread badge on the menu
		// button.
		Metrics.event("main");

		sideMenuButtonIndicationCheck();
	}

	/**
	 * Stops live updates while the screen is hidden. It cancels both PendingIntents so the
	 * service's broadcasts fail, stops GPS and update dispatching, tears down messages, and drops
	 * the badge receiver.
	 */
	@Override
	protected void onStop() {
		isStopped = true;
		closeMiniProfile();
		PendingIntent pi = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			pi.cancel();
		}
		pi = getLocationPendingIntent(PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			pi.cancel();
		}
		LocationDispatch.stopGPS(this);
		UpdateDispatch.resetUpdates(this);

		if (messagesView != null) {
			messagesView.tearDown();
		}
		if (indicatorReceiver != null) {
			unregisterReceiver(indicatorReceiver);
			indicatorReceiver = null;
		}
		super.onStop();
		// Runs after super.onStop so the side menu is closed without animation when the screen
		// returns.
		collapseFast();
	}

	/**
	 * Registers the two listeners again only if onStop cancelled them. Before the first bind
	 * lifeService is null and onServiceConnected does the registering instead.
	 */
	@Override
	protected void onResume() {
		isStopped = false;
		if (lifeService != null) {
			// Resume update pending intent
			PendingIntent updateIntent = getUpdatePendingIntent(PendingIntent.FLAG_NO_CREATE);
			if (updateIntent == null) {
				try {
					lifeService.addUpdateListener(getUpdatePendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Unable to start updating", e);
				}
			}
			// Resume location pending intent
			PendingIntent locateIntent = getLocationPendingIntent(PendingIntent.FLAG_NO_CREATE);
			if (locateIntent == null) {
				try {
					lifeService.addLocationListener(getLocationPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Unable to setup location", e);
				}
			}
		}

		// Runs on every resume; it can show the airplane banner or the location reminder.
		doLocationServiceCheck();

		if (mapView != null) {
			// Satellite mode is turned off when the map comes back zoomed out below level 18.
			if (mapView.getZoomLevel() < 18 && mapView.isSatellite()) {
				mapView.setSatellite(false);
			}
		}

		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		collapseSideMenu();

	}

	/**
	 * Starts the metrics session and stores the static context. A user who is not logged in and
	 * has no login or merge link is sent to IntroActivity. Otherwise the layout and receivers are
	 * set up, the last panel is restored, and the launch intent goes through onNewIntent.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		Metrics.startSession(this);

		Uri data = this.getIntent().getData();

		MainActivity.context = this;

		if (!SettingsProvider.isAuthorized(this) && (data == null || (!"login".equals(data.getHost()) && !data.getPath().contains("merge/android")))) {
			// super.onCreate must run even on the path that finishes at once, because Android
			// throws if an activity's onCreate skips it.
			super.onCreate(icicle);
			finish();
			Intent i = new Intent(getApplicationContext(), IntroActivity.class);
			startActivity(i);
		} else {

			// Uses the base class's overload that also takes the layout to inflate.
			super.onCreate(icicle, R.layout.main_screen);
			initUI();

			locationListener = new LocationListener();
			IntentFilter locationFilter = new IntentFilter(LOCATION_ACTION);
			registerReceiver(locationListener, locationFilter);
			updateListener = new UpdateListener();
			IntentFilter updateFilter = new IntentFilter(UPDATE_ACTION);
			registerReceiver(updateListener, updateFilter);

			// A push that names a user is kept until an update arrives; at that point the map
			// exists and navigateToUser can open the member.
			if (getIntent().hasExtra("com.miritec.push.USER_ID")) {
				navigateOnUpdate = getIntent();
			} else if (VIEW_MESSAGES.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
				// Setting this extra on the launch intent means back from messages leaves the
				// activity, because onBackPressed only returns to the map when the extra is false.
				getIntent().putExtra(EXTRA_OPEN_MESSAGES, true);
				showMessagesView();
				
			} else if (VIEW_ADVISOR_SUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {

				showSubscribedAdvisorView();

			} else if (VIEW_ADVISOR_UNSUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {

				showUnsubscribedAdvisorView();

			} else if (VIEW_HOME_SECURITY.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
				showHomeSecurityView();

			} else if (VIEW_HOME_SECURITY_SUBMITTED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
				showHomeSecuritySubmittedView();

			} else if (VIEW_ADVISOR_FEATURE_LIST.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
				showAdvisorFeatureListView();

			}
			// Sends the launch intent through the same handling as later intents. The show*View
			// methods return early when their panel is already displayed, so restoring a panel
			// twice does nothing more.
			onNewIntent(getIntent());
			ToggleButton toggleButton = (ToggleButton) findViewById(R.id.btn_side_menu);
			// The menu toggle opens or closes the side menu. collapseSideMenu and collapseFast set
			// it unchecked, and the listener then finds the menu already closed.
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showSideMenu();
					} else {
						collapseSideMenu();
					}
				}

			});

		}
	}

	/**
	 * Request 102 comes from AdvisorActivationActivity: result 104 shows a not-added toast, and
	 * result 107 centers the map at zoom 16 on the member whose uid is returned. Request 20 comes
	 * from SettingsActivity: the gallery and pins are refreshed, and the activity returns to
	 * IntroActivity if the user is no longer logged in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 102) {
			if (resultCode == 104) {
				Toast toast = Toast.makeText(this, getString(R.string.member_not_added), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (resultCode == 107) {
				try {
					String uid = intent.getStringExtra("uid");
					FamilyMember fm = lifeService.getFamilyMember(uid);
					Location loc = fm.getLocation();
					if (loc != null) {
						MapController mc = mapView.getController();
						mc.setZoom(16);
						// GeoPoint takes integer microdegrees; for example, latitude 37.5 becomes
						// 37,500,000.
						mc.setCenter(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)));
						mapView.setSelected(uid);
					}
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Could not get user's location", e);
				}
			}
		} else if (requestCode == 20) {
			if (!SettingsProvider.isAuthorized(this)) {
				updateMembersGallery();
				if (mapView != null) {
					if (mapView.getFamilyOverlay() != null) {
						mapView.getFamilyOverlay().updatePins();
					}
				}
				finish();
				Intent i = new Intent(getApplicationContext(), IntroActivity.class);
				startActivity(i);
			} else {
				updateMembersGallery();
				if (mapView != null) {
					if (mapView.getFamilyOverlay() != null) {
						mapView.getFamilyOverlay().updatePins();
					}
				}
			}
		}
	}

	/**
	 * True only when the center animator shows the map (child 1) and the main animator shows its
	 * first panel (child 0). With the map loaded but messages (main child 1) in front, it returns
	 * false.
	 */
	public boolean isMapVisible() {
		ViewAnimator centerAnimator = (ViewAnimator) findViewById(R.id.center);
		boolean isVisible = true;
		if (centerAnimator.getDisplayedChild() == 1) {
			ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
			if (mainAnimator.getDisplayedChild() != 0) {
				isVisible = false;
			}
		} else {
			isVisible = false;
		}
		return isVisible;
	}

	/**
	 * The branches are tested in order and only the first match runs: messages, located user, push
	 * for a user, locate request, check-in, add member, and then the stored panel.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(LOG_TAG, "Intent: " + intent);
		Log.d(LOG_TAG, "Extra: " + intent.getExtras());

		if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// Crash reports are checked on a launcher start; the category is removed so another
			// pass over the same intent does not check again.
			ErrorReporter.getInstance().checkReportsOnApplicationStart();
			intent.removeCategory(Intent.CATEGORY_LAUNCHER);
		}

		if (intent.hasExtra(EXTRA_METRICS)) {
			Metrics.event(intent.getStringExtra(EXTRA_METRICS));
		}

		checkExchangeToken();

		intent.getBooleanExtra(EXTRA_OPEN_MESSAGES, false);
		if (intent.getBooleanExtra(EXTRA_OPEN_MESSAGES, false)) {
			showMessagesView();
		} else if (intent.hasExtra(EXTRA_USER_LOCATED)) {
			Intent i = new Intent();
			i.putExtras(intent.getExtras());
			i.setClass(this, OtherPhoneSuccessAlert.class);
			startActivity(i);
		} else if (intent.hasExtra("com.miritec.push.USER_ID")) {
			// Asks the service to sync and shows the map; the member is opened later by
			// UpdateListener through navigateToUser.
			try {
				if (lifeService != null) {
					lifeService.sync();
				}
			} catch (RemoteException e) {
			}
			showMapView();
			navigateOnUpdate = intent;
		} else if (intent.hasExtra("com.miritec.service.LOCATING")) {
			// Locate request arrived
			String userId = intent.getStringExtra("com.miritec.service.USER_ID");
			String transactionId = intent.getStringExtra("com.miritec.service.LOCATING");
			// The locate alert opens only when both the user ID and the transaction ID are
			// non-empty; the extra is removed either way.
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(transactionId)) {
				Intent i = new Intent(this, LocateUserAlert.class);
				i.putExtra("com.miritec.ui.USER_ID", userId);
				i.putExtra("com.miritec.ui.FIRST_NAME", intent.getStringExtra("com.miritec.service.FIRST_NAME"));
				i.putExtra("com.miritec.android.ui.LOCATING_TRANSACTION_ID", transactionId);
				startActivity(i);
			}
			intent.removeExtra("com.miritec.service.LOCATING");
		} else if (intent.hasExtra(EXTRA_CHECKING_IN)) {
			intent.removeExtra(EXTRA_CHECKING_IN);
			Intent dialogIntent = new Intent(this, SendingAlert.class);
			// Defaults to status type 1, the same type the top-bar check-in button sends.
			dialogIntent.putExtra("com.life369.ui.STATUS_TYPE", intent.getIntExtra("com.life369.ui.STATUS_TYPE", 1));
			startActivity(dialogIntent);
		} else if (intent.getBooleanExtra(EXTRA_OPEN_ADD_MEMBER, false)) {
			intent.removeExtra(EXTRA_OPEN_ADD_MEMBER);
			Intent i = new Intent();
			i.setClass(this.getApplicationContext(), AddFamilyActivity.class);
			i.putExtra("com.miritec.ui.BACK_TITLE", "Add Family Member");
			startActivityForResult(i, 10);
		} else if (VIEW_HOME_SECURITY.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			showHomeSecurityView();
		} else if (VIEW_HOME_SECURITY_SUBMITTED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			showHomeSecuritySubmittedView();
		} else if (VIEW_ADVISOR_SUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			showSubscribedAdvisorView();
		} else if (VIEW_ADVISOR_UNSUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			showUnsubscribedAdvisorView();
		} else if (VIEW_ADVISOR_FEATURE_LIST.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			showAdvisorFeatureListView();
		}
	}

	/**
	 * When the launch intent carries a login or merge link and the service is bound, its whole
	 * path string is passed to ExchangeTokenTask. The intent data is then cleared so the same code
	 * is exchanged only once. Without a service the link is left for onServiceConnected.
	 */
	private void checkExchangeToken() {
		Uri data = this.getIntent().getData();
		if (data != null && !TextUtils.isEmpty(data.getPath())) {
			if (data.getHost().equals("login") || data.getPath().contains("merge/android")) {
				if (getService() != null) {
					String exchangeCode = data.getPath();
					exchangeTokenTask = new ExchangeTokenTask();
					exchangeTokenTask.execute(exchangeCode);
					getIntent().setData(null);
				}
			}
		}
	}

	/**
	 * Wires the top-bar buttons. Check-in opens SendingAlert with status type 1; help opens
	 * CountingAlert with type 2.
	 */
	private void initUI() {

		findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomIn();
			}
		});
		findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomOut();
			}
		});
		findViewById(R.id.checkin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent checkinIntent = new Intent(MainActivity.this, SendingAlert.class);
				checkinIntent.putExtra("com.life369.ui.STATUS_TYPE", 1);
				startActivity(checkinIntent);
				Metrics.event("topbar-checkin");
			}
		});
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CountingAlert.class);
				intent.putExtra("com.life369.ui.STATUS_TYPE", 2);
				startActivity(intent);
				Metrics.event("topbar-panic");
			}
		});
		
		findViewById(R.id.btn_quicknote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, QuickNoteActivity.class);
				startActivity(intent);
				Metrics.event("topbar-quicknote");
			}
		});
		
		updateTopbar();

	}

	/**
	 * Shows the airplane banner in airplane mode. Otherwise, if Wi-Fi, network location or GPS is
	 * off, it may open the location reminder, limited by the dismissal time and state saved in the
	 * reminder's own preferences.
	 */
	private void doLocationServiceCheck() {
		boolean isAirplane;
		if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			isAirplane = true;
		} else {
			isAirplane = false;
		}
		if (isAirplane) {
			showCantConnect();
		} else {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			final boolean wifiEnabled = wifiManager.isWifiEnabled();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!wifiEnabled || !networkEnabled || !gpsEnabled) {
				final SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName() + PREFS_LOCAITON_CHECK_EXT, 0);
				final int lastLocState = sharedPreferences.getInt(PREF_LAST_LOCATION_STATE, 0);
				final long lastCheck = sharedPreferences.getLong(PREF_LAST_LOCATION_CHECK, 0);
				// Bitmask of enabled sources: Wi-Fi 1, network 2, GPS 4. For example, Wi-Fi and
				// GPS on with network off gives 1 + 0 + 4 = 5.
				final int newLocState = (wifiEnabled ? 1 : 0) + (networkEnabled ? 2 : 0) + (gpsEnabled ? 4 : 0);
				// Opens when no reminder is showing and one of three holds: 14 days since the last
				// dismissal, a changed bitmask after 7 days, or both location providers off. With
				// no saved time, lastCheck is 0, so the first check opens it.
				if (locationCheckDialog == null // Not currently in use
						&& (System.currentTimeMillis() - lastCheck > LOCATION_REMINDER_TIMEOUT_LONG // expired timeout
						||
						// location state changed and the short timeout has expired
						(lastLocState != newLocState && System.currentTimeMillis() - lastCheck > LOCATION_REMINDER_TIMEOUT_SHORT)
						// GPS and network both off
						|| (!networkEnabled && !gpsEnabled))) {
					locationCheckDialog = new Dialog(this);
					locationCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					locationCheckDialog.setContentView(R.layout.location_accuracy);
					// On dismiss the sources are read again, so changes the user made in settings
					// meanwhile are what gets stored.
					locationCheckDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							final boolean wifiEnabled = wifiManager.isWifiEnabled();
							LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
							final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							int newLocState = (wifiEnabled ? 1 : 0) + (networkEnabled ? 2 : 0) + (gpsEnabled ? 4 : 0);
							editor.putInt(PREF_LAST_LOCATION_STATE, newLocState);
							editor.putLong(PREF_LAST_LOCATION_CHECK, System.currentTimeMillis());
							editor.commit();
							locationCheckDialog = null;
						}
					});
					// Draws the current check or x marks and starts their 5-second refresh.
					locationServiceCheckUpdate();
					locationCheckDialog.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
							boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							// Opens location settings while either location provider is off, and
							// Wi-Fi settings otherwise; the states are read again at click time.
							if (!networkEnabled || !gpsEnabled) {
								Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(intent);
								Metrics.event("location-warning-loc-settings");
							} else {
								Intent intent = new Intent("android.settings.WIFI_SETTINGS");
								startActivity(intent);
								Metrics.event("location-warning-wifi-settings");
							}
						}
					});
					locationCheckDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							locationCheckDialog.dismiss();
							v.setOnClickListener(null);
							Metrics.event("location-warning-cancel");
						}
					});
					// The dialog is not shown while the activity is finishing.
					if (!this.isFinishing()) {
						Metrics.event("location-warning");
						locationCheckDialog.show();
					}
				}
			}
		}
	}

	/**
	 * Updates the three status icons and posts itself again after 5 seconds. The loop ends once
	 * dismissal sets locationCheckDialog to null.
	 */
	private void locationServiceCheckUpdate() {
		if (locationCheckDialog != null) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			final boolean wifiEnabled = wifiManager.isWifiEnabled();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (wifiEnabled) {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_wifi)).setImageResource(R.drawable.check);
			} else {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_wifi)).setImageResource(R.drawable.x);
			}
			if (networkEnabled) {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_networks)).setImageResource(R.drawable.check);
			} else {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_networks)).setImageResource(R.drawable.x);
			}
			if (gpsEnabled) {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_gps)).setImageResource(R.drawable.check);
			} else {
				((ImageView) locationCheckDialog.findViewById(R.id.img_status_gps)).setImageResource(R.drawable.x);
			}
			locationCheckDialog.findViewById(R.id.img_status_gps).postDelayed(new Runnable() {
				public void run() {
					locationServiceCheckUpdate();
				}
			}, 5000);
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is ignored here.
	 */
	@Override
	protected void onDestroy() {
		if (locationListener != null) {
			try {
				unregisterReceiver(locationListener);
			} catch (IllegalArgumentException e) {
				// no-op
			}
		}
		if (updateListener != null) {
			try {
				unregisterReceiver(updateListener);
			} catch (IllegalArgumentException e) {
				// no-op
			}
		}
		super.onDestroy();
		Log.v(LOG_TAG, "DESTROYED");
	}

	/**
	 * Back closes the side menu first, then hides the map balloon, then returns from messages to
	 * the map. When messages were opened through EXTRA_OPEN_MESSAGES, or none of these apply, it
	 * falls through to the default.
	 */
	@Override
	public void onBackPressed() {
		if (isSideMenuShowing()) {
			collapseSideMenu();
		} else if ((mapView != null && mapView.getFamilyOverlay() != null && mapView.getFamilyOverlay().getBalloonView() != null)) {
			mapView.getFamilyOverlay().getBalloonView().setVisibility(View.GONE);
		} else if (isMessageView() && !getIntent().getBooleanExtra(EXTRA_OPEN_MESSAGES, false)) {
			showMapView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returning true with an empty menu lets the menu key reach onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The menu key toggles the side menu instead of showing an options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (isSideMenuShowing()) {
			collapseSideMenu();
		} else {
			showSideMenu();
		}
		return true;
	}

	/**
	 * Slides a banner layout into the banner container and then posts afterShow, which wires the
	 * inflated buttons. It is skipped when unlessViewId is present on screen; -1 turns that check
	 * off. The container's tag holds the layout ID, so asking for the banner already shown does
	 * nothing.
	 */
	private void showBanner(final int layoutId, final int unlessViewId, final Runnable afterShow) {
		if (unlessViewId < 0 || findViewById(unlessViewId) == null) {
			final ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
			// The tag is set at once; if another banner is visible, hideBanner clears the tag when
			// it finishes, and the retry then finds no match and slides this layout in.
			if (!new Integer(layoutId).equals(bannerView.getTag())) {
				bannerView.setTag(layoutId);
				if (bannerView.getVisibility() == View.VISIBLE) {
					hideBanner(new Runnable() {

						@Override
						public void run() {
							showBanner(layoutId, unlessViewId, afterShow);
						}

					});
				} else {
					showBannerAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
					showBannerAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							bannerView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							bannerView.post(afterShow);
						}

					});

					bannerView.removeAllViews();
					getLayoutInflater().inflate(layoutId, bannerView);

					bannerView.startAnimation(showBannerAnim);
				}
			}
		}
	}

	/**
	 * Fades the zoom controls in over 500 ms and, when the fade ends, schedules their fade-out. It
	 * returns early if they are already shown or fading in, or if the side menu is open.
	 */
	private void animateShowZoomControls() {
		final View view = findViewById(R.id.zooomControl);
		if (view.getVisibility() != View.GONE || (zoomFadeIn != null && zoomFadeIn.hasStarted()) || isSideMenuShowing()) {
			return;
		}

		zoomFadeIn = new AlphaAnimation(0, 1);
		zoomFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scheduleHideZoomControls();
				view.setVisibility(View.VISIBLE);
				zoomFadeIn = null;
			}

		});
		zoomFadeIn.setDuration(ZOOM_FADE_DURATION);
		// INVISIBLE lets the fade run without the view taking its final state; onAnimationEnd then
		// makes it VISIBLE.
		view.setVisibility(View.INVISIBLE);
		view.setAnimation(zoomFadeIn);
		zoomFadeIn.startNow();

	}

	/**
	 * Restarts the 3-second fade-out timer; any pending hide is cancelled first, so only the last
	 * release counts. The timer fires on a pool thread and posts hideZoomControls to the view's UI
	 * thread, because views may only be changed there.
	 */
	private void scheduleHideZoomControls() {
		if (zoomOutPool == null) {
			zoomOutPool = new ScheduledThreadPoolExecutor(2);
		}
		if (zoomFadeOutFuture != null && !zoomFadeOutFuture.isDone()) {
			zoomFadeOutFuture.cancel(false);
			zoomFadeOutFuture = null;
		}
		zoomFadeOutFuture = zoomOutPool.schedule(new Runnable() {

			@Override
			public void run() {
				final View view = findViewById(R.id.zooomControl);
				view.post(new Runnable() {

					@Override
					public void run() {
						hideZoomControls();
					}

				});
			}

		}, ZOOM_FADE_OUT_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Fades the controls from opaque to clear over 500 ms and then sets them GONE; it returns if
	 * they are already gone or fading out.
	 */
	private void hideZoomControls() {
		final View view = findViewById(R.id.zooomControl);
		if (view.getVisibility() == View.GONE || (zoomFadeOut != null && zoomFadeOut.hasStarted())) {
			return;
		}

		zoomFadeOut = new AlphaAnimation(1, 0);
		zoomFadeOut.setDuration(ZOOM_FADE_DURATION);
		zoomFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				zoomFadeOut = null;
			}

		});
		view.startAnimation(zoomFadeOut);
	}

	/**
	 * Returns true only when the member named by the intent's push user ID has a location, after
	 * posting openFamilyMember for them. Outside messages it returns false while the center still
	 * shows child 0, leaving the intent pending for a later update. The extra is removed once the
	 * member lookup succeeds.
	 */
	private boolean navigateToUser(final Intent intent) {
		boolean found = false;
		if (intent != null && lifeService != null && mapView != null) {
			String uid = intent.getStringExtra("com.miritec.push.USER_ID");
			if (!isMessageView()) {
				ViewAnimator anim = (ViewAnimator) findViewById(R.id.center);
				if (anim.getDisplayedChild() == 0) {
					return found;
				}
			}

			FamilyMember fm;
			try {
				fm = lifeService.getFamilyMember(uid);
				intent.removeExtra("com.miritec.push.USER_ID");
				if (fm != null && fm.getLocation() != null) {
					mapView.post(new Runnable() {

						public void run() {
							openFamilyMember(fm);
						}

					});
					found = true;
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not get family member location", e);
			}

		}
		return found;
	}

	/**
	 * Hides the map's member balloon if one exists and clears the map selection.
	 */
	private void closeMiniProfile() {

		if (mapView != null && mapView.getFamilyOverlay() != null) {
			if (mapView.getFamilyOverlay().getBalloonView() != null) {
				mapView.getFamilyOverlay().getBalloonView().hideOverlay();
				mapView.setSelected("");
			}
		}
	}

	/**
	 * Called by the base map activity when a member pin is tapped. A member that the service no
	 * longer knows leads to a redraw of the overlay.
	 */
	@Override
	public void tapItem(FamilyOverlayItem item) {
		if (lifeService != null) {
			FamilyMember member;
			try {
				member = lifeService.getFamilyMember(item.getUserID());
				if (member == null) {
					Log.e(LOG_TAG, "Selected family member for longer found");
					mapView.updateFamilyOverlay();
				} else {
					openFamilyMember(member);
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not get family member", e);
			}
		}
	}

	/**
	 * Closes the side menu, then tries to select the member on the map. If selection works, the
	 * map centers on the member and shows the balloon. If not, the member's state decides: shown
	 * within 24 hours opens preferences, a stale but valid location opens troubleshooting,
	 * instant-update status 1 opens the instant screen, and otherwise the not-tracked alert
	 * appears.
	 */
	private void openFamilyMember(FamilyMember fm) {
		try {
			Log.v(LOG_TAG, "openFamilyMember: " + fm);

			if (isSideMenuShowing()) {
				collapseSideMenu();
			}
			if (getService() != null) {
				Log.v(LOG_TAG, "we have service: " + fm);

				if (mapView != null) {

					if (mapView.setSelected(fm.getUserID())) {
						Log.v(LOG_TAG, "we were selected: " + fm);

						// The zoom controls are removed while the balloon is opened.
						findViewById(R.id.zooomControl).setVisibility(View.GONE);
						if (mapView != null && mapView.getFamilyOverlay() != null) {
							Location activeLoc = fm.getLocation();
							if (activeLoc != null) {
								GeoPoint centerPoint = new GeoPoint((int) (activeLoc.getLatitude() * 1E6), (int) (activeLoc.getLongitude() * 1E6));
								mapView.getController().setCenter(centerPoint);
							}

							mapView.getFamilyOverlay().showBalloonView(mapView.getFamilyOverlay().getLastFocusedIndex());
						}
					} else { // Not selected
						Log.v(LOG_TAG, "we were not selected");
						Log.d(LOG_TAG, "family member: " + fm);
						Log.d(LOG_TAG, "active family: " + lifeService.getActiveFamilyMemberID());
						// 1000*60*60*24 = 86,400,000 ms, the 24-hour window passed to showOnMap.
						if ((fm.showOnMap(1000 * 60 * 60 * 24))) {
							Log.d(LOG_TAG, "is active " + fm);

							Intent i = new Intent();
							i.setClass(getApplicationContext(), MemberPreferencesActivity.class);
							i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
							startActivity(i);
						} else {
							if (fm.hasValidLocation()) {
								Log.d(LOG_TAG, "is stale " + fm);
								Intent i = new Intent();
								// The troubleshooting screen receives the current launch intent's
								// extras along with the member.
								i.putExtras(this.getIntent());
								i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
								i.setClass(getApplicationContext(), TroubleshootingStaleLocationActivity.class);
								startActivity(i);
								Metrics.event("member-stale-main");

							} else {
								if (fm.getInstantUpdateStatus() == 1) {
									Log.d(LOG_TAG, "is instant");
									Intent i = new Intent();
									i.setClass(getApplicationContext(), OtherPhoneInstantActivity.class);
									i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
									i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
									startActivity(i);
								} else {
									Log.d(LOG_TAG, "is not connected");
									FamilyMemberNotTrackedAlert.show(this, fm);
								}
							}

						}

					}
				}
			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Could not get family member's location", e);
		}

	}

	/**
	 * Slides the banner up, then empties it, clears its tag and posts afterClose. If the banner is
	 * already gone, it only posts afterClose when that is non-null.
	 */
	private void hideBanner(final Runnable afterClose) {
		final ViewGroup bannerView = (ViewGroup) findViewById(R.id.banner);
		if (bannerView.getVisibility() == View.GONE) {
			if (afterClose != null) {
				bannerView.post(afterClose);
			}
		} else {
			Animation closeAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
			closeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bannerView.setVisibility(View.GONE);
					bannerView.removeAllViews();
					bannerView.setTag(null);
					bannerView.post(afterClose);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

			});
			bannerView.startAnimation(closeAnimation);
		}

	}

	/**
	 * Shows the airplane banner, whose button opens airplane settings, or else the can't-connect
	 * banner, whose button hides it and asks the service to sync. Both pass -1, so no other banner
	 * blocks them.
	 */
	private void showCantConnect() {
		boolean isAirplane;
		if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			isAirplane = true;
		} else {
			isAirplane = false;
		}
		if (isAirplane) {
			showBanner(R.layout.banner_airplane_mode, -1, new Runnable() {

				@Override
				public void run() {
					View view = findViewById(R.id.btn_settings);
					if (view != null) {
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
								startActivity(intent);
							}

						});
					}
				}

			});
		} else {
			showBanner(R.layout.banner_cant_connect, -1, new Runnable() {

				@Override
				public void run() {
					View view = findViewById(R.id.btn_try_again);
					if (view != null) {
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								clearBanner(R.id.no_connection_bar);
								try {
									lifeService.sync();
								} catch (RemoteException e) {
									Log.e(LOG_TAG, "Could not sync", e);
								}
							}

						});
					}
				}

			});
		}

	}

	/**
	 * One second later, while the map is visible, draws the unread message count over the menu
	 * button's messages icon. Example: 7 unread draws "7", and 150 draws "99+". With no unread
	 * messages it registers a receiver for the package's CHAT_UPDATE broadcast that reruns this
	 * check.
	 */
	private void sideMenuButtonIndicationCheck() {
		findViewById(R.id.btn_side_menu).postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isMapVisible()) { // Don't do this in messages view
					int count = MessagesManager.getUnreadCount(MainActivity.this);
					if (count > 0) {
						AnimatingToggleButton animatingToggleButton = (AnimatingToggleButton) findViewById(R.id.btn_side_menu);
						// Draw number
						TextPaint textPaint = new TextPaint();
						textPaint.setColor(Color.WHITE);
						// 12 scaled by screen density; at density 2.0 the text is 24 pixels and
						// the offset below is -8 pixels.
						textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
						textPaint.setAntiAlias(true);
						textPaint.setTypeface(Typeface.DEFAULT_BOLD);
						TitleDrawable titleDrawable = new TitleDrawable(count > 99 ? "99+" : Integer.toString(count), textPaint);
						titleDrawable.setYOffset(-4 * getResources().getDisplayMetrics().density);

						// Overlay on message icon
						Drawable messagesDrawable = getResources().getDrawable(R.drawable.topbar_toggle_messages);
						LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { titleDrawable, messagesDrawable });
						animatingToggleButton.flipToIcon(layerDrawable);
						// Once a count is drawn, the chat receiver is dropped.
						if (indicatorReceiver != null) {
							unregisterReceiver(indicatorReceiver);
							indicatorReceiver = null;
						}
					} else {
						if (indicatorReceiver == null) {
							IntentFilter filter = new IntentFilter(getPackageName() + ".CHAT_UPDATE");
							indicatorReceiver = new BroadcastReceiver() {

								@Override
								public void onReceive(Context context, Intent intent) {
									sideMenuButtonIndicationCheck();
								}
							};
							registerReceiver(indicatorReceiver, filter);
						}
					}
				}
			}
		}, 1000);
	}

	/**
	 * Hides the current banner only if the view with this ID is on screen, so a different banner
	 * is left in place.
	 */
	public void clearBanner(int id) {
		View view = findViewById(id);
		if (view != null) {
			hideBanner(null);
		}
	}

	/**
	 * Treats main-animator child 1 as the messages panel.
	 */
	private boolean isMessageView() {
		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
		return mainAnimator.getDisplayedChild() == 1;
	}

	/**
	 * Finds the messages panel by tag, or inflates, tags and appends it and creates messagesView
	 * on first use. It then sets up the view, shows it and records it as the last panel. It
	 * returns early when messages are already displayed, and allows any screen orientation.
	 */
	private void showMessagesView() {

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_MESSAGES)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();
				if (tag != null && tag.equals(VIEW_MESSAGES)) {
					viewIndex = i;
					break;
				}
			}

			if (viewIndex == -1) {
				View chatView = getLayoutInflater().inflate(R.layout.main_chat_view, null);
				chatView.setTag(VIEW_MESSAGES);
				mainAnimator.addView(chatView);
				viewIndex = mainAnimator.getChildCount() - 1;
				messagesView = new MessagesView(this);
			}

			messagesView.setup();
			Metrics.event("main-messages");

			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			SettingsProvider.set(this, "lastViewInMain", VIEW_MESSAGES);

			updateTopbar();
		}
	}

	/**
	 * Shows the finding-location banner when the active member has no location or one older than
	 * 1000*60*1.5 = 90,000 ms. It is skipped while the no-location banner is on screen, and
	 * showBanner also skips it while no_connection_bar is showing.
	 */
	private void doStaleActiveLocationCheck() {
		if (lifeService != null) {
			try {
				final FamilyMember activeMember = lifeService.getActiveFamilyMember();
				if (activeMember != null) {
					if (activeMember.getLocation() == null || System.currentTimeMillis() - activeMember.getLocation().getTime() > 1000 * 60 * 1.5) {
						if (findViewById(R.id.no_location_bar) == null) {
							showBanner(R.layout.banner_finding_location, R.id.no_connection_bar, new Runnable() {

								public void run() {
									View view = findViewById(R.id.btn_hide);
									view.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {
											hideBanner(null);
										}
									});
								}
							});
						}
					}
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Couldn't get active user", e);
			}
		}
	}

	/**
	 * Returns the main animator to child 0 (the map side), tears down messages, refreshes pins and
	 * gallery, locks portrait and records the map as the last panel. It does nothing if child 0 is
	 * already displayed.
	 */
	private void showMapView() {

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
		if (mainAnimator.getDisplayedChild() != 0) {
			mainAnimator.setDisplayedChild(0);
			if (messagesView != null) {
				messagesView.tearDown();
			}
			if (mapView != null) {
				mapView.updateFamilyOverlay();
			}
			updateMembersGallery();
			Metrics.event("main-map");

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SettingsProvider.set(this, "lastViewInMain", VIEW_MAP);

			updateTopbar();
		}
	}

	/**
	 * Builds a new adapter, wires item clicks and slides the menu in with a 500 ms decelerating
	 * animation. It requires the service and does nothing if the menu is already open. Row
	 * positions depend on the live advisor and home security flags, which are read from the
	 * service on every click.
	 */
	private void showSideMenu() {
		if (!isSideMenuShowing() && lifeService != null) {

			closeMiniProfile();
			hideZoomControls();
			Metrics.event("main-show-slideout");

			final View menuSlide = findViewById(R.id.menu_slide);
			ListView listView = (ListView) findViewById(R.id.list_menu);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					boolean showLiveAdvisor = false;
					boolean subscribedToLiveAdvisor = false;
					try {
						showLiveAdvisor = lifeService.showLiveAdvisor();
						subscribedToLiveAdvisor = lifeService.isLiveAdvisorEnabled();
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Unable to determine show live advisor status", e);
					}

					boolean showHomeSecurity = false;
					try {
						showHomeSecurity = getService().showHomeSecurity();
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Unable to determine show home security status", e);
					}

					// With both features, rows are: 0 header, 1 map, 2 messages, 3 home security,
					// 4 advisor, 5 settings, 6 help, 7 family header, then members from 8. The
					// branches below drop rows 3 or 4 in the same order.
					if (showLiveAdvisor && showHomeSecurity) {
						switch (position) {
						case 1:
							showMapView();
							collapseSideMenu();
							return;
						case 2:
							showMessagesView();
							collapseSideMenu();
							return;
						case 3:
							showHomeSecurityView();
							collapseSideMenu();
							return;
						case 4:
							if (showLiveAdvisor && subscribedToLiveAdvisor) {
								showSubscribedAdvisorView();
							} else if (showLiveAdvisor) {
								showUnsubscribedAdvisorView();
							} else {
								Log.d(LOG_TAG, "This case should not reached as the live advisir is not enabled");
							}
							collapseSideMenu();
							return;
						case 5:
							Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
							try {
								settingsIntent.putExtra("com.miritec.ui.ADMIN_NAME", lifeService.getActiveFamilyMember().email);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Could not get current email", e);
							}
							// Request code 20 makes onActivityResult refresh the pins, or leave
							// the screen when the user logged out in settings.
							startActivityForResult(settingsIntent, 20);
							return;
						case 6:
							Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
							startActivity(helpIntent);
							return;
						default:
							// family members
							break;
						}
					} else if (showLiveAdvisor) {
						switch (position) {
						case 1:
							showMapView();
							collapseSideMenu();
							return;
						case 2:
							showMessagesView();
							collapseSideMenu();
							return;
						case 3:
							if (subscribedToLiveAdvisor) {
								showSubscribedAdvisorView();

							} else {
								showUnsubscribedAdvisorView();
							}
							collapseSideMenu();
							return;
						case 4:
							Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
							try {
								settingsIntent.putExtra("com.miritec.ui.ADMIN_NAME", lifeService.getActiveFamilyMember().email);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Could not get current email", e);
							}
							startActivityForResult(settingsIntent, 20);
							return;
						case 5:
							Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
							startActivity(helpIntent);
							return;
						default:
							// family members
							break;
						}
					} else if (showHomeSecurity) {
						switch (position) {
						case 1:
							showMapView();
							collapseSideMenu();
							return;
						case 2:
							showMessagesView();
							collapseSideMenu();
							return;
						case 3:
							showHomeSecurityView();
							collapseSideMenu();
							return;
						case 4:
							Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
							try {
								settingsIntent.putExtra("com.miritec.ui.ADMIN_NAME", lifeService.getActiveFamilyMember().email);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Could not get current email", e);
							}
							startActivityForResult(settingsIntent, 20);
							return;
						case 5:
							Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
							startActivity(helpIntent);
							return;
						default:
							// family nembers
							break;
						}
					} else { // !show live advisor nor show home security
						switch (position) {
						case 1:
							showMapView();
							collapseSideMenu();
							return;
						case 2:
							showMessagesView();
							collapseSideMenu();
							return;
						case 3:
							Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
							try {
								settingsIntent.putExtra("com.miritec.ui.ADMIN_NAME", lifeService.getActiveFamilyMember().email);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Could not get current email", e);
							}
							startActivityForResult(settingsIntent, 20);
							return;
						case 4:
							Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
							startActivity(helpIntent);
							return;
						default:
							// family nembers
							break;
						}

					}

					// Only member rows have a FamilyMember as their item; headers and fixed rows
					// give null, so tapping them here does nothing.
					Object obj = parent.getItemAtPosition(position);
					if (obj instanceof FamilyMember) {
						FamilyMember member = (FamilyMember) obj;

						// Same 24-hour rule as openFamilyMember's unselected case, without the
						// instant-update branch.
						if (member.showOnMap(1000 * 60 * 60 * 24)) {
							Intent i = new Intent();
							i.setClass(getApplicationContext(), MemberPreferencesActivity.class);
							i.putExtra("com.miritec.ui.FAMILY_MEMBER", member);
							startActivity(i);
						} else if (member.hasValidLocation()) {
							Intent i = new Intent();
							i.putExtras(MainActivity.this.getIntent());
							i.putExtra("com.miritec.ui.FAMILY_MEMBER", member);
							i.setClass(getApplicationContext(), TroubleshootingStaleLocationActivity.class);
							startActivity(i);
							Metrics.event("member-stale-main");
						} else {
							FamilyMemberNotTrackedAlert.show(MainActivity.this, member);
						}
					}
				}
			});

			// A new adapter on each open means the family rows are built from current service
			// data.
			slideMenuAdapter = new SlideMenuAdapter();
			listView.setAdapter(slideMenuAdapter);

			ExpandAnimation expandAnimation = new ExpandAnimation(menuSlide);
			expandAnimation.setDuration(500);
			DecelerateInterpolator interpolator = new DecelerateInterpolator(2);
			expandAnimation.setInterpolator(interpolator);

			menuSlide.startAnimation(expandAnimation);
			View parent = (View) menuSlide.getParent();

			parent.postInvalidate();

			// The soft keyboard is hidden so it does not cover the menu.
			InputMethodManager inputMethod = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethod.hideSoftInputFromWindow(menuSlide.getWindowToken(), 0);

			((ToggleButton) findViewById(R.id.btn_side_menu)).setChecked(true);
		}
	}

	/**
	 * Animates the menu's left margin back off screen over 500 ms; when the animation ends,
	 * CollapseAnimation calls collapseFast to finish the layout.
	 */
	public void collapseSideMenu() {
		if (isSideMenuShowing()) {
			final View menuSlide = findViewById(R.id.menu_slide);
			CollapseAnimation collapseAnimation = new CollapseAnimation(menuSlide);
			collapseAnimation.setDuration(500);
			DecelerateInterpolator interpolator = new DecelerateInterpolator(2);
			collapseAnimation.setInterpolator(interpolator);

			menuSlide.startAnimation(collapseAnimation);
			((View) menuSlide.getParent()).postInvalidate();

			((ToggleButton) findViewById(R.id.btn_side_menu)).setChecked(false);
		}
	}

	/**
	 * The menu counts as open while its left margin is 0 or more. When collapsed the margin is
	 * -(width+1); for example, a 300-pixel menu sits at -301, and a 0-width menu still reaches -1.
	 */
	public boolean isSideMenuShowing() {
		View menuSlide = findViewById(R.id.menu_slide);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuSlide.getLayoutParams();
		return (params.leftMargin > -1);
	}

	/**
	 * Puts the closed state in place at once: the menu margin goes to -(width+1), and the top bar,
	 * banner and message panel, which ExpandAnimation had fixed to pixel widths, return to
	 * FILL_PARENT. It also detaches the adapter, unlocks the message width and unchecks the
	 * toggle.
	 */
	private void collapseFast() {
		View menuSlide = findViewById(R.id.menu_slide);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) menuSlide.getLayoutParams();
		lparams.leftMargin = -menuSlide.getWidth() - 1;
		menuSlide.setLayoutParams(lparams);
		View topbar = findViewById(R.id.top_bar);
		ViewGroup.LayoutParams params = topbar.getLayoutParams();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		topbar.setLayoutParams(params);
		View banner = findViewById(R.id.banner);
		params = banner.getLayoutParams();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		banner.setLayoutParams(params);
		View messagePanel = findViewById(R.id.panel_message);
		if (messagePanel != null) {
			params = messagePanel.getLayoutParams();
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
			messagePanel.setLayoutParams(params);
		}
		((ListView) findViewById(R.id.list_menu)).setAdapter(null);
		if (messagesView != null) {
			messagesView.unlockWidth();
		}

		((ToggleButton) findViewById(R.id.btn_side_menu)).setChecked(false);
	}

	/**
	 * Reuses the subscribed advisor panel if one is tagged in the animator, or inflates it. It
	 * then binds the call button, greeting, show-on-map toggle and feature-list toggle again,
	 * scrolls to the top and shows the panel in portrait. It returns early when the panel is
	 * already displayed.
	 */
	private void showSubscribedAdvisorView() {

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);

		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_ADVISOR_SUBSCRIBED)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();
				if (tag != null && tag.equals(VIEW_ADVISOR_SUBSCRIBED)) {
					viewIndex = i;
					break;
				}
			}

			View advisorView = null;
			if (viewIndex > -1) {
				advisorView = mainAnimator.getChildAt(viewIndex);
			}
			if (advisorView == null) {
				advisorView = getLayoutInflater().inflate(R.layout.advisor_screen_subscribed, null);
			}

			final ScrollView scrollView = (ScrollView) advisorView.findViewById(R.id.advisorScrollView);

			Button btnCall = (Button) advisorView.findViewById(R.id.connectToAdvisorButton);
			btnCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shown while the advisor number is requested
					callingLiveAdvisorDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
					callingLiveAdvisorDialog.setContentView(R.layout.calling_live_advisor_popup);
					callingLiveAdvisorDialog.show();

					callOnStarTask = new OnStarTask(MainActivity.this, getService(), true);
					callOnStarTask.execute();

					callingLiveAdvisorDialog.findViewById(R.id.btn_endcall).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							callOnStarTask.cancel(true);
							if (callingLiveAdvisorDialog != null) {
								callingLiveAdvisorDialog.dismiss();
							}

						}
					});

					callingLiveAdvisorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callOnStarTask.cancel(true);
							if (callingLiveAdvisorDialog != null) {
								callingLiveAdvisorDialog.dismiss();
							}
						}
					});
				}
			});

			FamilyMember activeMember = null;
			TextView textView = null;
			try {
				if (lifeService != null) {
					activeMember = lifeService.getActiveFamilyMember();
					textView = (TextView) advisorView.findViewById(R.id.txt_prompt);
					textView.setText(Html.fromHtml("Hi <b>" + activeMember.firstName + "</b>,<br/>Can I help you with something?"));
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Exception retrieving active family member");
			}

			ToggleButton toggleButton = (ToggleButton) advisorView.findViewById(R.id.toggleButton);
			if (activeMember != null) {
				// The show-on-map toggle starts from the member's mapAdvisor flag; the listener
				// sends any change as map_assist "1" or "0".
				toggleButton.setChecked(activeMember.mapAdvisor);
			}
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SendOptionsTask optionsTask = new SendOptionsTask(MainActivity.this, getService());
					try {
						optionsTask.execute(getService().getActiveFamilyMember().uid, isChecked ? "1" : "0");
					} catch (RemoteException e) {
						buttonView.setChecked(!isChecked);
						Log.e(LOG_TAG, "Attempt to update display preference for live advisor");
					} catch (NullPointerException e) {
						buttonView.setChecked(!isChecked);
						Log.e(LOG_TAG, "Attempt to update display preference for live advisor");
					}

				}
			});

			ToggleButton featureListToggleButton = (ToggleButton) advisorView.findViewById(R.id.featurelist_togglebutton);
			// The feature list always opens on the emergencies list. Checked shows emergencies,
			// unchecked shows daily life.
			featureListToggleButton.setChecked(true);
			advisorView.findViewById(R.id.dailylife_list).setVisibility(View.GONE);
			advisorView.findViewById(R.id.emergencies_list).setVisibility(View.VISIBLE);
			final View tempAdvisorView = advisorView;
			featureListToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d(LOG_TAG, "checked");

					if (isChecked) {
						tempAdvisorView.findViewById(R.id.dailylife_list).setVisibility(View.GONE);
						tempAdvisorView.findViewById(R.id.emergencies_list).setVisibility(View.VISIBLE);
					} else {
						tempAdvisorView.findViewById(R.id.dailylife_list).setVisibility(View.VISIBLE);
						tempAdvisorView.findViewById(R.id.emergencies_list).setVisibility(View.GONE);
					}
				}
			});

			Log.d(LOG_TAG, "showing subscribed state");
			scrollView.scrollTo(0, 0);

			// A newly inflated panel is tagged and appended, and its index is the last child.
			if (viewIndex == -1) {
				advisorView.setTag(VIEW_ADVISOR_SUBSCRIBED);
				mainAnimator.addView(advisorView);
				viewIndex = mainAnimator.getChildCount() - 1;
			}

			Metrics.event("main-live-advisor");
			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SettingsProvider.set(this, "lastViewInMain", VIEW_ADVISOR_SUBSCRIBED);

			updateTopbar();
		}
	}

	/**
	 * Reuses or inflates the unsubscribed advisor panel. Its connect button opens
	 * AdvisorActivationActivity under request code 102, and its link opens the feature list. Shown
	 * in portrait, recorded as the last panel, and skipped when already displayed.
	 */
	private void showUnsubscribedAdvisorView() {

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);

		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_ADVISOR_UNSUBSCRIBED)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();

				if (tag != null && tag.equals(VIEW_ADVISOR_UNSUBSCRIBED)) {
					viewIndex = i;
					break;
				}
			}

			View advisorView = null;
			if (viewIndex > -1) {
				advisorView = mainAnimator.getChildAt(viewIndex);
			}
			if (advisorView == null) {
				advisorView = getLayoutInflater().inflate(R.layout.advisor_screen_unsubscribed, null);
			}

			final ScrollView scrollView = (ScrollView) advisorView.findViewById(R.id.advisorScrollView);

			Button btnCall = (Button) advisorView.findViewById(R.id.connectToAdvisorButton);
			btnCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// createIntent copies the launch intent's extras into the activation request.
					Intent i = createIntent(AdvisorActivationActivity.class);
					startActivityForResult(i, 102);

				}
			});

			TextView clickToSeeTextView = (TextView) advisorView.findViewById(R.id.txt_click_to_see_feature_list);
			clickToSeeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAdvisorFeatureListView();
				}
			});

			TextView textView = null;
			textView = (TextView) advisorView.findViewById(R.id.advisorNotConnectedPrice);
			textView.setText(Html.fromHtml("This feature is <b>free for 30 days</b>, after which it costs <b>$9.99 a month</b> for your whole family."));

			scrollView.scrollTo(0, 0);

			if (viewIndex == -1) {
				advisorView.setTag(VIEW_ADVISOR_UNSUBSCRIBED);
				mainAnimator.addView(advisorView);
				viewIndex = mainAnimator.getChildCount() - 1;
			}

			Metrics.event("main-live-advisor-unsub");
			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SettingsProvider.set(this, "lastViewInMain", VIEW_ADVISOR_UNSUBSCRIBED);

			updateTopbar();
		}

	}

	/**
	 * Goes straight to the submitted panel once a lead has been sent. Otherwise it reuses or
	 * inflates the sign-up form, prefills name, email and phone from the active member, and wires
	 * submit to HomeSecuritySignUpTask. Any screen orientation is allowed.
	 */
	private void showHomeSecurityView() {

		// check if the user has already submitted
		boolean homeSecuritySubmitted = SettingsProvider.getBoolean(this, "homeSecuritySubmitted", false);
		if (homeSecuritySubmitted) {
			showHomeSecuritySubmittedView();
			return; // avoid showing home security if it was already submitted
		}

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);

		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_HOME_SECURITY)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();
				if (tag != null && tag.equals(VIEW_HOME_SECURITY)) {
					viewIndex = i;
					break;
				}
			}

			View homeSecurityView = null;
			if (viewIndex > -1) {
				homeSecurityView = mainAnimator.getChildAt(viewIndex);
			}
			if (homeSecurityView == null) {
				homeSecurityView = getLayoutInflater().inflate(R.layout.home_security_signup, null);
			}

			EditText nameEditText = (EditText) homeSecurityView.findViewById(R.id.editText_name);
			nameEditText.clearFocus();
			EditText emailEditText = (EditText) homeSecurityView.findViewById(R.id.editText_email);
			EditText phoneEditText = (EditText) homeSecurityView.findViewById(R.id.editText_phone);

			try {
				if (lifeService != null) {
					FamilyMember activeMember = lifeService.getActiveFamilyMember();
					nameEditText.setText(activeMember.getFullName());
					emailEditText.setText(activeMember.getEmail());
					// With no stored phone number the field only shows an optional hint.
					if (TextUtils.isEmpty(activeMember.getPhoneNumber())) {
						phoneEditText.setHint("(optional)");
					} else {
						phoneEditText.setText(activeMember.getPhoneNumber());
					}
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Exception thrown accessing service to retrieve the active family member's full name");
			}

			ScrollView scrollView = (ScrollView) homeSecurityView.findViewById(R.id.homeSecurityScrollView);
			Log.d(LOG_TAG, "showing home security");

			Button submitButton = (Button) homeSecurityView.findViewById(R.id.submitBtn);
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Metrics.event("main-home-security-try");

					// The values are read from the activity's view tree at click time, so edits
					// made after the form opened are sent.
					EditText nameEditText = (EditText) findViewById(R.id.editText_name);
					String name = nameEditText.getText().toString();

					EditText emailEditText = (EditText) findViewById(R.id.editText_email);
					String email = emailEditText.getText().toString();

					EditText phoneEditText = (EditText) findViewById(R.id.editText_phone);
					String phone = phoneEditText.getText().toString(); // this is optional, do not check for no value entered

					// Name is checked before email, and both must be non-empty; phone may be
					// empty.
					if (TextUtils.isEmpty(name)) {
						Toast toast = Toast.makeText(MainActivity.this, "Name is required", Toast.LENGTH_LONG);
						toast.show();
					} else if (TextUtils.isEmpty(email)) {
						Toast toast = Toast.makeText(MainActivity.this, "Email is required", Toast.LENGTH_LONG);
						toast.show();
					} else {
						HomeSecuritySignUpTask signUpTask = new HomeSecuritySignUpTask();
						signUpTask.execute(name, email, phone);
					}
				};
			});

			scrollView.scrollTo(0, 0);

			if (viewIndex == -1) {
				homeSecurityView.setTag(VIEW_HOME_SECURITY);
				mainAnimator.addView(homeSecurityView);
				viewIndex = mainAnimator.getChildCount() - 1;
			}

			Metrics.event("main-home-security");
			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			SettingsProvider.set(this, "lastViewInMain", VIEW_HOME_SECURITY);

			// move focus away from the edit fields
			homeSecurityView.findViewById(R.id.txt_show_advisor_on_map).requestFocus();

			updateTopbar();

		}
	}

	/**
	 * Shows the thank-you panel, whose button returns to the map. It stores homeSecuritySubmitted
	 * as true, so showHomeSecurityView opens this panel from now on.
	 */
	private void showHomeSecuritySubmittedView() {

		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);

		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_HOME_SECURITY_SUBMITTED)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();
				if (tag != null && tag.equals(VIEW_HOME_SECURITY_SUBMITTED)) {
					viewIndex = i;
					break;
				}
			}

			View homeSecurityViewSubmitted = null;
			if (viewIndex > -1) {
				homeSecurityViewSubmitted = mainAnimator.getChildAt(viewIndex);
			}
			if (homeSecurityViewSubmitted == null) {
				homeSecurityViewSubmitted = getLayoutInflater().inflate(R.layout.home_security_signup_submitted, null);
			}

			ScrollView scrollView = (ScrollView) homeSecurityViewSubmitted.findViewById(R.id.homeSecurityScrollView);
			Log.d(LOG_TAG, "showing home security submitted");

			Button submitButton = (Button) homeSecurityViewSubmitted.findViewById(R.id.submitBtn);
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMapView();
				};
			});

			scrollView.scrollTo(0, 0);

			if (viewIndex == -1) {
				homeSecurityViewSubmitted.setTag(VIEW_HOME_SECURITY_SUBMITTED);
				mainAnimator.addView(homeSecurityViewSubmitted);
				viewIndex = mainAnimator.getChildCount() - 1;
			}

			Metrics.event("main-home-security-submitted");
			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			SettingsProvider.set(this, "lastViewInMain", VIEW_HOME_SECURITY_SUBMITTED);
			SettingsProvider.set(this, "homeSecuritySubmitted", true);

			updateTopbar();
		}

	}

	/**
	 * Shows the check-in bar only when the map is the last recorded panel, and the standard bar
	 * for the other known panels. With no value stored, or an unknown one, both bars stay as they
	 * are.
	 */
	private void updateTopbar() {

		LinearLayout checkinBarLayout = (LinearLayout) findViewById(R.id.checkin_bar);
		LinearLayout standardBarLayout = (LinearLayout) findViewById(R.id.standard_bar);
		if (VIEW_HOME_SECURITY.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		} else if (VIEW_HOME_SECURITY_SUBMITTED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		} else if (VIEW_ADVISOR_SUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		} else if (VIEW_ADVISOR_UNSUBSCRIBED.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		} else if (VIEW_MAP.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.VISIBLE);
			standardBarLayout.setVisibility(View.GONE);
		} else if (VIEW_MESSAGES.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		} else if (VIEW_ADVISOR_FEATURE_LIST.equals(SettingsProvider.getString(this, "lastViewInMain", null))) {
			checkinBarLayout.setVisibility(View.GONE);
			standardBarLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses or inflates the advisor feature list, wires its activate button to
	 * AdvisorActivationActivity under request code 102, resets the list toggle to emergencies and
	 * shows it in portrait. onKeyDown sends back from here to the unsubscribed panel.
	 */
	private void showAdvisorFeatureListView() {
		ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);

		// if view is already displayed, don't open it
		View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
		Object displayedViewTag = displayedView.getTag();
		if (displayedViewTag == null || !displayedViewTag.equals(VIEW_ADVISOR_FEATURE_LIST)) {
			int viewIndex = -1;
			for (int i = 0; i < mainAnimator.getChildCount(); i++) {
				View tempView = mainAnimator.getChildAt(i);
				Object tag = tempView.getTag();

				if (tag != null && tag.equals(VIEW_ADVISOR_FEATURE_LIST)) {
					viewIndex = i;
					break;
				}
			}

			View advisorView = null;
			if (viewIndex > -1) {
				advisorView = mainAnimator.getChildAt(viewIndex);
			}
			if (advisorView == null) {
				advisorView = getLayoutInflater().inflate(R.layout.advisor_screen_feature_list, null);
			}

			final ScrollView scrollView = (ScrollView) advisorView.findViewById(R.id.advisorScrollView);

			Button btnActivate = (Button) advisorView.findViewById(R.id.activateAdvisorNowButton);
			btnActivate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i = createIntent(AdvisorActivationActivity.class);
					startActivityForResult(i, 102);

				}
			});

			ToggleButton featureListToggleButton = (ToggleButton) advisorView.findViewById(R.id.featurelist_togglebutton);
			featureListToggleButton.setChecked(true);
			advisorView.findViewById(R.id.dailylife_list).setVisibility(View.GONE);
			advisorView.findViewById(R.id.emergencies_list).setVisibility(View.VISIBLE);
			final View tempAdvisorView = advisorView;
			featureListToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d(LOG_TAG, "checked");

					if (isChecked) {
						tempAdvisorView.findViewById(R.id.dailylife_list).setVisibility(View.GONE);
						tempAdvisorView.findViewById(R.id.emergencies_list).setVisibility(View.VISIBLE);
					} else {
						tempAdvisorView.findViewById(R.id.dailylife_list).setVisibility(View.VISIBLE);
						tempAdvisorView.findViewById(R.id.emergencies_list).setVisibility(View.GONE);
					}
				}
			});

			Log.d(LOG_TAG, "showing advisor feature list");
			scrollView.scrollTo(0, 0);

			if (viewIndex == -1) {
				advisorView.setTag(VIEW_ADVISOR_FEATURE_LIST);
				mainAnimator.addView(advisorView);
				viewIndex = mainAnimator.getChildCount() - 1;
			}

			Metrics.event("main-live-advisor");
			mainAnimator.setDisplayedChild(viewIndex);
			closeMiniProfile();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SettingsProvider.set(this, "lastViewInMain", VIEW_ADVISOR_FEATURE_LIST);

			updateTopbar();
		}
	}
	
	/**
	 * Returns a new intent with the same extras. The intent is ready for being started as an Activity.
	 */
	public Intent createIntent(Class<?> cls) {
		// Copies every extra from the activity's current intent.
		Intent i = new Intent();
		i.putExtras(this.getIntent());
		i.setClass(getApplicationContext(), cls);
		return i;
	}

	/**
	 * Back on the feature list opens the unsubscribed advisor panel and returns false without
	 * calling super.onKeyDown; all other keys and panels go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");
			ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.viewanim_main);
			if (mainAnimator != null) {
				View displayedView = mainAnimator.getChildAt(mainAnimator.getDisplayedChild());
				if (displayedView != null) {
					Object displayedViewTag = displayedView.getTag();
					// back from the feature list returns to the unsubscribed advisor view
					if (displayedViewTag != null && displayedViewTag.equals(VIEW_ADVISOR_FEATURE_LIST)) {
						showUnsubscribedAdvisorView();
						return false;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Moves the menu's left margin from 0 to -(width+1) as the animation runs, and calls
	 * collapseFast when it ends.
	 */
	private class CollapseAnimation extends Animation {

		private View menuSlide;
		private int endMargin;

		public CollapseAnimation(View menuSlide) {
			this.menuSlide = menuSlide;
			// The end point is measured when the animation is built, from the menu's current
			// width.
			this.endMargin = -menuSlide.getWidth() - 1;
			this.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					collapseFast();
				}

			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuSlide.getLayoutParams();
			// Example: with endMargin -301 at interpolated time 0.5, ceil(-150.5) gives -150.
			layoutParams.leftMargin = (int) Math.ceil(endMargin * interpolatedTime);
			menuSlide.setLayoutParams(layoutParams);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}

		@Override
		public boolean willChangeBounds() {
			// Returning true tells the animation system that the view's layout changes, because
			// the margin is written to the layout params each frame.
			return true;
		}

	}

	/**
	 * Moves the menu's left margin from its current value to 0. When the animation starts, it
	 * fixes the top bar, banner and message panel to their current pixel widths so the menu pushes
	 * them aside without reflowing them; collapseFast later restores FILL_PARENT.
	 */
	private class ExpandAnimation extends Animation {

		private View menuSlide;
		private int startMargin;

		public ExpandAnimation(View menuSlide) {
			this.menuSlide = menuSlide;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuSlide.getLayoutParams();
			this.startMargin = params.leftMargin;
			this.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					View topbar = findViewById(R.id.top_bar);
					ViewGroup.LayoutParams params = topbar.getLayoutParams();
					params.width = topbar.getWidth();
					topbar.setLayoutParams(params);
					View banner = findViewById(R.id.banner);
					params = banner.getLayoutParams();
					params.width = banner.getWidth();
					banner.setLayoutParams(params);
					View messagePanel = findViewById(R.id.panel_message);
					if (messagePanel != null) {
						params = messagePanel.getLayoutParams();
						params.width = messagePanel.getWidth();
						messagePanel.setLayoutParams(params);
					}
					if (messagesView != null) {
						messagesView.lockWidth();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuSlide.getLayoutParams();
			// Example: a start margin of -301 at interpolated time 0.5 gives ceil(-150.5) = -150,
			// and at time 1 it gives 0.
			layoutParams.leftMargin = (int) Math.ceil(startMargin * (1.0f - interpolatedTime));
			menuSlide.setLayoutParams(layoutParams);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

	}

	/**
	 * Looks up the member's address off the UI thread and writes it into the menu row's text view,
	 * or "Could not find address" when none is found. Nothing is written once the activity is
	 * finishing.
	 */
	private class AddressLookupTask extends AsyncTask<FamilyMember, Void, FamilyMember> {

		private TextView view;

		public AddressLookupTask(TextView view) {
			this.view = view;
		}

		@Override
		protected FamilyMember doInBackground(FamilyMember... params) {
			GeocoderHelper.ensureAddress(MainActivity.this, params[0].location);
			return params[0];
		}

		@Override
		protected void onPostExecute(FamilyMember member) {
			if (!isFinishing()) {
				String address1 = member.location.getAddress1();
				if (TextUtils.isEmpty(address1)) {
					view.setText("Could not find address");
				} else {
					view.setText(address1);
				}
			}
		}
	}

	/**
	 * Supplies the side menu's rows: fixed header, feature and member rows built as views ahead of
	 * time and returned by position. The layout changes with the live advisor and home security
	 * flags, which the helpers below read from the service on every call.
	 */
	private class SlideMenuAdapter extends BaseAdapter {

		private TextView menuHeaderView;
		private TextView familyHeaderView;
		private View mapView;
		private View messagesView;
		private View homeSecurityView;
		private View advisorView;
		private View settingsView;
		private View helpView;

		private List<View> familyViews;

		/**
		 * The getCount value seen by the last checkDataChanged call.
		 */
		private int changedCount = 0;

		public SlideMenuAdapter() {
			menuHeaderView = (TextView) getLayoutInflater().inflate(R.layout.menu_slide_header, null);
			menuHeaderView.setText("Life360 Menu");
			familyHeaderView = (TextView) getLayoutInflater().inflate(R.layout.menu_slide_subheader, null);
			familyHeaderView.setText("Family Members");
			mapView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) mapView.findViewById(R.id.txt_primary)).setText("Map");
			messagesView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) messagesView.findViewById(R.id.txt_primary)).setText("Messages");
			// Shows the unread count beside Messages, for example "(3)".
			int unread = MessagesManager.getUnreadCount(MainActivity.this);
			if (unread > 0) {
				final TextView textView = (TextView) messagesView.findViewById(R.id.txt_secondary);
				textView.setText("(" + unread + ")");
			}
			homeSecurityView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) homeSecurityView.findViewById(R.id.txt_primary)).setText("Home Security");

			boolean showHomeSecurity = false;
			try {
				showHomeSecurity = getService().showHomeSecurity();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unable to determine show home security status", e);
			}

			if (showHomeSecurity) {
				homeSecurityView.setVisibility(View.VISIBLE);
			} else {
				homeSecurityView.setVisibility(View.GONE);
			}

			advisorView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) advisorView.findViewById(R.id.txt_primary)).setText("24/7 Advisor");

			boolean showLiveAdvisor = false;
			try {
				showLiveAdvisor = getService().showLiveAdvisor();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unable to determine show live advisor status", e);
			}
			if (showLiveAdvisor) {
				advisorView.setVisibility(View.VISIBLE);
			} else {
				advisorView.setVisibility(View.GONE);
			}

			settingsView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) settingsView.findViewById(R.id.txt_primary)).setText("Settings");
			helpView = getLayoutInflater().inflate(R.layout.menu_slide_item, null);
			((TextView) helpView.findViewById(R.id.txt_primary)).setText("Help");
			familyViews = new ArrayList<View>();
			// Member rows can only be built once the service is bound.
			if (lifeService != null) {
				refreshFamilyViews();
			}
		}

		/**
		 * Calls notifyDataSetChanged only when the row count differs from the last one seen, so a
		 * change that keeps the count the same is not reported.
		 */
		public boolean checkDataChanged() {
			boolean changed = false;
			if (changedCount != getCount()) {
				changedCount = getCount();
				changed = true;
			}
			if (changed) {
				notifyDataSetChanged();
			}
			return changed;
		}

		/**
		 * Example: with both features on and 3 family rows, the count is 8 + 3 = 11.
		 */
		@Override
		public int getCount() {
			if (showLiveAdvisor() && showHomeSecurity()) {
				return 8 + familyViews.size(); // 8 fixed rows including the two headers, plus the members
			} else {
				if (showLiveAdvisor()) {
					return 7 + familyViews.size(); // 7 fixed rows including the two headers, plus the members
				} else {
					if (showHomeSecurity()) {
						return 7 + familyViews.size(); // 7 fixed rows including the two headers, plus the members
					} else {
						return 6 + familyViews.size(); // 6 fixed rows including the two headers, plus the members

					}
				}
			}
		}

		/**
		 * Member rows return the FamilyMember stored as their view's tag; other rows return null.
		 * Example: with both features on, position 9 returns the second family row's member.
		 */
		@Override
		public Object getItem(int position) {
			if (showLiveAdvisor() && showHomeSecurity()) {
				if (position > 7) {
					return familyViews.get(position - 8).getTag();
				} else {
					return null;
				}
			} else {
				if (showLiveAdvisor()) {
					if (position > 6) {
						return familyViews.get(position - 7).getTag();
					} else {
						return null;
					}
				} else {
					if (showHomeSecurity()) {
						if (position > 6) {
							return familyViews.get(position - 7).getTag();
						} else {
							return null;
						}
					} else {
						if (position > 5) {
							return familyViews.get(position - 6).getTag();
						} else {
							return null;
						}
					}
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reports -2 for the two headers, 10 for fixed menu rows and 20 for member rows, using the
		 * same position layout as getCount.
		 */
		@Override
		public int getItemViewType(int position) {
			if (showLiveAdvisor() && showHomeSecurity()) {
				if (position == 0 || position == 8) {
					return -2; // Header
				} else {
					if (position < 8) {
						return 10; // Helper
					} else {
						return 20; // Family member
					}
				}
			} else {
				if (showLiveAdvisor()) {
					if (position == 0 || position == 7) {
						return -2; // Header
					} else {
						if (position < 7) {
							return 10; // Helper
						} else {
							return 20; // Family member
						}
					}
				} else {
					if (showHomeSecurity()) {
						if (position == 0 || position == 7) {
							return -2; // Header
						} else {
							if (position < 7) {
								return 10; // Helper
							} else {
								return 20; // Family member
							}
						}
					} else {
						if (position == 0 || position == 6) {
							return -2; // Header
						} else {
							if (position < 6) {
								return 10; // Helper
							} else {
								return 20; // Family member
							}
						}
					}
				}
			}
		}

		/**
		 * Ignores convertView and returns the matching prebuilt view, which keeps each row's
		 * state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (showLiveAdvisor() && showHomeSecurity()) {
				View view = null;
				switch (position) {
				case 0:
					view = menuHeaderView;
					break;
				case 1:
					view = mapView;
					break;
				case 2:
					view = messagesView;
					break;
				case 3:
					view = homeSecurityView;
					break;
				case 4:
					view = advisorView;
					break;
				case 5:
					view = settingsView;
					break;
				case 6:
					view = helpView;
					break;
				case 7:
					view = familyHeaderView;
					break;
				default:
					int index = position - 8;
					if (index >= 0) {
						view = familyViews.get(index);
					}
					break;
				}
				return view;
			} else {
				if (showLiveAdvisor()) {
					View view = null;
					switch (position) {
					case 0:
						view = menuHeaderView;
						break;
					case 1:
						view = mapView;
						break;
					case 2:
						view = messagesView;
						break;
					case 3:
						view = advisorView;
						break;
					case 4:
						view = settingsView;
						break;
					case 5:
						view = helpView;
						break;
					case 6:
						view = familyHeaderView;
						break;
					default:
						int index = position - 7;
						if (index >= 0) {
							view = familyViews.get(index);
						}
						break;
					}
					return view;
				} else {
					if (showHomeSecurity()) {
						View view = null;
						switch (position) {
						case 0:
							view = menuHeaderView;
							break;
						case 1:
							view = mapView;
							break;
						case 2:
							view = messagesView;
							break;
						case 3:
							view = homeSecurityView;
							break;
						case 4:
							view = settingsView;
							break;
						case 5:
							view = helpView;
							break;
						case 6:
							view = familyHeaderView;
							break;
						default:
							int index = position - 7;
							if (index >= 0 && index < familyViews.size()) {
								view = familyViews.get(index);
							}
							break;
						}
						return view;
					} else {
						View view = null;
						switch (position) {
						case 0:
							view = menuHeaderView;
							break;
						case 1:
							view = mapView;
							break;
						case 2:
							view = messagesView;
							break;
						case 3:
							view = settingsView;
							break;
						case 4:
							view = helpView;
							break;
						case 5:
							view = familyHeaderView;
							break;
						default:
							int index = position - 6;
							if (index >= 0) {
								view = familyViews.get(index);
							}
							break;
						}
						return view;
					}

				}
			}

		}

		/**
		 * Disables the top header and the family header so they cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (showLiveAdvisor() && showHomeSecurity()) {
				return !(position == 0 || position == 7);
			} else {
				if (showLiveAdvisor()) {
					return !(position == 0 || position == 6);
				} else {
					if (showHomeSecurity()) {
						return !(position == 0 || position == 6);
					} else {
						return !(position == 0 || position == 5);
					}
				}
			}
		}

		/**
		 * False when the service is unbound or the call fails.
		 */
		public boolean showLiveAdvisor() {
			boolean showLiveAdvisor = false;
			try {
				if (getService() != null) {
					showLiveAdvisor = getService().showLiveAdvisor();
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unable to determine show live advisor status", e);
			}
			return showLiveAdvisor;
		}

		public boolean showHomeSecurity() {
			boolean showHomeSecurity = false;
			try {
				if (getService() != null) {
					showHomeSecurity = getService().showHomeSecurity();
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unable to determine show home security status", e);
			}
			return showHomeSecurity;
		}

		/**
		 * Builds member rows in order: the active member first, then members shown on the map
		 * within 24 hours, then the rest. Each group is sorted by last location update, newest
		 * first, and each row shows the name, an address or status, and a photo with a badge.
		 */
		public void refreshFamilyViews() {
			try {
				String[] ids = lifeService.getFamilyUserIDs();
				FamilyMember activeMember = null;
				try {
					activeMember = lifeService.getActiveFamilyMember();
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Exception thrown accessing service to retrieve the active family member");
				}
				ArrayList<FamilyMember> tempMembers = new ArrayList<FamilyMember>();
				ArrayList<FamilyMember> staleMembers = new ArrayList<FamilyMember>();

				for (String userId : ids) {
					try {
						FamilyMember member = lifeService.getFamilyMember(userId);
						// add the member to the collection if they're not the active family member
						if (member != null && !member.getUserID().equalsIgnoreCase(activeMember.getUserID())) {
							if (member.showOnMap(1000 * 60 * 60 * 24)) {
								tempMembers.add(member);
							} else {
								staleMembers.add(member);
							}
						}
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Could not retrieve family member", e);
					}
				}

				Collections.sort(tempMembers, new Comparator<FamilyMember>() {

					@Override
					public int compare(FamilyMember p1, FamilyMember p2) {

						// Newest first: updates at 500, 900 and 700 sort as 900, 700, 500.
						return p1.getLastLocationUpdate() > p2.getLastLocationUpdate() ? -1 : (p1.getLastLocationUpdate() == p2.getLastLocationUpdate() ? 0 : 1);
					}
				});

				Collections.sort(staleMembers, new Comparator<FamilyMember>() {

					@Override
					public int compare(FamilyMember p1, FamilyMember p2) {

						return p1.getLastLocationUpdate() > p2.getLastLocationUpdate() ? -1 : (p1.getLastLocationUpdate() == p2.getLastLocationUpdate() ? 0 : 1);
					}
				});

				// Stale members are listed after the current ones
				if (staleMembers.size() > 0) {
					tempMembers.addAll(staleMembers);
				}

				if (activeMember != null) {
					tempMembers.add(0, activeMember);
				}

				for (FamilyMember member : tempMembers) {
					View memberView = getLayoutInflater().inflate(R.layout.menu_slide_person, null);
					memberView.setTag(member);
					TextView textView = (TextView) memberView.findViewById(R.id.txt_primary);
					textView.setText(member.firstName);

					// Members on the map get black names; others get gray.
					if (member.showOnMap(1000 * 60 * 60 * 24)) {
						textView.setTextColor(Color.BLACK);
						textView.setTypeface(null, Typeface.NORMAL);
					} else {
						textView.setTextColor(Color.GRAY);
						textView.setTypeface(null, Typeface.NORMAL);
					}

					textView = (TextView) memberView.findViewById(R.id.txt_secondary_left);
					if (member.showOnMap(1000 * 60 * 60 * 24)) {
						textView.setTextColor(Color.BLACK);
						String address1 = member.getAddress1();
						if (TextUtils.isEmpty(address1)) {
							// With no cached address, a member without a location reads "No
							// location"; otherwise the row reads "Loading..." until
							// AddressLookupTask fills it.
							if (member.location == null) {
								textView.setText("No location");
							} else {
								textView.setText("Loading...");
								AddressLookupTask addressLookupTask = new AddressLookupTask(textView);
								addressLookupTask.execute(member);
							}
						} else {
							textView.setText(address1);
						}
					} else {
						if (member.hasValidLocation()) {

							textView.setText("Not Connected");
							textView.setTextColor(Color.GRAY);
						} else {
							textView.setText("Not Connected");
							textView.setTextColor(Color.GRAY);
						}

					}

					ImageView avatarView = (ImageView) memberView.findViewById(R.id.img_avatar);

					Drawable photoDrawable;
					// Uses the cached photo with corners rounded by 8 when present, otherwise the
					// default member_photo, and layers the member's badge on top.
					Bitmap bitmap = getFamilyPhotoCache().getFamilyPhoto(MainActivity.this, member.uid);
					if (bitmap == null) {
						photoDrawable = getResources().getDrawable(R.drawable.member_photo);
					} else {
						photoDrawable = new RoundRectDrawable(bitmap, 8);
					}

					Drawable badgeDrawable = new BadgeDrawable(MainActivity.this, member);

					Drawable layeredDrawable = new LayerDrawable(new Drawable[] { photoDrawable, badgeDrawable });

					avatarView.setImageDrawable(layeredDrawable);

					familyViews.add(memberView);
				}
				notifyDataSetChanged();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not get family members", e);
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Could not get family members", e);
			}
		}
	}

	/**
	 * Handles the service's update broadcasts. A user who is no longer logged in is sent back to
	 * the intro, unless a token exchange is still running. An error extra shows the can't-connect
	 * banner. Any other update refreshes the menu, and when needed opens the map and redraws
	 * members, overlays, banners and the selected balloon.
	 */
	private class UpdateListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (UPDATE_ACTION.equals(intent.getAction())) {
				try {
					if (lifeService != null && !lifeService.isAuthorized()) {
						// Wait while an exchange token task is running
						if (exchangeTokenTask != null && exchangeTokenTask.getStatus() == AsyncTask.Status.RUNNING) {
							return;
						}
						checkAuthorized();
						return;
					}
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Could not check login", e);
				}

				if (intent.hasExtra("com.miritec.service.UPDATE_ERROR")) { // Error codes
					showCantConnect();
				} else {
					if (slideMenuAdapter != null) {
						slideMenuAdapter.checkDataChanged();
					}
					// The map is refreshed when family info changed, or when neither the map nor
					// messages is showing (for example after onServiceConnected flipped back from
					// the map). Listener-test broadcasts are excluded from that second case.
					if (intent.getBooleanExtra("com.miritec.service.FAMILY_INFO_CHANGED", false) || (!isMapVisible() && !isMessageView()
							&& !intent.getBooleanExtra("com.miritec.service.LISTENER_TEST", false))) {
						openMap();
						sideMenuButtonIndicationCheck();
						// Recording this time lets the next onServiceConnected keep the map if it
						// falls within the stale timeout.
						lastUpdateEvent = System.currentTimeMillis();
						try {
							if (lifeService != null) {
								// When called early in setup, it's possible this didn't go through, so let's not have it crash
								if (lifeService.getActiveFamilyMemberID() == null) {
									return;
								}
								FamilyMember activeMember = lifeService.getActiveFamilyMember();
								if (activeMember != null) {
									// The police, fire, hospital and offender overlays follow the
									// active member's stored map settings.
									mapView.getHelpOverlay().showPolice(activeMember.mapPolice);
									mapView.getHelpOverlay().showFire(activeMember.mapFire);
									mapView.getHelpOverlay().showHospitals(activeMember.mapHospitals);
									mapView.getOffendersOverlay().show(activeMember.mapOffenders);
								}
								
								mapView.updateFamilyOverlay();
								updateMembersGallery();
							}
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Could not get active user ID", e);
						}
					}
					if (intent.getBooleanExtra("com.miritec.service.FAMILY_PHOTO_CHANGED", false)) {
						if (mapView != null) {
							// The photo cache is cleared before redrawing so changed photos are
							// loaded again.
							clearFamilyPhotoCache();
							mapView.updateFamilyOverlay();
							updateMembersGallery();
							if (isMessageView()) {
								messagesView.setup();
							}
						}
					}

					// Any real update shows the connection works, so the no-connection banner is
					// taken down.
					if (!(intent.getBooleanExtra("com.miritec.service.LISTENER_TEST", false))) {
						clearBanner(R.id.no_connection_bar);
					}
					// Opens a member named by an earlier push once the map can show them; the
					// pending intent is dropped after that.
					if (navigateToUser(navigateOnUpdate)) {
						navigateOnUpdate.removeExtra("com.miritec.push.USER_ID");
						navigateOnUpdate = null;
					}
					if (mapView != null && mapView.getFamilyOverlay() != null) {
						if (mapView.getFamilyOverlay().getBalloonView() != null) {
							mapView.getFamilyOverlay().getBalloonView().updateContent();
						}
					}
				}
			}

		}

	}

	/**
	 * Handles the service's location broadcasts. An error value with the 0x2000000 bit set shows
	 * the location-failed banner, whose button opens location settings. A new location removes the
	 * finding-location and no-location banners and refreshes the balloon when the active member is
	 * selected.
	 */
	private class LocationListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOCATION_ACTION.equals(intent.getAction())) {
				if (intent.hasExtra("com.miritec.service.LOCATION_ERROR")) {
					int errorType = intent.getIntExtra("com.miritec.service.LOCATION_ERROR", 0);
					if ((errorType & 0x2000000) == 0x2000000) {
						showBanner(R.layout.banner_location_failed, R.id.no_connection_bar, new Runnable() {

							@Override
							public void run() {
								View view = findViewById(R.id.btn_settings);
								view.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											builder.setTitle("Location Settings Unavailable");
											builder.setMessage("We were unable to open location settings directly. " + "You will have to exit the application to change "
													+ "location settings.");
											builder.setNeutralButton("OK", null);
											builder.show();
										}
									}

								});
							}

						});
					}
				} else {
					if (intent.hasExtra("location")) {
						Log.v(LOG_TAG, "LOCATION_CHANGED");

						if (mapView != null) {
						}
						clearBanner(R.id.finding_location_bar);
						clearBanner(R.id.no_location_bar);
						try {
							String activeId = lifeService != null ? lifeService.getActiveFamilyMemberID() : null;
							if (mapView != null && mapView.getFamilyOverlay() != null) {
								if (mapView.getFamilyOverlay().getSelectedItem() != null) {
									// The balloon is refreshed only when the selected pin is the
									// active member, because only the active member's location
									// came with this broadcast.
									if (TextUtils.equals(activeId, mapView.getFamilyOverlay().getSelectedItem().getUserID())) {
										if (mapView.getFamilyOverlay().getBalloonView() != null) {
											mapView.getFamilyOverlay().getBalloonView().updateContent();
										}
									}
								}
							}
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Could not get active user ID", e);
						}

					}
				}
			}
		}

	}

	/**
	 * Saves the member's map_assist value through the service and waits for a sync off the UI
	 * thread. Any failure is returned instead of thrown, so onPostExecute can show it on the UI
	 * thread.
	 */
	private class SendOptionsTask extends AsyncTask<String, Void, Exception> {

		private Activity activity = null;
		private Life360ServiceInterface service = null;

		public SendOptionsTask(Activity activity, Life360ServiceInterface service) {
			this.activity = activity;
			this.service = service;
		}

		@Override
		protected Exception doInBackground(String... params) {
			String userId = params[0];
			String showAdvisor = params[1];
			Exception e = null;
			try {
				Map<String, String> values = new HashMap<String, String>();
				values.put("map_assist", showAdvisor);
				service.editFamilyMemberValues(userId, values);

				service.syncAndWait();
			} catch (Exception ex) {
				e = ex;
				Log.e(LOG_TAG, "Could not save map options", e);
			}
			return e;
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (!isCancelled()) {
				if (e != null) {
					String errMsg = e.getMessage();
					// An exception without a message falls back to the server_fail string.
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = activity.getString(R.string.server_fail);
					}
					Toast toast = Toast.makeText(activity, errMsg, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// On success the gallery is redrawn to show the new advisor setting.
					updateMembersGallery();
				}
			}
		}
	}

	/**
	 * Asks the service for the advisor's phone number off the UI thread, then dials it with
	 * ACTION_CALL. When no number comes back, it shows a network toast instead.
	 */
	private class OnStarTask extends AsyncTask<Void, Void, String> {

		private static final String LOG_TAG = "OnStarTask";
		private Activity activity = null;
		private Life360ServiceInterface service = null;
		private boolean demoCall = true;

		public OnStarTask(Activity activity, Life360ServiceInterface service, boolean demoCall) {
			this.activity = activity;
			this.service = service;
			this.demoCall = demoCall;
		}

		@Override
		protected String doInBackground(Void... params) {
			String phoneNumber = null;
			try {
				phoneNumber = service.requestOnStarNumber();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Could not retrieve number", e);
			}
			return phoneNumber;
		}

		@Override
		protected void onPostExecute(String phoneNumber) {
			// A cancelled task places no call and leaves dismissing the dialog to the end-call or
			// cancel handler.
			if (!isCancelled()) {

				if (TextUtils.isEmpty(phoneNumber)) {
					Toast toast = Toast.makeText(activity, "Unable to connect to the Internet. A network connection is required to establish a secure channel", Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					activity.startActivity(intent);
				}

				if (callingLiveAdvisorDialog != null) {
					callingLiveAdvisorDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Exchanges the login or merge code from the launch intent through the service. On failure it
	 * finishes this screen and opens IntroActivity; on success it does nothing here, and later
	 * updates proceed as logged in.
	 */
	private class ExchangeTokenTask extends AsyncTask<String, Void, Exception> {

		@Override
		protected Exception doInBackground(String... strings) {
			String token = strings[0];
			Exception e = null;
			try {
				getService().exchangeToken(token);
			} catch (Exception ex) {
				e = ex;
				android.util.Log.e(LOG_TAG, "Could not exchange token", e);
			}
			return e;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (error != null) {
				finish();
				Intent intent = new Intent(MainActivity.this, IntroActivity.class);
				startActivity(intent);
			}
		}

	}

	/**
	 * Sends the home-security sign-up through the service in the background, passing the activity
	 * and a "Sending..." message to its base class. On success it shows a toast and the submitted
	 * panel, which stops the form from opening again.
	 */
	private class HomeSecuritySignUpTask extends ProgressAsyncTask<String, Void, Exception> {
		public HomeSecuritySignUpTask() {
			super(MainActivity.this, "Sending...");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Exception doInBackground(String... params) {
			Exception e = null;
			try {
				String name = params[0];
				String email = params[1];
				String phone = params[2];
				// Arguments arrive in the order name, email, phone, as passed by the submit
				// button.
				getService().saveHomeLead(name, email, phone);
			} catch (Exception ex) {
				e = ex;
				android.util.Log.e(LOG_TAG, "lifeInterface.saveHomeLead", e);
			}
			return e;
		}

		/**
		 * The base class calls this with the result of doInBackground; a null error means the lead
		 * was saved.
		 */
		@Override
		protected void onComplete(Exception error) {
			if (error != null) {
				String errMsg = error.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.server_fail);
				}
				Toast toast = Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(MainActivity.this, "Your request was sent successfully", Toast.LENGTH_LONG);
				toast.show();
				MainActivity.this.showHomeSecuritySubmittedView();
			}

		}

	}

}
