// Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no package serves;
// written from this app's callers.
package com.google.android.maps;

/**
 * Moves and zooms its MapView. This stand-in has no animation: animateTo moves at once.
 */
public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.moveTo(point);
	}

	/**
	 * Moves the map and then posts done to the map's thread, as an animation would run it when
	 * it ends.
	 */
	public void animateTo(GeoPoint point, Runnable done) {
		map.moveTo(point);
		map.post(done);
	}

	public void setCenter(GeoPoint point) {
		map.moveTo(point);
	}

	/**
	 * Sets the zoom level, kept between the map's lowest and highest, and returns the new level.
	 */
	public int setZoom(int zoomLevel) {
		return map.zoomTo(zoomLevel);
	}

	/**
	 * Zooms in one level; false when already at the highest level.
	 */
	public boolean zoomIn() {
		int before = map.getZoomLevel();
		return map.zoomTo(before + 1) != before;
	}

	/**
	 * Zooms out one level; false when already at the lowest level.
	 */
	public boolean zoomOut() {
		int before = map.getZoomLevel();
		return map.zoomTo(before - 1) != before;
	}
}
