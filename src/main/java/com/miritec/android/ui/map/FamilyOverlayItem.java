package com.miritec.android.ui.map;

import com.google.android.maps.OverlayItem;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseMapActivity;

/**
 * A family member's pin: the member's avatar (FamilyMemberDrawable) with its bottom centre on the
 * member's location.
 */
public class FamilyOverlayItem extends OverlayItem {

	private final String userID;
	private final String firstName;
	private final float accuracy;
	boolean _selected = false;

	public FamilyOverlayItem(FamilyMember fm, BaseMapActivity ctx, FamilyOverlay overlay) {
		super(fm.location.getPoint(), fm.getFullName(), fm.location.getAddress());
		userID = fm.getUserID();
		firstName = fm.getFirstName();
		accuracy = fm.getLocation().getAccuracy();

		FamilyMemberDrawable marker = new FamilyMemberDrawable(ctx, ctx.getFamilyPhotoCache(), userID, firstName);
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		// Bounds put the drawable's bottom centre on the point: for w = 41, left is -20 and right
		// 21, so an odd width keeps its full 41 pixels.
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		setMarker(marker);
	}

	public String getUserID() {
		return userID;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Accuracy of the member's location in metres; 0 when it is not known.
	 */
	public float getAccuracy() {
		return accuracy;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}
}
