package com.miritec.android.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map overlay of fire stations, police stations and hospitals in the area in view, each kind
 * shown or hidden on its own. They are looked up by name with the platform Geocoder, one page for
 * each kind; a tap opens OfficeAlert.
 */
public class HelpOverlay extends ASyncOverlay<HelpOverlay.OfficeOverlayItem> {

	private static final String LOG_TAG = "HelpOverlay";
	private static final int MAX_RESULTS = 20;

	/**
	 * The names looked up, indexed by PublicOffice type (fire, police, hospital); page i looks up
	 * type i.
	 */
	private static final String[] QUERIES = { "fire station", "police station", "hospital" };

	private final boolean[] shown = new boolean[QUERIES.length];

	public HelpOverlay(Drawable marker, Context ctx, SafetyMapView map) {
		super(marker, ctx, map);
	}

	public void showFire(boolean show) {
		show(PublicOffice.FIRE_OFFICE_TYPE, show);
	}

	public void showPolice(boolean show) {
		show(PublicOffice.POLICE_OFFICE_TYPE, show);
	}

	public void showHospitals(boolean show) {
		show(PublicOffice.HOSPITAL_OFFICE_TYPE, show);
	}

	/**
	 * Hiding a kind removes its pins at once; shown kinds get their pins with the next load.
	 */
	private void show(int type, boolean show) {
		shown[type] = show;
		if (!show) {
			boolean removed = false;
			Iterator<OfficeOverlayItem> it = iterator();
			while (it.hasNext()) {
				if (it.next().office.type == type) {
					it.remove();
					removed = true;
				}
			}
			if (removed) {
				setLastFocusedIndex(-1);
				populate();
				_map.postInvalidate();
			}
		}
	}

	@Override
	protected int getPageCount() {
		return QUERIES.length;
	}

	@Override
	protected List<OfficeOverlayItem> lookupPage(int page, float centerLat, float centerLon, float spanLat, float spanLon) {
		List<OfficeOverlayItem> items = new ArrayList<OfficeOverlayItem>();
		if (!shown[page]) {
			return items;
		}
		try {
			List<Address> found = new Geocoder(_ctx).getFromLocationName(QUERIES[page], MAX_RESULTS,
					centerLat - spanLat, centerLon - spanLon, centerLat + spanLat, centerLon + spanLon);
			if (found == null) {
				return items;
			}
			for (Address a : found) {
				if (!a.hasLatitude() || !a.hasLongitude()) {
					continue;
				}
				Location loc = new Location("Geocoder");
				loc.setLatitude(a.getLatitude());
				loc.setLongitude(a.getLongitude());

				PublicOffice office = new PublicOffice(a.getFeatureName(), loc);
				office.type = page;
				office.title = a.getFeatureName();
				office.setAddress(addressLine(a, 0), addressLine(a, 1));
				office.city = a.getLocality();
				office.state = a.getAdminArea();
				office.phone = a.getPhone();

				OfficeOverlayItem item = new OfficeOverlayItem(office);
				item.setMarker(boundCenterBottom(_ctx.getResources().getDrawable(office.getMarkerResId())));
				items.add(item);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not look up " + QUERIES[page], e);
		}
		return items;
	}

	private static String addressLine(Address a, int index) {
		String line = a.getAddressLine(index);
		return line == null ? "" : line;
	}

	/**
	 * A public office's pin; equal to another pin of the same office.
	 */
	public static class OfficeOverlayItem extends AlertableOverlayItem {
		final PublicOffice office;

		public OfficeOverlayItem(PublicOffice office) {
			super(office.getPoint(), office.title, office.getAddress());
			this.office = office;
		}

		@Override
		public boolean doOnTap(Activity ctx) {
			Intent i = new Intent(ctx, OfficeAlert.class);
			i.putExtra(OfficeAlert.EXTRA_OFFICE, office);
			ctx.startActivity(i);
			return true;
		}

		@Override
		public String getUID() {
			return office._uid;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof OfficeOverlayItem && getUID().equals(((OfficeOverlayItem) o).getUID());
		}

		@Override
		public int hashCode() {
			return getUID().hashCode();
		}
	}
}
