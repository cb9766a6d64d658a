// Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no package serves;
// written from this app's callers.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the earth and pixels on a MapView, for the map's current centre and
 * zoom level.
 */
public interface Projection {

	/**
	 * Returns the pixel of the point, relative to the map view's top left, in out if it is given
	 * or in a new Point.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/**
	 * Returns how many pixels the given distance spans at the equator at the current zoom level.
	 */
	float metersToEquatorPixels(float meters);
}
