package com.welvavex.mobile.android.map;

import org.osmdroid.views.MapView;

/**
 * osmdroid's MapController with a zoom to the deepest level.
 */
public class MapController extends org.osmdroid.views.MapController {

	public MapController(MapView mapView) {
		super(mapView);
	}

	public void zoomToMaxLevelAnimated() {
		setZoom(mMapView.getMaxZoomLevel());
	}
}
