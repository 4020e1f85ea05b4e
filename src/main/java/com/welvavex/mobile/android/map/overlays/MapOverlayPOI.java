package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * The shared POI overlay: draws a trip's points with the markers the application chooses. An
 * application adds its own point types, icons and visibility preferences through the hooks.
 */
public class MapOverlayPOI extends Overlay {

	public interface OnPOITappedListener {
		void onPOITapped(PointOfInterest poi);
	}

	/** App-specific point subtypes are above this one (8 = trophy). */
	private static final int LAST_STANDARD_SUBTYPE = 8;

	protected Context mContext;
	protected Trip trip;
	protected boolean guideTrip;
	protected boolean logSearchEnabled;
	protected WelvavexMapView mapView;
	private OnPOITappedListener onPOITappedListener;
	private boolean iconsReady;

	public MapOverlayPOI(Context context, Trip trip, boolean isGuideTrip) {
		super(context);
		mContext = context;
		this.trip = trip;
		this.guideTrip = isGuideTrip;
	}

	/** Without a listener of its own, a tap goes to the map's screen when that listens (as the map's own overlays do). */
	public void setMapView(WelvavexMapView mapView) {
		this.mapView = mapView;
		if (onPOITappedListener == null && mapView.getContext() instanceof OnPOITappedListener)
			onPOITappedListener = (OnPOITappedListener) mapView.getContext();
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public void setOnPOITappedListener(OnPOITappedListener listener) {
		onPOITappedListener = listener;
	}

	protected void initNonStandardPoiIcons(Context context, boolean guideTrip, boolean logSearchEnabled) {
	}

	/** The icon of an app-specific point, or null when it is not one or its type is hidden. */
	protected Drawable determineAppSpecificPoiIcon(PointOfInterest poi) {
		return null;
	}

	protected void setupOrUpdatePrefsForAppSpecificPois(SharedPreferences prefs) {
	}

	/** The app-specific subtypes the log search includes. */
	protected ArrayList<Integer> setupOrUpdateLogSearchFiltersForAppSpecificPois() {
		return new ArrayList<Integer>();
	}

	/** The points to show. */
	protected List<PointOfInterest> getPois() {
		ArrayList<PointOfInterest> pois = new ArrayList<PointOfInterest>();
		if (trip != null)
			for (Object o : trip.getPoints())
				pois.add((PointOfInterest) o);
		return pois;
	}

	/** The marker of a point, or null when it is hidden. */
	private Drawable iconFor(PointOfInterest poi) {
		Drawable icon = determineAppSpecificPoiIcon(poi);
		if (icon != null || poi.getSubType() > LAST_STANDARD_SUBTYPE)
			return icon;
		String mediaType = poi.getMedia() != null ? poi.getMedia().getType() : null;
		int res = ((OutdoorsApplication) mContext.getApplicationContext()).getMarkerResourceIdByPoiSubtype(poi.getSubType(), mediaType);
		return res != 0 ? mContext.getResources().getDrawable(res) : null;
	}

	@Override
	protected void draw(Canvas canvas, MapView mv, boolean shadow) {
		if (shadow)
			return;
		if (!iconsReady) {
			initNonStandardPoiIcons(mContext, guideTrip, logSearchEnabled);
			iconsReady = true;
		}
		setupOrUpdatePrefsForAppSpecificPois(PreferenceManager.getDefaultSharedPreferences(mContext));
		MapView.Projection pj = mv.getProjection();
		Point p = new Point();
		for (PointOfInterest poi : getPois()) {
			Drawable icon = iconFor(poi);
			if (icon == null)
				continue;
			pj.toMapPixels(new GeoPoint(poi.getLatitude(), poi.getLongitude()), p);
			int w = icon.getIntrinsicWidth() / 2, h = icon.getIntrinsicHeight();
			icon.setBounds(p.x - w, p.y - h, p.x + w, p.y);
			icon.draw(canvas);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mv) {
		if (onPOITappedListener == null)
			return false;
		MapView.Projection pj = mv.getProjection();
		Point touch = pj.fromMapPixels((int) e.getX(), (int) e.getY(), null);
		Point p = new Point();
		int slop = (int) (24 * mScale);
		for (PointOfInterest poi : getPois()) {
			if (iconFor(poi) == null)
				continue;
			pj.toMapPixels(new GeoPoint(poi.getLatitude(), poi.getLongitude()), p);
			// The marker stands above its point.
			if (Math.abs(touch.x - p.x) <= slop && touch.y <= p.y + slop / 2 && touch.y >= p.y - 2 * slop) {
				onPOITappedListener.onPOITapped(poi);
				return true;
			}
		}
		return false;
	}
}
