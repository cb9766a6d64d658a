/*
 * Shows a popup over the map summarising one family member: avatar, address, a location accuracy
 * rating and how recently the location was updated, plus a button that opens the member's full
 * profile. The static show method selects the member on the map and builds the window. It then
 * moves or zooms the map so the member sits below the screen center, and shows the window
 * centered. While the window is open, updateContent compares the member's latest location and
 * update time with values cached in fields and refreshes only what changed. When the service has
 * no address yet, a background address lookup is started. updateAction is a separate static helper
 * that picks which locate or instant-update screen to launch for a member.
 */
package com.miritec.android.ui.alerts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.instantupdate.InstantUpdateAlert;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;
import com.miritec.android.utils.Utils;

public class MiniProfileWindow extends PopupWindow {
    private static final String LOG_TAG = "MiniProfileWindow";
    /**
     * Below this zoom level, show jumps to zoom 15 before opening; at or above it, the map
     * animates to the member when the member is far from the center.
     */
    private static final int MIN_MEMBER_ZOOM = 12;
    /**
     * Milliseconds after construction after which a window that never became visible counts as
     * timed out in hasOpenTimedOut.
     */
    private static final int OPEN_TIMEOUT = 2000;

    private String userId;
    private BaseMapActivity activity;
    private FamilyPhotoCache photoCache;
    /**
     * NaN never compares equal to any coordinate, so the first updateContent call always treats
     * the location as changed.
     */
    private double lastLat = Double.NaN, lastLon = Double.NaN;
    /**
     * Last seen location update time; starting at 0 means the status is refreshed on the first
     * updateContent unless the member's update time is also 0.
     */
    private long lastLocationChange = 0;
    private long createTime = SystemClock.elapsedRealtime();

    /**
     * Replaced by updateContent whenever the location changes, since each AsyncTask instance can
     * execute only once.
     */
    private UpdateAddressTask updateAddressTask;

    public MiniProfileWindow(BaseMapActivity activity, String uid, View view) {
        super(activity);

        this.activity = activity;
        userId = uid;
        activity.getLayoutInflater();

        // The content view must be set before the update calls below, which find their views
        // through getContentView.
        setContentView(view);

        setWindowLayoutMode(0, 0);
        // Created before updateLocationInfo, which may execute it when the member has no stored
        // address.
        this.updateAddressTask = new UpdateAddressTask();

        updateStatusInfo();
        updateLocationInfo();
        addButtonHandlers();
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(new ColorDrawable(
                activity.getResources().getColor(android.R.color.transparent)));
        try {
            photoCache = new FamilyPhotoCache();
            ImageView imageView = (ImageView) getContentView().findViewById(
                    R.id.img_avatar);

            // getFamilyMember may return null elsewhere in this class; here a null member, or an
            // unbound service, leaves the avatar unset.
            FamilyMember fm = activity.getService() != null
                    ? activity.getService().getFamilyMember(uid) : null;
            // The cached photo is fetched only for a known member, and it gets rounded corners
            // before display.
            Bitmap bitmap = fm != null ? photoCache.getFamilyPhoto(activity, fm.uid) : null;
            if (bitmap != null) {
                bitmap = Utils.getRoundedCornerBitmap(bitmap, true);
                imageView.setImageBitmap(bitmap);
            }
        } catch (RemoteException e) {
            // A service failure leaves only the avatar unset; the rest of construction continues.
            Log.e(LOG_TAG, "Couldn't load family member image", e);
        }

        TextView accuracyTextView = (TextView) getContentView().findViewById(R.id.txt_accuracy);
        accuracyTextView.setTextColor(Color.GRAY);

        TextView withinTextView = (TextView) getContentView().findViewById(R.id.txt_within);
        withinTextView.setTextColor(Color.GRAY);
    }

