/*
 * Drives a home screen widget that shows family members two per page, each with address lines, a
 * fix time and an avatar, plus check-in, panic, quick note, refresh and logo buttons. A system
 * update or the refresh button calls startUpdating, which starts a service and hands it a listener
 * PendingIntent. That PendingIntent comes back into onReceive as the update broadcast carrying the
 * family list, which is sorted, stripped of the active user and paged into the RemoteViews. Each
 * widget keeps its page start in its own SharedPreferences file; the pagination broadcast writes
 * it and every redraw reads it. When the account is not authorized, the update paths show the
 * sign-in view instead.
 */
package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.QuickNoteActivity;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.WidgetActionActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.help.TroubleshootingStaleLocationActivity;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Home screen widget showing family members two at a time, with check-in,
 * panic and quick note buttons.
 */
public class LifeWidget extends AppWidgetProvider {
	private static final String LOG_TAG = "LifeWidget";

	/**
	 * Each action suffix is appended to the package name where it is used, so the full action
	 * strings belong to this package; this one is fired by the refresh button and asks for a new
	 * sync.
	 */
	public static final String START_UPDATE_ACTION_EXT = ".widget.START_UPDATE_ACTION";
	/**
	 * Fired through the listener PendingIntent built in startUpdating; its extras carry the family
	 * list, active ID and error flag that get drawn.
	 */
	public static final String UPDATE_ACTION_EXT = ".widget.UPDATE_FAMILY";
	/**
	 * Pagination broadcast sent by the previous and next buttons.
	 */
	public static final String SET_ACTION_EXT = ".widget.SET_ACTION";
	/**
	 * The prefs file name is package name + this + widget ID, so each widget instance keeps its
	 * own page position.
	 */
	public static final String WIDGET_PREFS_MIDDLE = ".widget.list.";
	/**
	 * Used both as the SharedPreferences key for a widget's first shown member and as the extra
	 * carrying the new start in the pagination broadcast.
	 */
	private static final String PREF_START_INDEX = "com.miritec.widget.START_INDEX";

	/**
	 * Carries the widget ID in the pagination broadcast so that only that widget's prefs file is
	 * rewritten; a missing extra reads as -1 and makes the handler return.
	 */
	private static final String EXTRA_APP_ID = "com.miritec.widget.APP_ID";

