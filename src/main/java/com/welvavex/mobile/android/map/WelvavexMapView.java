package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomButtonsController;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.map.overlays.GraticuleOverlay;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayLogSearch;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.lang.reflect.Field;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The app's map: tiles of the app's map types through the map cache, and overlays for the
 * trip's tracks and points, the guide trip, the current waypoint, a region rectangle, map layers
 * and a graticule. Each setup*Overlay(show, ...) call replaces that overlay, or removes it.
 */
public class WelvavexMapView extends MapView {

	protected Context context;
	protected MapOverlayPOI.OnPOITappedListener onPOITappedListener;
	protected OutdoorsApplication mOutdoorsApplication;
	protected MapOverlayLogSearch overlayMapCacheLoadedPOI;

	private final MapController controller;
	private MapOverlayTrip tripOverlay, routeOverlay, guideTrackOverlay;
	private MapOverlayPOI poiOverlay, guidePoiOverlay;
	private MapOverlayWaypoint waypointOverlay;
	private GraticuleOverlay graticuleOverlay;
	private TilesOverlay layerOverlay;
	private final MapOverlayClipRect clipRect;
	private Runnable afterLayout;

	/** Redraws the position and waypoint when a fix arrives. */
	private final LocationListener gpsListener = new LocationListener() {
		public void positionChanged(GpsFixData position) {
			if (waypointOverlay != null)
				invalidate();
		}

		public void gpsStatusChange(int status, long nextAvailability) {
		}
	};

	public WelvavexMapView(Context context, AttributeSet attrs) {
		super(context, 256, new DefaultResourceProxyImpl(context), MapPackManager.createTileProvider(context, defaultType(context)), null, attrs);
		this.context = context;
		mOutdoorsApplication = (OutdoorsApplication) context.getApplicationContext();
		if (context instanceof MapOverlayPOI.OnPOITappedListener)
			onPOITappedListener = (MapOverlayPOI.OnPOITappedListener) context;
		controller = new MapController(this);
		clipRect = new MapOverlayClipRect(context);
	}

	private static WelvavexMapType defaultType(Context context) {
		OutdoorsApplication app = (OutdoorsApplication) context.getApplicationContext();
		return app.getAvailableMapTypes().get(app.getDefaultMapTypeIndex());
	}

	@Override
	public MapController getController() {
		return controller;
	}

	/** Shows the map type at this index of the application's map types (the first if out of range). */
	public void setMapType(int mapTypeIndex) {
		List<WelvavexMapType> types = mOutdoorsApplication.getAvailableMapTypes();
		setTileSource(types.get(mapTypeIndex >= 0 && mapTypeIndex < types.size() ? mapTypeIndex : 0));
	}

	/** Pads the zoom buttons; -1 keeps a side's padding. */
	public void setZoomControllerPadding(int left, int top, int right, int bottom) {
		try {
			Field f = MapView.class.getDeclaredField("mZoomController");
			f.setAccessible(true);
			View v = ((ZoomButtonsController) f.get(this)).getZoomControls();
			if (v != null)
				v.setPadding(left < 0 ? v.getPaddingLeft() : left, top < 0 ? v.getPaddingTop() : top,
						right < 0 ? v.getPaddingRight() : right, bottom < 0 ? v.getPaddingBottom() : bottom);
		} catch (Exception e) {
			Debug.debugWrite("WelvavexMapView: no zoom controls to pad: " + e);
		}
	}

	public MapOverlayClipRect getOverlayClipRect() {
		return clipRect;
	}

	/** Removes old (detached), then adds fresh when show; returns what is shown now. */
	private <T extends Overlay> T swap(T old, T fresh, boolean show) {
		if (old != null) {
			getOverlays().remove(old);
			old.onDetach(this);
		}
		if (show)
			getOverlays().add(fresh);
		invalidate();
		return show ? fresh : null;
	}

	private MapOverlayPOI swapPoi(MapOverlayPOI old, MapOverlayPOI fresh, boolean show, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		fresh.setMapView(this);
		fresh.setTrip(trip);
		fresh.setOnPOITappedListener(listener != null ? listener : onPOITappedListener);
		return swap(old, fresh, show);
	}

	public void setupClipRectOverlay(boolean show) {
		getOverlays().remove(clipRect);
		if (show)
			getOverlays().add(clipRect);
		invalidate();
	}

	/** The trip's tracks; color null = default. */
	public void setupTripOverlay(boolean show, Trip trip, Integer color) {
		tripOverlay = swap(tripOverlay, new MapOverlayTrip(context, trip, color != null ? color : Color.RED, false), show && trip != null);
	}

