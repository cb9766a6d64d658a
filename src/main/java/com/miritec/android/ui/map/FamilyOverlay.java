/*
 * Shows each family member that has a valid location as a marker, rebuilding the whole list from
 * the activity's service on every updatePins call. The selected member is tracked by user ID
 * across rebuilds. When it is found again, its balloon is shown, and its accuracy circle is drawn
 * when wider than five pixels. A tap selects the tapped member and hands it to the activity. Each
 * change to _membersList is followed by populate so the base overlay re-reads size and createItem.
 */
package com.miritec.android.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay showing the family members' locations.
 */
public class FamilyOverlay extends BalloonItemizedOverlay<FamilyOverlayItem> {

	private static final String LOG_TAG = "FamilyOverlay";

	/**
	 * Items in the order they were added; the base overlay's indexes for createItem and onTap
	 * refer to this order.
	 */
	private List<FamilyOverlayItem> _membersList = new ArrayList<FamilyOverlayItem>();
	private BaseMapActivity _ctx = null;
	private SafetyMapView _map = null;

	/**
	 * Not touched by clear, so the selection survives a rebuild of the list.
	 */
	private String selected_uid;

	public FamilyOverlay(BaseMapActivity ctx, SafetyMapView map) {
		super(ctx.getResources().getDrawable(R.drawable.avatar_background), map);

		_ctx = ctx;
		_map = map;
		setLastFocusedIndex(-1);
		populate();
	}

	public void setShowUser(String uid) {
		fm_uid = uid;
	}

	/**
	 * Marks and focuses the first item with this user ID and returns true; when nothing matches,
	 * including a null uid, nothing changes and it returns false.
	 */
	public boolean setSelected(String uid) {
		selected_uid = uid;

		int idx = 0;
		for (FamilyOverlayItem m : _membersList) {
			if (m.getUserID().equals(selected_uid)) {
				m.setSelected(true);
				setFocus(m);
				setLastFocusedIndex(idx);
				return true;
			}
			idx++;
		}
		return false;
	}

	public FamilyOverlayItem getSelectedItem() {
		for (FamilyOverlayItem m : _membersList) {
			if (m.getUserID().equals(selected_uid)) {
				return m;
			}
		}
		return null;
	}

	@Override
	protected FamilyOverlayItem createItem(int i) {
		FamilyOverlayItem r = _membersList.get(i);
		return r;
	}

	@Override
	public int size() {
		return (_membersList.size());
	}

	private String fm_uid;

	public void updatePins() {
		try {
			// The list is emptied first, so afterwards it holds only members returned by this
			// call.
			this.clear();

			Life360ServiceInterface lifeService = _ctx.getService();

			if (lifeService != null) {
				String[] membersIDs = lifeService.getFamilyUserIDs();
				String in_around_me = lifeService.getActiveFamilyMemberID();
				if (membersIDs.length > 0) {
	
					this.setLastFocusedIndex(-1);
					// Focus is dropped only when nothing is selected, so a selected member stays
					// focused across the rebuild.
					if( TextUtils.isEmpty(selected_uid) )
						setFocus(null);
	
					for (String userID : membersIDs) {
						FamilyMember fm = lifeService.getFamilyMember(userID);
						// add non-request members
						if (fm != null && fm.showOnMap(24 * 60 * 60 * 1000)) {
							if( !fm.hasValidLocation() )
								continue;

							this.addOverlayItem(new FamilyOverlayItem(fm, _ctx, this), fm.getUserID().equals(selected_uid));
						}
					}
					// Reapplying the selection sets the last focused index, and the balloon opens
					// at that index.
					if( this.setSelected(selected_uid) ) {
						this.showBalloonView(this.getLastFocusedIndex());
					}
				}

				Point pt = null;

				// pt is kept only when the selected member's point lies within the map view's
				// pixel bounds.
				if (getFocus() != null) {
					FamilyOverlayItem i = getSelectedItem();
					if( i == null ) {
						// do nothing
					} else {
						GeoPoint g = i.getPoint();
						pt = _map.getProjection().toPixels(g, null);
						if( pt.x < 0 || pt.x > _map.getWidth() || pt.y < 0 || pt.y > _map.getHeight() )
							pt = null;
					}
				}

				// x_off and y_off are the pixel offset of the selected point from pt, and the map
				// center is animated by that offset.
				if( !TextUtils.isEmpty(selected_uid) ) {
					if( pt != null) {
						GeoPoint g = getSelectedItem().getPoint();
						Point anchor = _map.getProjection().toPixels(g, null);
						
						int x_off = anchor.x - pt.x;
						int y_off = anchor.y - pt.y;
						
						GeoPoint curCenter = _map.getMapCenter();
						Point curCenterPoint = _map.getProjection().toPixels(curCenter, null);
						
						GeoPoint newCenter = _map.getProjection().fromPixels(x_off + curCenterPoint.x, y_off + curCenterPoint.y);
						_map.getController().animateTo(newCenter);
					}
				}
			}
		} catch( RemoteException ex ) {
			Log.e(LOG_TAG, "Could not get family member info", ex);
		}
	}