	/**
	 * Without authorization, every ID gets the sign-in view. Otherwise startUpdating is called
	 * with resetPage true, which shows "Syncing..." and sets SYNC_FIRST.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (!SettingsProvider.isAuthorized(context)) {
			showLoginView(context, appWidgetIds);
		} else {
			startUpdating(context, appWidgetIds, true);
		}
	}

	/**
	 * Dispatches on the action. The update action draws the widgets, start update triggers a sync,
	 * and the set action stores a new page start. Broadcasts with no action, or with any other
	 * action, end after the base class handling, which routes the standard widget broadcasts such
	 * as onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(context.getPackageName() + UPDATE_ACTION_EXT)) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Redraws every placed instance of this widget, not only the one that triggered the
			// broadcast.
			int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LifeWidget.class));

			// One RemoteViews is built here and reused for every widget ID in the loop below, so
			// each pass first resets all the visibilities it depends on.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
			views.setInt(R.id.progress, "setVisibility", View.GONE);

			if (!SettingsProvider.isAuthorized(context)) {
				showLoginView(context, appWidgetIds);
			} else if (intent.hasExtra("com.miritec.service.FAMILY")) {
				for (int appWidgetId : appWidgetIds) {
					// Default state before the member count is known: both member rows and the
					// divider are hidden and navigation is shown; the code after the row loop
					// reveals or hides them to match the count.
					views.setInt(R.id.row_signin, "setVisibility", View.GONE);
					views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
					views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
					views.setInt(R.id.row_add_member, "setVisibility", View.GONE);
					views.setInt(R.id.row_member1, "setVisibility", View.GONE);
					views.setInt(R.id.row_member2, "setVisibility", View.GONE);
					views.setInt(R.id.btn_prev, "setVisibility", View.VISIBLE);
					views.setInt(R.id.btn_next, "setVisibility", View.VISIBLE);
					views.setInt(R.id.img_divider, "setVisibility", View.GONE);
					views.setInt(R.id.btn_checkin, "setVisibility", View.VISIBLE);
					views.setInt(R.id.btn_panic, "setVisibility", View.VISIBLE);
					views.setInt(R.id.btn_quicknote, "setVisibility", View.VISIBLE);

					List<FamilyMember> family = intent.<FamilyMember>getParcelableArrayListExtra("com.miritec.service.FAMILY");
					ArrayList<FamilyMember> tempMembers = new ArrayList<FamilyMember>();
					ArrayList<FamilyMember> staleMembers = new ArrayList<FamilyMember>();
					for (FamilyMember tempFamilyMember : family) {
						// 86400000 ms is 24 hours. Members that showOnMap accepts within that
						// window come first, and the rest are kept as stale and appended after
						// them.
						if (tempFamilyMember.showOnMap(86400000L)) {
							tempMembers.add(tempFamilyMember);
						} else {
							staleMembers.add(tempFamilyMember);
						}						
					}
					
					// Both comparators sort by last location update, newest first. Equal times
					// compare as 0 and keep their input order, since Collections.sort is stable.
					// Example: times 300, 100, 200 become 300, 200, 100.
					Collections.sort(tempMembers, new Comparator<FamilyMember>() {
						@Override
						public int compare(FamilyMember p1,FamilyMember p2) {
							return p1.getLastLocationUpdate() > p2.getLastLocationUpdate()?-1:
								p1.getLastLocationUpdate() == p2.getLastLocationUpdate()?0:1;
						}
					});
					Collections.sort(staleMembers, new Comparator<FamilyMember>() {
						@Override
						public int compare(FamilyMember p1,FamilyMember p2) {
							return p1.getLastLocationUpdate() > p2.getLastLocationUpdate()?-1:
								p1.getLastLocationUpdate() == p2.getLastLocationUpdate()?0:1;
						}
					});
					if (staleMembers.size() > 0) {
						tempMembers.addAll(staleMembers);
					}
					family = tempMembers;
					// If this is null, the iterator skips only members whose uid is also null,
					// because TextUtils.equals treats two nulls as equal.
					final String activeId = intent.getStringExtra("com.miritec.service.ACTIVE_ID");


					// The three button PendingIntents all use request code 0 but target different
					// activity classes, so they stay distinct. FLAG_UPDATE_CURRENT refreshes their
					// extras on each redraw. STATUS_TYPE is 1 here and 2 for panic.
					Intent checkinIntent = new Intent(context, SendingAlert.class);
					checkinIntent.putExtra("com.life369.ui.STATUS_TYPE", 1);
					checkinIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					checkinIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-checkin");
					checkinIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					PendingIntent pendingCheckinIntent = PendingIntent.getActivity(context, 0, checkinIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.btn_checkin, pendingCheckinIntent);

					Intent panicIntent = new Intent(context, CountingAlert.class);
					panicIntent.putExtra("com.life369.ui.STATUS_TYPE", 2);
					panicIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					panicIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-panic");
					panicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					PendingIntent pendingPanicIntent = PendingIntent.getActivity(context, 0, panicIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.btn_panic, pendingPanicIntent);

					Intent quicknoteIntent = new Intent(context, QuickNoteActivity.class);
					quicknoteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					quicknoteIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-quicknote");
					quicknoteIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					PendingIntent pendingQuicknoteIntent = PendingIntent.getActivity(context, 0, quicknoteIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.btn_quicknote, pendingQuicknoteIntent);

					// Parallel arrays indexed by the row slot i (0 or 1), so a slot's row, address
					// lines, time and avatar views are looked up together.
					int[] row_ids = new int[] {R.id.row_member1, R.id.row_member2};
					int[] txt_loc_ids = new int[] {R.id.txt_member1_address1, R.id.txt_member2_address1};
					int[] txt_loc2_ids = new int[] {R.id.txt_member1_address2, R.id.txt_member2_address2};
					int[] txt_when_ids = new int[] {R.id.txt_member1_when, R.id.txt_member2_when};
					int[] img_ids = new int[] {R.id.img_member1_avatar, R.id.img_member2_avatar};  

					final FamilyPhotoCache photoCache = new FamilyPhotoCache();		
					int i = 0;
					// One prefs file per widget ID; mode 0 is Context.MODE_PRIVATE.
					SharedPreferences widgetPrefs = context.getSharedPreferences(context.getPackageName() + WIDGET_PREFS_MIDDLE + appWidgetId, 0);
					int startIndex = widgetPrefs.getInt(PREF_START_INDEX, 0);

					if (family != null) {
						// Yields members in the sorted order with the active user removed, so
						// startIndex counts only the other members.
						Iterator<FamilyMember> familyIterator = new FamilyMemberIterator(widgetPrefs, family, activeId);

						// Skips the earlier pages; for example, startIndex 2 passes two members so
						// that this page starts at the third.
						for (i = 0; i < startIndex && familyIterator.hasNext(); i++) {
							familyIterator.next();
						}
						// If skipping used up every member, the stored start is reset to 0 and the
						// iterator rebuilt, so the first page is shown. This happens when the list
						// shrank, or when the count is an exact multiple of two. Example: 3
						// members with startIndex 4 stop skipping after 3, and hasNext is false.
						if (!familyIterator.hasNext() && startIndex > 0) {
							startIndex = 0;
							SharedPreferences.Editor widgetEditor = widgetPrefs.edit();
							widgetEditor.putInt(PREF_START_INDEX, 0);
							widgetEditor.commit();

							familyIterator = new FamilyMemberIterator(widgetPrefs, family, activeId);
						}

						// Fills at most two slots; i ends as the number of rows drawn and is read
						// after the loop.
						for (i = 0; i < row_ids.length && familyIterator.hasNext(); i++) {
							FamilyMember member = familyIterator.next();
							views.setInt(row_ids[i], "setVisibility", View.VISIBLE);

							if (member.getLocation() != null) {
								// ensureAddress is called for members without an address, before
								// the address lines are read below.
								if (!member.isAddressSpecified()) {
									GeocoderHelper.ensureAddress(context, member.location);
								}

								views.setCharSequence(txt_loc_ids[i], "setText", member.getAddress1());
								views.setCharSequence(txt_loc2_ids[i], "setText", member.getAddress2());
								views.setCharSequence(txt_when_ids[i], "setText", generateWhenLine(member));
							} else {
								views.setCharSequence(txt_loc_ids[i], "setText", "No location yet");
								views.setCharSequence(txt_loc2_ids[i], "setText", "");
								views.setCharSequence(txt_when_ids[i], "setText", "");


							}

							// May return null, which selects the placeholder drawing below.
							Bitmap photo = photoCache.getFamilyPhoto(context, member.uid);

							// Draw the avatar
							int avatarWidth = (int) Math.ceil(40 * context.getResources().getDisplayMetrics().density);
							int avatarHeight = (int) Math.ceil(40 * context.getResources().getDisplayMetrics().density);

							// The square canvas is 40 dp rounded up to whole pixels; for example,
							// density 1.33 gives ceil(53.2) = 54 px per side.
							Bitmap avatar = Bitmap.createBitmap(avatarWidth, avatarHeight, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(avatar);

							// Without a photo, the placeholder drawable is drawn with the first
							// name over it in 10 dp black anti-aliased sans-serif text. With a
							// photo, it is drawn through RoundRectDrawable with 8 as its second
							// argument.
							if (photo == null) {
								Paint stroke = new Paint();
								stroke.setColor(0xff000000);
								stroke.setTextSize(10 * context.getResources().getDisplayMetrics().density);
								stroke.setTypeface(Typeface.SANS_SERIF);
								stroke.setAntiAlias(true);
								Drawable avatarGraphic = context.getResources().getDrawable(R.drawable.member_photo);
								avatarGraphic.setBounds(0, 0, avatarWidth, avatarHeight);
								avatarGraphic.draw(canvas);
								TitleDrawable titleDrawable = new TitleDrawable(member.firstName, stroke);
								titleDrawable.setBounds(0, 0, avatarWidth, avatarHeight);
								titleDrawable.draw(canvas);
							} else {
								RoundRectDrawable image = new RoundRectDrawable(photo, 8);
								image.setBounds(0, 0, avatarWidth, avatarHeight);
								image.draw(canvas);
							}

							// The badge is drawn last so that it sits over either form of the
							// avatar.
							BadgeDrawable badge = new BadgeDrawable(context, member);
							badge.setBounds(0, 0, avatarWidth, avatarHeight);
							badge.draw(canvas);

							views.setImageViewBitmap(img_ids[i], avatar);
							// The row's tap target depends on freshness. A fix within 24 hours
							// opens WidgetActionActivity. Otherwise it opens
							// FamilyMemberNotTrackedAlert when hasValidLocation holds, or
							// TroubleshootingStaleLocationActivity when it does not.
							if (member.showOnMap(86400000L)) {
								// The uid in the data URI keeps each member's PendingIntent
								// distinct despite the shared request code 0, because
								// PendingIntent matching compares intent data. Without it, the
								// second row would overwrite the first row's extras through
								// FLAG_UPDATE_CURRENT.
								Intent dashboard = new Intent(null, 
										Uri.parse("life360://widget/open/" + member.uid),
										context, WidgetActionActivity.class);
								dashboard.putExtra("com.miritec.ui.METRICS", "widget-fv-fm-view");
								dashboard.putExtra("com.miritec.ui.FAMILY_MEMBER", member);
								dashboard.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								PendingIntent pendingDashboard = PendingIntent.getActivity(context, 0, dashboard,
										PendingIntent.FLAG_UPDATE_CURRENT);

								views.setOnClickPendingIntent(row_ids[i], pendingDashboard);
							} else if(member.hasValidLocation()){
								Intent dashboard = new Intent(null, 
										Uri.parse("life360://widget/resend/" + member.uid),
										context, FamilyMemberNotTrackedAlert.class);
								dashboard.putExtra("com.miritec.ui.METRICS", "widget-fv-resent");
								dashboard.putExtra("com.miritec.ui.FAMILY_MEMBER", member);
								dashboard.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

								// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
								// and makes a new one, instead of updating the old one in place.
								PendingIntent pendingDashboard = PendingIntent.getActivity(context, 0, dashboard,
										PendingIntent.FLAG_CANCEL_CURRENT);

								views.setOnClickPendingIntent(row_ids[i], pendingDashboard);
							} else {
								Intent dashboard = new Intent(null, 
										Uri.parse("life360://widget/resend/" + member.uid),
										context, TroubleshootingStaleLocationActivity.class);
								dashboard.putExtra("com.miritec.ui.METRICS", "member-stale-main");
								dashboard.putExtra("com.miritec.ui.FAMILY_MEMBER", member);
								PendingIntent pendingDashboard = PendingIntent.getActivity(context, 0, dashboard,
										PendingIntent.FLAG_CANCEL_CURRENT);

								views.setOnClickPendingIntent(row_ids[i], pendingDashboard);
							}
						}

						// Next is wired only while members remain beyond this page. Its broadcast
						// carries startIndex + 2 and this widget's ID, and the distinct nextpage
						// and prevpage URIs keep the two broadcast PendingIntents apart.
						if (familyIterator.hasNext()) {
							Intent nextIntent = new Intent(context.getPackageName() + SET_ACTION_EXT,
									Uri.parse("life360://widget/nextpage"));
							nextIntent.putExtra(PREF_START_INDEX, startIndex + 2);
							nextIntent.putExtra(EXTRA_APP_ID, appWidgetId);
							PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							views.setOnClickPendingIntent(R.id.btn_next, pendingNextIntent);
						}
						// Previous is wired only past the first page; a start below 0 is clamped
						// to 0 by the pagination handler.
						if (startIndex > 0) {
							Intent prevIntent = new Intent(context.getPackageName() + SET_ACTION_EXT,
									Uri.parse("life360://widget/prevpage"));
							prevIntent.putExtra(PREF_START_INDEX, startIndex - 2);
							prevIntent.putExtra(EXTRA_APP_ID, appWidgetId);
							PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(context, 0, prevIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							views.setOnClickPendingIntent(R.id.btn_prev, pendingPrevIntent);
						}


					}

					// i is the number of rows drawn. With zero rows, the add-member row is shown
					// and navigation hidden. With one row, slot 1 (the second row) becomes
					// INVISIBLE so its space is kept, and the divider is shown. With two rows,
					// only the divider is shown.
					if (i < 1) {
						views.setInt(R.id.row_add_member, "setVisibility", View.VISIBLE);
						Intent addMemberIntent = new Intent(context, AddFamilyActivity.class);
						addMemberIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-fm-add");
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, addMemberIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.row_add_member, pendingIntent);

						views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
						views.setInt(R.id.btn_next, "setVisibility", View.GONE);
					} else if (i == 1) {
						views.setInt(row_ids[i], "setVisibility", View.INVISIBLE);
						views.setInt(R.id.img_divider, "setVisibility", View.VISIBLE);
					} else {
						views.setInt(R.id.img_divider, "setVisibility", View.VISIBLE);
					}

					Date now = new Date();
					// The time is taken at this redraw, not from the data; the text is prefixed
					// "Last sync failed: " when the UPDATE_ERROR extra is true.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm aa");
					views.setCharSequence(R.id.txt_last_update, "setText",
							(intent.getBooleanExtra("com.miritec.service.UPDATE_ERROR", false)?"Last sync failed: ":"Last sync: ") +
							sdf.format(now));

					// The refresh button broadcasts the start-update action, which comes back into
					// onReceive.
					Intent startUpdateIntent = new Intent(context.getPackageName() + START_UPDATE_ACTION_EXT);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
							startUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);


					Intent autologinIntent = new Intent(context, MainActivity.class);
					autologinIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-app");
					autologinIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					autologinIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					PendingIntent pendingAutologinIntent = PendingIntent.getActivity(context, 0, autologinIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.btn_logo, pendingAutologinIntent);


					// Tell the widget manager
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
			}

		} else if (intent.getAction().equals(context.getPackageName() + START_UPDATE_ACTION_EXT)) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LifeWidget.class));
			// A full refresh: "Syncing..." is shown and SYNC_FIRST is set.
			startUpdating(context, appWidgetIds, true);

			Metrics.startFlurry(context);
			Metrics.event("widget-fv-refresh");

			Log.e(LOG_TAG, "Start Update");
		} else if (intent.getAction().equals(context.getPackageName() + SET_ACTION_EXT)) {
			Metrics.startFlurry(context);
			Metrics.event("widget-fv-paginate");

			try {
				// -1 marks a missing widget ID; returning here also skips the final startFlurry
				// call.
				int appId = intent.getIntExtra(EXTRA_APP_ID, -1);
				if (appId == -1) {
					return;
				}

				SharedPreferences widgetPrefs = context.getSharedPreferences(context.getPackageName() + WIDGET_PREFS_MIDDLE + appId, 0);
				if (widgetPrefs != null) {
					SharedPreferences.Editor editor = widgetPrefs.edit();

					// Negative starts clamp to 0, so -2 becomes 0.
					int startIndex = intent.getIntExtra(PREF_START_INDEX, 0);
					startIndex = Math.max(0, startIndex);

					editor.putInt(PREF_START_INDEX, startIndex);
					editor.commit();

					final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LifeWidget.class));
					// resetPage false shows no "Syncing..." placeholder and sends SYNC_FIRST
					// false. The visible page changes only when the update broadcast arrives and
					// reads the stored start.
					startUpdating(context, appWidgetIds, false);
				}
			} catch(NumberFormatException e) {
				Log.e(LOG_TAG, "Invalid app ID", e);
			}

			Metrics.startFlurry(context);
		}
	}

	/**
	 * Builds the "Within <accuracy> @ <time>" line. It calls getLocation without a null check, so
	 * callers must pass a member with a location, as the update branch does.
	 */
	public static String generateWhenLine(FamilyMember member) {
		// The accuracy is multiplied by 3.28 (feet per metre) and rounded; for example, 15 becomes
		// 49.2, then 49.
		int accuracy = Math.round(member.getLocation().getAccuracy() * 3.28F);

		Date lastLocationTime = new Date(member.getLastLocationUpdate());              
		Calendar timestamp = Calendar.getInstance();
		timestamp.setTime(lastLocationTime);

		// Start of today in the default time zone: hour, minute and second are zeroed, while the
		// millisecond field keeps its current value.
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(System.currentTimeMillis());
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);

