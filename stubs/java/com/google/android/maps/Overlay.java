// Stand-in for Google Maps v1 (com.google.android.maps.Overlay), which no package serves;
// written from this app's callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A layer drawn over a MapView. Each frame the map draws all its overlays with shadow true, then
 * all again with shadow false, and offers touches and taps to the overlays from the top one down.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A tap on the map at the given point; true when this overlay handled it, which ends the
	 * search through the overlays.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/**
	 * A touch on the map; true when this overlay consumed it, so the map does not pan or tap.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Draws the drawable with its bounds taken relative to the pixel x, y. This stand-in draws no
	 * shadows.
	 */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
