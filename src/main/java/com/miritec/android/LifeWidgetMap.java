package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;
import android.widget.RemoteViews;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Home-screen map widget. Each widget instance keeps the chosen member's uid in its own
 * preferences file, named by prefix plus widget id.
 */
public class LifeWidgetMap extends AppWidgetProvider {
	
	private static final String LOG_TAG = "LifeWidgetMap";
	
	public static final String USER_ID_PREF = "com.miritec.ui.USER_ID";
	public static final String MAP_WIDGET_PREFS_PREFIX = "com.miritec.widget.map.";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Any one configured widget is enough to ask the service for family data, since the reply
		// refreshes every widget.
		boolean update = false;
		
		for(int appId : appWidgetIds) {
			// Widgets that are not configured yet have no user id stored and are skipped.
			SharedPreferences widgetPrefs = context.getSharedPreferences(MAP_WIDGET_PREFS_PREFIX + appId, Context.MODE_PRIVATE);
			
			String userId = widgetPrefs.getString(USER_ID_PREF, null);
			
			if(userId != null) {
				update = true;
				break;
			}
		}
		
		// If true, then we have widgets in place that need to be updated.
		if(update) {

			// The service answers by firing this broadcast, which onReceive handles with the
			// family list attached.
			Intent listenerIntent = new Intent(context.getPackageName() + ".widget.UPDATE_FAMILY");
			PendingIntent listenerPending = PendingIntent.getBroadcast(context, 0, listenerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent i = new Intent(context.getPackageName() + ".service.GET_FAMILY").setPackage(context.getPackageName());
			i.putExtra("com.miritec.service.LISTENER_INTENT", listenerPending);
			context.startService(i);
		}
		
		// The base class does nothing here, so it can run after the service has been started.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Every broadcast arrives here, including the standard widget updates, which the base
		// class passes on to onUpdate.
		super.onReceive(context, intent);

		if(intent.getAction() != null && intent.getAction().equals(context.getPackageName() + ".widget.UPDATE_FAMILY")) {
			// The map images are read from the network, which must not hold up the main thread:
			// the family update is received again on a thread of its own.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						onReceive(context, intent);
					}
				}).start();
				return;
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, LifeWidgetMap.class));

			// The logout broadcast carries no family: the widgets are then left as they are.
			List<FamilyMember> family = intent.getParcelableArrayListExtra("com.miritec.service.FAMILY");
			if (family == null) {
				return;
			}

			// One cache is shared across all widgets in this pass.
			FamilyPhotoCache familyCache = new FamilyPhotoCache();

			for(int appId : ids) {
				
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget_map);

				SharedPreferences widgetPrefs = context.getSharedPreferences(MAP_WIDGET_PREFS_PREFIX + appId, Context.MODE_PRIVATE);

				String userId = widgetPrefs.getString(USER_ID_PREF, null);

				if(userId != null) {
					FamilyMember member = null;
					// The member is found by a linear scan on uid, and the first match wins.
					for(FamilyMember _member : family) {
						if(userId.equals(_member.uid)) {
							member = _member;
							break;
						}
					}

					if(member != null) {
						Location location = member.getLocation();

						// A member with no known location leaves that widget as it is.
						if(location != null) {
							Log.e(LOG_TAG, "Location found");
							
							// The 150 dp map image is converted to pixels, e.g. 300x300 at density
							// 2.0.
							int width = (int) (150 * context.getResources().getDisplayMetrics().density);
							int height = (int) (150 * context.getResources().getDisplayMetrics().density);

							try {
								
								URL url = new URL("https://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom="
										+ 16 + "&center=" + location.getLatitude() + "," + location.getLongitude()
										+ "&size=" + width + "x" + height);
								
								// A blocking network read, on the thread started above. The
								// decoded bitmap may be null if the response is not an image.
								InputStream is = url.openStream();
								Bitmap mapBitmap = BitmapFactory.decodeStream(is);
								is.close();
								
								mapBitmap = FamilyMemberDrawable.drawMemberAtCenter(context, mapBitmap, familyCache, member,
										context.getResources().getDisplayMetrics().densityDpi);
								
								views.setImageViewBitmap(R.id.img_map, mapBitmap);
								
							}catch(IOException io) {
								Log.e(LOG_TAG, "Couldn't update widget", io);
								// One failed fetch returns from the whole method, so the widgets
								// after it in the loop are not updated either.
								return;
							}

							// first specify the broadcast pending intent (for example to an IntentReceiver to be started by the manager)
							Intent listenerIntent = new Intent(context.getPackageName() + ".widget.UPDATE_FAMILY");
							PendingIntent listenerPending = PendingIntent.getBroadcast(context, 0, listenerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							// then specify the service intent to start that does the work
							Intent i = new Intent(context.getPackageName() + ".service.GET_FAMILY").setPackage(context.getPackageName());
							i.putExtra("com.miritec.service.LISTENER_INTENT", listenerPending);

							// Tapping refresh starts the same GET_FAMILY request, so the widget
							// updates again through this same broadcast path.
							PendingIntent updatePending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

							views.setOnClickPendingIntent(R.id.btn_refresh, updatePending);

							Log.e(LOG_TAG, "Update: ");
							// The whole view is replaced on every update, so the click intent must
							// be set again each time.
							appWidgetManager.updateAppWidget(appId, views);
						}
					}
				}
			}
			
		}

	}

}