		String timeStr = null;
		// A time after today's start shows as "h:mm aa". A time in the 24 hours before that shows
		// "Yesterday". Anything older shows month and day.
		if (timestamp.getTimeInMillis() > midnight.getTimeInMillis()) {
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
			timeStr = sdf.format(lastLocationTime);
		} else if (timestamp.getTimeInMillis() > (midnight.getTimeInMillis() - 86400000L)) {
			timeStr = "Yesterday";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
			timeStr = sdf.format(lastLocationTime);
		}
		return "Within " + Utils.formatAccuracy(accuracy) + " @ " + timeStr;
	}
	/**
	 * Shows the login message on the widget.
	 * @param context the app context
	 * @param appWidgetIds the app widget IDs (there might be multiple widgets)
	 */
	private void showLoginView(Context context, int[] appWidgetIds) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
		views.setInt(R.id.progress, "setVisibility", View.GONE);

		// The sign-in row, refresh and last-update stay visible. Member rows and navigation become
		// GONE, while the three action buttons become INVISIBLE and keep their space.
		views.setInt(R.id.row_signin, "setVisibility", View.VISIBLE);
		views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
		views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);

		views.setInt(R.id.row_add_member, "setVisibility", View.GONE);
		views.setInt(R.id.row_member1, "setVisibility", View.GONE);
		views.setInt(R.id.row_member2, "setVisibility", View.GONE);
		views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
		views.setInt(R.id.btn_next, "setVisibility", View.GONE);
		views.setInt(R.id.btn_checkin, "setVisibility", View.INVISIBLE);
		views.setInt(R.id.btn_panic, "setVisibility", View.INVISIBLE);
		views.setInt(R.id.btn_quicknote, "setVisibility", View.INVISIBLE);

		// Tapping the sign-in row opens LoginActivity; the single RemoteViews is applied to all
		// given IDs at once.
		Intent login = new Intent(context, LoginActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, login,
				PendingIntent.FLAG_UPDATE_CURRENT);
		login.addCategory(Intent.CATEGORY_LAUNCHER);
		views.setOnClickPendingIntent(R.id.row_signin, pendingIntent);

		Intent autologinIntent = new Intent(context, MainActivity.class);
		autologinIntent.putExtra("com.miritec.ui.METRICS", "widget-fv-app");
		autologinIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		autologinIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent pendingAutologinIntent = PendingIntent.getActivity(context, 0, autologinIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_logo, pendingAutologinIntent);

		Intent startUpdateIntent = new Intent(context.getPackageName() + START_UPDATE_ACTION_EXT);
		PendingIntent startUpdatePendingIntent = PendingIntent.getBroadcast(context, 0,
				startUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_refresh, startUpdatePendingIntent);

		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm aa");
		views.setCharSequence(R.id.txt_last_update, "setText", "Last update: " + sdf.format(now));

		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Requests family data from a service in this package. The service receives a PendingIntent
	 * whose broadcast lands in the update branch of onReceive.
	 */
	private void startUpdating(Context context, int[] appWidgetIds, boolean resetPage) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (resetPage) {
			// updateAppWidget with a new RemoteViews replaces the widget's views, so only the
			// layout defaults plus "Syncing..." show until the update broadcast redraws.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
			views.setCharSequence(R.id.txt_last_update, "setText", "Syncing...");
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		}

		// setPackage limits the implicit service intent to this app.
		Intent service = new Intent(context.getPackageName() + ".service.GET_FAMILY").setPackage(context.getPackageName());
		service.putExtra("com.miritec.service.SYNC_FIRST", resetPage);

		Intent listenerIntent = new Intent(context.getPackageName() + UPDATE_ACTION_EXT);
		// FLAG_CANCEL_CURRENT cancels the listener PendingIntent from any earlier request before
		// this one is created.
		PendingIntent pendingService = PendingIntent.getBroadcast(context, 0,
				listenerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		service.putExtra("com.miritec.service.LISTENER_INTENT", pendingService);

		context.startService(service);
	}

	/**
	 * Iterates over the family members, skipping the active user.
	 */
	private static class FamilyMemberIterator implements Iterator<FamilyMember> {
		private SharedPreferences widgetPrefs;
		private List<FamilyMember> family;
		private String activeUserId;
		private int index = 0;

		public FamilyMemberIterator(SharedPreferences widgetPrefs, List<FamilyMember> family, String activeUserId) {
			this.widgetPrefs = widgetPrefs;
			// Works on a copy, so removing consumed members leaves the caller's list intact.
			this.family = new ArrayList<FamilyMember>(family);
			this.activeUserId = activeUserId;

			// Primes the look-ahead; this first call returns the initial null nextMember, which is
			// discarded.
			next();
		}

		private FamilyMember nextMember;

		@Override
		public boolean hasNext() {
			// A member is pending exactly when the last look-ahead found one.
			return (nextMember != null);
		}

		@Override
		public FamilyMember next() {
			// Returns the member found by the previous look-ahead, then searches from the head of
			// the list for the next one, dropping entries that match the active user ID.
			FamilyMember result = nextMember;
			nextMember = null;

			while (nextMember == null && !family.isEmpty()) {
				nextMember = family.get(0);

				if (TextUtils.equals(nextMember.uid, activeUserId)) {
					family.remove(nextMember);
					nextMember = null;
				}
			}

			// Removes the chosen member so the next search starts past it; once the list is empty,
			// nextMember stays null and hasNext turns false.
			family.remove(nextMember);
			index++;

			return result;
		}

		@Override
		public void remove() {
			//do nothing
		}

	}
}