	@Override
	protected boolean onTap(int i) {
		// The base class handles the tap first; then the member is selected and handed to the
		// activity.
		super.onTap(i);
		boolean handled = false;
		if (i < _membersList.size()) {
			FamilyOverlayItem item = _membersList.get(i);
			if (item.getUserID() != null) {
				setSelected(item.getUserID());
				if (_map != null) {
					_ctx.tapItem(item);
				}
				handled = true;
			}
		}

		return handled;
	}

	public void addOverlayItem(FamilyOverlayItem overlay, boolean selected) {
		FamilyOverlayItem oi = overlay;
		_membersList.add(oi);
		FamilyMemberDrawable fmd = new FamilyMemberDrawable(_ctx, _ctx.getFamilyPhotoCache(), oi.getUserID(),oi.getFirstName());

		// The drawable is built only to read the marker height, which becomes the balloon's bottom
		// offset so the balloon opens above the marker.
		int top_offset = -fmd.getIntrinsicHeight();
		setBalloonBottomOffset(Math.abs(top_offset));
		setLastFocusedIndex(-1);
		populate();
		oi.setSelected(selected);
	}

	public void clear() {
		_membersList.clear();
		setLastFocusedIndex(-1);
		populate();
	}

	private static final int MIN_RADIUS_IN_PIXELS = 5;

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection pr = mapView.getProjection();
		Drawable lastForegroundDrawable = null;
		float accuracy;

		for (FamilyOverlayItem item : _membersList) {
			// radius stays -1 when accuracy is zero or less, which fails the size test below.
			int radius = -1;
			if ((accuracy = item.getAccuracy()) > 0)
				radius = Utils.convertAccuracyToPixels(mapView, item.getPoint().getLatitudeE6(), accuracy);
			// accuracy circle is drawn only for the selected member
			if (radius > MIN_RADIUS_IN_PIXELS && item.getUserID().equals(selected_uid)) {
				// Blue fill at alpha 17 of 255 plus a one-pixel blue outline at alpha 65, centered
				// on the member's pixel position.
				Point p = new Point();
				pr.toPixels(item.getPoint(), p);
				Paint fillPaint = new Paint();
				fillPaint.setColor(Color.BLUE);
				fillPaint.setAntiAlias(true);
				fillPaint.setAlpha(17);
				canvas.drawCircle(p.x, p.y, radius, fillPaint);

				Paint borderPaint = new Paint();
				borderPaint.setColor(Color.BLUE);
				borderPaint.setAntiAlias(true);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(1);
				borderPaint.setAlpha(65);
				canvas.drawCircle(p.x, p.y, radius, borderPaint);
			}
			// When several items are marked selected, the marker of the last one in the list is
			// kept.
			if (item._selected)
				lastForegroundDrawable = item.getMarker(0);
		}
		// false is passed whatever shadow is, so shadows are never drawn.
		super.draw(canvas, mapView, false);
		
		if( lastForegroundDrawable != null )
			boundCenterBottom(lastForegroundDrawable);
	}
}
