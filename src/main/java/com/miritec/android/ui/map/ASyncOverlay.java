/*
 * Keeps a map overlay of up to 100 tappable items fetched page by page in the background for the
 * area the map currently shows. updatePins cancels any running lookup and starts an ASyncLoadTask.
 * That task reads the map center and half-spans on the UI thread, then calls the subclass's
 * lookupPage for each page until getPageCount is reached or the task is cancelled. Each page is
 * merged into allItems on the UI thread and the map is redrawn, and after an uncancelled run any
 * registered SyncCompleteListener is told. Items are drawn only above zoom level 12, and a tap is
 * handed to the tapped item.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ASyncOverlay<Item extends AlertableOverlayItem> extends ItemizedOverlay<Item> {

	private static final String LOG_TAG = "ASyncOverlay";
	protected SafetyMapView _map = null;
	protected BaseMapActivity _ctx = null;
	private Drawable _marker;

	/**
	 * Backing list read by size, createItem and iterator; addItems replaces it with a new list
	 * once it grows past 100 entries.
	 */
	private List<Item> allItems = new ArrayList<Item>();

	public ASyncOverlay(Drawable marker, Context ctx, SafetyMapView map) {
		super(boundCenterBottom(marker));
		_marker = marker;
		_ctx = (BaseMapActivity) ctx;
		_map = map;
		// Field initializers have already run, so the list is empty here and populate leaves the
		// base overlay with no items and no focus.
		setLastFocusedIndex(-1);
		populate();
	}

	public int size() {
		return allItems.size();
	}

	public Iterator<Item> iterator() {
		return allItems.iterator();
	}

	protected abstract int getPageCount();

	protected abstract List<Item> lookupPage(int page, float centerLat, float centerLon, float spanLat, float spanLon);

	private ASyncLoadTask lookup_task = null;

	/**
	 * cancelUpdate nulls lookup_task unless cancel throws, so a fresh task normally starts on
	 * every call.
	 */
	public void updatePins() {
		cancelUpdate();
		if( lookup_task==null || lookup_task.getStatus() != AsyncTask.Status.RUNNING ) {
			lookup_task = new ASyncLoadTask();
			lookup_task.execute();
		}
	}
	public void cancelUpdate() {
		if( lookup_task != null ) {
			try {
				lookup_task.cancel(true);
				lookup_task = null;
			} catch( Exception ex ) {
				Log.d(LOG_TAG, "cancelUpdate exception ", ex);
			}
		}
	}

	public class ASyncLoadTask extends AsyncTask<Void, List<Item>, Void> {
		private float centerLat;
		private float centerLon;
		private float spanLat;
		private float spanLon;

		protected void  onPreExecute  () {
			// Map coordinates are in microdegrees, so dividing by 1E6 gives degrees: 37774900
			// becomes 37.7749.
			centerLat = (float)(_map.getMapCenter().getLatitudeE6() / 1E6);
			centerLon = (float)(_map.getMapCenter().getLongitudeE6() / 1E6);
			// Spans are halved so lookupPage gets the distance from the center to each edge: a
			// latitude span of 20000 microdegrees gives 0.01.
			spanLat = (float)(_map.getLatitudeSpan() / 2 / 1E6);
			spanLon = (float)(_map.getLongitudeSpan() / 2 / 1E6);
		}

		protected Void doInBackground(Void... notused) {
			// getPageCount is re-read before each page, and the loop itself notices a cancel only
			// between pages.
			for( int page_idx=0; page_idx < getPageCount() && !isCancelled(); page_idx++) {
				List<Item> page = lookupPage(page_idx, centerLat, centerLon, spanLat, spanLon);
				// This call runs on the worker thread, which is why onProgressUpdate posts its
				// work to the UI thread itself.
				onProgressUpdate(page);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final List<Item>... values) {
			// Pages that arrive after the activity has begun finishing are dropped.
			if( !_ctx.isFinishing() ) {
				_ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each call passes exactly one page, so only the first argument is read.
						addItems(values[0]);
						setLastFocusedIndex(-1);
						_map.postInvalidate();
					}
				});
			}
		}

		protected void onPostExecute(Void result) {
			if( !isCancelled() && syncCompleteListener != null )
				syncCompleteListener.syncComplete();
		}
	}

	public void draw(Canvas canvas, MapView map, boolean shadow) {
		// Nothing is drawn when the list is empty or at zoom 12 and below, and false is passed so
		// shadows are never drawn.
		if( allItems.size() > 0 && map.getZoomLevel() > 12 ) {
			super.draw(canvas, map, false);
			boundCenterBottom(_marker);
		}
	}

	@Override
	protected Item createItem(int i) {
		return allItems.get(i);
	}

	@Override
	protected boolean onTap(int i) {
		boolean handled = false;
		// A stale index past the list end is ignored; otherwise any map selection is cleared
		// before the item handles the tap.
		if (i < allItems.size()) {
			_map.setSelected(null);
			AlertableOverlayItem item = allItems.get(i);
			if (item != null) {
				item.doOnTap(_ctx);
				handled = true;
			}
		}

		return handled;
	}

	public void addItems(List<Item> mItems) {
		// contains relies on the item's equals, so repeats are skipped and first-arrival order is
		// kept.
		for(Item i : mItems) {
			if( !allItems.contains(i) )
				allItems.add(i);
		}
		// Only the 100 most recently added items are kept: with 130 items, subList(30, 130) keeps
		// indexes 30 to 129.
		if( allItems.size() > 100 )
			allItems = new ArrayList<Item>(allItems.subList(allItems.size()-100, allItems.size()));
		setLastFocusedIndex(-1);
		populate();
	}

	public interface SyncCompleteListener {
		public void syncComplete();
	}
	private SyncCompleteListener syncCompleteListener;
	public void setOnSyncComplete(SyncCompleteListener l) {
		syncCompleteListener = l;
	}

}
