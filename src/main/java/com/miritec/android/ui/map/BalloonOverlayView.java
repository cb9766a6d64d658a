/*
 * Builds the popup shown over a tapped family member and fills it from member data that the
 * activity's service returns. setData records the member's user ID, then fills the last-update
 * line and the address. updateContent refreshes each part only when the member's coordinates or
 * last location update time differ from the previous call. When the member has no stored address,
 * a background task asks the service for one and then re-reads it into the view. A button opens
 * the member's full profile screen.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.settings.MemberPreferencesActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;
import com.miritec.android.utils.RateHelper;
import com.miritec.android.utils.Utils;

/**
 * Generate a View to be used as an overlay (popup) when the corresponding
 * Marker is tapped on.
 * 
 */
public class BalloonOverlayView extends FrameLayout {

	private static final String LOG_TAG = "BalloonOverlayView";

	private static final int MIN_MEMBER_ZOOM = 12;
	
	private LinearLayout layout;
	private BaseMapActivity _ctx = null;

	/**
	 * Values seen by the previous updateContent call; NaN equals no value, so the first call
	 * always counts as a location change.
	 */
	private double lastLat = Double.NaN, lastLon = Double.NaN;
	private long lastLocationChange = 0;

	/**
	 * userId is the member shown; locationId records the member for whom the loading placeholder
	 * was last written.
	 */
	String userId, locationId;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context
	 *            - The activity context.
	 * @param balloonBottomOffset
	 *            - The bottom padding (in pixels) to be applied when rendering
	 *            this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		_ctx = (BaseMapActivity) context;

		// The bottom padding lifts the balloon by the given offset, so it opens above the marker.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the views to layout and returns layout itself, so
		// the lookups below find the inflated children.
		View v = inflater.inflate(R.layout.miniprofile_alert, layout);

		TextView tv = (TextView) v.findViewById(R.id.txt_accuracy);
		tv.setTextColor(Color.GRAY);

		tv = (TextView) v.findViewById(R.id.txt_within);
		tv.setTextColor(Color.GRAY);

		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addButtonHandlers(v);

		addView(layout, params);
	}

	public void setData(FamilyOverlayItem item) {
		userId = item.getUserID();
		// Clearing locationId lets the loading placeholder be written again if this member has no
		// address yet.
		locationId = null;
		updateStatusInfo();

		updateLocationInfo();

		RateHelper.showRate(_ctx);
		layout.setVisibility(VISIBLE);
	}
	
	private class UpdateAddressTask extends AsyncTask<String, Void, Exception> {
		@Override
		protected Exception doInBackground(String... strings) {
			String uid = strings[0];
			try {
				_ctx.getService().updateAddress(uid);
			} catch( Exception ex ) {
				Log.e(LOG_TAG, "Could not find address", ex);
				// The exception is returned rather than thrown, so onPostExecute still runs on the
				// UI thread.
				return ex;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			// The address is shown while the task is still set, so a lookup that found nothing
			// starts no other; a later change of location or member starts the next one.
			updateLocationInfo();
			updateAddressTask = null;				
		}
	}

	/**
	 * Non-null while a lookup is running; it keeps a second lookup from starting at the same time.
	 */
	private UpdateAddressTask updateAddressTask = null;

	private void updateLocationInfo() {
		try {
			if( _ctx != null && _ctx.getService() != null && userId != null ) {
				FamilyMember fm = _ctx.getService().getFamilyMember(userId);
				if( fm != null ) {
					// A stored address fills two lines, street then city.
					if( fm.isAddressSpecified() ) {
						((TextView) findViewById(R.id.streetAddress)).setText(fm.getAddress1());
						((TextView) findViewById(R.id.cityAddress)).setText(fm.getAddress2());
					} else {
						if( locationId != userId ) {
							locationId = userId;
							((TextView) findViewById(R.id.streetAddress)).setText("Loading address");
							((TextView) findViewById(R.id.cityAddress)).setText("");
						}
						// While a lookup runs, later calls leave the placeholder in place until
						// that lookup's onPostExecute re-reads the address.
						if( updateAddressTask == null ) {
							updateAddressTask = new UpdateAddressTask();
							updateAddressTask.execute(userId);
						}
					}
				}
			}
		} catch (RemoteException e) {
			// A failed service call shows an error line in place of the address.
			Log.e(LOG_TAG, "Could not get address", e);
			((TextView) findViewById(R.id.streetAddress)).setText("Could not find address");
			((TextView) findViewById(R.id.cityAddress)).setText("");
		}
	}
	
	public void hideOverlay() {
		layout.setVisibility(GONE);
	}

	/**
	 * Update the Overlay with the new content if it has been modified.
	 */
	public void updateContent() {
		// Both parts refresh by default, so both are redrawn when no service is available.
		boolean updateStatus = true, updateLocation = true;
		if( _ctx.getService() != null ) {
			try {
				FamilyMember fm= _ctx.getService().getFamilyMember(userId);
				if( fm == null )
					return;
				Location l = fm.getLocation();
				// Exact double comparison, so any change in position, however small, refreshes the
				// address.
				if( l.getLatitude() == lastLat && l.getLongitude() == lastLon ) 
					updateLocation = false;
				else {
					lastLat = l.getLatitude();
					lastLon = l.getLongitude();
				}
				// The status line derives from the last update time, so it is refreshed only when
				// that time changes.
				if( lastLocationChange == fm.getLastLocationUpdate() )
					updateStatus = false;
				else
					lastLocationChange = fm.getLastLocationUpdate();
			} catch( RemoteException ex ) {
			}
		}
		if( updateLocation )
			updateLocationInfo();
		if( updateStatus )
			updateStatusInfo();
	}
	
	private void updateStatusInfo() {
		try {
			// Stays Unknown when there is no service, no member, no update time above zero, or an
			// empty within line.
			String updateText = "Unknown";
			if( _ctx.getService() != null ) {
				FamilyMember fm= _ctx.getService().getFamilyMember(userId);
				if( fm != null && fm.getLastLocationUpdate() > 0 ) {
					String withinText = Utils.generateWithinLine(fm);
					if( !TextUtils.isEmpty(withinText) )
						updateText = withinText;
				}
			}
			((TextView) findViewById(R.id.location_last_updated)).setText(updateText);
		} catch( RemoteException ex ) {
			Log.e(LOG_TAG, "Couldn't check status", ex);
		}
	}

	private void addButtonHandlers(View v) {
		Button b;

		b = (Button) v.findViewById(R.id.btnFullProfile);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;

				try {
					// Without a service, nothing is opened.
					if( _ctx.getService() == null )
						return;
					i = new Intent(_ctx, MemberPreferencesActivity.class);
					// The member is passed as an extra under the "com.miritec.ui.FAMILY_MEMBER"
					// key.
					i.putExtra("com.miritec.ui.FAMILY_MEMBER", _ctx.getService().getFamilyMember(userId));

					_ctx.startActivity(i);
					Metrics.event("mini-profile-profile");
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Could not get family member", e);
				}
				Metrics.event("mini-profile-profile");
			}
		});
	}		
}
