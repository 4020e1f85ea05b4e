package com.welvavex.outdoors.cabelas.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.tools.ToolMapActivity;
import com.welvavex.outdoors.cabelas.tools.ToolPickTrip;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public abstract class MapCacheRegionSelectActivity extends ToolMapActivity {

	protected Trip mapCacheLoadedTrip;
	protected static boolean zoomToTrip = false;

	private int mapCacheLoadedtripId = -1;

	protected SeekBar mapPackZoomSlider;
	protected TextView mapPackZoomLevelText;
	protected int mapPackZoomLevel;
	protected TextView mapPackSizeEstimateText;
	protected EditText mapPackTitle;

	private ArrayList<WelvavexMapType> availableMapTypes;
	private String[] availableMapTypesNames;
	private boolean[] selectedMapTypesBooleans;
	private ArrayList<WelvavexMapType> selectedMapTypes;

	/** 
	 * Constructor
	 */
	public MapCacheRegionSelectActivity() {
		availableMapTypes = new ArrayList<WelvavexMapType>();
		selectedMapTypes = new ArrayList<WelvavexMapType>();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_map_cache);
	}

	@Override
	protected int baseLayout() {
		return R.layout.util_base;
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.map_cache_region_select;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		setupMapPackMenu();
	}

	/**
	 * Handles creating the context menu
	 */
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.map_menu_title);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_cache_context, menu);

		// The zoom item is hidden without a trip because zoomToTripExtent does nothing when no
		// trip is loaded.
		if(mapCacheLoadedTrip == null)
		{
			menu.removeItem(R.id.map_menu_zoom);
		}
	}

	/** Load Trip: the picked trip comes back under request 45. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.map_menu_load_trip)
			return super.onContextItemSelected(item);
		startActivityForResult(new Intent(this, ToolPickTrip.class), 45);
		return true;
	}

	/** Help goes through the application's map pack help, whose URL has no space. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != WelvavexBaseActivity.MENU_HELP)
			return super.onOptionsItemSelected(item);
		startActivity(getOutdoorsApplication().getMapPackHelpIntent());
		return true;
	}


	/**
	 * Called by super (ToolMapActivity) when a broadcast is received.
	 * @param context
	 * @param action
	 * @param intent
	 */
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if("BROADCAST_TRIP_UPDATED".equals(action))
		{
			int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			// Reload only when the broadcast is for the loaded trip and its timestamp has changed;
			// an unchanged timestamp means this copy is current.
			if(mapCacheLoadedTrip != null && mapCacheLoadedTrip.getId() == tripId)
			{
				if(updateTime != mapCacheLoadedTrip.getUpdateTimestamp())
				{
					// Trip was updated, so refresh the trip.
					refreshTrip();
				}
			}
		}
	}

	/**
	 * This method is added as a way for subclasses of this activity to override 
	 * certain local variables that should be updated on preference initialization.
	 */
	@Override
	protected void initPrefs() {
		super.initPrefs();
		// The clip rectangle must be shown because its corners define both the size estimate and
		// the downloaded region.
		showClipRect = true;
	}

	/**
	 * Override method in super to make sure we take into consideration only the trip 
	 * that we have selected. 
	 * @param showPOIWayPoint
	 */
	@Override
	protected void setupPoiOverlay(boolean showPOIWayPoint) {
		// Passing the loaded trip limits the overlay to that trip; it is null when none is loaded.
		mapView.setupPoiOverlay(showPOIWayPoint, null, mapCacheLoadedTrip);
	}

	/**
	 * Override method in super to make sure we take into consideration only the trip 
	 * that we have selected. 
	 * @param showPOIWayPoint
	 */
	@Override
	protected void setupTripOverlay(boolean showPOIWayPoint) {
		mapView.setupTripOverlay(showPOIWayPoint, mapCacheLoadedTrip, null);
	}

	/**
	 * Make sure we take into consideration only the trip 
	 * that we have selected. 
	 * @param showRoutes
	 */
	protected void setupRoutesOverlay(boolean showRoutes) {
		mapView.setupRouteOverlay(showRoutes, mapCacheLoadedTrip, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 45:
			{
				if(resultCode == 2)
				{
					restoreZoomLevel = true;
					Bundle extras = data.getExtras();
					if(extras != null)
					{
						mapCacheLoadedtripId = extras.getInt("tripId");
						zoomToTrip = true;
						refreshTrip();
					}
				}
				break;
			}
			default:
				// We didn't know this result, let super handle it.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// -- Activity events --

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");

		// -1 means no trip was passed, and the map then restores its saved view.
		mapCacheLoadedtripId = getIntent().getExtras().getInt("tripId", -1);
		if(mapCacheLoadedtripId != -1)
		{
			// zoomToTrip is static and read once by restoreMapViewState, which clears it after
			// zooming.
			zoomToTrip = true;
			refreshTrip();
		}
	}

	/**
	 * Override this to keep from trying to restore the view based on saved preferences
	 */
	@Override
	public void restoreMapViewState()
	{
		// This is a one-shot switch: one zoom to the trip, then normal restores resume.
		if(zoomToTrip == false)
		{
			super.restoreMapViewState();
		}
		else
		{
			zoomToTripExtent();
			zoomToTrip = false;
		}
	}

	/**
	 * If we have a trip id selected, get the trip represented by it.
	 */
	protected void refreshTrip()
	{
		if(mapCacheLoadedtripId != -1)
		{
			// The old trip stays locked while the reference is replaced. The unlock must go
			// through lockedTrip, because by then mapCacheLoadedTrip refers to the new object.
			if(mapCacheLoadedTrip != null)
			{
				// Need to get a write lock since we're replacing this trip.
				Trip lockedTrip = null;
				mapCacheLoadedTrip.writeLock();
				try{
					// Keep the reference that holds the write lock.
					lockedTrip = mapCacheLoadedTrip;
					// Load trip, assign to the mapCacheTrip object;
					mapCacheLoadedTrip = TripManager.getInstance().getFullTrip(mapCacheLoadedtripId);
				}
				finally{
					// Release Write Lock
					lockedTrip.writeUnlock();
				}

			}
			else{
				// No Read/Write lock needed since this is an initial load, no where else references it
				// Load trip, assign to the mapCacheTrip object;
				mapCacheLoadedTrip = TripManager.getInstance().getFullTrip(mapCacheLoadedtripId);
			}
			// Loading a trip replaces whatever title the user typed with the trip name.
			mapPackTitle.setText(mapCacheLoadedTrip.getName());
			updateLayerConfiguration();
			zoomToTripExtent();
		}
	}

	/**
	 * Zoom to an extent encapsulating all the selected trip elements
	 * for our mapCacheTrip.
	 */
	public void zoomToTripExtent()
	{
		if(mapCacheLoadedTrip != null)
			mapView.zoomToTripExtent(mapCacheLoadedTrip, true);	
	}

	/**
	 * Set up the map pack menu / screen
	 */
	protected void setupMapPackMenu(){

		// Both arrays get one slot more than the map type count because one overlay is appended
		// after the loop; after the loop, index equals that count, which is the last slot.
		availableMapTypesNames = new String[getOutdoorsApplication().getAvailableMapTypes().size()+1]; // max number of map types available
		selectedMapTypesBooleans = new boolean[getOutdoorsApplication().getAvailableMapTypes().size()+1]; // max number of map types available
		int index = 0;
		for(WelvavexMapType t : getOutdoorsApplication().getAvailableMapTypes()) {
			availableMapTypes.add(t);
			availableMapTypesNames[index] = t.getName();
			index++;
		}
		// A special case for downloading the public lands tile set only:
		WelvavexMapType t = getOutdoorsApplication().getAvailableMapOverlays().get(2);
		availableMapTypes.add(t);
		availableMapTypesNames[index] = t.getName();

		// add first map type by default
		selectedMapTypes.add(availableMapTypes.get(0));
		selectedMapTypesBooleans[0] = true;

		mapPackZoomSlider = (SeekBar) findViewById(R.id.pack_zoom_slider);
		mapPackZoomLevelText = (TextView) findViewById(R.id.pack_zoom_level);
		mapPackSizeEstimateText = (TextView) findViewById(R.id.pack_size);
		mapPackTitle = (EditText) findViewById(R.id.pack_title);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int zoomPref = sp.getInt(this.getString(R.string.pref_map_cache_default_min_zoom), 14);
		// The slider starts at the minimum zoom level 2
		mapPackZoomSlider.setProgress(zoomPref - 2);

		updateMapPackParameters();
		mapPackZoomSlider.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch (SeekBar seekBar){
					}
					public void onStopTrackingTouch (SeekBar seekBar){
					}
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
						updateMapPackParameters();
					}
				}
				);

		// Moving or resizing the region changes the tile count, so the estimate is redone.
		mapView.getOverlayClipRect().setClipRectUpdateListener(
				new MapOverlayClipRect.ClipRectUpdateListener()
				{
					public void clipRectUpdated(GeoPoint[] fourCorners){
						updateMapPackSizeEstimate();
					}
				}
				);
	}

	/**
	 * Show map types select dialog.
	 */
	public void showMapTypeSelect()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.map_types)
		.setMultiChoiceItems(availableMapTypesNames, selectedMapTypesBooleans,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick (DialogInterface dialog, int which, boolean isChecked){
						if(isChecked)
						{
							selectedMapTypes.add(availableMapTypes.get(which));
							selectedMapTypesBooleans[which] = true;
						}
						else
						{
							// Removal is by object, so this relies on each type appearing once in
							// the list.
							selectedMapTypes.remove(availableMapTypes.get(which));
							selectedMapTypesBooleans[which] = false;
						}
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						updateMapPackParameters();
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	protected void updateMapPackParameters(){

		// The value 2 marks "no type seen yet", and the loop keeps the lowest max server zoom of
		// the selected types. For example, types at 19 and 16 give 16, so the slider max is 14.
		// With nothing selected it stays 2, and the slider max is 0.
		int packMaxZoom = 2;
		for(WelvavexMapType t : selectedMapTypes) {
			if(packMaxZoom == 2) {
				packMaxZoom = t.getMaxServerZoom();
			} else {
				packMaxZoom = Math.min(packMaxZoom, t.getMaxServerZoom());
			}
		}

		// The max is set before the progress is read because SeekBar clamps the progress to a
		// lower max. For example, a progress of 12 with a new max of 10 gives zoom 12, not 14.
		mapPackZoomSlider.setMax(packMaxZoom - 2);
		// The slider progress is offset by the minimum zoom of 2, so a progress of 12 means zoom
		// 14.
		mapPackZoomLevel = mapPackZoomSlider.getProgress() + 2;
		mapPackZoomLevelText.setText(Integer.toString(mapPackZoomLevel));

		updateMapPackSizeEstimate();
	}

	/**
	 * Update the map pack size estimate
	 */
	protected void updateMapPackSizeEstimate(){

		long mapPackSizeEstimate = 0;
		Long tileSize;
		int tileCount = 0;

		GeoPoint[] cornerPoints = mapView.getOverlayClipRect().getCornerPoints();
		if(cornerPoints != null)
		{
			// Without corner points, tileCount stays 0 and the estimate shows zero.
			tileCount = TileSystem.getQuadKeysForBounds(MapPackManager.geoPointsToRegion(cornerPoints), this.mapPackZoomLevel, null);
		}

		for(WelvavexMapType t : selectedMapTypes) {
			tileSize = MapPackManager.tileSizes.get(t.getId());
			// Each selected type adds its own copy of every tile. For example, 500 tiles at 20,000
			// bytes for two types gives 20,000,000 bytes.
			mapPackSizeEstimate += tileCount * tileSize;
		}
		mapPackSizeEstimateText.setText(Formatter.formatShortFileSize(this, mapPackSizeEstimate));
	}

	public void mapPackTypeClicked(View sender)
	{
		showMapTypeSelect();
	}

	public void mapPackDoneClicked(View sender)
	{
		// The title is checked before the types, so only the first problem is reported.
		if( mapPackTitle.getText().length() == 0)
		{
			showToast(R.string.error_map_pack_name);
		}
		else if( selectedMapTypes.size() == 0)
		{
			showToast(R.string.error_map_pack_types);
		}
		else
		{
			// The request runs off the UI thread. Every type gets the same range, from 2 up to the
			// chosen level.
			new Thread()
			{
				public void run()
				{
					char[] mapTypes = new char[selectedMapTypes.size()];
					int[] minZoomLevels = new int[selectedMapTypes.size()];
					int[] maxZoomLevels = new int[selectedMapTypes.size()];

					int i=0;

					for(WelvavexMapType t : selectedMapTypes) {
						mapTypes[i] = t.getId();
						minZoomLevels[i] = 2;
						maxZoomLevels[i] = mapPackZoomLevel;
						i++;
					}
					getOutdoorsApplication().getMapPackManager().getMapPack(
							mapPackTitle.getText().toString(), 
							-1, // newly created map pack, no id yet.
							mapView.getOverlayClipRect().getCornerPoints(), 
							mapTypes, 
							minZoomLevels, 
							maxZoomLevels);

				}
			}.start();

			// Save zoom level:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			// This level becomes the starting slider position at the next setupMapPackMenu.
			editor.putInt(this.getString(R.string.pref_map_cache_default_min_zoom),mapPackZoomLevel);
			editor.commit();

			InputMethodManager inputManager =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// Keyboard is gone!
			inputManager.hideSoftInputFromWindow(
					/* the window's token, which holds with or without a focused view */getWindow().getDecorView().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS
					);

			// Return to the maps page:
			Intent intent = new Intent(this, this.getOutdoorsApplication().getMobileMapsActivityClass());
			startActivity(intent);
			finish();

		}
	}
}
