// Stand-in for Google Maps v1 (com.google.android.maps.OverlayItem), which no package serves;
// written from this app's callers.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point with a title, a snippet and an optional marker of its
 * own. The marker's bounds are relative to the point.
 */
public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Sets the item's own marker; null means the overlay's default marker is drawn.
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * Returns the item's own marker, or null when it has none. The state bits are not used.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
