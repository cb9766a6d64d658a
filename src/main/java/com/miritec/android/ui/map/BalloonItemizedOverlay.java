package com.miritec.android.ui.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon (BalloonOverlayView) above the tapped item. The balloon is
 * a child view of the map, placed with its bottom centre on the item's point.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private BalloonOverlayView balloonView;
	/**
	 * Read only when the balloon is first made; a later setBalloonBottomOffset does not move a
	 * balloon that already exists.
	 */
	private int balloonBottomOffset = 0;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * How far (in pixels) the balloon sits above the item's point, so it clears the marker.
	 */
	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	@Override
	protected boolean onTap(int index) {
		showBalloonView(index);
		// The tap is handled here, so it goes no further.
		return true;
	}

	/**
	 * Shows the balloon for the item at index, over the item's point.
	 */
	public void showBalloonView(int index) {
		Item item = getItem(index);
		// One balloon view is made lazily and reused for every item.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), balloonBottomOffset);
		}
		// Every item shown must be a FamilyOverlayItem, or the cast throws ClassCastException.
		balloonView.setData((FamilyOverlayItem) item);

		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		// A view can have one parent, so the balloon is added to the map only once; after that
		// only its position changes.
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		// Made visible every time, as getBalloonView treats a balloon that is not visible as none.
		balloonView.setVisibility(View.VISIBLE);
	}

	/**
	 * The balloon while it shows; null when none has been shown or it has been hidden.
	 */
	public BalloonOverlayView getBalloonView() {
		if (balloonView == null || balloonView.getVisibility() != View.VISIBLE) {
			return null;
		}
		return balloonView;
	}
}
