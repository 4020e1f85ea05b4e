/*
 * Shows the trip that is currently being recorded, either as a list of collapsible detail sections
 * or as a map, and lets the user edit, delete, sync and open its points, tracks and media. Each
 * onResume takes the recording trip from the application, rebuilds the views and registers with
 * TripSyncService. Sync callbacks then refresh the screen on the UI thread until onPause
 * unregisters. Row action bars set activePoi or currentTrack and then open an edit activity or a
 * confirmation dialog. Its request code comes back to onActivityResult, which changes the trip,
 * saves it through TripManager, bumps the stored revision, may start a sync and rebuilds the
 * details. The media dialog can download a point's media through GetMedia, storing it either as a
 * YouTube id or as a new MediaStore entry.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.dialogs.DialogTripEdit;
import com.welvavex.mobile.android.fragment.TripMediaFragment;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.dialogs.DialogTrackEdit;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * ActiveTrip tool
 */
public class ToolActiveTripActivity extends ToolBaseActivity implements IMediaViewer {
	/**
	 * Cap on downloaded media that updateMediaDetails hands to TripMediaFragment. It is read
	 * through getMaxMediaToDownload, so a subclass can change the limit by overriding that getter.
	 */
	private static final int MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;

	/***************************/
	/* start of member section */
	/***************************/
	/** views */
	protected WelvavexMapView mapView;
	/**
	 * Container that updateDetails empties and refills on every rebuild. If the layout has no view
	 * with this id, it stays null and no detail sections are built.
	 */
	private ViewGroup detailsContent;
	/**
	 * Scroll wrapper around the details, shown and hidden opposite to mapView by selectedDetails
	 * and selectedMap.
	 */
	private ScrollView detailsScroll;
	/**
	 * Looked up in setupViews. updateViews toggles the same view by its id through
	 * setViewVisibility rather than through this field.
	 */
	protected View noTripView;

	/** overlays */
	protected MapOverlayTrip mapOverlayTrip;
	protected MapOverlayPOI mapOverlayPoi;
	protected MapOverlayWaypoint waypointOverlay;

	/** to use for backing up state */
	private Track currentTrack;

	/**
	 * Id of the single item that onCreateOptionsMenu adds; onOptionsItemSelected matches on it.
	 */
	private static final int MENU_SYNC = Menu.FIRST + 1;
	/**
	 * When true, each edit in onActivityResult whose item already has a server id (not -1) starts
	 * a sync at once. It is protected so subclasses can turn it on.
	 */
	protected boolean forceSyncingUponTripChanged = false;

	/**
	 * One instance per activity, created in onCreate, so the same object is registered in onResume
	 * and removed in onPause.
	 */
	private CallbackHandler tripUpdateListener;

	/**
	 * the trip we're pointed at
	 */
	protected Trip trip;

	@Override
	protected String getViewTitle() {
		return this.getString(R.string.active_trip);
	}

	@Override
	protected String getToolName() {
		return "ActiveTrip";
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.tool_trip;
	}

