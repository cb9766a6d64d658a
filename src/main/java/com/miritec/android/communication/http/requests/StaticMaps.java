/*
 * Builds a Google Static Maps URL for a point, zoom level and pixel size, downloads it and decodes
 * the image into a Bitmap, returning null when the download fails.
 */
package com.miritec.android.communication.http.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miritec.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StaticMaps {
	
	private static final String LOG_TAG = "StaticMaps";

	public static Bitmap loadMap(float latitude, float longitude, int zoom, int width, int height, int density) {
		
		StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/staticmap?");
		
		url.append("center=").append(latitude).append(',').append(longitude);
		url.append("&zoom=").append(zoom);
		url.append("&sensor=true");
		
		// Scale the requested size to the screen density, then let the map
		// service upscale by the whole-number factor
		float densityMultiplier = ((float)density)/160f;
		int scaledWidth = (int)Math.ceil(width*densityMultiplier);
		int scaledHeight = (int)Math.ceil(height*densityMultiplier);		
		// Math.ceil keeps realScale at 1 or more for any positive density; for density 120 the
		// multiplier is 0.75 and realScale is 1.
		int realScale = (int)Math.ceil(densityMultiplier);
		int adjustedWidth = scaledWidth/realScale;
		int adjustedHeight = scaledHeight/realScale;
		
	
		url.append("&scale=").append(realScale);
		url.append("&size=").append(adjustedWidth).append('x').append(adjustedHeight);
			
		try {
			URL u = new URL(url.toString());
			InputStream strm = u.openStream();
			if (strm != null) {
				// decodeStream returns null for data it cannot decode, so a null result can also
				// mean an unreadable image.
				return BitmapFactory.decodeStream(strm);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not load map", e);
		}
		return null;
	}
}