	/** A line through the trip's points in their order; color null = default. */
	public void setupRouteOverlay(boolean show, Trip trip, Integer color) {
		routeOverlay = swap(routeOverlay, new MapOverlayTrip(context, trip, color != null ? color : Color.MAGENTA, true), show && trip != null);
	}

	/** The points of the given trip (null: none), with the app's POI overlay. */
	public void setupPoiOverlay(boolean show, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		setupMapCacheLoadedPOIOverlay(show && trip != null, trip);
		if (overlayMapCacheLoadedPOI != null)
			overlayMapCacheLoadedPOI.setOnPOITappedListener(listener != null ? listener : onPOITappedListener);
	}

	public void setupPoiOverlay(MapOverlayPOI overlay, boolean show, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		poiOverlay = swapPoi(poiOverlay, overlay, show && trip != null, listener, trip);
	}

	/** The guide trip's points and tracks. */
	public void setupGuidePoiOverlay(MapOverlayPOI overlay, boolean show, MapOverlayPOI.OnPOITappedListener listener, Trip trip) {
		guideTrackOverlay = swap(guideTrackOverlay, new MapOverlayTrip(context, trip, Color.rgb(255, 140, 0), false), show && trip != null);
		guidePoiOverlay = swapPoi(guidePoiOverlay, overlay, show && trip != null, listener, trip);
	}

	public void setupMapCacheLoadedPOIOverlay(boolean show, Trip mapCacheLoadedTrip) {
		MapOverlayLogSearch fresh = overlayMapCacheLoadedPOI != null ? overlayMapCacheLoadedPOI : new MapOverlayLogSearch(context, mapCacheLoadedTrip, true);
		overlayMapCacheLoadedPOI = (MapOverlayLogSearch) swapPoi(overlayMapCacheLoadedPOI, fresh, show, null, mapCacheLoadedTrip);
	}

	/** The current position and the line to the current waypoint. */
	public void setupWaypointOverlay(boolean show) {
		waypointOverlay = swap(waypointOverlay, new MapOverlayWaypoint(context), show);
	}

	public void setupGraticuleOverlay(boolean show) {
		graticuleOverlay = swap(graticuleOverlay, new GraticuleOverlay(context), show);
	}

	/** A tile layer (e.g. public lands) drawn over the map; null or !show removes it. */
	public void setupLayerOverlay(WelvavexMapType layer, boolean show) {
		if (layerOverlay != null) {
			getOverlays().remove(layerOverlay);
			layerOverlay.onDetach(this);
			layerOverlay = null;
		}
		if (show && layer != null) {
			MapTileProviderBase provider = MapPackManager.createTileProvider(context, layer);
			provider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(this));
			layerOverlay = new TilesOverlay(provider, context);
			layerOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
			layerOverlay.setLoadingLineColor(Color.TRANSPARENT);
			getOverlays().add(0, layerOverlay);
		}
		invalidate();
	}

	/** Ids of the recording and the guide trip; null when there is neither. */
	public int[] getIdsOfCurrentAndGuideTrips() {
		Trip current = mOutdoorsApplication.getRecordingTrip();
		Trip guide = mOutdoorsApplication.guideTrip();
		if (current == null && guide == null)
			return null;
		if (current == null || guide == null)
			return new int[] { (current != null ? current : guide).getId() };
		return new int[] { current.getId(), guide.getId() };
	}

	/** Centres the map on the trip and, when zoom is set, shows it whole (a single point or a line with no span across at a close zoom). */
	public void zoomToTripExtent(Trip trip, boolean zoom) {
		GeoRegion extents = trip.getExtents();
		if (extents == null)
			return;
		BoundingBoxE6 box = new BoundingBoxE6(extents.getNorthBoundary(), extents.getEastBoundary(), extents.getSouthBoundary(), extents.getWestBoundary());
		if (zoom && (box.getLatitudeSpanE6() <= 10 || box.getLongitudeSpanE6() <= 10))
			controller.setZoom(15);
		else if (zoom)
			controller.zoomToSpan(box); // waits for the map's size (MapController)
		controller.setCenter(box.getCenter());
	}

	/** Runs the task once the map has a size. */
	void afterLayout(Runnable task) {
		afterLayout = task;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (afterLayout != null && getWidth() > 0 && getHeight() > 0) {
			post(afterLayout);
			afterLayout = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocationManager.addListener(gpsListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		LocationManager.removeListener(gpsListener);
		super.onDetachedFromWindow();
	}
}
