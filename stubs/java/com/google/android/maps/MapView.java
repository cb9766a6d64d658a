// Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no package serves;
// written from this app's callers. It draws no map tiles: a plain background, then its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map in the Web Mercator projection: the world is 256 pixels square at zoom level 0 and doubles
 * with each level. It keeps a centre and a zoom level, draws its overlays in list order, pans
 * with a drag and hands a tap to its overlays. Child views whose LayoutParams carry a GeoPoint
 * are placed at that point. A new map shows the whole world: centre 0,0 at zoom level 1.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	/** Land grey, where the tiles would be. */
	private static final int BACKGROUND_COLOR = 0xFFE5E3DF;
	private static final double EQUATOR_METERS = 40075016.686;
	private static final double MAX_LATITUDE = 85.05112878;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GestureDetector gestures;
	private ZoomControls zoomControls;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * A map made in code. The key is not used: this stand-in loads no tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	/**
	 * Any context is accepted here. Google Maps' MapView throws when its context is not a
	 * MapActivity.
	 */
	private void init(Context context) {
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The centre moves by the finger's travel, so the map follows the finger.
				moveTo(projection.fromPixels(Math.round(getWidth() / 2f + distanceX),
						Math.round(getHeight() / 2f + distanceY)));
				return true;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The overlays, drawn in list order: the last one is on top and is offered touches first.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * The latitude span from the top edge to the bottom edge, in microdegrees.
	 */
	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6()
				- projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/**
	 * The longitude span from the left edge to the right edge, in microdegrees.
	 */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360e6 / worldSize());
	}

	/**
	 * Only remembered: this stand-in has no imagery to switch.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * Shows or removes zoom buttons at the bottom centre of the map.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			// These buttons stay on screen. Google Maps shows its built-in zoom controls when the
			// map is touched and hides them again after a few seconds.
			addView(zoomControls);
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void moveTo(GeoPoint point) {
		center = point;
		changed();
	}

	int zoomTo(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		changed();
		return zoom;
	}

	/**
	 * The view moved: children placed at points are laid out again and everything is redrawn.
	 */
	private void changed() {
		requestLayout();
		invalidate();
	}

	private void tap(int x, int y) {
		GeoPoint point = projection.fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(point, this)) {
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		// All overlays lay down their shadows first, then all draw themselves.
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, true);
		}
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
		// Child views (balloons, zoom buttons) are drawn over the overlays.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			int alignment = Gravity.TOP | Gravity.LEFT;
			if (child == zoomControls) {
				x = width / 2;
				y = height;
				alignment = LayoutParams.BOTTOM_CENTER;
			} else if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point p = projection.toPixels(params.point, null);
				x = p.x;
				y = p.y;
				alignment = params.alignment;
			}
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL: x -= w / 2; break;
				case Gravity.RIGHT: x -= w; break;
			}
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL: y -= h / 2; break;
				case Gravity.BOTTOM: y -= h; break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/**
	 * Web Mercator around the map's current centre, which sits at the middle of the view.
	 */
	private class MercatorProjection implements Projection {

		public Point toPixels(GeoPoint in, Point out) {
			double size = worldSize();
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in, size) - worldX(center, size) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in, size) - worldY(center, size) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center, size) + x - getWidth() / 2.0;
			double wy = worldY(center, size) + y - getHeight() / 2.0;
			double lon = wx / size * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize());
		}
	}

	/**
	 * Places a child view at a point on the map: alignment (a Gravity value such as BOTTOM_CENTER)
	 * says which of the view's edges sits at the point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
