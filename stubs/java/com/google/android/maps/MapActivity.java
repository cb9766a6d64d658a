// Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), which no package serves;
// written from this app's callers.
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity a MapView lives in. Subclasses say whether the map shows a route.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
