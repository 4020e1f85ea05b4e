package com.welvavex.mobile.android.map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

/**
 * osmdroid's MapController with a zoom to the deepest level; a zoom to a span waits for the
 * map's first layout (osmdroid needs the map's size for it).
 */
public class MapController extends org.osmdroid.views.MapController {

	public MapController(MapView mapView) {
		super(mapView);
	}

	public void zoomToMaxLevelAnimated() {
		setZoom(mMapView.getMaxZoomLevel());
	}

	/** A centre set while a zoom to a span waits; set again after that zoom (a centre set at zoom 0 is too coarse). */
	private IGeoPoint pendingCenter;
	private boolean spanPending;

	@Override
	public void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
		if (mMapView.getWidth() > 0 && mMapView.getHeight() > 0)
			super.zoomToSpan(latSpanE6, lonSpanE6);
		else {
			spanPending = true;
			((WelvavexMapView) mMapView).afterLayout(new Runnable() {
				public void run() {
					spanPending = false;
					zoomToSpan(latSpanE6, lonSpanE6);
					if (pendingCenter != null)
						setCenter(pendingCenter);
					pendingCenter = null;
				}
			});
		}
	}

	@Override
	public void setCenter(IGeoPoint point) {
		if (spanPending)
			pendingCenter = point;
		super.setCenter(point);
	}
}
