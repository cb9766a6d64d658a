package com.miritec.android.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.ui.alerts.OffenderAlert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map overlay of the offenders registered in the area in view, loaded from the server in one
 * page; a tap opens OffenderAlert.
 */
public class OffendersOverlay extends ASyncOverlay<OffendersOverlay.OffenderOverlayItem> {

	/**
	 * Hidden at first: getPageCount is 0, so nothing loads.
	 */
	private boolean shown = false;

	public OffendersOverlay(Drawable marker, Context ctx, SafetyMapView map) {
		super(marker, ctx, map);
	}

	/**
	 * Hiding removes the pins at once; when shown, pins come with the next load.
	 */
	public void show(boolean show) {
		shown = show;
		// Skipped when there are no pins, which avoids a needless populate and redraw.
		if (!show && size() > 0) {
			Iterator<OffenderOverlayItem> it = iterator();
			while (it.hasNext()) {
				// Iterator.remove needs next() to be called first.
				it.next();
				it.remove();
			}
			// No pins are left, so no focused index can hold.
			setLastFocusedIndex(-1);
			populate();
			_map.postInvalidate();
		}
	}

	@Override
	protected int getPageCount() {
		// Hiding the overlay leaves no pages, so no server load runs for it.
		return shown ? 1 : 0;
	}

	@Override
	protected List<OffenderOverlayItem> lookupPage(int page, float centerLat, float centerLon, float spanLat, float spanLon) {
		List<OffenderOverlayItem> items = new ArrayList<OffenderOverlayItem>();
		// No shown check here: a page is only asked for while getPageCount is 1.
		for (Offender offender : LoadOffenders.getOffenderListForCenter(_ctx, centerLat, centerLon, spanLat, spanLon)) {
			items.add(new OffenderOverlayItem(offender));
		}
		return items;
	}

	/**
	 * An offender's pin; equal to another pin of the same offender.
	 */
	public static class OffenderOverlayItem extends AlertableOverlayItem {
		final Offender offender;

		public OffenderOverlayItem(Offender offender) {
			super(offender.getPoint(), offender.getPersonInfo().fullName, offender.getAddress());
			this.offender = offender;
		}

		@Override
		public boolean doOnTap(Activity ctx) {
			Intent i = new Intent(ctx, OffenderAlert.class);
			i.putExtra(OffenderAlert.EXTRA_OFFENDER, offender);
			ctx.startActivity(i);
			return true;
		}

		@Override
		public String getUID() {
			return offender._uid;
		}

		@Override
		public boolean equals(Object o) {
			// Pins are equal by the offender's _uid, so one offender from two loads counts once;
			// hashCode matches.
			return o instanceof OffenderOverlayItem && getUID().equals(((OffenderOverlayItem) o).getUID());
		}

		@Override
		public int hashCode() {
			return getUID().hashCode();
		}
	}
}
