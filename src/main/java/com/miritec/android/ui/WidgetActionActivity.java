/*
 * Activity that shows, on each start, a menu of actions for one family member and carries out the
 * one picked. The items depend on the member's data: the map and directions entries appear only
 * when a location is known, and Call only when a phone number is set. Every choice finishes the
 * activity first, then starts a service or another screen and records a metric event. Dismissing
 * the menu also finishes the activity.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.data.map.MapLocation;
import com.miritec.android.database.SettingsProvider;
import com.miritec.android.ui.history.DebugHistoryActivity;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Metrics;

import java.net.URLEncoder;

public class WidgetActionActivity extends BaseFamilyMemberActivity {

    /**
     * Labels double as identifiers: the click handler matches the chosen label, not its position.
     */
    private static final String UPDATE_NOW = "Update now";
    private static final String REQUEST_CHECKIN = "Request checkin";
    private static final String HISTORY = "History";
    private static final String CALL = "Call";
    private static final String VIEW_ON_MAP = "View on map";
    private static final String DIRECTIONS = "Driving Directions";

    @Override
    protected void onStart() {
        super.onStart();

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getFirstName());

        MapLocation location = getFamilyMember().location;
        final String[] labels;
        // Four lists are possible, with 3 to 6 items, so the same index can mean different
        // actions. Index 3 is VIEW_ON_MAP when a location is known, but CALL when there is no
        // location and a phone number is set.
        if (location != null) {
            if (TextUtils.isEmpty(getFamilyMember().phoneNumber)) {
                labels = new String[] { UPDATE_NOW, REQUEST_CHECKIN, HISTORY, VIEW_ON_MAP,
                        DIRECTIONS };
            } else {
                labels = new String[] { UPDATE_NOW, REQUEST_CHECKIN, HISTORY, VIEW_ON_MAP, CALL,
                        DIRECTIONS };
            }
        } else {
            if (TextUtils.isEmpty(getFamilyMember().phoneNumber)) {
                labels = new String[] { UPDATE_NOW, REQUEST_CHECKIN, HISTORY };
            } else {
                labels = new String[] { UPDATE_NOW, REQUEST_CHECKIN, HISTORY, CALL };
            }
        }

        b.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				String value = labels[which];

                if (UPDATE_NOW.equals(value)) {
                    // Update now only closes the menu and logs the choice; nothing else is done
                    // here.
                    WidgetActionActivity.this.finish();

                    Metrics.event("widget-sel-update");
                } else if (REQUEST_CHECKIN.equals(value)) {
                    WidgetActionActivity.this.finish();

					// The request goes to this app's service as an intent restricted to its own
					// package, carrying the member's id.
					Intent intent = new Intent(getPackageName() + ".service.REQUEST_CHECKIN").setPackage(getPackageName());
					intent.putExtra("com.miritec.service.USER_ID", getUid());
					startService(intent);

                    Metrics.event("widget-sel-request");
                } else if (HISTORY.equals(value)) {
                    WidgetActionActivity.this.finish();

                    // The debug_history setting, off by default, swaps in DebugHistoryActivity.
                    // Both activities receive the member id under the same extra.
                    Class< ? > activityClass = SettingsProvider.getBoolean(WidgetActionActivity.this, "debug_history",
                            false) ? DebugHistoryActivity.class : HistoryActivity.class;
                    Intent intent = new Intent(WidgetActionActivity.this, activityClass);
                    intent.putExtra("com.miritec.ui.USER_ID", getUid());
                    startActivity(intent);

                    Metrics.event("widget-sel-history");
				} else if (VIEW_ON_MAP.equals(value)) {
                    WidgetActionActivity.this.finish();

                    Intent intent = new Intent(WidgetActionActivity.this, MainActivity.class);
                    // SINGLE_TOP lets a MainActivity already on top receive the member id instead
                    // of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("com.miritec.push.USER_ID", getUid());
                    startActivity(intent);

                    Metrics.event("widget-sel-view-map");
                } else if (CALL.equals(value)) {
                    WidgetActionActivity.this.finish();

                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getFamilyMember().phoneNumber));
                    startActivity(intent);

                    Metrics.event("widget-sel-call");
                } else if (DIRECTIONS.equals(value)) {
                    WidgetActionActivity.this.finish();

                    // The location is read again at click time. If it is null, no map opens, but
                    // the event is still logged.
                    MapLocation location = getFamilyMember().location;
                    if (location != null) {
                        // When the location has no address specified, ensureAddress is called
                        // first so the two address lines can serve as the destination.
                        if (!location.isAddressSpecified()) {
                            GeocoderHelper.ensureAddress(getApplicationContext(), location);
                        }

                        // Both address lines, joined by a space and URL-encoded, form the
                        // destination query of a maps web link opened with ACTION_VIEW.
                        String uri = "http://maps.google.com/maps?daddr="
                                + URLEncoder.encode(location.getAddress1() + " "
                                        + location.getAddress2());
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        startActivity(intent);
                    }

                    Metrics.event("widget-sel-directions");
                }
            }
        });
        b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog dialog = b.show();
        // Cancel, a back press and a menu choice all end in dismissal, so the activity does not
        // stay open after its dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WidgetActionActivity.this.finish();
            }
        });
    }
}
