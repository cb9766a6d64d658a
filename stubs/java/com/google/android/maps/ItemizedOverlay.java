// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay), which no package serves;
// written from this app's callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn as its marker (or the default marker) at its point. Subclasses
 * hand out their items through size() and createItem(int) and call populate() whenever those
 * change. A tap that lands inside an item's marker goes to onTap(int) with that item's index.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;

	/**
	 * The default marker's bounds are relative to an item's point (see boundCenterBottom).
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again from createItem(0 .. size()-1).
	 */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * The item at the position as of the last populate().
	 */
	public final Item getItem(int position) {
		return items.get(position);
	}

	public Item getFocus() {
		return focus;
	}

	/**
	 * Focuses the item, or nothing for null; the last focused index follows.
	 */
	public void setFocus(Item item) {
		focus = item;
		lastFocusedIndex = item == null ? -1 : items.indexOf(item);
	}

	public int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Sets the drawable's bounds so its bottom centre sits on the point, and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	/**
	 * Draws each item's marker at its projected point, in index order (the last on top).
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point p = new Point();
		// Items are drawn in index order, so the last one is on top. Google Maps instead draws
		// them sorted by latitude, with the southernmost on top.
		for (Item item : items) {
			projection.toPixels(item.getPoint(), p);
			drawAt(canvas, markerOf(item), p.x, p.y, shadow);
		}
	}

	/**
	 * Finds the top item whose marker holds the tapped pixel and hands its index to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), at);
			if (hitTest(item, markerOf(item), tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Whether the pixel, relative to the item's point, lies inside the marker's bounds.
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	/**
	 * An item was tapped; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