	/**
	 * Unlike updateTrip, this leaves trip untouched when no trip is active, so the field keeps
	 * whatever it held before (null on the first call).
	 */
	protected void setupTrip() {
		if (getCabelasApplication().tripActive()) {
			trip = getCabelasApplication().getRecordingTrip();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here rather than in onResume so the register and remove calls always pass the
		// same object.
		tripUpdateListener = new TripUpdateListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must run before setupViews and updateViews, because updateViews chooses between the trip
		// content and the no-trip view by whether trip is null.
		setupTrip();
		setupViews();
		updateViews();
		// Registered last, so a sync callback can only arrive once the views have been set up for
		// this resume.
		TripSyncService.registerListener(tripUpdateListener);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so no sync callback tries to redraw a paused activity.
		TripSyncService.removeListner(tripUpdateListener);
		super.onPause();
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_view;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// -1 stands for "no track selected"; onRestoreInstanceState skips the track lookup for
		// negative ids.
		outState.putInt("trackId", (currentTrack == null ? -1 : currentTrack.getId()));
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		// Restore runs before onResume, so the trip has to be loaded here before the saved track
		// id can be matched against its tracks.
		setupTrip();
		// Bundle.getInt returns 0 when the key is absent, which the check below treats as a real
		// track id.
		int trackId = state.getInt("trackId");
		// No trip is set up once the recording trip has ended.
		if (trackId >= 0 && trip != null) {
			// Linear search by id. If no track matches, currentTrack stays as it was, so the edit
			// and delete handlers that read it find null after recreation.
			for (Object track : trip.getTracks()) {
				if (((Track)track).getId() == trackId) {
					currentTrack = (Track)track;
					break;
				}
			}
		}

		super.onRestoreInstanceState(state);
	}

	/**
	 * Setup class member views
	 */
	protected void setupViews() {
		// setupViews runs on every onResume, so these lookups are repeated each time; the views
		// themselves come from R.layout.tool_trip, supplied through toolViewLayout.
		detailsContent = (ViewGroup) findViewById(R.id.tool_trip_details_content);
		detailsScroll = (ScrollView) findViewById(R.id.tool_trip_details_scroll);
		noTripView = findViewById(R.id.no_trip_view);
		// The base class's side buttons are hidden on this screen, so leftClicked below is not
		// reachable through leftButton while it stays invisible.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setVisibility(View.INVISIBLE);

		// Empty hook at the end of setupViews, giving subclasses a place to configure their
		// toolbar after the view fields are set.
		setupToolbar();
	}

	protected void setupToolbar() {
	}

	/**
	 * Called at the start of every updateViews. Here it hides the view-type radio group and the
	 * map pack button; a subclass can override it to show them.
	 */
	protected void setupTypeTabs() {
		setViewVisibility(R.id.view_type, View.GONE);
		setViewVisibility(R.id.map_pack_button, View.GONE);
	}
	@Override
	protected void updateViews() {
		setupTypeTabs();
		// With no recording trip, only the no-trip view is shown and none of the detail or map
		// building below runs.
		if (trip == null) {
			setViewVisibility(R.id.trip_content, View.GONE);
			setViewVisibility(R.id.no_trip_view, View.VISIBLE);
		} else {
			setViewVisibility(R.id.trip_content, View.VISIBLE);
			setViewVisibility(R.id.no_trip_view, View.GONE);

			// Only reached with a non-null trip, which every detail builder dereferences without
			// checking.
			updateBothViews();
		}
	}

	@Override
	protected void updateTrip() {
		// Unlike setupTrip, this clears trip when recording has stopped, so the next updateViews
		// switches to the no-trip view.
		if (getCabelasApplication().tripActive()) {
			trip = getCabelasApplication().getRecordingTrip();
		} else {
			trip = null;
		}

		updateViews();
	}

	/**
	 * Silently ignores ids that are missing from the current layout, so layouts without tabs or a
	 * map pack button work with the same calls.
	 */
	private void setViewVisibility(int viewId, int visibility) {
		View v = findViewById(viewId);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * The details are rebuilt even when the map is showing, so switching back later needs no
	 * rebuild. Then the checked radio button decides which view is visible; if neither button is
	 * checked, visibility is left as it is.
	 */
	private void updateBothViews() {
		updateDetails();

		RadioGroup group = (RadioGroup) findViewById(R.id.view_type);

		int id = group.getCheckedRadioButtonId();
		if (id == R.id.details_button) {
			selectedDetails(null);
		} else if (id == R.id.map_button) {
			selectedMap(null);
		}
	}

	public void createMapPack(View sender) {
		// Requires a non-null trip; the map cache tool is opened for this trip's id.
		getOutdoorsApplication().openMapCacheTool(this, trip.getId());
	}

	@Override
	public void leftClicked(View sender) {
		// Dialog id 7 is not handled by onCreateDialog here, so it falls through to the base
		// class.
		showDialog(7);
	}

	public void selectedDetails(View sender) {
		// The map is built or refreshed even though it is about to be hidden, so its overlays are
		// already current when the user switches to it.
		updateMap();

		if (mapView != null)
			mapView.setVisibility(View.GONE);
		if (detailsScroll != null)
			detailsScroll.setVisibility(View.VISIBLE);
	}

	public void selectedMap(View sender) {
		// Details are hidden before the map is updated and shown, so the two views are never
		// visible together.
		if (detailsScroll != null)
			detailsScroll.setVisibility(View.GONE);

		updateMap();

		if (mapView != null)
			mapView.setVisibility(View.VISIBLE);
	}

	/**
	 * The first call builds the map: zoom controls, context menu, map type from preferences,
	 * overlays, then a zoom to fit the trip. Later calls only rebuild the overlays and redraw.
	 * mapView survives across resumes, so the zoom-to-trip happens once per activity instance.
	 */
	private void setupMapView() {
		// update overlays if we've already got one
		if (mapView != null) {
			setupMapViewOverlays();
			mapView.invalidate();
		} else {
			mapView = (WelvavexMapView) findViewById(R.id.map_view);
			mapView.setBuiltInZoomControls(true);
			mapView.setMultiTouchControls(true);
			// to move the zoom controls up a little bit
			mapView.setZoomControllerPadding(-1, -1,
												-1, getResources().getDimensionPixelSize(R.dimen.map_zoom_control_bottom_padding));
			// Registering the map for a context menu lets a long press open the menu that the base
			// activity builds.
			this.registerForContextMenu(mapView);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			String prefMapType = getResources().getString(R.string.pref_map_type);
			// The preference key is itself a string resource. When the user never chose a map
			// type, the application's default index is used.
			int mapTypeIndex = prefs.getInt(prefMapType, getOutdoorsApplication().getDefaultMapTypeIndex());
			mapView.setMapType(mapTypeIndex);

			setupMapViewOverlays();
			// Zooming happens only on the first setup, so refreshes after edits or syncs keep the
			// user's current pan and zoom.
			zoomToTrip(trip, mapView.getController());
		}
	}

	/**
	 * Overlays are built from the current trip field, so calling this after trip changes makes the
	 * map show the new trip's track and points.
	 */
	protected void setupMapViewOverlays() {
		mapView.setupTripOverlay(true, trip, null);
		mapView.setupPoiOverlay(true, null, trip);
		mapView.setupWaypointOverlay(true);
	}

	@Override
	protected PointOfInterest getCurrentPOI() {
		return popupPOI;
	}

	private void updateMap() {
		setupMapView();
	}

	/**
	 * Inflates one collapsible section and wires its toggle button to show and hide entry_content.
	 * On, off and current text are all set to the title, so the label does not change when the
	 * button toggles. Each call appends two children to detailsContent: the entry and a 10-pixel
	 * spacer. Entries appear in call order.
	 */
	private LinearLayout addDetailEntry(int detailId, String title) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout) inflater.inflate(detailId, null);

		ToggleButton expandButton = (ToggleButton) detailEntry.findViewById(R.id.entry_title);
		if (expandButton != null) {
			expandButton.setOnClickListener(new ExpandButtonHandler(detailEntry.findViewById(R.id.entry_content)));
			expandButton.setText(title);
			expandButton.setTextOff(title);
			expandButton.setTextOn(title);
		}

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailsContent.addView(detailEntry, layoutParams);

		// The height is 10 raw pixels, not density-scaled, so the gap looks smaller on dense
		// screens.
		ViewGroup.LayoutParams fillerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 10);
		LinearLayout filler = new LinearLayout(this);
		// Colour 0 is ARGB fully transparent, so the spacer only adds a gap.
		filler.setBackgroundColor(0);
		detailsContent.addView(filler, fillerParams);