    public static MiniProfileWindow show(final BaseMapActivity context, String userId,
                                          final SafetyMapView mapView, View view) {

        mapView.setSelected(userId);
        final MiniProfileWindow miniProfileWindow = new MiniProfileWindow(context, userId, view);
        // A map that has not been laid out yet has zero height; the window is then returned
        // without being shown, as it also is for an unknown member or a service failure below.
        if (mapView.getHeight() > 0) {
            // Divides the latitude span in microdegrees by the map height in density-independent
            // pixels, giving microdegrees per dp. For example, a span of 20000 on an 800 px map at
            // density 2 gives 20000 / 400 = 50.
            int latPerPixel = (int)
                    (mapView.getLatitudeSpan() /
                            (mapView.getHeight() / mapView.getResources().getDisplayMetrics().density));

            try {
                FamilyMember fm = context.getService().getFamilyMember(userId);
                if (fm == null) {
                    return miniProfileWindow;
                }

                Location loc = fm.getLocation();
                // Aims 80 dp north of the member, so centering the map on this point puts the
                // member 80 dp below the screen center, where the window opens; at 50 microdegrees
                // per dp that is an offset of 4000.
                GeoPoint posPoint = new GeoPoint((int) (loc.getLatitude() * 1e6) + 80 * latPerPixel, (int) (loc.getLongitude() * 1e6));
                Point newPoint = mapView.getProjection().toPixels(posPoint, null);
                Point oldCenter = mapView.getProjection().toPixels(mapView.getMapCenter(), null);

                // Runs either when the map animation ends or directly. It records a metric, shows
                // the window centered and one dp lower, then calls the rating helper.
                Runnable openRunnable = new Runnable() {
                    public void run() {

                        Metrics.event("mini-profile");
                        if (miniProfileWindow != null) {
                            miniProfileWindow.showAtLocation(mapView,
                                    Gravity.CENTER,
                                    0, (int) context.getResources().getDisplayMetrics().density);
                        }
                        RateHelper.showRate(context);
                    }
                };
                // Animates only when the map is already zoomed in and the target is more than 50
                // px from the current center on either axis; the window then opens when the
                // animation finishes.
                if (mapView.getZoomLevel() >= MIN_MEMBER_ZOOM
                        && (Math.abs(newPoint.x - oldCenter.x) > 50 || Math.abs(newPoint.y - oldCenter.y) > 50)) {
                    mapView.getController().animateTo(posPoint, openRunnable);
                } else {

                    // When zoomed too far out, the map jumps to zoom 15 and microdegrees per dp
                    // are recomputed for the new span, using a 75 dp offset instead of 80.
                    if (mapView.getZoomLevel() < MIN_MEMBER_ZOOM) {
                        mapView.getController().setZoom(15);
                        latPerPixel = (int)
                                (mapView.getLatitudeSpan() /
                                        (mapView.getHeight() / mapView.getResources().getDisplayMetrics().density));

                        posPoint = new GeoPoint((int) (loc.getLatitude() * 1e6) + 75 * latPerPixel, (int) (loc.getLongitude() * 1e6));

                    }
                    // Targets that are near, or that needed a zoom change, are centered without
                    // animation and the window opens at once.
                    mapView.getController().setCenter(posPoint);
                    openRunnable.run();
                }

            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not get family member's location", e);
            }
        }
        return miniProfileWindow;
    }


    public String getUserID() {
        return userId;
    }

    /**
     * Shows the relative update text from Utils.generateWithinLine. It falls back to "Unknown"
     * when the service is unbound, when the member's update time is 0, or when the text is empty.
     * A member the service no longer returns dismisses the window.
     */
    private void updateStatusInfo() {
        try {
            String updateText = "Unknown";
            if (activity.getService() != null) {
                FamilyMember fm = activity.getService().getFamilyMember(userId);
                if (fm != null) {
                    if (fm.getLastLocationUpdate() > 0) {
                        String time = Utils.generateWithinLine(fm);
                        if (!TextUtils.isEmpty(time))
                            updateText = time;

                    }
                } else dismiss();
            }
            ((TextView) getContentView().findViewById(R.id.location_last_updated)).setText(updateText);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Couldn't check status", e);
        }

    }

