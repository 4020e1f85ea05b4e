/*
 * Keeps a north-west and a south-east corner in E6 degrees and draws them as a translucent red
 * rectangle with a handle circle at the south-east corner. The first draw places the corners from
 * the view's size; after that only touch events change them. Each change goes to the listener as
 * four corners, so a listener hears of the rectangle only once it has been drawn.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A region rectangle on the map. It first covers the middle of the screen; dragging inside it
 * moves it, dragging its lower right corner resizes it.
 */
public class MapOverlayClipRect extends Overlay {

	public interface ClipRectUpdateListener {
		void clipRectUpdated(GeoPoint[] fourCorners);
	}

	/**
	 * The mode is chosen at ACTION_DOWN, kept through every move and cleared by any other action.
	 */
	private static final int NONE = 0, MOVE = 1, RESIZE = 2;

	private GeoPoint northWest, southEast;
	private ClipRectUpdateListener listener;
	private int mode = NONE;
	/**
	 * The geo point of the previous consumed event; MOVE shifts both corners by the difference
	 * from it, so the rectangle follows the finger in degrees.
	 */
	private IGeoPoint last;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapOverlayClipRect(Context context) {
		super(context);
		paint.setStrokeWidth(3 * mScale);
	}

	public void setClipRectUpdateListener(ClipRectUpdateListener listener) {
		this.listener = listener;
	}

	/** North-west, north-east, south-east and south-west corners; null until the rectangle exists. */
	public GeoPoint[] getCornerPoints() {
		if (northWest == null)
			return null;
		// The two stored corners give the other two: north-east takes the north-west latitude with
		// the south-east longitude, and south-west the reverse.
		return new GeoPoint[] { northWest, new GeoPoint(northWest.getLatitudeE6(), southEast.getLongitudeE6()),
				southEast, new GeoPoint(southEast.getLatitudeE6(), northWest.getLongitudeE6()) };
	}

	private void updated() {
		if (listener != null)
			listener.clipRectUpdated(getCornerPoints());
	}

	@Override
	protected void draw(Canvas canvas, MapView mv, boolean shadow) {
		if (shadow)
			return;
		MapView.Projection pj = mv.getProjection();
		if (northWest == null) {
			int w = mv.getWidth(), h = mv.getHeight();
			// For a 1000 by 800 view the corners start at pixels (200, 160) and (800, 640), the
			// middle three fifths of each side.
			northWest = (GeoPoint) pj.fromPixels(w / 5, h / 5);
			southEast = (GeoPoint) pj.fromPixels(w * 4 / 5, h * 4 / 5);
			updated();
		}
		Point a = pj.toMapPixels(northWest, null), b = pj.toMapPixels(southEast, null);
		Rect r = new Rect(a.x, a.y, b.x, b.y);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(40, 255, 0, 0));
		canvas.drawRect(r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		canvas.drawRect(r, paint);
		canvas.drawCircle(b.x, b.y, 10 * mScale, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv) {
		// Before the first draw there is no rectangle, so touches pass through to the map.
		if (northWest == null)
			return false;
		MapView.Projection pj = mv.getProjection();
		IGeoPoint g = pj.fromPixels((int) e.getX(), (int) e.getY());
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// All three in map pixels.
			Point t = pj.fromMapPixels((int) e.getX(), (int) e.getY(), null);
			Point a = pj.toMapPixels(northWest, null), b = pj.toMapPixels(southEast, null);
			// On a screen with scale 2 this is 48 pixels each way around the handle.
			int slop = (int) (24 * mScale);
			// The handle is tested first, so a press near it resizes even though that press also
			// lies inside the rectangle.
			if (Math.abs(t.x - b.x) < slop && Math.abs(t.y - b.y) < slop)
				mode = RESIZE;
			else if (t.x > a.x && t.x < b.x && t.y > a.y && t.y < b.y)
				mode = MOVE;
			else
				return false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A resize that would put the corner north or west of the north-west corner is
			// dropped, but the event is still consumed, redrawn and reported.
			if (mode == RESIZE && g.getLatitudeE6() < northWest.getLatitudeE6() && g.getLongitudeE6() > northWest.getLongitudeE6()) {
				southEast = new GeoPoint(g.getLatitudeE6(), g.getLongitudeE6());
			}
			else if (mode == MOVE) {
				int dLat = g.getLatitudeE6() - last.getLatitudeE6(), dLon = g.getLongitudeE6() - last.getLongitudeE6();
				northWest = new GeoPoint(northWest.getLatitudeE6() + dLat, northWest.getLongitudeE6() + dLon);
				southEast = new GeoPoint(southEast.getLatitudeE6() + dLat, southEast.getLongitudeE6() + dLon);
			}
			else if (mode == NONE)
				return false;
			mv.invalidate();
			updated();
			break;
		// Up or cancel ends the gesture; with no gesture active the event is left to the map.
		default:
			if (mode == NONE)
				return false;
			mode = NONE;
		}
		// Also set on ACTION_DOWN, so the first move is measured from the press point.
		last = g;
		return true;
	}
}
