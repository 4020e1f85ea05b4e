package com.welvavex.outdoors.cabelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.cabelas.tools.ToolTripsActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.test.AppRunner;
import com.welvavex.test.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/** Log-in and trip sync against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
	private TestServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		LoginManager.getInstance().logout(); // settings live on across tests of one JVM
		ConfigurationManager.currentlyRecordingTripId.set(-1);
		server.post("/admin/users", "{\"email\":\"ann@lake.example\",\"password\":\"secret\",\"username\":\"ann\"}");
	}

	@After
	public void tearDown() {
		server.stop();
		LoginManager.getInstance().logout();
		ConfigurationManager.currentlyRecordingTripId.set(-1);
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private void submit(LoginActivity login, String user, String password) {
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void syncPromptLeadsToLoginThatChecksAddressAndUser() throws Exception {
		ToolTripsActivity trips = AppRunner.launch(new Intent(app, ToolTripsActivity.class));
		trips.rightClicked(null); // sync while logged out: the log-in prompt
		ShadowDialog.getLatestDialog().findViewById(R.id.login_button).performClick();
		LoginActivity login = AppRunner.launch(shadowOf(trips).getNextStartedActivity());
		assertTrue(login instanceof HuntFishLoginActivity);
		final Vector<Intent> done = new Vector<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				done.add(i);
			}
		}, new IntentFilter(LoginActivity.LOGIN_COMPLETED));

		submit(login, "ann@lake", "secret");
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.error_emailAddress), toast());
		submit(login, "bob@lake.example", "secret");
		AppRunner.waitFor(() -> toast().equals("Wrong e-mail or password"));
		assertEquals(-1, ConfigurationManager.userId.get());
		submit(login, "Ann@Lake.example", "secret");
		AppRunner.waitFor(() -> login.isFinishing() && !done.isEmpty());
		assertEquals(1000, ConfigurationManager.userId.get());
		assertEquals("ann", ConfigurationManager.username.get());
		assertEquals("ann@lake.example", ConfigurationManager.userEmail.get());
		TripSyncService.removeListner(trips);
	}

	private void logIn() {
		ConfigurationManager.userId.set(1000);
		ConfigurationManager.username.set("ann");
	}

	@Test
	public void closedTripIsUploadedOnceAndTheTripsListSyncsDirtyTrips() throws Exception {
		logIn();
		Activity main = AppRunner.startApp();
		ToolTripsActivity trips = AppRunner.open(main, R.id.main_tool_trips);
		trips.ensureFishTripLifeCycle(true);
		Trip trip = OutdoorsApplication.getInstance().getRecordingTrip();
		File photo = File.createTempFile("fish", ".jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		PointOfInterest poi = new PointOfInterest(45.1, -93.2);
		poi.setMedia(new Media(Uri.fromFile(photo).toString(), Media.TYPE_PHOTO));
		trip.addPoi(poi);
		Track track = new Track();
		track.addPosition(new GpsPosition(new GpsFixData(45.1, -93.2), 1000));
		track.addPosition(new GpsPosition(new GpsFixData(45.2, -93.2), 2000));
		trip.addTrack(track);
		TripManager.getInstance().saveTrip(trip);

		// synced while recording, then a later point: the close sends both to the same server trip, the photo once
		sync(trips);
		int mediaId = mediaId(new JSONArray(server.get("/api/trips?userId=1000")).getJSONObject(0).getInt("serverId"));
		trip.addPoi(new PointOfInterest(45.3, -93.2));
		TripManager.getInstance().saveTrip(trip);
		trips.closeActiveTrip();
		AppRunner.waitFor(() -> toast().equals(app.getString(R.string.trip_uploaded)));
		JSONArray list = new JSONArray(server.get("/api/trips?userId=1000"));
		assertEquals(1, list.length());
		assertEquals(trip.getName(), list.getJSONObject(0).getString("name"));
		int serverId = list.getJSONObject(0).getInt("serverId");
		assertEquals(2, new JSONObject(server.get("/api/trips/" + serverId)).getJSONArray("points").length());
		assertEquals(mediaId, mediaId(serverId));
		JSONArray positions = new JSONObject(server.get("/api/trips/" + serverId)).getJSONArray("tracks").getJSONObject(0).getJSONArray("positions");
		assertEquals(45.2, positions.getJSONArray(1).getDouble(0), 1e-9);
		assertEquals("\u0001\u0002\u0003", server.get("/api/media/" + mediaId));

		// an edited trip is dirty; the trips list's sync sends it again, without its media
		SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();
		Trip stored = stm.getFullTrip(trip.getId());
		stored.setName("Evening bite", true);
		stm.saveTrip(stored);
		sync(trips);
		assertEquals("Evening bite", new JSONObject(server.get("/api/trips/" + serverId)).getString("name"));
		assertEquals(1, new JSONArray(server.get("/api/trips?userId=1000")).length());
		assertEquals(1, stm.getAllTripsByTypeCursorForCabelas(1000, "timestamp", false, false).getCount());
		assertEquals(mediaId, mediaId(serverId));
		assertFalse(stm.isDirty(trip.getId()));
		TripSyncService.removeListner(trips);
	}

	/** The trips list's sync, run to its end. */
	private void sync(ToolTripsActivity trips) {
		trips.rightClicked(null);
		Robolectric.buildService(TripSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TextView status = (TextView) trips.findViewById(R.id.sync_status);
		AppRunner.waitFor(() -> !TripSyncService.isRunning() && status.getText().toString().startsWith(app.getString(R.string.lastUpdated)));
	}

	private int mediaId(int serverId) throws Exception {
		return new JSONObject(server.get("/api/trips/" + serverId)).getJSONArray("points").getJSONObject(0)
				.getJSONObject("media").getInt("id");
	}

	@Test
	public void saveAndSyncRefusesWhileSavingAndReportsUploadErrors() throws Exception {
		logIn();
		Trip trip = new Trip();
		trip.setName("Dawn", true);
		SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();
		stm.saveTrip(trip);
		final List<String> codes = new Vector<String>();
		final List<Object> data = new Vector<Object>();
		CallbackHandler cb = new CallbackHandler() {
			public boolean callbackAction(Object d, String code) {
				data.add(d);
				codes.add(code);
				return true;
			}
		};
		AndroidOnlineTripManager aotm = AndroidOnlineTripManager.getInstance();
		synchronized (stm) { // the first upload waits for the store, so it is still running
			aotm.saveAndSync(trip, cb);
			aotm.saveAndSync(trip, cb);
			assertEquals("1", codes.get(0));
		}
		AppRunner.waitFor(() -> codes.size() == 2);
		assertFalse("1".equals(codes.get(1)) || "2".equals(codes.get(1)));
		assertEquals(1, new JSONArray(server.get("/api/trips?userId=1000")).length());

		ConfigurationManager.userId.set(999); // the stand-in does not know this user
		aotm.saveAndSync(trip, cb);
		AppRunner.waitFor(() -> codes.size() == 3);
		assertEquals("2", codes.get(2));
		assertEquals("Unknown user", data.get(2));
		assertFalse(aotm.isSavingTrip());
	}
}
