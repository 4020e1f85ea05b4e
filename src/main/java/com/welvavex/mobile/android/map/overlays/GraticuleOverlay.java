/*
 * Draws a red latitude/longitude grid over an osmdroid map, with a coordinate label beside each
 * line. Each draw call picks a grid spacing in degrees from the zoom level and converts the
 * screen's top-left corner to a geographic point. It snaps that point to the grid, then walks east
 * drawing vertical longitude lines at a cached pixel spacing. It then walks south drawing
 * horizontal latitude lines until it passes the screen bottom. Labels come from GeodeticCoordinate
 * in the format set in ConfigurationManager, split into parts at a "@@" separator, and the pixel
 * spacing and last zoom level carry over between draw calls.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.android.gps.LeapLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GraticuleOverlay extends Overlay {

	/**
	 * Grid spacing in degrees, indexed directly by zoom level, so zoom levels 0 through 25 have an
	 * entry; at zoom 10 the lines are half a degree apart.
	 */
	private static double[] coordinateDeltas = {45, 45, 45, 30.0, 30.0, 15.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 0.1, 0.05, 0.02, 0.01, 0.005, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001};
	/**
	 * The value -1 marks the spacing as not yet measured, which forces a measurement on the first
	 * draw.
	 */
	private int mSpaceBetweenLongitudeLinesInPixels = -1; // space between
														// longitude lines in
														// pixels
	private int lastZoomLevel = 0;
	Paint mPaintLine = new Paint();
	Paint mPaintText;
	
	public GraticuleOverlay(Context context) {
		super(context);
		mPaintLine.setAntiAlias(true);
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeCap(Paint.Cap.ROUND);
		mPaintLine.setStrokeJoin(Paint.Join.ROUND);
		mPaintLine.setStrokeWidth(2);
		mPaintLine.setColor(Color.RED);
		mPaintLine.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setStrokeWidth(1);
		mPaintText.setColor(Color.RED);
		mPaintText.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
		mPaintText.setTextSize(12);
		mPaintText.setTypeface(Typeface.DEFAULT);
	}
	
	@Override
	protected void draw(Canvas canvas, MapView osmv, boolean shadow) {
		Rect viewPort = new Rect();
		MapView.Projection pj = osmv.getProjection();
		
		Rect screenRect = pj.getScreenRect();
		
		final int zoomLevel = pj.getZoomLevel();
		

		final double coordinateDelta = coordinateDeltas[zoomLevel];

		final int mWorldSize_2 = TileSystem.MapSize(zoomLevel) / 2;

		viewPort.set(pj.getScreenRect());
		// Moving the rectangle by half the world size turns its centre-origin coordinates into the
		// top-left-origin pixel coordinates that TileSystem.PixelXYToLatLong takes.
		viewPort.offset(mWorldSize_2, mWorldSize_2);

		// The latitude and longitude of this corner are the starting values for both the longitude
		// walk and the latitude walk.
		GeoPoint topLeftPoint = TileSystem.PixelXYToLatLong(viewPort.left, viewPort.top, zoomLevel, null);

		final double topLeftPointLatDegree = topLeftPoint.getLatitudeE6() / 1E6;
		final double topLeftPointLonDegree = topLeftPoint.getLongitudeE6() / 1E6;

		// Longitude lines are drawn with an identity matrix, shifted only by the canvas translation
		float[] mMatrixValues = new float[9];
		Matrix mMatrix = new Matrix();
		canvas.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);
		Matrix cMatrix = new Matrix();

		// longitude
		double gridLon = topLeftPointLonDegree - (topLeftPointLonDegree % coordinateDelta);
		
		// find leftmost longitude line of grid
		while (gridLon < topLeftPointLonDegree) {
			// With a corner longitude of 13.37 and spacing 0.5, the remainder step gives 13.0 and
			// this loop raises it to 13.5, the first line at or right of the corner; for -13.37
			// Java's % returns -0.37, giving -13.0, which is already right of the corner, so the
			// loop does not run.
			gridLon += coordinateDelta;
		}

		GeoPoint firstGeoPoint = new GeoPoint(topLeftPointLatDegree, gridLon);
		// Only the x of this point is used, and it is then advanced by the cached spacing instead
		// of projecting each line again.
		Point firstpoint = pj.toMapPixels(firstGeoPoint, null);
		
			// In Mercator, x is linear in longitude, so the spacing depends only on the zoom level
			// and is re-measured only on the first draw or after a zoom change.
			if (mSpaceBetweenLongitudeLinesInPixels == -1
					|| lastZoomLevel != pj.getZoomLevel()) {
				// Measure one grid distance east of the prime meridian, so the second point never
				// passes the 180 degree meridian, where the projection clamps it
				GeoPoint nextGeoPoint = new GeoPoint(topLeftPointLatDegree, coordinateDelta);
				Point nextPoint = pj.toMapPixels(nextGeoPoint, null);
				mSpaceBetweenLongitudeLinesInPixels = nextPoint.x - pj.toMapPixels(new GeoPoint(topLeftPointLatDegree, 0), null).x;
			}

			lastZoomLevel = pj.getZoomLevel();

			// draw longitude lines
			for (int i = 0; firstpoint.x <= screenRect.right; i++) {
				// The save/restore pair around setMatrix brings the map's matrix back for the
				// label drawn next, and the translation is added to the line's ends by hand.
				canvas.save();
				canvas.setMatrix(cMatrix);
				canvas.drawLine(firstpoint.x + mMatrixValues[Matrix.MTRANS_X], screenRect.top + mMatrixValues[Matrix.MTRANS_Y], firstpoint.x
						+ mMatrixValues[Matrix.MTRANS_X], screenRect.bottom + mMatrixValues[Matrix.MTRANS_Y], mPaintLine);
				canvas.restore();

				

				// Draw text for longitude
				canvas.save();
				// The label sits 7 pixels right of the line and 200 pixels above the screen
				// bottom, and is rotated 90 degrees to run along the line.
				canvas.translate(7 + firstpoint.x, screenRect.bottom - 200);
				canvas.rotate(90);
				
				// The label's longitude is the first grid longitude plus i spacings, not a value
				// read back from the pixel position, so it stays in step with the x advanced
				// below.
				GeodeticCoordinate coord = new GeodeticCoordinate(0, gridLon + (coordinateDelta * i));
				String[] format =  getFormattedLocationString(coord);
				String coordText = null;
				// A two-part or a three-part result both carry the longitude second; any other
				// part count draws no label.
				if (format.length == 2)
					coordText = format[1];
				else if (format.length == 3)
					coordText = format[1];
				
				if (coordText != null)
					canvas.drawText(coordText, 0,0, mPaintText);
				canvas.restore();

				// The loop ends on the first line whose x lies beyond the right edge of the
				// screen.
				firstpoint.x += mSpaceBetweenLongitudeLinesInPixels;
			}

		// latitude
		double gridLat = topLeftPointLatDegree - (topLeftPointLatDegree % coordinateDelta);

		// find topmost latitude line of grid
		while (gridLat > topLeftPointLatDegree) {
			// At a corner latitude of 52.37 with spacing 0.5, the remainder step gives 52.0, which
			// already lies below the corner, so this loop does not run and the first line is at
			// 52.0.
			gridLat -= coordinateDelta;
		}

		// draw lines from left side to right side...
		while (true) {
			GeoPoint geoPoint = new GeoPoint(gridLat, topLeftPointLonDegree);
			Point point = pj.toMapPixels(geoPoint, null);

			// Break loop when end is reached or latitude is at south pole
			if (point.y > screenRect.bottom || gridLat == -90)
				break;

			canvas.drawLine(screenRect.left, point.y, screenRect.right, point.y, mPaintLine);

			GeodeticCoordinate coord = new GeodeticCoordinate(gridLat, 0);
			String[] format =  getFormattedLocationString(coord);
			String coordText = null;
			// The latitude is the first of two parts or the third of three.
			if (format.length == 2)
				coordText = format[0];
			else if (format.length == 3)
				coordText = format[2];
			
			if (coordText != null)
				canvas.drawText(coordText, screenRect.right - 65, point.y - 7, mPaintText);

			// next line
			gridLat -= coordinateDelta;
		}
	}
	
	private String[] getFormattedLocationString(GeodeticCoordinate coord) {
		// Any stored format other than 0, 1, 2, 3 or 5 falls back to 0.
		int locationFormat = (int)ConfigurationManager.locationFormat.get();
		if(locationFormat != 0 && locationFormat != 1 &&
				locationFormat != 2 && locationFormat != 3 &&
				locationFormat != 5)
			locationFormat = 0;
		boolean isLeap = LocationManager.getActiveLocationManager() instanceof LeapLocationManager;
		// formatLocation joins its parts with "@@", so the split yields the parts that the callers
		// pick labels from by count.
		return coord.formatLocation("@@", locationFormat, isLeap).split("@@");
	}
}
