/*
 * Drives the fish app's screens end to end under Robolectric: track recording on the active-trip
 * screen, the compass with its go-to target, and the trip computer. GPS fixes enter through
 * Android's location service via its shadow, one simulated minute apart. The tests read results
 * from views, from private fields by reflection and from TripFieldManager's fields. Static state
 * that outlives one test's Application is reset before each test. The helpers feed fixes, read the
 * GPS indicator's level and the played tones, and find visible text.
 */
package com.welvavex.outdoors.cabelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.TripRecordingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.cabelas.tools.ToolActiveTripActivity;
import com.welvavex.outdoors.cabelas.tools.ToolCompassActivity;
import com.welvavex.outdoors.cabelas.tools.ToolComputerActivity;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.test.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issues 6 and 7: track recording, GPS indicator and tones, compass, go to, trip computer. */
@RunWith(RobolectricTestRunner.class)
public class TrackingToolsTest {

	/**
	 * This is static and never reset, so fix times keep rising across tests run in one JVM.
	 */
	private static long time = 1700000000000L;

	/**
	 * Without this reset, a later test could resume a trip left open by an earlier one, or notify
	 * listeners of screens that no longer exist.
	 */
	@Before
	public void forgetEarlierTests() {
		// static state outlives a test's Application: listeners of earlier screens and the open trip id
		((List<?>) ReflectionHelpers.getStaticField(com.welvavex.mobile.gps.LocationManager.class, "listeners")).clear();
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
	}

	/** Feeds one GPS fix (a minute after the last) through Android's location service. */
	static void fix(double lat, double lon, float alt, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		// The pre-increment puts the first fix of a test one minute after the last fix fed.
		l.setTime(time += 60000);
		// This moves the main looper's clock on 2 s, so the elapsed realtime stamped next is later
		// than the last fix's. That stays well inside the 10 s without a fix after which the
		// indicator reports a loss.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gpsService()).simulateLocation(l);
		// Runs what the location update posted to the main thread before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static LocationManager gpsService() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The levels seen here are 5 for a 5 m accuracy, 4 for 15 m, 3 for 30 m and 0 when lost.
	 */
	static int gpsLevel(Activity a) {
		return (Integer) ReflectionHelpers.getField(a.findViewById(R.id.gps_indicator), "level");
	}

	/**
	 * fromEnd 1 is the latest tone; -1 means fewer tones than asked were played.
	 */
	static int tone(int fromEnd) {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		return tones.size() < fromEnd ? -1 : tones.get(tones.size() - fromEnd).type();
	}

	/** The first visible TextView whose text starts with prefix. */
	static TextView find(View v, String prefix) {
		// The search is depth-first in child order, and hidden views are skipped even when their
		// text matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix) && v.isShown())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
				if (t != null)
					return t;
			}
		return null;
	}

	static TextView find(Activity a, String prefix) {
		return find(a.getWindow().getDecorView(), prefix);
	}

