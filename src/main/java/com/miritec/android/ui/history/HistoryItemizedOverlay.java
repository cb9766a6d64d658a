package com.miritec.android.ui.history;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The numbered history pins of HistoryActivity; a tap centres the map on that record and shows
 * its details.
 */
public class HistoryItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private final HistoryActivity activity;
    private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

    public HistoryItemizedOverlay(Drawable defaultMarker, HistoryActivity activity) {
        // boundCenterBottom puts each marker's bottom centre on its pin's point.
        super(boundCenterBottom(defaultMarker));
        this.activity = activity;
        // Populated once with the empty list, so the overlay holds a valid state before any pins
        // arrive.
        populate();
    }

    /**
     * Replaces the pins with the given items, in list order.
     */
    public void addOverlays(ArrayList<OverlayItem> overlays) {
        // The list is kept as given, not copied, and index i of it is pin i.
        items = overlays;
        // The old focused index may lie past the end of the new list, so focus is cleared before
        // populate.
        setLastFocusedIndex(-1);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected boolean onTap(int index) {
        // Passes the pin's list position.
        activity.centerLocation(index);
        return true;
    }
}