    private void addButtonHandlers() {
        getContentView().findViewById(R.id.btnFullProfile).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // With no bound service the tap does nothing and the window stays
                            // open.
                            if (activity.getService() == null) {
                                return;
                            }
                            Intent i = new Intent(activity, MemberPreferencesActivity.class);
                            i.putExtra("com.miritec.ui.FAMILY_MEMBER",
                                    activity.getService().getFamilyMember(userId));
                            activity.startActivity(i);
                            dismiss();
                            // Removing the listener keeps a second tap from starting another
                            // profile activity while the window closes.
                            getContentView().findViewById(R.id.btnFullProfile).setOnClickListener(null);
                            Metrics.event("mini-profile-profile");

                        } catch (RemoteException re) {
                            Log.e(LOG_TAG, "Could not get family member", re);
                        }


                        Metrics.event("mini-profile-profile");
                    }
                });


    }

    /**
     * Chooses a screen from the member's locate-on-demand type and instant-update status. When the
     * type is not 1 and the status is 0, type 3 opens OnDemandLocationSoon and any other type
     * falls through to LocateUserAlert. Otherwise, status 2 or 3 opens
     * FamilyMemberNotTrackedAlert, and status 0 (reachable here only with type 1) opens
     * TryOnDemandLocation. No free updates left while instant update is unpaid opens
     * InstantUpdateAlert. Every remaining case reaches LocateUserAlert. For example, type 2 with
     * status 0 gives LocateUserAlert, and type 1 with status 0 gives TryOnDemandLocation.
     */
    public static void updateAction(Context context, Life360ServiceInterface service, String uid) {
        try {
            FamilyMember fm = service.getFamilyMember(uid);

            if (fm.getLocateOnDemandType() != 1 && fm.getInstantUpdateStatus() == 0) {

                if (fm.getLocateOnDemandType() == 3) {
                    Intent i = new Intent(context, OnDemandLocationSoon.class);
                    i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
                    i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
                    i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
                    context.startActivity(i);
                    return;
                }
            } else {

                if (fm.getInstantUpdateStatus() == 3 || fm.getInstantUpdateStatus() == 2) {
                    FamilyMemberNotTrackedAlert.show(context, fm);
                    return;
                } else if (fm.getInstantUpdateStatus() == 0) {
                    Intent i = new Intent(context, TryOnDemandLocation.class);
                    i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
                    i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
                    i.putExtra("com.miritec.ui.USER_ID", uid);
                    context.startActivity(i);
                    return;
                } else if (service.getInstantUpdateFreeLeft() < 1 && !service.isInstantUpdatePaid()) {
                    Intent i = new Intent(context, InstantUpdateAlert.class);
                    i.putExtra("com.miritec.ui.USER_ID", uid);
                    i.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", service.getInstantUpdatePrice());
                    context.startActivity(i);
                    return;
                }
            }

            // Fallback screen for every case above that did not return early.
            Intent i = new Intent(context, LocateUserAlert.class);
            i.putExtra("com.miritec.ui.FIRST_NAME", fm.getFirstName());
            i.putExtra("com.miritec.ui.USER_ID", fm.getUserID());
            context.startActivity(i);

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not retrieve instant update info", e);
        }

    }

    /**
     * Fills the accuracy label and the two address lines. When an address is already stored it
     * rates the fix accuracy. Without one, it starts the address task once; after that task has
     * run, it shows a not-found message if the street line is still empty.
     */
    private void updateLocationInfo() {
        TextView fam_member = (TextView) getContentView().findViewById(R.id.fam_member);
        if (activity.getService() == null) {
            // During construction the window is not showing yet, so nothing is dismissed then.
            if (isShowing()) {
                dismiss();
            }
        } else
            try {
                FamilyMember fm = activity.getService().getFamilyMember(userId);

                if (fm == null) {
                    dismiss();
                } else {
                    Location loc = fm.getLocation();

                    if (fm.isAddressSpecified()) {
                        String famMemberText = fm.getFirstName();

                        // Accuracy is truncated to whole metres before conversion; a negative
                        // value skips the rating, and the label then keeps the member's first
                        // name.
                        int accuracy = (int) loc.getAccuracy();
                        if (accuracy >= 0) {
                            // Converts metres to feet by multiplying by 3.28 and rounding. The
                            // rating is: up to 300 ft Good, up to 800 OK, up to 2500 Low, above
                            // that Very Low. For example, 100 m gives 328 ft, rated OK; 30 m gives
                            // 98 ft, rated Good.
                            int feets = Math.round((float) accuracy * 3.28f); // metres to feets
                            if (feets <= 300) {
                                famMemberText = "Good";
                                fam_member.setTextColor(Color.GREEN);
                            } else if (feets > 300 && feets <= 800) {
                                famMemberText = "OK";
                                fam_member.setTextColor(Color.YELLOW);
                            } else if (feets > 800 && feets <= 2500) {
                                famMemberText = "Low";
                                fam_member.setTextColor(activity.getResources().getColor(R.color.orange));
                            } else if (feets > 2500) {
                                famMemberText = "Very Low";
                                fam_member.setTextColor(Color.RED);
                            } else {
                                famMemberText = "Unknown";
                                fam_member.setTextColor(Color.GRAY);
                            }
                        }
                        fam_member.setText(famMemberText);
                        ((TextView) getContentView().findViewById(R.id.streetAddress)).setText(fm
                                .getAddress1());
                        ((TextView) getContentView().findViewById(R.id.cityAddress)).setText(fm.getAddress2());
                    } else if (updateAddressTask.getStatus() == Status.PENDING) {
                        // There is no stored address and the task has not started, so a loading
                        // label is shown and the service is asked to look up the address; the
                        // task's onPostExecute calls back into this method.
                        fam_member.setText("Loading...");
                        fam_member.setTextColor(Color.WHITE);
                        updateAddressTask.execute(userId);
                    } else if (TextUtils.isEmpty(((TextView) getContentView().findViewById(R.id.streetAddress)).getText())) {
                        ((TextView) getContentView().findViewById(R.id.streetAddress)).setText("Could not find address");
                        // Reached once the address task is no longer pending, including from its
                        // own onPostExecute, while the street line is still empty.
                        fam_member.setText("Unknown");
                    }
                }
            } catch (RemoteException e) {
                // A service failure is shown the same way as a missing address.
                Log.e(LOG_TAG, "Could not get address", e);
                ((TextView) getContentView().findViewById(R.id.streetAddress)).setText("Could not find address");
                fam_member.setText("Unknown");
            }
    }

    /**
     * Refreshes only the parts whose source changed since the previous call. If the service is
     * unbound or throws, both flags stay true and everything is refreshed.
     */
    public void updateContent() {
        boolean locChanged = true, statusChanged = true;
        if (activity.getService() != null) {
            try {
                FamilyMember member = activity.getService().getFamilyMember(userId);
                if (member == null) {
                    dismiss();
                    return;
                } else {
                    Location loc = member.getLocation();
                    if (loc.getLatitude() == lastLat && loc.getLongitude() == lastLon) {
                        locChanged = false;
                    } else {
                        lastLat = loc.getLatitude();
                        lastLon = loc.getLongitude();
                    }
                    if (lastLocationChange == member.getLastLocationUpdate())
                        statusChanged = false;
                    else
                        lastLocationChange = member.getLastLocationUpdate();

                }

            } catch (RemoteException re) {
                //ignore
            }

        }


        if (locChanged) {
            // A fresh task lets updateLocationInfo look the address up again for the new position,
            // since the previous instance cannot run twice.
            updateAddressTask = new UpdateAddressTask();
            updateLocationInfo();
        }
        if (statusChanged)
            updateStatusInfo();
    }

    public boolean hasOpenTimedOut() {
        // True only when the window is still not visible more than 2000 ms after it was built, for
        // example when show returned without opening it.
        return !isShowing() && SystemClock.elapsedRealtime() - createTime > OPEN_TIMEOUT;
    }

    /**
     * Asks the service to update the member's stored address in the background and logs any
     * failure. Whatever the outcome, onPostExecute re-runs updateLocationInfo, which then finds
     * either a stored address or an empty street line.
     */
    private class UpdateAddressTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected Exception doInBackground(String... strings) {
            String uid = strings[0];
            Exception error = null;
            try {
                activity.getService().updateAddress(uid);
            } catch (Exception e) {
                error = e;
                Log.e(LOG_TAG, "Could not find address", e);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception e) {
            updateLocationInfo();
        }
    }
}