	@Test
	public void recordsTracksAcrossPauseShowsGpsLevelAndTonesAndSavesOnClose() {
		ToolActiveTripActivity active = (ToolActiveTripActivity) AppRunner.open(AppRunner.startApp(), R.id.main_tool_active_trip);
		OutdoorsApplication app = OutdoorsApplication.getInstance();
		assertEquals(View.GONE, active.findViewById(R.id.toggle_track_button).getVisibility()); // the fish app records from the mark menu

		AppRunner.markMenu(active, R.id.mark_track); // the fish app creates the day's trip and records
		assertTrue(app.isRecording());
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Trip trip = app.getRecordingTrip();
		// The first fix brings the first tone.
		fix(45.0, -93.0, 250, 1.5f, 5);
		assertEquals(5, gpsLevel(active));
		assertEquals(ToneGenerator.TONE_PROP_ACK, tone(1)); // found
		// Together with 45.0 and 45.002, these points give the first track its 3 positions, each
		// 0.001° (about 111 m) apart.
		fix(45.001, -93.0, 260, 2.0f, 15);
		fix(45.00105, -93.0, 260, 2.0f, 15); // 6 m on: under the update distance, not recorded
		fix(45.002, -93.0, 255, 0.0f, 15);
		assertEquals(4, gpsLevel(active));
		AppRunner.markMenu(active, R.id.mark_track); // pause
		assertFalse(app.isRecording());
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		fix(45.01, -93.0, 250, 1.0f, 5); // not recorded
		AppRunner.markMenu(active, R.id.mark_track); // resume: a new track
		assertTrue(app.isRecording());
		// The second track keeps 45.02, 45.021, 45.0211 and the later 45.022, which makes 4
		// positions.
		fix(45.02, -93.0, 250, 1.0f, 5);
		fix(45.021, -93.0, 250, 1.0f, 5);
		for (int i = 0; i < 4; i++)
			fix(45.021, -93.0, 250, 0.0f, 5); // standing still: on the spot, not recorded
		fix(45.0211, -93.0, 250, 1.0f, 5); // moving on after the 5-minute stop: 11 m

		// This baseline means the tone count below includes only tones played from here.
		int played = ShadowToneGenerator.getPlayedTones().size();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // no fix for 10 s: lost
		assertEquals(0, gpsLevel(active));
		assertEquals(ToneGenerator.TONE_PROP_NACK, tone(1));
		fix(45.022, -93.0, 250, 1.0f, 30); // found again
		assertEquals(3, gpsLevel(active));
		assertEquals(ToneGenerator.TONE_PROP_ACK, tone(1));
		// Turning GPS off means no fix arrives, so the loss is reported a second time.
		shadowOf(gpsService()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // a second loss report stays silent
		assertEquals(0, gpsLevel(active));
		assertEquals(played + 3, ShadowToneGenerator.getPlayedTones().size());

		assertEquals(2, trip.getTracks().size());
		assertEquals(3, ((Track) trip.getTracks().get(0)).getPositions().size());
		assertEquals(4, ((Track) trip.getTracks().get(1)).getPositions().size());
		// 444 m / 1609.34 ≈ 0.276 mi, shown rounded to two places.
		assertEquals("0.28 mi", TripFieldManager.getFieldById(1).getValue()); // 2 x 222 m, not the gap
		assertEquals("0:03:00", TripFieldManager.getFieldById(2).getValue()); // moving
		assertEquals("0:07:00", TripFieldManager.getFieldById(3).getValue()); // stopped, the 5-minute stop too
		assertEquals("0:10:00", TripFieldManager.getFieldById(4).getValue()); // total (the pause not counted)
		assertEquals("5.5 mph", TripFieldManager.getFieldById(6).getValue()); // average: 445 m in the 3 moving minutes
		// Calling onResume again rebuilds the screen so that both tracks are listed.
		active.onResume();
		String screen = AppRunner.screenText(active);
		assertTrue(screen, screen.contains("Tracks\nTrack 1\nTrack 2"));

		// Once the trip is closed, field 1 shows "--" because there is no active trip.
		active.closeActiveTrip();
		assertFalse(app.tripActive());
		assertEquals("--", TripFieldManager.getFieldById(1).getValue());
		// The trip read back from the store still ends with the fix that followed the loss.
		Trip saved = TripManager.getInstance().getFullTrip(trip.getId());
		assertEquals(2, saved.getTracks().size());
		assertEquals(4, ((Track) saved.getTracks().get(1)).getPositions().size());
		assertEquals(45.022, ((com.welvavex.outdoors.gpsapp.tracking.GpsPosition) ((Track) saved.getTracks().get(1))
				.getPositions().lastElement()).getGpsFixData().getLatitude(), 1e-9);
		// restored with the track it showed, after the trip has ended: the screen shows no trip
		Bundle state = new Bundle();
		state.putInt("trackId", ((Track) saved.getTracks().get(0)).getId());
		ToolActiveTripActivity restored = Robolectric.buildActivity(ToolActiveTripActivity.class).setup(state).get();
		assertEquals(View.VISIBLE, restored.findViewById(R.id.no_trip_view).getVisibility());
	}

	@Test
	public void compassHeadingNorthModesGotoTargetArrivalAndClear() {
		// The sensors are added before the compass opens, so they exist when the screen looks them
		// up.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(magnet);
		ToolCompassActivity compass = (ToolCompassActivity) AppRunner.open(AppRunner.startApp(), R.id.main_tool_compass);
		// Recording is started so there is a trip to hold the waypoint and the blood trail point.
		AppRunner.markMenu(compass, R.id.mark_track);
		fix(47.6, -122.3, 10, 0, 5);
		// 0.01° of longitude × 111,320 m × cos 47.6° ≈ 750 m.
		compass.markWaypoint("Dock", "", -1, new GeodeticCoordinate(47.6, -122.29)); // 750 m east
		PointOfInterest blood = new PointOfInterest(47.61, -122.3);
		blood.setName("Blood 1");
		// Type 2 is what puts this point under the Blood Trail heading in the go-to list.
		blood.setType(2);
		OutdoorsApplication.getInstance().getRecordingTrip().addPoi(blood);

		// flat, magnetic north to the device's left: heading 90 magnetic
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build(), accel);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {-20, 0, -40}).build(), magnet);
		assertTrue(find(compass, "90\u00b0 Magnetic North") != null);
		find(compass, "True North").performClick();
		TextView heading = (TextView) compass.findViewById(R.id.compass_heading);
		TextView nav = (TextView) compass.findViewById(R.id.compass_nav);
		assertTrue(heading.getText().toString().endsWith("True North"));
		int trueHeading = Integer.parseInt(heading.getText().toString().split("\u00b0")[0]);
		assertTrue("declination near Seattle is about 15 E: " + trueHeading, trueHeading > 100 && trueHeading < 120);

		// go to: the trip's waypoint and, in their own section, its blood trail points
		compass.findViewById(R.id.mid_left_button).performClick();
		// The go-to list is launched by hand from the recorded request, and its result is handed
		// back to the compass.
		ShadowActivity.IntentForResult request = shadowOf(compass).getNextStartedActivityForResult();
		Activity gotoScreen = AppRunner.launch(request.intent);
		String list = AppRunner.screenText(gotoScreen);
		assertTrue(list, list.contains("Blood Trail\nBlood 1"));
		// The blood point appears only once: in its own section and not among the waypoints as
		// well.
		assertEquals(list, list.indexOf("Blood 1"), list.lastIndexOf("Blood 1"));
		find(gotoScreen, "Dock").performClick();
		assertTrue(gotoScreen.isFinishing());
		shadowOf(compass).receiveResult(request.intent, shadowOf(gotoScreen).getResultCode(), shadowOf(gotoScreen).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("Go-to target set", ShadowToast.getTextOfLatestToast());
		assertEquals("Dock", compass.getCurrentWaypoint().getName());
		String text = nav.getText().toString(); // bearing (true) and distance (750 m) from the last fix
		// 750 m ≈ 2460 ft, hence the "24" after the true bearing of 90°.
		assertTrue(text, text.startsWith("Dock\n90\u00b0  24") && text.endsWith(" ft"));
		shadowOf(compass).clickMenuItem(2); // magnetic north from the menu
		// Splitting on the newline or the degree sign leaves the bearing number at index 1.
		int bearingMN = Integer.parseInt(nav.getText().toString().split("[\n\u00b0]")[1]);
		// The declination is trueHeading − 90, so the magnetic bearing is 90 − (trueHeading − 90).
		// For example, a true heading of 105 gives 75.
		assertEquals(180 - trueHeading, bearingMN, 1);

		// 0.0027° of longitude is about 200 m here, and 0.0002° about 15 m.
		fix(47.6, -122.2927, 10, 1, 5); // 200 m short: still navigating
		assertTrue(nav.getText().toString().startsWith("Dock\n"));
		fix(47.6, -122.2902, 10, 1, 5); // 15 m, inside the 30 m arrival radius: reached
		assertNull(compass.getCurrentWaypoint());
		assertEquals("", nav.getText().toString());

		// The target is set by name and coordinates, and updatedWaypoint refreshes the nav text.
		compass.setCurrentWaypointLocation("Blood 1", 0, 47.61, -122.3, "POI");
		compass.updatedWaypoint();
		assertTrue(nav.getText().toString().startsWith("Blood 1\n"));
		find(compass, "Clear").performClick();
		ShadowLooper.idleMainLooper();
		assertNull(compass.getCurrentWaypoint());
		assertEquals("", nav.getText().toString());
	}

	@Test
	public void computerShowsFieldsClockChoiceAndCharts() throws Exception {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.main_tool_computer).performClick();
		// The controller is built from the intent main started, so the test can end the activity's
		// lifecycle itself.
		ActivityController<ToolComputerActivity> controller = Robolectric.buildActivity(ToolComputerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ToolComputerActivity computer = controller.get();
		AppRunner.markMenu(computer, R.id.mark_track);
		// The fixes are 111 m apart, giving 222 m ≈ 0.14 mi. The speed shown is the last fix's 2.5
		// m/s ≈ 5.59 mph.
		fix(45.0, -93.0, 100, 2.0f, 5);
		fix(45.001, -93.0, 110, 3.0f, 5);
		fix(45.002, -93.0, 105, 2.5f, 5);
		String screen = AppRunner.screenText(computer);
		assertTrue(screen, screen.contains("Distance\n0.14 mi"));
		assertTrue(screen, screen.contains("Speed\n5.6 mph"));
		AppRunner.waitFor(() -> !"--".equals(TripFieldManager.getFieldById(27).getValue())); // set on the timer's thread
		ShadowLooper.idleMainLooper();
		assertTrue(screen, AppRunner.screenText(computer).contains("Clock\n" + TripFieldManager.getFieldById(27).getValue()));

		((View) find(computer, "Distance").getParent()).performClick(); // field choice dialog 44, first slot
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The highest fix, 110 m, is 360.9 ft, shown as 361.
		shadowOf(choices).clickOnItem(8); // Max Elevation
		ShadowLooper.idleMainLooper();
		screen = AppRunner.screenText(computer);
		assertTrue(screen, screen.contains("Max Elevation\n361 ft") && !screen.contains("Distance"));

		computer.findViewById(R.id.mid_left_button).performClick(); // charts
		screen = AppRunner.screenText(computer);
		// 100 m is 328 ft. The mean of 2.0, 3.0 and 2.5 m/s is 2.5 m/s ≈ 5.6 mph, and the maximum
		// of 3.0 m/s is 6.7 mph.
		assertTrue(screen, screen.contains("Charts") && screen.contains("Elevation 328 to 361 ft")
				&& screen.contains("Average 5.6, max 6.7 mph"));
		Object heightChart = ReflectionHelpers.getField(((FragmentActivity) computer).getSupportFragmentManager()
				.findFragmentByTag("heightfragment"), "chart");
		// The chart starts against time, and the toggle switches its x axis to distance.
		assertEquals("min", ReflectionHelpers.getField(heightChart, "xUnit"));
		computer.findViewById(R.id.height_toggle).performClick(); // elevation against distance
		assertEquals("mi", ReflectionHelpers.getField(heightChart, "xUnit"));
		controller.pause().stop().destroy();
	}
}
