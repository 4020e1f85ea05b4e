/*
 * On each draw, reads the fast fix from the active location manager and asks the hosting activity
 * for its current waypoint. It then draws a blue line between the two, a circle of radius 8 scaled
 * pixels at the position and 6 at the waypoint. Either end may be missing, and then only the other
 * is drawn. Nothing is cached, so each redraw shows the latest fix and waypoint.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Shows the current position and, while navigating, a line from it to the current waypoint.
 */
public class MapOverlayWaypoint extends Overlay {

	private final Context context;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapOverlayWaypoint(Context context) {
		super(context);
		this.context = context;
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(3 * mScale);
	}

	/**
	 * Only a TrackingBaseActivity host yields a waypoint; a GeodeticCoordinate or a
	 * PointOfInterest gives its position, and any other value or null gives none.
	 */
	private GeoPoint waypoint() {
		if (!(context instanceof TrackingBaseActivity))
			return null;
		Object wp = ((TrackingBaseActivity) context).getCurrentWaypoint();
		if (wp instanceof GeodeticCoordinate)
			return new GeoPoint(((GeodeticCoordinate) wp).getLatitude(), ((GeodeticCoordinate) wp).getLongitude());
		if (wp instanceof PointOfInterest)
			return new GeoPoint(((PointOfInterest) wp).getLatitude(), ((PointOfInterest) wp).getLongitude());
		return null;
	}

	@Override
	protected void draw(Canvas canvas, MapView mv, boolean shadow) {
		LocationManager lm = LocationManager.getActiveLocationManager();
		GpsFixData fix = lm != null ? lm.getFastFixPosition() : null;
		GeoPoint target = waypoint();
		// The shadow pass and the case with neither end return before any projection work.
		if (shadow || (fix == null && target == null))
			return;
		MapView.Projection pj = mv.getProjection();
		Point here = fix != null ? pj.toMapPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), null) : null;
		Point there = target != null ? pj.toMapPixels(target, null) : null;
		// The line is drawn first so the circles sit over its ends.
		if (here != null && there != null)
			canvas.drawLine(here.x, here.y, there.x, there.y, paint);
		if (there != null)
			canvas.drawCircle(there.x, there.y, 6 * mScale, paint);
		if (here != null)
			canvas.drawCircle(here.x, here.y, 8 * mScale, paint);
	}
}