		return detailEntry;
	}

	private void updateDetails() {
		if (detailsContent != null) {
			// Clearing first stops sections from stacking up on repeated rebuilds. The calls below
			// fix the on-screen order: summary, media, waypoints, blood trail (non-fish app only),
			// then tracks.
			detailsContent.removeAllViewsInLayout();

			updateSummary();
			updateMediaDetails();
			updateWaypointsDetails();
			if (!isFishApp()) {
				updateBloodTrailDetails();
			}
			updateTracksDetails();
		}
	}

	// toggles the visibility of a collapsible detail section
	class ExpandButtonHandler implements View.OnClickListener {

		private View collapsableContent;

		ExpandButtonHandler(View collapsableContent) {
			this.collapsableContent = collapsableContent;
		}

		@Override
		public void onClick(View v) {
			collapsableContent.setVisibility((collapsableContent.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
		}

	}

	/** to be implemented by all children */
	protected void updateCurrentlyViewedTrip() {
	}

	/**
	 * TripSyncService may call back on a background thread, so the refresh is posted to the UI
	 * thread. The callback always returns true whatever the message.
	 */
	private class TripUpdateListener implements CallbackHandler {

		@Override
		public boolean callbackAction(Object object, String message) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Subclasses refresh their trip first, so the updateViews that follows draws
					// the updated data.
					updateCurrentlyViewedTrip();
					updateViews();
				}
			});

			return true;
		}
	}

	/**
	 * Adds the summary section: a trip row with the name shown at 24sp and a quick action button
	 * for the summary action bar, followed by HTML text. The text combines summary, description
	 * and trailhead. Each field is skipped when null or empty, so with no fields the text is
	 * empty. For example, only a description "Elk hunt" gives the bold description label, two
	 * spaces, "Elk hunt" and a line break.
	 */
	private void updateSummary() {
		ViewGroup summaryEntry = addDetailEntry(R.layout.tool_trip_summary, getString(R.string.trip_button_summary));

		ViewGroup summaryContent = (LinearLayout) summaryEntry.findViewById(R.id.title_content);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_item_tripitem, null);
		// The row layout is shared with waypoint and track rows; its separator line is hidden for
		// the summary.
		itemView.findViewById(R.id.line).setVisibility(View.GONE);
		summaryContent.addView(itemView);

		StringBuffer buffer = new StringBuffer(200);
		buffer.append("<h3>").append(getString(R.string.trip_summary_title)).append("</h3>");
		((TextView) itemView.findViewById(R.id.NameView)).setText(trip.getName());
		((TextView) itemView.findViewById(R.id.NameView)).setTextSize(24.0F);
		ImageButton btn = (ImageButton) itemView.findViewById(R.id.QuickActionButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Reads the trip field when clicked, so the action bar uses whatever trip is
				// current at that moment.
				showActionBarForSummary(arg0, trip.getId(), trip);
			}
		});
		TextView summaryView = (TextView) summaryEntry.findViewById(R.id.summary_view);
		StringBuffer summString = new StringBuffer(200);
		String fieldString = trip.getSummary();
		if (fieldString != null && fieldString.length() != 0) {
			summString.append("<b>").append(getString(R.string.summary)).append("</b>").append("  ").append(fieldString).append("<br/>");
		}
		fieldString = trip.getDescription();
		if (fieldString != null && fieldString.length() != 0) {
			summString.append("<b>").append(getString(R.string.description)).append("</b>").append("  ").append(fieldString).append("<br/>");
		}

		fieldString = trip.getTrailHead();
		if (fieldString != null && fieldString.length() != 0) {
			summString.append("<b>").append(getString(R.string.trip_trailhead_label)).append("</b>").append("  ").append(fieldString).append("<br/>");
		}

		summaryView.setText(Html.fromHtml(summString.toString()));
	}

	protected void showActionBarForSummary(final View anchorView, final int tripId, final Trip trip) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForSummary(actionBar, tripId, trip);
		actionBar.show(anchorView);
	}

	/**
	 * The label is null in the fish app, so the action item shows only its icon there. The one
	 * item opens DialogTripEdit, whose result comes back as request 24.
	 */
	private void addActionItemsForSummary(PopupActionBar actionBar, final int tripId, final Trip trip) {
		String itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_edit);
		}
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, itemLabel, new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				Intent intent = new Intent(ToolActiveTripActivity.this, DialogTripEdit.class);
				// The id is read from the activity's trip field at click time rather than from the
				// tripId parameter.
				intent.putExtra("extra_trip_id", ToolActiveTripActivity.this.trip.getId());
				// edit trip
				startActivityForResult(intent, 24);
			}
		});
		actionBar.addActionItem(item);
	}

	/**
	 * The media section is added only when the trip has media. Any earlier TripMediaFragment is
	 * removed by tag in the same transaction, so at most one stays attached across rebuilds. It is
	 * added without a container id; instead it is handed the section's container directly.
	 */
	protected void updateMediaDetails() {
		if (trip.getMediaCount() != 0) {
			ViewGroup mediaEntry = addDetailEntry(R.layout.tool_trip_detail_media, getString(R.string.media));

			LinearLayout mediaContainer = (LinearLayout) mediaEntry.findViewById(R.id.entry_content);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			TripMediaFragment tripMediaFragment = new TripMediaFragment();

			// set any special media fragment parameters we need
			tripMediaFragment.setMediaPerRow(5);
			tripMediaFragment.setMaxInitialMediaDisplayed(10);
			tripMediaFragment.setThumbnailSize("Size48x48");

			Fragment oldFragment = fragmentManager.findFragmentByTag("tripMediaFragment");
			if (oldFragment != null) {
				fragmentTransaction.remove(oldFragment);
			}

			fragmentTransaction.add(tripMediaFragment, "tripMediaFragment");
			// Allowing state loss lets the commit go through even after the activity state has
			// been saved, because updateDetails can run from onActivityResult or a sync callback.
			fragmentTransaction.commitAllowingStateLoss();

			// A commit is only scheduled, not run at once, so these setters run before the
			// fragment is attached and its view is created.
			tripMediaFragment.setMaxDownloadedMediaDisplayed(getMaxMediaToDownload());
			tripMediaFragment.setTrip(trip);
			tripMediaFragment.setMediaContainer(mediaContainer);
		}
	}

	/**
	 * Return the maximum number of "downloaded" media files to display on the
	 * screen
	 */
	protected int getMaxMediaToDownload() {
		return MAX_DOWNLOADED_MEDIA_DISPLAYED;
	}

	/**
	 * IMediaViewer implementation: shows the media position dialog
	 */
	@Override
	public void viewMedia(PointOfInterest poi, int tripId) {
		setActivePoi(poi, null, null);
		showDialog(18);
		tracker.send(new HitBuilders.EventBuilder().setLabel("View Media Position Dialog").build());
	}

	/**
	 * The waypoint section is always added, even when no point qualifies. Only points of type 1
	 * that carry no media get a row; media points and the blood-trail type are listed elsewhere.
	 */
	private void updateWaypointsDetails() {
		ViewGroup waypointsEntry = addDetailEntry(R.layout.trip_detail_item, getString(R.string.waypoints));
		LinearLayout entryLayout = (LinearLayout) waypointsEntry.findViewById(R.id.entry_content);

		int t = 0;
		while (t < trip.getPoints().size()) {
			final PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(t);

			if (point.getType() == 1 && point.getMedia() == null) {
				waypointDetail(entryLayout, point);
			}
			t++;
		}
	}

	/**
	 * Builds one row for a point: a marker icon chosen from the subtype and media type, the name,
	 * and the location with an optional description. The row's quick action button opens the point
	 * action bar.
	 */
	private void waypointDetail(LinearLayout entryLayout, final PointOfInterest poi) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView = inflater.inflate(R.layout.list_item_tripitem, null);

		ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
		icon.setVisibility(View.VISIBLE);

		String mediaType = null;
		if (poi.getMedia() != null) {
			mediaType = poi.getMedia().getType();
		}
		icon.setBackgroundResource(getCabelasApplication().getMarkerResourceIdByPoiSubtype(poi.getSubType(), mediaType));

		// add lat/long info
		String locationString = poi.formatLocationWithCurrentLocationFormat();
		// A null description adds nothing; an empty one still adds a newline, leaving a blank
		// second line.
		String s = (poi.getDescription() == null) ? "" : "\n" + poi.getDescription();

		((TextView) itemView.findViewById(R.id.NameView)).setText(poi.getName());
		((TextView) itemView.findViewById(R.id.InfoView)).setText(locationString + s);
		ImageButton btn = (ImageButton) itemView.findViewById(R.id.QuickActionButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showActionBar(arg0, poi.getId(), poi);
			}
		});

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		entryLayout.addView(itemView, layoutParams);
	}

	private void showActionBar(final View anchorView, final int poiId, final PointOfInterest poi) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForPOIs(actionBar, poiId, poi);
		actionBar.show(anchorView);
	}

	/**
	 * Adds up to four items: view (only for points with media), edit, delete and go-to. Labels are
	 * null in the fish app, so only icons show. Edit and delete set activePoi before acting,
	 * because the result handlers in onActivityResult read that field.
	 */
	private void addActionItemsForPOIs(PopupActionBar actionBar, final int poiId, final PointOfInterest poi) {
		if (poi.getMedia() != null) {
			String itemLabel = null;
			if (!isFishApp()) {
				itemLabel = getString(R.string.action_view);
			}
			ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_view, itemLabel, new ActionBarItem.ItemAction() {
				public void action(PopupActionBar actionBar) {
					Toast.makeText(ToolActiveTripActivity.this, getText(R.string.button_view), Toast.LENGTH_SHORT).show();
					actionBar.dismiss();
				}
			});
			actionBar.addActionItem(item);
		}

		String itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_edit);
		}
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, itemLabel, new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				// The trip is passed along with the point so the edit result (request 17) can save
				// this trip.
				setActivePoi(poi, trip, null);
				launchEditPositionDialog();
			}
		});
		actionBar.addActionItem(item);

		itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_delete);
		}
		ActionBarItem deleteItem = new ActionBarItem(R.drawable.icon_trip_delete, itemLabel, new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				setActivePoi(poi, trip, null);
				// delete point
				showAlertDialog(34, R.string.title_confirm_deletion_point, R.string.action_confirm_deletion_point, R.string.action_delete, R.string.cancel);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(deleteItem);

		itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_goto);
		}
		ActionBarItem gotoItem = new ActionBarItem(R.drawable.icon_point_goto, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				Toast.makeText(ToolActiveTripActivity.this, R.string.wpt_set, Toast.LENGTH_SHORT).show();
				// Makes this point the navigation target; only a toast confirms the change.
				setCurrentWaypointLocation(poi);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(gotoItem);
	}

	protected boolean showGotoPoints() {
		return true;
	}

	/**
	 * Each case acts only when resultCode is 2. Every case works on shared fields (activePoi, trip
	 * or currentTrack) set before the dialog or activity was opened. Codes not listed go to the
	 * base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle;
		switch (requestCode) {
		case 17: // edit point
			if (resultCode == 2 && data.getExtras() != null) {
				String poiName = data.getExtras().getString("extra_name");
				String poiDescription = data.getExtras().getString("extra_desc");
				double poiLat = data.getExtras().getDouble("extra_lat");
				double poiLong = data.getExtras().getDouble("extra_long");

				// Null-aware change test, passed as the setter's flag. Old "Camp" and new null
				// gives true; both null gives false; equal strings give false.
				boolean flag = (poiName != null) ? !poiName.equals(activePoi.getName()) : (activePoi.getName() != null && !activePoi.getName().equals(poiName));
				activePoi.setName(poiName, flag);

				flag = (poiDescription != null) ? !poiDescription.equals(activePoi.getDescription()) : (activePoi.getDescription() != null && !activePoi.getDescription().equals(
						poiDescription));
				activePoi.setDescription(poiDescription, flag);

				// Compared before the setters below store the new position.
				boolean moved = poiLat != activePoi.getLatitude() || poiLong != activePoi.getLongitude();
				flag = (poiLat != activePoi.getLatitude());
				activePoi.setLatitude(poiLat, flag);

				flag = (poiLong != activePoi.getLongitude());
				activePoi.setLongitude(poiLong, flag);

				if (moved) {
					// A moved point's old altitude no longer applies, so it is zeroed and marked
					// unavailable.
					activePoi.setAltitude(0.0F);
					activePoi.setAltitudeAvailable(false);
				}

				// Only points without media have their subtype changed from the dialog; a missing
				// extra_type gives -1.
				if (activePoi.getMedia() == null) {
					int type = data.getExtras().getInt("extra_type", -1);
					flag = (type != activePoi.getSubType());
					activePoi.setSubType(type, flag);
				}

				// Saves the whole trip, then writes its revision number through SQLiteTripManager.
				// The cast requires TripManager's instance to be that class; the same pattern
				// recurs in the cases below.
				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				// Sync starts only when forced and the point already exists on the server; new
				// local points are left for a later sync.
				if (forceSyncingUponTripChanged && activePoi.getServerId() != -1) {
					startSyncingTrips(true);
				}

				updateDetails();
				// Runs after the rebuild so the base class can update the navigation target if it
				// was this point.
				checkUpdateCurrentWaypoint(activePoi);
			}
			break;
		case 24: // edit trip
			if (resultCode == 2 && data.getExtras() != null) {
				String tripName = data.getExtras().getString("extra_name");
				String tripDescription = data.getExtras().getString("extra_description");
				String tripSum = data.getExtras().getString("extra_summary");
				String tripTrailHead = data.getExtras().getString("extra_directions_to_trail_head");

				// Flag is true when the strings differ, except when an empty new value replaces a
				// null one. Old null and new "" gives false; old "A" and new "" gives true. The
				// same rule applies to the three fields below.
				boolean flag = !tripName.equals(trip.getName()) && (tripName.length() != 0 || trip.getName() != null);
				trip.setName(tripName, flag);

				flag = !tripDescription.equals(trip.getDescription()) && (tripDescription.length() != 0 || trip.getDescription() != null);
				trip.setDescription(tripDescription, flag);

				flag = !tripSum.equals(trip.getSummary()) && (tripSum.length() != 0 || trip.getSummary() != null);
				trip.setSummary(tripSum, flag);

				flag = !tripTrailHead.equals(trip.getTrailHead()) && (tripTrailHead.length() != 0 || trip.getTrailHead() != null);
				trip.setTrailHead(tripTrailHead, flag);

				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				if (forceSyncingUponTripChanged && trip.getServerId() != -1) {
					startSyncingTrips(true);
				}

				updateDetails();
			}
			break;
		case 34: // delete point
			if (resultCode == 2) {
				// The point is marked deleted and the trip saved first. Then, if sync is forced
				// and the point has a server id, it is dropped only from the in-memory point list
				// and the sync is started. Otherwise it is removed through removePOI.
				trip.deletePoi(activePoi);
				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				if (forceSyncingUponTripChanged && activePoi.getServerId() != -1) {
					startSyncingTrips(true);
					trip.getPoints().remove(activePoi);
				} else {
					trip.removePOI(activePoi);
				}

				updateDetails();
				// activePoi is copied before cleanActivePoi clears it, so
				// checkForDeletingCurrentWaypoint still receives the deleted point.
				PointOfInterest tempPoi = activePoi;
				cleanActivePoi(false);
				checkForDeletingCurrentWaypoint(tempPoi);
			}
			break;

		case 37: // delete track
			if (resultCode == 2) {
				// Relies on currentTrack having been set by the delete action in
				// addActionItemsForTracks. It is cleared after removal so a stale track is not
				// reused.
				trip.deleteTrack(currentTrack);
				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				if (forceSyncingUponTripChanged && currentTrack.getServerId() != -1) {
					startSyncingTrips(true);
					trip.getTracks().remove(currentTrack);
				} else {
					trip.removeTrack(currentTrack);
				}

				currentTrack = null;
				updateDetails();
			}
			break;
		case 38: // edit track
			if (resultCode == 2) {
				bundle = data.getExtras();
				// currentTrack is set by the edit action before the dialog opens, or restored
				// after recreation by onRestoreInstanceState.
				if (bundle != null && currentTrack != null) {
					String trkName = bundle.getString("trackName");
					String trkDescription = bundle.getString("trackDesc");

					boolean flag = (trkName != null) ? !trkName.equals(currentTrack.getName()) : (currentTrack.getName() != null && !currentTrack.getName().equals(trkName));
					currentTrack.setName(trkName, flag);

					flag = (trkDescription != null) ? !trkDescription.equals(currentTrack.getDescription()) : (currentTrack.getDescription() != null && !currentTrack.getDescription()
							.equals(trkDescription));
					currentTrack.setDescription(trkDescription, flag);

					((SQLiteTripManager) TripManager.getInstance()).updateTrack(currentTrack);

					if (forceSyncingUponTripChanged && currentTrack.getServerId() != -1) {
						startSyncingTrips(true);
					}

					updateDetails();
				}
			}
			break;

		case 53: // mark media as trophy
			if (resultCode == 2) {
				// Subtype 8 marks a trophy (see onPrepareDialog). updateViews is used rather than
				// updateDetails so the map is refreshed as well.
				activePoi.setSubType(8);
				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				if (forceSyncingUponTripChanged && activePoi.getServerId() != -1) {
					startSyncingTrips(true);
				}

				updateViews();
			}
			break;
		case 56: // unmark media as trophy
			if (resultCode == 2) {
				// -1 clears the trophy subtype, which also makes the dialog offer "trophy" again
				// next time.
				activePoi.setSubType(-1);
				TripManager.getInstance().saveTrip(trip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

				if (forceSyncingUponTripChanged && activePoi.getServerId() != -1) {
					startSyncingTrips(true);
				}

				updateViews();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Dialog 18 is built once here; its contents are filled in onPrepareDialog before each show.
	 * Its edit button closes it and opens the edit dialog for activePoi.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 18: { // view media point
			dialog = new Dialog(this, R.style.DefaultDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_view_media_waypoint);
			dialog.setCanceledOnTouchOutside(true);

			final Dialog currentDialog = dialog;
			// add the edit media button listener
			((Button) dialog.findViewById(R.id.edit_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentDialog.dismiss();
					launchEditPositionDialog();
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 18: { // view media point
			if (activePoi != null) {
				// make sure it's editable
				((Button) dialog.findViewById(R.id.edit_button)).setVisibility(View.VISIBLE);
				((TextView) dialog.findViewById(R.id.titleText)).setText(activePoi.getName());
				((TextView) dialog.findViewById(R.id.desc_view)).setText(activePoi.getDescription());

				ImageView imageView = (ImageView) dialog.findViewById(R.id.image_media_view);

				DisplayMetrics metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// 96 density-independent pixels turned into pixels; at density 2.0 the thumbnail
				// is 192 px.
				float mediaSize = 96 * metrics.density;
				currentMediaBitmap = MediaManager.getThumbnail(this, activePoi.getMedia(), mediaSize);

				// if for some reason we can't get the thumbnail for a video,
				// use the default
				if (currentMediaBitmap == null && activePoi.getMedia().getType().equals(Media.TYPE_VIDEO)) {
					// The bundled video thumbnail is used only for videos; other media without a
					// thumbnail keep the image view's previous content.
					currentMediaBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.thumbnail_video)).getBitmap();
				}

				if (currentMediaBitmap != null) {
					imageView.setImageBitmap(currentMediaBitmap);
					// The field is cleared once the image view holds the bitmap.
					currentMediaBitmap = null;
				}

				String locationString = activePoi.formatLocationWithCurrentLocationFormat();
				((TextView) dialog.findViewById(R.id.lat_long_view)).setText(locationString);

				// Media points turn the close button into a delete button that confirms with
				// request 34. Points without media keep it as a plain close.
				if (activePoi.getMedia() != null) {
					((Button) dialog.findViewById(R.id.close_button)).setText(R.string.action_delete);
					((Button) dialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// delete point
							showAlertDialog(34, R.string.media_deletion, R.string.action_confirm_deletion_point, R.string.action_delete, R.string.cancel);
							dialog.dismiss();
						}
					});

					// Share and trophy buttons appear only for photos in the non-fish app; every
					// other case hides both.
					if (!isFishApp() && Media.TYPE_PHOTO.equals(activePoi.getMedia().getType())) {
						// Only a photo with a local file can be shared.
						((Button) dialog.findViewById(R.id.share_button)).setVisibility(activePoi.getMedia().getFilename() != null ? View.VISIBLE : View.GONE);
						((Button) dialog.findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The stored filename is parsed as a URI and sent as image/jpeg
								// through a chooser, so the user picks the target app.
								Uri uri = Uri.parse(activePoi.getMedia().getFilename());
								Debug.debugWrite("onClick uri=" + uri);
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("image/jpeg");
								sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, activePoi.getName());
								startActivity(Intent.createChooser(sendIntent, getString(R.string.send_photo_using)));
							}
						});

						// subtype 8 marks a trophy
						if (8 != activePoi.getSubType()) {
							((Button) dialog.findViewById(R.id.make_trophy_button)).setText(R.string.trophy);
							((Button) dialog.findViewById(R.id.make_trophy_button)).setVisibility(View.VISIBLE);
							((Button) dialog.findViewById(R.id.make_trophy_button)).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showAlertDialog(53, R.string.title_make_photo_trophy, R.string.action_confirm_make_photo_trophy, R.string.yes, R.string.no);
									dialog.dismiss();
								}
							});
						} else {
							((Button) dialog.findViewById(R.id.make_trophy_button)).setText(R.string.photo);
							((Button) dialog.findViewById(R.id.make_trophy_button)).setVisibility(View.VISIBLE);
							((Button) dialog.findViewById(R.id.make_trophy_button)).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showAlertDialog(56, R.string.title_make_photo_trophy, R.string.action_confirm_remove_from_trophies, R.string.yes, R.string.no);
									dialog.dismiss();
								}
							});
						}
					} else {
						((Button) dialog.findViewById(R.id.share_button)).setVisibility(View.GONE);
						((Button) dialog.findViewById(R.id.make_trophy_button)).setVisibility(View.GONE);
					}

					((ImageView) dialog.findViewById(R.id.image_media_view)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activePoi.getMedia().getFilename() != null) {
								// we've got the filename so we launch the
								// viewer
								MediaManager.launchMediaViewer(ToolActiveTripActivity.this, activePoi.getMedia());
							} else if (activePoi.getMedia().getYouTubeMediaID() != null) {
								String youtubeLink = "http://youtu.be/" + activePoi.getMedia().getYouTubeMediaID();
								launchBrowser(youtubeLink);
							} else if (activePoi.getMedia().getServerId() != -1) {
								final ProgressDialog progressDialog = new ProgressDialog(ToolActiveTripActivity.this, R.style.DefaultProgressDialogTheme);
								progressDialog.setMessage(getString(R.string.downloading));
								progressDialog.show();

								// The handler works on the point being downloaded, even if the active point
								// changes meanwhile.
								final PointOfInterest downloadPoi = activePoi;
								// Created on the UI thread inside the click, so handleMessage runs
								// on that thread. A null msg.obj means success; any other value is
								// the failure's exception.
								Handler mediaDownloadHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										if (msg.obj == null) {
											Media media = downloadPoi.getMedia();
											// After a download the media holds either a YouTube id
											// or a stored filename. The database is updated only
											// for points with a local id, not -1.
											if (media.getYouTubeMediaID() != null) {
												// update the db
												if (downloadPoi.getId() != -1) {
													((SQLiteTripManager) TripManager.getInstance()).updateYouTubeId(media.getYouTubeMediaID(), downloadPoi.getId());
												}

												String youtubeLink = "http://youtu.be/" + media.getYouTubeMediaID();
												launchBrowser(youtubeLink);
											} else {
												// update the db
												if (downloadPoi.getId() != -1) {
													((SQLiteTripManager) TripManager.getInstance()).updateMediaFileName(media.getFilename(), downloadPoi.getId());
												}

												launchMediaViewer(media);
											}
										} else {
											Toast.makeText(ToolActiveTripActivity.this, R.string.error_download_media, Toast.LENGTH_SHORT).show();
										}

										progressDialog.dismiss();
									}
								};

								getMediaFromWeb(downloadPoi, mediaDownloadHandler);
							}
						}
					});
				} else {
					((Button) dialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
			break;
		}
		case 22: { // view waypoint
			// The waypoint dialog built by the base class shows details and go-to here, and hides
			// edit.
			dialog.findViewById(R.id.show_details_button).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.goto_button).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.edit_button).setVisibility(View.GONE);
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Any exception from parsing or starting the activity, such as no activity being able to
	 * handle the URI, is only logged.
	 */
	private void launchBrowser(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(uri);
			startActivity(it);
		} catch (Exception e) {
			// they don't have browser?? odd, but handle it just in case
			 Debug.debugWrite("TRIPVIEW:: exception viewing youtube video: " + e, true);
		}

	}

	/**
	 * The MIME wildcard is chosen by media type. Types other than photo, audio and video start
	 * nothing.
	 */
	private void launchMediaViewer(Media media) {
		Uri uri = Uri.parse(media.getFilename());
		Intent it = new Intent(Intent.ACTION_VIEW);
		if (Media.TYPE_PHOTO.equals(media.getType())) {
			try {
				it.setDataAndType(uri, "image/*");
				startActivity(it);
			} catch (Exception e) {
				// they don't have photo viewer?? odd, but handle it just in
				// case
				 Debug.debugWrite("TRIPVIEW:: exception viewing photo: " + e, true);
			}
		} else if (Media.TYPE_AUDIO.equals(media.getType())) {
			try {
				it.setDataAndType(uri, "audio/*");
				startActivity(it);
			} catch (Exception e) {
				// they don't have audio player?? odd, but handle it just in
				// case
				 Debug.debugWrite("TRIPVIEW:: exception viewing audio: " + e, true);
			}
		} else if (Media.TYPE_VIDEO.equals(media.getType())) {
			try {
				it.setDataAndType(uri, "video/*");
				startActivity(it);
			} catch (Exception e) {
				// they don't have video player, still handle it just in case
				 Debug.debugWrite("TRIPVIEW:: exception viewing video: " + e, true);
			}
		}
	}

	/**
	 * Runs GetMedia for the media's server id and reports back to callbackHandler. On success, a
	 * content type containing "youtube" (any case) means the response body is the YouTube id.
	 * Otherwise the bytes are saved to the media store and the entry's URI string becomes the
	 * filename. Exceptions from either path are reported instead of thrown.
	 */
	private void getMediaFromWeb(final PointOfInterest poi, final Handler callbackHandler) {
		final Media media = poi.getMedia();
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			// One Message per download. Its obj stays null unless an exception is caught or the
			// request fails, which is how the handler tells success from failure.
			private Message msg = new Message();

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				try {
					if (media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
						InputStreamReader isr = null;
						InputStream is = null;
						try {
							is = ((GetMedia) successfulMethod).getDataStream();
							if (is != null) {
								isr = new InputStreamReader(is);
								int c;
								String youtubeId = "";
								// Reads the body one character at a time into the id string. An
								// empty body leaves the media's YouTube id unchanged.
								while ((c = isr.read()) != -1) {
									youtubeId += (char) c;
								}

								if (youtubeId.length() > 0) {
									media.setYouTubeMediaID(youtubeId);
								}

								Debug.debugWrite("TRIPVIEW::getMediaFromWeb: youtubeId= " + media.getYouTubeMediaID());
							}
						} finally {
							if (isr != null) {
								isr.close();
							}
							if (is != null) {
								is.close();
							}
						}
					} else {
						InputStream is = ((GetMedia) successfulMethod).getDataStream();
						if (is != null) {
							try {
								// If no media store entry could be created, toString on the null
								// URI throws, and the outer catch reports that as a failed
								// download.
								media.setFilename(saveToMediaStreamStore(is, poi).toString());
								Debug.debugWrite("TRIPVIEW::getMediaFromWeb: filename= " + media.getFilename());
							} finally {
								is.close();
								System.gc();
							}
						}
					}
				} catch (Exception e) {
					msg.obj = e;
				}

				callbackHandler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				msg.obj = e;
				callbackHandler.sendMessage(msg);
			}
		};

		GetMedia getMedia = new GetMedia(listener, media.getServerId());
		getMedia.execute(true);
	}

	/**
	 * Save an InputStream to the android media store so it's available for
	 * other applications. Audio and video go into their media store sections,
	 * anything else is saved as a photo into the gallery.
	 * 
	 * @param iStream
	 * @param poi
	 * @return the uri of the new media store entry, or null if it couldn't be created
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private Uri saveToMediaStreamStore(final InputStream iStream, final PointOfInterest poi) throws FileNotFoundException, IOException {
		// Inserts one media store row for the type, then copies the stream into it. Audio and
		// video use their own tables; any other type is stored as a JPEG image. Name and
		// description are added only when non-null, and the time comes from the point's timestamp.
		ContentResolver cr = getContentResolver();
		Uri uri = null;

		Media media = poi.getMedia();
		if (Media.TYPE_AUDIO.equals(media.getType())) {
			ContentValues values = new ContentValues(4);
			if (poi.getName() != null) {
				values.put(MediaStore.Audio.Media.TITLE, poi.getName());
			}
			if (poi.getName() != null) {
				values.put(MediaStore.Audio.Media.DISPLAY_NAME, poi.getName());
			}
			// Date.getYear counts years since 1900, so 1900 is added back to get the calendar
			// year.
			values.put(MediaStore.Audio.Media.YEAR, new Date(poi.getTimestamp()).getYear() + 1900);
			uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} else if (Media.TYPE_VIDEO.equals(media.getType())) {
			ContentValues values = new ContentValues(5);
			if (poi.getName() != null) {
				values.put(MediaStore.Video.Media.TITLE, poi.getName());
			}
			if (poi.getName() != null) {
				values.put(MediaStore.Video.Media.DISPLAY_NAME, poi.getName());
			}
			if (poi.getDescription() != null) {
				values.put(MediaStore.Video.Media.DESCRIPTION, poi.getDescription());
			}
			values.put(MediaStore.Video.Media.DATE_TAKEN, poi.getTimestamp());
			uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			// assume it's photo
			ContentValues values = new ContentValues(5);
			if (poi.getName() != null) {
				values.put(MediaStore.Images.Media.TITLE, poi.getName());
			}
			if (poi.getName() != null) {
				values.put(MediaStore.Images.Media.DISPLAY_NAME, poi.getName());
			}
			if (poi.getDescription() != null) {
				values.put(MediaStore.Images.Media.DESCRIPTION, poi.getDescription());
			}
			values.put(MediaStore.Images.Media.DATE_TAKEN, poi.getTimestamp());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		if (uri != null) {
			OutputStream outStream = cr.openOutputStream(uri);
			try {
				// Copies through an 8 KB buffer. The returned byte count is then written back as
				// the entry's _size.
				int copySize = RestAPIMethod.flow(iStream, outStream, new byte[8192]);
				ContentValues values = new ContentValues();
				values.put("_size", copySize);
				getContentResolver().update(uri, values, null, null);
			} finally {
				// Flush and close run even when the copy fails; the inserted row stays in the
				// media store either way.
				outStream.flush();
				outStream.close();
			}
		}

		return uri;
	}

	/**
	 * Always added outside the fish app, even when empty. Unlike the waypoint section, type 2
	 * points are listed whether or not they carry media. The title is a literal rather than a
	 * string resource.
	 */
	private void updateBloodTrailDetails() {
		ViewGroup bloodTrailsEntry = addDetailEntry(R.layout.trip_detail_item, "Blood Trailing");
		LinearLayout entryLayout = (LinearLayout) bloodTrailsEntry.findViewById(R.id.entry_content);

		Vector<Object> points = trip.getPoints();
		for (Object poi : points) {
			// type 2 marks a blood trail point
			if (((PointOfInterest)poi).getType() == 2) {
				waypointDetail(entryLayout, (PointOfInterest)poi);
			}
		}
	}

	/**
	 * A track row shows only the name; its quick action button opens the track action bar.
	 */
	private void trackDetail(LinearLayout entryLayout, final Track track) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView = inflater.inflate(R.layout.list_item_tripitem, null);

		((TextView) itemView.findViewById(R.id.NameView)).setText(track.getName());
		ImageButton btn = (ImageButton) itemView.findViewById(R.id.QuickActionButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showActionBarForTrack(arg0, track.getId(), track);
			}
		});

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		entryLayout.addView(itemView, layoutParams);
	}

	/**
	 * Requires currentTrack to be set, which both callers ensure. The result comes back as request
	 * 38.
	 */
	protected void launchEditTrackDialog() {
		Intent intent = new Intent(this, DialogTrackEdit.class);
		intent.putExtra("trackName", currentTrack.getName());
		intent.putExtra("trackDesc", currentTrack.getDescription());
		// edit track
		startActivityForResult(intent, 38);
	}

	protected void showActionBarForTrack(final View anchorView, final int trackId, final Track track) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForTracks(actionBar, trackId, track);
		actionBar.show(anchorView);
	}

	/**
	 * Edit and delete set currentTrack before acting because the result handlers read that field.
	 * Go-to-start and go-to-end use the first and last recorded positions.
	 */
	private void addActionItemsForTracks(PopupActionBar actionBar, final int trackId, final Track track) {

		String itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_edit);
		}
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, itemLabel, new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				currentTrack = track;
				launchEditTrackDialog();
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);

		itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_delete);
		}
		ActionBarItem deleteItem = new ActionBarItem(R.drawable.icon_trip_delete, itemLabel, new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				currentTrack = track;
				// delete track
				showAlertDialog(37, R.string.title_confirm_deletion_track, R.string.action_confirm_deletion_track, R.string.action_delete, R.string.cancel);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(deleteItem);

		itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_goto_start);
		}
		ActionBarItem startItem = new ActionBarItem(R.drawable.icon_point_goto_start, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				// An empty track only shows a toast. A start position without fix data sets
				// nothing and shows no toast.
				if (track.getPositions().size() == 0) {
					Toast.makeText(ToolActiveTripActivity.this, "There are no waypoints to follow in this track.", Toast.LENGTH_SHORT).show();
				} else {
					GpsPosition startPoint = (GpsPosition) track.getPositions().firstElement();

					if (startPoint.hasPositionData()) {
						setCurrentWaypointLocation(getString(R.string.start), 0, startPoint.getGpsFixData().getLatitude(), startPoint.getGpsFixData().getLongitude(), "TRACK_POINT");
						Toast.makeText(ToolActiveTripActivity.this, R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}
				}
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(startItem);

		itemLabel = null;
		if (!isFishApp()) {
			itemLabel = getString(R.string.action_goto_end);
		}
		ActionBarItem endItem = new ActionBarItem(R.drawable.icon_point_goto_end, itemLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				if (track.getPositions().size() == 0) {
					Toast.makeText(ToolActiveTripActivity.this, "There are no waypoints to follow in this track.", Toast.LENGTH_SHORT).show();
				} else {
					GpsPosition endPoint = (GpsPosition) track.getPositions().lastElement();

					if (endPoint.hasPositionData()) {
						// The end point becomes the target under the "stop" label with 0 as the
						// second argument, tagged "TRACK_POINT" like the start point.
						setCurrentWaypointLocation(getString(R.string.stop), 0, endPoint.getGpsFixData().getLatitude(), endPoint.getGpsFixData().getLongitude(), "TRACK_POINT");
						Toast.makeText(ToolActiveTripActivity.this, R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}
				}
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(endItem);
	}

	/**
	 * True when there are two or more tracks, whatever they contain, or exactly one track with
	 * positions. Two empty tracks therefore give true and an empty tracks section.
	 */
	private boolean hasRealTrack() {
		Vector<Object> tracks = trip.getTracks();
		int tSize = tracks.size();
		boolean hasTrack = false;
		if (tSize != 0) {
			if (tSize > 1) {
				hasTrack = true;
			} else {
				final Track t = (Track) tracks.get(0);
				if (t.getPositions().size() > 0) {
					hasTrack = true;
				}
			}
		}
		return hasTrack;
	}

	/**
	 * Only tracks with at least one position get a row, even when the section itself is shown.
	 */
	private void updateTracksDetails() {
		if (hasRealTrack()) {
			ViewGroup tracksEntry = addDetailEntry(R.layout.trip_detail_item, getString(R.string.overlay_tracks));
			LinearLayout entryLayout = (LinearLayout) tracksEntry.findViewById(R.id.entry_content);

			Vector<Object> tracks = trip.getTracks();
			for (int t = 0; t < tracks.size(); t++) {
				final Track track = (Track) tracks.get(t);
				if (track.getPositions().size() != 0) {
					trackDetail(entryLayout, track);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Added after the base class items, with the id matched in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, getString(R.string.action_sync));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Retitles the menu's first item on every prepare, which assumes the base class adds no
		// items before it.
		menu.getItem(0).setTitle(getString(R.string.action_sync));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sync is handled here; any other item goes to the base class, whose result is returned.
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_SYNC:
				startSyncingTrips(true);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
