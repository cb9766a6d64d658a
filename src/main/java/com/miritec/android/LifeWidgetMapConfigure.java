/*
 * Lets the user pick which family member a newly placed map widget follows. Once the activity's
 * service connection is up, the family user IDs are loaded and their full names are listed in the
 * same order, so a tapped row's position indexes the stored ids array. The tap writes that ID into
 * the widget's own preferences file, which the widget provider reads under the same name. It then
 * returns the widget ID as an OK result and asks the family service to broadcast fresh data so the
 * widget draws its first map.
 */
package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;

public class LifeWidgetMapConfigure extends BaseActivity {

	private static final String LOG_TAG = "LifeWidgetMapConfigure";

	private String[] ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.lifewidget_map_configure);

		// The result starts as cancelled so that leaving the screen without a choice tells the
		// widget host the placement was abandoned.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onServiceConnected() {

		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		FamilyMember member;
		
		try {
			// Kept in a field because the click listener maps a list position back to an ID; a
			// RemoteException from either remote call skips binding the list altogether.
			ids = lifeInterface.getFamilyUserIDs();
			
			for(String userId : ids) {
				member = lifeInterface.getFamilyMember(userId);
				listAdapter.add(member.getFullName());
			}
			
			// Bind the list view
			ListView list = (ListView) findViewById(R.id.list_family);
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					int appWidgetId = getIntent().getIntExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					// If they gave us an intent without the widget id, just bail.
					if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
						// The result is still the cancelled one set in onCreate.
						finish();
					}else {
						
						SharedPreferences widgetPrefs =
							getSharedPreferences(LifeWidgetMap.MAP_WIDGET_PREFS_PREFIX + appWidgetId, Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor = widgetPrefs.edit();
						editor.putString(LifeWidgetMap.USER_ID_PREF, ids[position]);
						// commit writes synchronously, so the choice is on disk before the service
						// is started below and the resulting broadcast reads these preferences.
						editor.commit();
						
						Log.e(LOG_TAG, "prefs saved:");
						
						Intent result = new Intent();
						result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

						setResult(RESULT_OK, result);

						// first specify the broadcast pending intent (for example to an IntentReceiver to be started by the manager)
						Intent listenerIntent = new Intent(LifeWidgetMapConfigure.this.getPackageName() + ".widget.UPDATE_FAMILY");
						PendingIntent listenerPending = PendingIntent.getBroadcast(LifeWidgetMapConfigure.this, 0, listenerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						Intent i = new Intent(LifeWidgetMapConfigure.this.getPackageName() + ".service.GET_FAMILY").setPackage(getPackageName());
						i.putExtra("com.miritec.service.LISTENER_INTENT", listenerPending);
						LifeWidgetMapConfigure.this.startService(i);
						
						Log.e(LOG_TAG, "finishing");
						
						finish();
					}

				}
			});
			
		}catch(RemoteException e) {
			Log.e(LOG_TAG, "Could not load family members", e);
		}
	}

}
