/*
 * Turns a trip's positions into GeoPoints and strokes each group as one Path, four scaled pixels
 * wide in the given color. In route mode the single group is the trip's points in list order;
 * otherwise each track forms its own group, so separate tracks are never joined.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws a trip's tracks as lines or, as a route, one line through its points in their order.
 */
public class MapOverlayTrip extends Overlay {

	private Trip trip;
	private final boolean route;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapOverlayTrip(Context context, Trip trip, int color, boolean route) {
		super(context);
		this.trip = trip;
		this.route = route;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * mScale);
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	@Override
	protected void draw(Canvas canvas, MapView mv, boolean shadow) {
		// A null trip draws nothing until setTrip gives one.
		if (shadow || trip == null)
			return;
		MapView.Projection pj = mv.getProjection();
		if (route) {
			ArrayList<GeoPoint> line = new ArrayList<GeoPoint>();
			for (Object o : trip.getPoints())
				line.add(new GeoPoint(((PointOfInterest) o).getLatitude(), ((PointOfInterest) o).getLongitude()));
			drawLine(canvas, pj, line);
			return;
		}
		for (Object t : trip.getTracks()) {
			ArrayList<GeoPoint> line = new ArrayList<GeoPoint>();
			for (Object o : ((Track) t).getPositions()) {
				GpsPosition pos = (GpsPosition) o;
				// Positions without position data are skipped, so the line runs straight between
				// the fixes on either side of them.
				if (pos.hasPositionData())
					line.add(new GeoPoint(pos.getGpsFixData().getLatitude(), pos.getGpsFixData().getLongitude()));
			}
			drawLine(canvas, pj, line);
		}
	}

	private void drawLine(Canvas canvas, MapView.Projection pj, ArrayList<GeoPoint> line) {
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < line.size(); i++) {
			pj.toMapPixels(line.get(i), p);
			// The first point starts the path and each later one extends it; an empty list strokes
			// nothing, and one point gives a path with no segment.
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, paint);
	}
}
