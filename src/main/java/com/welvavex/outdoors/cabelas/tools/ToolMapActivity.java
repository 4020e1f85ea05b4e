package com.welvavex.outdoors.cabelas.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * The map screen: the chosen map type and layers with the recording trip, its points, the guide
 * trip, the current waypoint and optional graticule. Tapping a point opens the popup menu
 * (dialog 22). The map's centre and zoom are kept across visits.
 */
public class ToolMapActivity extends ToolBaseActivity {

	private static final String PREF_LAT = "map_center_lat_e6", PREF_LON = "map_center_lon_e6", PREF_ZOOM = "map_zoom";
	private static final int MENU_MAP_TYPE = 2;

	protected WelvavexMapView mapView;
	protected SharedPreferences mPrefs;
	protected boolean showClipRect;
	/** Whether restoreMapViewState also restores the saved zoom level. */
	protected boolean restoreZoomLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPrefs();
		setupViews();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_menu_title);
	}

	@Override
	protected String getToolName() {
		return getString(R.string.map_menu_title);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.tool_map;
	}

	protected void initPrefs() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showClipRect = false;
		restoreZoomLevel = true;
	}

	protected void setupViews() {
		mapView = (WelvavexMapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		registerForContextMenu(mapView);
		mapView.setupClipRectOverlay(showClipRect);
		updateLayerConfiguration();
	}

	protected void updateLayerConfiguration() {
		updateLayerConfiguration(R.string.pref_overlay_public_land, R.string.pref_map_type);
	}

	/**
	 * Applies the map type (int pref mapStylePrefId), the public-lands layer (boolean pref
	 * layerPrefId), the trips and the graticule preference.
	 */
	protected void updateLayerConfiguration(int layerPrefId, int mapStylePrefId) {
		mapView.setMapType(mPrefs.getInt(getString(mapStylePrefId), getOutdoorsApplication().getDefaultMapTypeIndex()));
		mapView.setupLayerOverlay(getOutdoorsApplication().getAvailableMapOverlays().get(2), mPrefs.getBoolean(getString(layerPrefId), false));
		updateViews();
		mapView.setupWaypointOverlay(true);
		mapView.setupGraticuleOverlay(mPrefs.getBoolean(getString(R.string.pref_map_show_graticule), false));
	}

	/** The trip overlays follow the recording trip: made, recorded into or marked while the map is open. */
	@Override
	protected void updateViews() {
		setupTripOverlay(true);
		setupRoutesOverlay(false);
		setupPoiOverlay(true);
		setupGuidePoiOverlay(true);
	}

	@Override
	protected void updateTrip() {
		updateViews();
	}

	protected void setupTripOverlay(boolean show) {
		mapView.setupTripOverlay(show, getOutdoorsApplication().getRecordingTrip(), null);
	}

	protected void setupRoutesOverlay(boolean show) {
		mapView.setupRouteOverlay(show, getOutdoorsApplication().getRecordingTrip(), null);
	}

	protected void setupPoiOverlay(boolean show) {
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		mapView.setupPoiOverlay(new MapOverlayPOI(this, trip, false), show, null, trip);
	}

	protected void setupGuidePoiOverlay(boolean show) {
		Trip guide = getOutdoorsApplication().guideTrip();
		mapView.setupGuidePoiOverlay(new MapOverlayPOI(this, guide, true), show, null, guide);
	}

	public void zoomToTripExtent() {
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		if (trip != null)
			mapView.zoomToTripExtent(trip, true);
	}

	/** Restores the saved centre (and zoom); without a saved view, shows the recording trip. */
	public void restoreMapViewState() {
		if (mPrefs.contains(PREF_LAT)) {
			if (restoreZoomLevel)
				mapView.getController().setZoom(mPrefs.getInt(PREF_ZOOM, 14));
			mapView.getController().setCenter(new GeoPoint(mPrefs.getInt(PREF_LAT, 0), mPrefs.getInt(PREF_LON, 0)));
		}
		else if (getOutdoorsApplication().getRecordingTrip() != null) {
			zoomToTrip(getOutdoorsApplication().getRecordingTrip(), mapView.getController());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLayerConfiguration();
		// Posted so the map has its size when it zooms.
		mapView.post(new Runnable() {
			public void run() {
				restoreMapViewState();
			}
		});
	}

	@Override
	public void onPause() {
		GeoPoint center = (GeoPoint) mapView.getMapCenter();
		mPrefs.edit().putInt(PREF_LAT, center.getLatitudeE6()).putInt(PREF_LON, center.getLongitudeE6())
				.putInt(PREF_ZOOM, mapView.getZoomLevel()).commit();
		super.onPause();
	}

	/** Map Type, then a check item for each layer that the map reads; a layer's item id is its preference key. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_MAP_TYPE, Menu.NONE, R.string.map_type);
		addLayerItem(menu, R.string.pref_overlay_public_land, getOutdoorsApplication().getAvailableMapOverlays().get(2).getName(), false);
		addLayerItem(menu, R.string.pref_map_show_graticule, getString(R.string.graticule), false);
		if (isFishApp())
			addLayerItem(menu, R.string.pref_log_search_enabled, getString(R.string.log_search), true);
		return true;
	}

	private void addLayerItem(Menu menu, int prefId, String title, boolean byDefault) {
		menu.add(Menu.NONE, prefId, Menu.NONE, title).setCheckable(true).setChecked(mPrefs.getBoolean(getString(prefId), byDefault));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_MAP_TYPE) {
			List<WelvavexMapType> types = getOutdoorsApplication().getAvailableMapTypes();
			String[] names = new String[types.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = types.get(i).getName();
			new AlertDialog.Builder(this).setTitle(R.string.map_type)
				.setSingleChoiceItems(names, mPrefs.getInt(getString(R.string.pref_map_type), getOutdoorsApplication().getDefaultMapTypeIndex()), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mPrefs.edit().putInt(getString(R.string.pref_map_type), which).commit();
						updateLayerConfiguration();
						dialog.dismiss();
					}
				}).show();
		} else if (item.isCheckable()) {
			item.setChecked(!item.isChecked());
			mPrefs.edit().putBoolean(getString(item.getItemId()), item.isChecked()).commit();
			updateLayerConfiguration();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/** Long press on the map: zoom to the recording trip (when there is one), go to. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.map_menu_title);
		getMenuInflater().inflate(R.menu.map_context, menu);
		if (getOutdoorsApplication().getRecordingTrip() == null)
			menu.removeItem(R.id.map_menu_zoom);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map_menu_zoom) {
			zoomToTripExtent();
			return true;
		}
		if (item.getItemId() == R.id.map_menu_goto) {
			gotoRequest();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** A tapped point also becomes the active point, which the media and edit dialogs show. */
	@Override
	public void onPOITapped(PointOfInterest poi) {
		setActivePoi(poi, getOutdoorsApplication().getRecordingTrip(), null);
		super.onPOITapped(poi);
	}

	@Override
	protected PointOfInterest getCurrentPOI() {
		return popupPOI;
	}
}
