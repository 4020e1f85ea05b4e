/*
 * Runs the trip screens end to end under Robolectric, against the SQLiteTripManager singleton and
 * the OutdoorsApplication's recording state. Screens started for a result are built with opened(),
 * filled by typing into their entry views, confirmed with the dialog button, and handed back with
 * answer(). Quick-action bars are opened through their buttons, and popupItem then taps an item in
 * the popup window found by reflection. Results are checked in storage through getFullTrip. A
 * restart is simulated by clearing the application's recorder and recording trip and constructing
 * a new SQLiteTripManager.
 */
package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.dialogs.DialogCreateTrip;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.test.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Trips made, marked, edited, listed and picked through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class TripScreensTest {

	/**
	 * Name the app gives a trip it creates itself: "Fishing " followed by the run day's date in
	 * yyyy-MM-dd.
	 */
	private static final String TODAY_TRIP = "Fishing " + new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * The cast holds only while TripManager's instance is the SQLite implementation; the tests
	 * need its markClean and isDirty.
	 */
	private static SQLiteTripManager tm() {
		return (SQLiteTripManager) TripManager.getInstance();
	}

	private static OutdoorsApplication app() {
		return OutdoorsApplication.getInstance();
	}

	/** Builds the activity that "from" started for a result (without taking it off the list). */
	private static <T extends Activity> T opened(Activity from) {
		// Peek leaves the request on the shadow's list, so answer() can take it off later and
		// match the result to it.
		return AppRunner.launch(shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Hands the finished dialog's answer back to the activity that asked. */
	private static void answer(Activity from, Activity dialog) {
		// A dialog that refuses input stays open and has no result, so answering one that is not
		// finishing fails at once.
		assertTrue(dialog.isFinishing());
		// The request that opened the dialog is reused, so receiveResult delivers the result under
		// the same request code.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Handling the result may post work to the main looper; idling runs that work before the
		// test looks at state.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Entries are compound views, and the editable text is their entry_view child.
	 */
	private static void type(Activity a, int entry, String text) {
		((TextView) a.findViewById(entry).findViewById(R.id.entry_view)).setText(text);
	}

	/** Taps item n of the quick-action bar shown last (fish items have icons only). */
	@SuppressWarnings("unchecked")
	private static void popupItem(int n) throws Exception {
		// The quick-action bar is a popup window outside the activity's view tree. Its root is
		// therefore read from WindowManagerGlobal's private list of added views, where the last
		// entry is the window shown most recently.
		Class<?> g = Class.forName("android.view.WindowManagerGlobal");
		Field f = g.getDeclaredField("mViews");
		f.setAccessible(true);
		List<View> roots = (List<View>) f.get(g.getMethod("getInstance").invoke(null));
		List<View> items = new ArrayList<>();
		// Only TextViews are collected, in depth-first order, so n is the index of the bar's item
		// in that order.
		views(roots.get(roots.size() - 1), TextView.class, items);
		items.get(n).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first, with the parent before its children, so out follows layout order.
	 */
	private static void views(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), type, out);
	}

	/**
	 * Quick-action buttons of the whole window, in tree order. In the active-trip screen, index 0
	 * is the trip's own bar and later indexes are point and track rows in list order, so deleting
	 * a row shifts the rows after it down by one.
	 */
	private static List<View> quickButtons(Activity a) {
		List<View> out = new ArrayList<>();
		List<View> all = new ArrayList<>();
		views(a.getWindow().getDecorView(), View.class, all);
		for (View v : all)
			if (v.getId() == R.id.QuickActionButton)
				out.add(v);
		return out;
	}

	/** Mark menu -> "mark" -> position prompt; returns the open prompt. */
	private static Activity markPrompt(ToolBaseActivity tool) {
		// The mark menu's "mark" item starts the position prompt for a result; opened builds it
		// from that request.
		AppRunner.markMenu(tool, R.id.mark_point);
		return opened(tool);
	}

	/**
	 * Saves a trip with two named points and a three-fix track. The fixes are one second apart at
	 * latitudes 47.50, 47.51 and 47.52, which the go-to start and end checks rely on.
	 */
	private static Trip tripWithPointsAndTrack(String name, long time) {
		Trip t = new Trip();
		t.setName(name, true);
		t.setTimeStamp(time);
		t.addPoi(point("Dock", 47.60, -122.30));
		t.addPoi(point("Reef", 47.61, -122.31));
		Track track = new Track();
		track.setName("Track 1", false);
		for (int i = 0; i < 3; i++) {
			GpsFixData fd = new GpsFixData(47.5 + i / 100.0, -122.2);
			track.addPosition(new GpsPosition(fd, time + i * 1000));
		}
		t.addTrack(track);
		tm().saveTrip(t);
		return t;
	}

	private static PointOfInterest point(String name, double lat, double lon) {
		PointOfInterest p = new PointOfInterest(lat, lon);
		p.setName(name);
		p.setDescription("");
		return p;
	}

	@Test
	public void markTwoWaypointsAutoCreatesTheDayTripAndRefusedInputKeepsThePromptOpen() throws Exception {
		Activity main = AppRunner.startApp();
		ToolActiveTripActivity tool = AppRunner.open(main, R.id.main_tool_active_trip);
		// No trip exists yet, so the empty-state view is shown.
		assertEquals(View.VISIBLE, tool.findViewById(R.id.no_trip_view).getVisibility());
		// The marked point takes its coordinates from this fix, as the later latitude check of
		// 47.61 shows.
		AppRunner.gpsFix(47.61, -122.33);

		Activity prompt = markPrompt(tool);
		// A blank name is refused: the prompt stays open and shows the name-required toast.
		type(prompt, R.id.name_entry, " ");
		prompt.findViewById(R.id.dialog_left_button).performClick();
		assertFalse(prompt.isFinishing());
		assertEquals(prompt.getString(R.string.dlg_name_required), ShadowToast.getTextOfLatestToast());
		type(prompt, R.id.name_entry, "Weed bed");
		type(prompt, R.id.desc_entry, "walleye");
		((Spinner) prompt.findViewById(R.id.spinner_type)).setSelection(1); // Hotspot = 13
		prompt.findViewById(R.id.dialog_left_button).performClick();
		// Answering creates the day trip and adds the point; waitFor polls until the recording
		// trip holds it.
		answer(tool, prompt);
		AppRunner.waitFor(() -> app().getRecordingTrip() != null && app().getRecordingTrip().getPoints().size() == 1);

		AppRunner.gpsFix(47.62, -122.34);
		prompt = markPrompt(tool);
		type(prompt, R.id.name_entry, "Drop-off");
		prompt.findViewById(R.id.dialog_left_button).performClick();
		answer(tool, prompt);
		// The second point is counted in storage, not only in memory.
		AppRunner.waitFor(() -> tm().getFullTrip(app().getRecordingTrip().getId()).getPoints().size() == 2);

		Trip stored = tm().getFullTrip((int) ConfigurationManager.currentlyRecordingTripId.get());
		assertEquals(TODAY_TRIP, stored.getName());
		PointOfInterest a = (PointOfInterest) stored.getPoints().get(0), b = (PointOfInterest) stored.getPoints().get(1);
		assertEquals("Weed bed", a.getName());
		assertEquals("walleye", a.getDescription());
		// Spinner position 1 is stored as subtype 13; the second point's spinner was left alone
		// and gives -1.
		assertEquals(13, a.getSubType());
		assertEquals(47.61, a.getLatitude(), 1e-9);
		assertEquals("Drop-off", b.getName());
		assertEquals(-1, b.getSubType());
		// Order follows marking order, 0 then 1, and the next order is one past the last, 2.
		assertEquals(0, a.getOrderInTrip());
		assertEquals(1, b.getOrderInTrip());
		assertEquals(2, stored.getNextPoiOrder());
		String text = AppRunner.screenText(tool);
		assertTrue(text, text.contains(TODAY_TRIP) && text.contains("Weed bed") && text.contains("Drop-off"));
	}

	@Test
	public void activeTripScreenEditsDeletesAndNavigatesAndKeepsItAfterRestart() throws Exception {
		Trip seeded = tripWithPointsAndTrack("Lake day", System.currentTimeMillis());
		ConfigurationManager.currentlyRecordingTripId.set(seeded.getId());
		ConfigurationManager.currentlyRecordingTripPaused.set(true);
		// Starts the seeded trip from a clean state, so the later flag and isDirty checks count
		// only what the screens change.
		tm().markClean(seeded.getId(), -1);
		Activity main = AppRunner.startApp();
		ToolActiveTripActivity tool = AppRunner.open(main, R.id.main_tool_active_trip);
		String text = AppRunner.screenText(tool);
		assertTrue(text, text.contains("Lake day") && text.contains("Dock") && text.contains("Reef") && text.contains("Track 1"));

		// map tab: the map with the trip's overlays
		tool.findViewById(R.id.map_button).performClick();
		WelvavexMapView map = tool.findViewById(R.id.map_view);
		assertEquals(View.VISIBLE, map.getVisibility());
		for (Class<?> c : List.of(MapOverlayTrip.class, MapOverlayPOI.class, MapOverlayWaypoint.class))
			assertTrue(c.getName(), map.getOverlays().stream().anyMatch(c::isInstance));
		tool.findViewById(R.id.details_button).performClick();

		// sync menu, logged out: the log-in prompt
		Menu menu = new MenuBuilder(tool);
		// The options menu is built and prepared by hand, and its first item is then selected as a
		// tap would.
		tool.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		tool.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals(tool.getString(R.string.action_sync), menu.getItem(0).getTitle());
		// The previous latest dialog is kept so the check can tell that a new one was shown.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		tool.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		android.app.Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login != before && login.isShowing());
		assertEquals(tool.getString(R.string.login_recommended), ((TextView) login.findViewById(R.id.prompt_text)).getText().toString());
		login.dismiss();

		// edit trip (24)
		quickButtons(tool).get(0).performClick();
		// On the trip's bar, item 0 opens the trip editor.
		popupItem(0);
		Activity edit = opened(tool);
		assertEquals("Lake day", ((TextView) edit.findViewById(R.id.trip_name_entry).findViewById(R.id.entry_view)).getText().toString());
		type(edit, R.id.trip_name_entry, " ");
		edit.findViewById(R.id.dialog_left_button).performClick();
		assertFalse(edit.isFinishing());
		assertEquals("Please enter a valid Trip name!", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.trip_name_entry, "Lake evening");
		type(edit, R.id.trip_summary_entry, "three bass");
		edit.findViewById(R.id.dialog_left_button).performClick();
		answer(tool, edit);

		// edit point "Dock" (17): new name and type
		quickButtons(tool).get(1).performClick();
		// On the "Dock" row, item 0 opens the point prompt filled with that point.
		popupItem(0);
		Activity prompt = opened(tool);
		type(prompt, R.id.name_entry, "Dock 2");
		((Spinner) prompt.findViewById(R.id.spinner_type)).setSelection(3); // Dock = 10
		prompt.findViewById(R.id.dialog_left_button).performClick();
		answer(tool, prompt);

		// go to "Reef", then delete it (34): the navigation ends with it
		quickButtons(tool).get(2).performClick();
		// On a point row, item 2 sets the point as the navigation target and item 1 asks to delete
		// it. Deleting the current target also clears navigation.
		popupItem(2);
		assertEquals("Reef", tool.getCurrentWaypoint().getName());
		quickButtons(tool).get(2).performClick();
		popupItem(1);
		Activity alert = opened(tool);
		alert.findViewById(R.id.alert_positive).performClick();
		answer(tool, alert);
		assertNull(tool.getCurrentWaypoint());

		// track: go to start / end, edit (38), delete (37)
		quickButtons(tool).get(2).performClick();
		// With "Reef" gone, index 2 is now the track row; item 2 goes to its first fix (47.50) and
		// item 3 to its last (47.52).
		popupItem(2);
		assertEquals(47.50, tool.getCurrentWaypoint().getLatitude(), 1e-9);
		quickButtons(tool).get(2).performClick();
		popupItem(3);
		assertEquals(47.52, tool.getCurrentWaypoint().getLatitude(), 1e-9);
		assertEquals(tool.getString(R.string.wpt_set), ShadowToast.getTextOfLatestToast());
		quickButtons(tool).get(2).performClick();
		popupItem(0);
		Activity trackEdit = opened(tool);
		((TextView) trackEdit.findViewById(R.id.TitleEditView)).setText("Morning drift");
		trackEdit.findViewById(R.id.dialog_left_button).performClick();
		answer(tool, trackEdit);
		Trip stored = tm().getFullTrip(seeded.getId());
		assertEquals("Morning drift", ((Track) stored.getTracks().get(0)).getName());
		// Renaming sets bit value 1 in the track's sync flags.
		assertEquals(1, ((Track) stored.getTracks().get(0)).getSyncDirtyFlags() & 1);
		quickButtons(tool).get(2).performClick();
		popupItem(1);
		alert = opened(tool);
		alert.findViewById(R.id.alert_positive).performClick();
		answer(tool, alert);

		// restart: the stored trip is as it was left
		app().setActivityRecorder(null);
		app().setRecordingTrip(null);
		new SQLiteTripManager(RuntimeEnvironment.getApplication());
		stored = tm().getFullTrip(seeded.getId());
		assertEquals("Lake evening", stored.getName());
		assertEquals("three bass", stored.getSummary());
		// The trip's flags combine bit values 1 and 4, which is 5; the kept point's flags combine
		// 1 and 8, which is 9.
		assertEquals(1 | 4, stored.getSyncDirtyFlags());
		assertEquals(1, stored.getPoints().size());
		PointOfInterest dock = (PointOfInterest) stored.getPoints().get(0);
		assertEquals("Dock 2", dock.getName());
		assertEquals(10, dock.getSubType());
		assertEquals(1 | 8, dock.getSyncDirtyFlags());
		assertEquals(0, stored.getTracks().size());
		assertTrue(tm().isDirty(seeded.getId()));
		// A fresh screen must show the renamed trip and point and no deleted row.
		tool = AppRunner.launch(new Intent(main, ToolActiveTripActivity.class));
		text = AppRunner.screenText(tool);
		assertTrue(text, text.contains("Lake evening") && text.contains("Dock 2") && !text.contains("Reef") && !text.contains("Morning drift"));
	}

	@Test
	public void tripLifeCycleCreatesRollsOverAfterMidnightAndResumes() throws Exception {
		Activity main = AppRunner.startApp();
		ToolActiveTripActivity tool = AppRunner.open(main, R.id.main_tool_active_trip);

		// DialogCreateTrip's answer creates the active trip
		Activity create = Robolectric.buildActivity(DialogCreateTrip.class).setup().get();
		type(create, R.id.name_entry, "Opening day");
		create.findViewById(R.id.dialog_left_button).performClick();
		Intent created = shadowOf(create).getResultIntent();
		assertEquals(2, shadowOf(create).getResultCode());
		shadowOf(tool).callOnActivityResult(14, 2, created);
		Trip first = app().getRecordingTrip();
		assertEquals("Opening day", tm().getFullTrip(first.getId()).getName());
		assertEquals(first.getId(), ConfigurationManager.currentlyRecordingTripId.get());

		// record (mark menu "track"), then the trip's day ends: the next fix rolls it over
		AppRunner.markMenu(tool, R.id.mark_track);
		assertTrue(app().isRecording());
		// Moving the trip's time back one day ends its day. The next fix then rolls recording over
		// to a new trip named for today and keeps the first one stored.
		first.setTimeStamp(System.currentTimeMillis() - 24L * 3600 * 1000);
		AppRunner.gpsFix(47.6, -122.3);
		ShadowLooper.idleMainLooper();
		Trip second = app().getRecordingTrip();
		assertTrue(second.getId() != first.getId());
		assertEquals(TODAY_TRIP, second.getName());
		assertTrue(app().isRecording());
		assertEquals(second.getId(), ConfigurationManager.currentlyRecordingTripId.get());
		assertNotNull(tm().getFullTrip(first.getId()));

		// restart while recording: the trip is suspended, and showing a screen resumes it
		app().setActivityRecorder(null);
		app().setRecordingTrip(null);
		assertTrue(app().tripWasSuspended());
		// Showing a screen resumes the suspended trip; waitFor polls until the recorder is back.
		AppRunner.launch(new Intent(main, ToolTripsActivity.class));
		AppRunner.waitFor(() -> app().getActivityRecorder() != null);
		assertEquals(second.getId(), app().getRecordingTrip().getId());
		assertTrue(app().isRecording());
	}

	/**
	 * Asks the adapter for a fresh view of each row, so names are read without a layout pass.
	 */
	private static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.TripList);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.NameView)).getText().toString());
		return out;
	}

	private static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.TripList);
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * leftClicked opens the sort dialog; the chosen radio button and the ascending box apply once
	 * the left button confirms.
	 */
	private static void sort(ToolTripsActivity trips, boolean byName, boolean asc) {
		trips.leftClicked(null);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.RadioButton) d.findViewById(byName ? R.id.sort_by_name : R.id.sort_by_date)).setChecked(true);
		((android.widget.CheckBox) d.findViewById(R.id.sort_ascending)).setChecked(asc);
		d.findViewById(R.id.dialog_left_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tripsListShowsSortsArchivesEditsDeletesAndViews() throws Exception {
		// Logged in as user 7, so the trip saved for user 8 must never be listed.
		ConfigurationManager.userId.set(7L);
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		// Trips are dated three, two and one days back, which gives the date order asserted below.
		Trip alpha = tripWithPointsAndTrack("alpha", now - 3 * day);
		Trip bravo = tripWithPointsAndTrack("Bravo", now - 2 * day);
		Trip hunt = new Trip();
		hunt.setName("Charlie", true);
		// Activity 2 keeps "Charlie" out of the default list until all activities are selected.
		hunt.setActivity(2);
		hunt.setTimeStamp(now - day);
		tm().saveTrip(hunt);
		Trip other = new Trip();
		other.setUserId(8);
		other.setName("Not mine", true);
		tm().saveTrip(other);
		// A real file, so deleting the trip with deleteMediaOnTripDelete set can be seen to remove
		// it.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bass.jpg");
		assertTrue(photo.createNewFile());
		PointOfInterest media = point("Photo 1", 47.6, -122.3);
		media.setMedia(new Media("file://" + photo.getPath(), Media.TYPE_PHOTO));
		bravo.addPoi(media);
		tm().saveTrip(bravo);
		tm().markClean(alpha.getId(), 501);
		ConfigurationManager.deleteMediaOnTripDelete.set(true);

		Activity main = AppRunner.startApp();
		ToolTripsActivity trips = AppRunner.open(main, R.id.main_tool_trips);
		// The default list shows the newest first and leaves out "Charlie" and the other user's
		// trip.
		assertEquals(List.of("Bravo", "alpha"), rows(trips));
		((RadioGroup) trips.findViewById(R.id.trip_list_radio_group)).check(R.id.all_activities_button);
		assertEquals(List.of("Charlie", "Bravo", "alpha"), rows(trips));
		sort(trips, true, true);
		// The name sort ignores case, so "alpha" comes before "Bravo".
		assertEquals(List.of("alpha", "Bravo", "Charlie"), rows(trips));
		sort(trips, false, true);
		// Oldest first by date gives the same order.
		assertEquals(List.of("alpha", "Bravo", "Charlie"), rows(trips));

		// archive alpha (clean, not recording): it moves to the archived list, headers only
		row(trips, 0).findViewById(R.id.QuickActionButton).performClick();
		popupItem(0);
		assertEquals(List.of("Bravo", "Charlie"), rows(trips));
		((RadioGroup) trips.findViewById(R.id.trip_list_radio_group)).check(R.id.archived_trips_button);
		assertEquals(List.of("alpha"), rows(trips));
		// The archived trip keeps its flag 10 and stores no nested objects.
		assertTrue(tm().getFullTrip(alpha.getId()).getFlag(10));
		assertEquals(0, tm().retrieveTripNestedObjCount(alpha.getId()));
		((RadioGroup) trips.findViewById(R.id.trip_list_radio_group)).check(R.id.all_activities_button);

		// rename Charlie (dirty: no archive item, so edit is first)
		row(trips, 1).findViewById(R.id.QuickActionButton).performClick();
		popupItem(0);
		Activity edit = opened(trips);
		type(edit, R.id.trip_name_entry, "Charlie's hunt");
		edit.findViewById(R.id.dialog_left_button).performClick();
		answer(trips, edit);
		assertEquals(List.of("Bravo", "Charlie's hunt"), rows(trips));

		// delete Bravo and its photo (request 30)
		row(trips, 0).findViewById(R.id.QuickActionButton).performClick();
		// Bravo was saved again after adding the photo, so its bar has no archive item and delete
		// is item 3.
		popupItem(3);
		Activity alert = opened(trips);
		alert.findViewById(R.id.alert_positive).performClick();
		answer(trips, alert);
		// Deletion runs in the background, so the test polls until both the file and the row are
		// gone.
		AppRunner.waitFor(() -> !photo.exists() && rows(trips).equals(List.of("Charlie's hunt"))); // deleted in the background
		assertNull(tm().getFullTrip(bravo.getId()));

		// view opens the trip review
		while (shadowOf(trips).getNextStartedActivity() != null) ;
		// Earlier started intents were drained, so the next one is the review started by this tap.
		row(trips, 0).performClick();
		AppRunner.waitFor(() -> shadowOf(trips).peekNextStartedActivity() != null);
		Intent review = shadowOf(trips).getNextStartedActivity();
		assertEquals(app().getTripReviewActivityClass().getName(), review.getComponent().getClassName());
		// Only the renamed hunt trip is left, so the review gets its id.
		assertEquals(hunt.getId(), review.getIntExtra("tripId", -1));
	}

	@Test
	public void pickTripReturnsTheChosenId() throws Exception {
		Trip a = tripWithPointsAndTrack("Pond", System.currentTimeMillis() - 1000);
		tripWithPointsAndTrack("River", System.currentTimeMillis());
		AppRunner.startApp();
		ToolPickTrip pick = Robolectric.buildActivity(ToolPickTrip.class).setup().get();
		ListView list = (ListView) pick.findViewById(R.id.trip_pick_list);
		// Rows are newest first, so "Pond", saved a second earlier, is at index 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Pond", ((TextView) row.findViewById(R.id.tripName)).getText().toString());
		row.performClick();
		AppRunner.waitFor(pick::isFinishing);
		// A pick finishes the screen with result code 2 and the trip's id in "tripId".
		assertEquals(2, shadowOf(pick).getResultCode());
		assertEquals(a.getId(), shadowOf(pick).getResultIntent().getIntExtra("tripId", -1));
	}
}
