package com.welvavex.outdoors.cabelas.fish.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welvavex.test.PaidStore;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.tools.ToolGotoActivity;
import com.welvavex.outdoors.cabelas.tools.ToolPickTrip;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.test.AppRunner;
import com.welvavex.test.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Map, trip review and map packs: the fish map screens with their overlays, tiles from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FishMapToolsTest {

	private TestServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		PaidStore.own();
	}

	private static OutdoorsApplication app() {
		return OutdoorsApplication.getInstance();
	}

	/** A stored trip: a short track north from (lat, lon) and one point per subtype, 0.002 degrees apart eastwards. */
	private static Trip trip(String name, double lat, double lon, int... subtypes) {
		Trip t = new Trip();
		t.setName(name, true);
		for (int i = 0; i < subtypes.length; i++) {
			PointOfInterest p = new PointOfInterest(lat, lon + 0.002 * (i + 1));
			p.setName(name + " " + subtypes[i]);
			p.setSubType(subtypes[i]);
			t.addPoi(p);
		}
		Track track = new Track();
		for (int i = 0; i < 3; i++)
			track.addPosition(new GpsPosition(new GpsFixData(lat + i * 0.002, lon), System.currentTimeMillis() + i * 1000));
		t.addTrack(track);
		TripManager.getInstance().saveTrip(t);
		return t;
	}

	private static List<String> overlays(WelvavexMapView map) {
		List<String> names = new ArrayList<>();
		for (Overlay o : map.getOverlays())
			names.add(o.getClass().getSimpleName());
		return names;
	}

	/** Where a place is on the map view (osmdroid 4.1's projection gives map pixels, centred on the scroll position). */
	private static Point screen(WelvavexMapView map, GeoPoint g) {
		Point p = map.getProjection().toMapPixels(g, null);
		p.offset(map.getWidth() / 2 - map.getScrollX(), map.getHeight() / 2 - map.getScrollY());
		return p;
	}

	/** A finger tap just above a point (the marker stands on it); the map confirms it after the double-tap time. */
	private static void tap(WelvavexMapView map, PointOfInterest poi) {
		Point p = screen(map, new GeoPoint(poi.getLatitude(), poi.getLongitude()));
		assertTrue("off the map: " + p, p.x > 0 && p.y > 8 && p.x < map.getWidth() && p.y < map.getHeight());
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void drag(View v, Point from, Point to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to.x, to.y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static int count(File dir) {
		File[] files = dir.listFiles();
		int n = files == null ? 0 : files.length;
		for (int i = 0; files != null && i < files.length; i++)
			n += files[i].isDirectory() ? count(files[i]) - 1 : 0;
		return n;
	}

	@Test
	public void mapDrawsTheTripsLogsAndGraticuleFollowsLayerPrefsAndTappedPointsOpenTheirMenu() throws Exception {
		server = new TestServer();
		Trip rec = trip("Lake", 47.600, -122.300, 13);
		Trip guide = trip("Guide", 47.596, -122.306, 11);
		Trip old = trip("Old", 47.604, -122.308, 9, 12);
		ConfigurationManager.currentlyRecordingTripId.set(rec.getId());
		app().setGuideTrip(TripManager.getInstance().getFullTrip(guide.getId()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		prefs.edit().putBoolean(app().getString(R.string.pref_map_show_graticule), true).commit();
		File stale = new File(MapPackManager.getCacheDir(app()), "r/3/1/1.png"); // 11 MB, a day old
		stale.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(stale, "rw")) {
			f.setLength(11L << 20);
		}
		stale.setLastModified(System.currentTimeMillis() - 86400000L);

		Activity main = AppRunner.startApp();
		main.findViewById(R.id.main_tool_map).performClick();
		ActivityController<ToolFishMap> c = Robolectric.buildActivity(ToolFishMap.class, shadowOf(main).getNextStartedActivity()).setup();
		ToolFishMap tool = c.get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		WelvavexMapView map = (WelvavexMapView) tool.findViewById(R.id.map_view);
		assertEquals(List.of("MapOverlayTrip", "FishPOIMapOverlay", "MapOverlayTrip", "FishPOIMapOverlay",
				"MapOverlayWaypoint", "GraticuleOverlay", "FishPOIMapOverlay"), overlays(map));
		assertTrue(map.getZoomLevel() >= 14); // zoomed to the recording trip
		AppRunner.savePng(tool, new File("target/map.png"));
		// tiles of the road map came from the server into the cache, which holds to LE's 10 MB: the oldest tile went
		AppRunner.waitFor(() -> !stale.exists());
		assertTrue(count(new File(MapPackManager.getCacheDir(tool), "r")) > 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// the recording trip's hotspot (the log search leaves that trip out): dialog 22, then go to it
		tap(map, (PointOfInterest) rec.getPoints().get(0));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		menu.findViewById(R.id.goto_button).performClick();
		assertSame(app().getRecordingTrip().getPoints().get(0), tool.getCurrentWaypoint());
		// an obstacle of another stored trip, found by the log search
		tap(map, (PointOfInterest) old.getPoints().get(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.goto_button).performClick();
		assertEquals("Old 12", ((PointOfInterest) tool.getCurrentWaypoint()).getName());
		// with the obstacle type switched off, the same tap hits nothing
		prefs.edit().putBoolean(app().getString(R.string.pref_overlay_obstacle), false).commit();
		c.pause().resume();
		AppRunner.savePng(tool, new File("target/map-no-obstacles.png"));
		tap(map, (PointOfInterest) old.getPoints().get(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// context menu: zoom to the trip, go to (ToolGotoActivity, request 59)
		ContextMenuBuilder cm = new ContextMenuBuilder(tool);
		tool.onCreateContextMenu(cm, map, null);
		assertNotNull(cm.findItem(R.id.map_menu_zoom));
		tool.onContextItemSelected(cm.findItem(R.id.map_menu_goto));
		assertEquals(ToolGotoActivity.class.getName(), shadowOf(tool).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the grid's leftmost line on the 180 degree meridian, the screen going on past it: the drawing ends
		map.getController().setZoom(3);
		map.getController().setCenter(new GeoPoint(0.0, 179.0));
		AtomicBoolean drawn = new AtomicBoolean();
		Thread draw = new Thread(() -> {
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
			drawn.set(true);
		});
		draw.setDaemon(true);
		draw.start();
		draw.join(20000);
		assertTrue(drawn.get());

		// the options menu: another map type, the public lands layer, no graticule, no log search; shown at once and kept
		option(tool, "Map Type");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		option(tool, "Public Land");
		option(tool, "Grid");
		option(tool, "Log Search");
		List<String> chosen = List.of("TilesOverlay", "MapOverlayTrip", "FishPOIMapOverlay", "MapOverlayTrip", "FishPOIMapOverlay", "MapOverlayWaypoint");
		assertEquals(chosen, overlays(map));
		c.pause().resume();
		assertEquals("s", map.getTileProvider().getTileSource().name());
		assertEquals(chosen, overlays(map));

		// without a recording trip the menu has no zoom item
		app().closeTrip();
		cm = new ContextMenuBuilder(tool);
		tool.onCreateContextMenu(cm, map, null);
		assertNull(cm.findItem(R.id.map_menu_zoom));
	}

	/** Chooses the item of the screen's options menu that has this title. */
	private static void option(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void openMapDrawsTheTripRecordedAndMarkedThere() throws Exception {
		Activity main = AppRunner.startApp();
		ToolFishMap tool = AppRunner.open(main, R.id.main_tool_map);
		WelvavexMapView map = (WelvavexMapView) tool.findViewById(R.id.map_view);
		map.getController().setZoom(15);
		map.getController().setCenter(new GeoPoint(47.601, -122.3));
		AppRunner.markMenu(tool, R.id.mark_track);
		assertTrue(app().isRecording());
		AppRunner.gpsFix(47.600, -122.300);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the next fix comes later
		AppRunner.gpsFix(47.602, -122.300);
		tool.markWaypoint("Dock", "", -1, new GeodeticCoordinate(47.601, -122.298));
		ShadowLooper.idleMainLooper();
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawn);
		canvas.translate(-map.getScrollX(), -map.getScrollY()); // as the map's parent draws it
		map.draw(canvas);
		Point track = screen(map, new GeoPoint(47.601, -122.300));
		assertEquals(Color.RED, drawn.getPixel(track.x, track.y));
		tap(map, (PointOfInterest) app().getRecordingTrip().getPoints().get(0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tripReviewShowsTheTripWithFishPointsAndMakesItTheGuideOrContinuesIt() throws Exception {
		Trip lake = trip("Lake", 47.600, -122.300, 13, 9);
		Intent intent = new Intent(app(), app().getTripReviewActivityClass()).putExtra("tripId", lake.getId());
		ToolFishTripReviewActivity review = AppRunner.launch(intent);
		assertTrue(AppRunner.screenText(review).contains("Lake"));
		review.findViewById(R.id.map_button).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		WelvavexMapView map = (WelvavexMapView) review.findViewById(R.id.map_view);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(List.of("MapOverlayTrip", "MapOverlayLogSearch", "MapOverlayWaypoint", "FishPOIMapOverlay"), overlays(map));
		AppRunner.savePng(review, new File("target/review.png"));
		tap(map, (PointOfInterest) lake.getPoints().get(1)); // a ramp, drawn by the fish overlay
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		review.findViewById(R.id.map_pack_button).performClick(); // Get Maps, unpaid
		assertEquals(UpgradeActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

		// guide trip: the map opens with this trip as the guide
		review.leftClicked(null);
		assertEquals(lake.getId(), app().guideTrip().getId());
		assertEquals(app().getMapActivityClass().getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
		assertTrue(review.isFinishing());

		// continuing the guide trip asks first (41); yes drops the guide and records into the trip
		review = AppRunner.launch(intent);
		review.rightClicked(null);
		Intent ask = shadowOf(review).getNextStartedActivityForResult().intent;
		assertNull(app().getRecordingTrip());
		shadowOf(review).receiveResult(ask, 2, null);
		assertNull(app().guideTrip());
		assertEquals(lake.getId(), ConfigurationManager.currentlyRecordingTripId.get());
		assertEquals(lake.getId(), app().getRecordingTrip().getId());
		assertEquals(app().getMapActivityClass().getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

		// continuing another trip closes the one being recorded
		Trip pond = trip("Pond", 47.500, -122.200, 10);
		review = AppRunner.launch(new Intent(intent).putExtra("tripId", pond.getId()));
		review.rightClicked(null);
		assertEquals(pond.getId(), app().getRecordingTrip().getId());
		assertEquals(pond.getId(), ConfigurationManager.currentlyRecordingTripId.get());
	}

	@Test
	public void mapPackDownloadsTheRegionsTilesWhichTheProviderServes() throws Exception {
		server = new TestServer();
		PaidStore.own(CabelasApplication.GOOGLE_PURCHASE_ID_ELITE);
		Activity main = AppRunner.startApp();
		FishMapPackRegionSelectActivity pack = AppRunner.open(main, R.id.main_tool_map_packs);
		WelvavexMapView map = (WelvavexMapView) pack.findViewById(R.id.map_view);
		// long press -> Load Trip -> pick trip (request 45): a track due north is drawn and zoomed to
		Trip north = trip("North", 47.600, -122.300);
		map.getController().setZoom(5);
		ContextMenuBuilder cm = new ContextMenuBuilder(pack);
		pack.onCreateContextMenu(cm, map, null);
		assertNull(cm.findItem(R.id.map_menu_zoom));
		pack.onContextItemSelected(cm.findItem(R.id.map_menu_load_trip));
		ShadowActivity.IntentForResult pick = shadowOf(pack).getNextStartedActivityForResult();
		assertEquals(ToolPickTrip.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(45, pick.requestCode);
		shadowOf(pack).receiveResult(pick.intent, 2, new Intent().putExtra("tripId", north.getId()));
		assertTrue(overlays(map).contains("MapOverlayTrip"));
		assertTrue(map.getZoomLevel() >= 14);
		assertEquals(47.602, map.getMapCenter().getLatitude(), 0.001);
		cm = new ContextMenuBuilder(pack);
		pack.onCreateContextMenu(cm, map, null);
		assertNotNull(cm.findItem(R.id.map_menu_zoom));
		((TextView) pack.findViewById(R.id.pack_title)).setText(""); // the trip's name was put there
		option(pack, "Help"); // the map pack help, with no space in its URL
		assertTrue(shadowOf(pack).getNextStartedActivity().getStringExtra("url").contains("/MapCache.html"));
		map.getController().setZoom(12);
		map.getController().setCenter(new GeoPoint(47.6, -122.3));
		AppRunner.savePng(pack, new File("target/map-pack.png")); // the region rectangle appears
		GeoPoint[] corners = map.getOverlayClipRect().getCornerPoints();
		assertNotNull(corners);

		// drag the rectangle's lower right corner inwards
		Point se = screen(map, corners[2]), nw = screen(map, corners[0]);
		drag(map, se, new Point((nw.x + se.x) / 2, (nw.y + se.y) / 2));
		GeoPoint[] region = map.getOverlayClipRect().getCornerPoints();
		assertTrue(region[2].getLatitudeE6() > corners[2].getLatitudeE6() && region[2].getLongitudeE6() < corners[2].getLongitudeE6());

		pack.mapPackDoneClicked(null);
		assertEquals(pack.getString(R.string.error_map_pack_name), ShadowToast.getTextOfLatestToast());
		pack.mapPackTypeClicked(null);
		ShadowLooper.idleMainLooper(); // the list shows the checked types
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // road off
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((TextView) pack.findViewById(R.id.pack_title)).setText("Lake Union");
		pack.mapPackDoneClicked(null);
		assertEquals(pack.getString(R.string.error_map_pack_types), ShadowToast.getTextOfLatestToast());
		pack.mapPackTypeClicked(null);
		ShadowLooper.idleMainLooper(); // the list shows the checked types
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// zoom levels 2..13 (no type at all had put the slider back to 2), road and satellite
		((SeekBar) pack.findViewById(R.id.pack_zoom_slider)).setProgress(11);
		assertEquals("13", ((TextView) pack.findViewById(R.id.pack_zoom_level)).getText().toString());
		String estimate = ((TextView) pack.findViewById(R.id.pack_size)).getText().toString();

		pack.mapPackDoneClicked(null);
		assertTrue(pack.isFinishing());
		assertEquals(app().getMobileMapsActivityClass().getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());
		File cache = MapPackManager.getCacheDir(pack);
		AppRunner.waitFor(() -> count(new File(cache, "s/13")) > 0 && Thread.getAllStackTraces().values().stream() // the download has ended
				.noneMatch(st -> java.util.Arrays.stream(st).anyMatch(f -> f.getMethodName().equals("getMapPack"))));
		int tiles13 = count(new File(cache, "r/13"));
		for (int z = 2; z <= 13; z++)
			assertTrue(count(new File(cache, "s/" + z)) > 0);
		// the estimate: the tiles at the chosen level, 15000 bytes each, for both types
		assertEquals(Formatter.formatShortFileSize(pack, 2L * tiles13 * 15000), estimate);

		// the LE provider serves the cached tiles
		Uri root = Uri.parse("content://com.welvavex.outdoors.cabelas.providers.reconfishmapcachecontentprovider/");
		Cursor cur = pack.getContentResolver().query(root, null, null, null, null);
		assertTrue(cur.getCount() > 2 * tiles13);
		cur.moveToFirst();
		String tile = cur.getString(cur.getColumnIndex("tile"));
		assertTrue(tile, tile.matches("[rs]/\\d+/\\d+/\\d+\\.png"));
		try (InputStream in = pack.getContentResolver().openInputStream(Uri.withAppendedPath(root, tile))) {
			byte[] head = new byte[4];
			assertEquals(4, in.read(head));
			assertEquals("PNG", new String(head, 1, 3));
		}
		cur.close();
	}
}
