/*
 * Base for map items that act on a tap and carry a string UID, which gives their natural ordering
 * through String comparison; subclasses supply doOnTap and getUID.
 */
package com.miritec.android.ui.map;

import android.app.Activity;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public abstract class AlertableOverlayItem extends OverlayItem implements Comparable<AlertableOverlayItem> {

	public AlertableOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	// Items are ordered by their UID
	@Override
	public int compareTo(AlertableOverlayItem another) {
		return getUID().compareTo(another.getUID());
	}

	public abstract boolean doOnTap(Activity ctx);
	public abstract String getUID();
}
