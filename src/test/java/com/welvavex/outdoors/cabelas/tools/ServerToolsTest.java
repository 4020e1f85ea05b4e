/*
 * Tests the screens that fetch data from a TestServer: messages, weather, place search, media held
 * only on the server, and trips synced as headers only. Each test gets a new server seeded with
 * one user and two places. Because ConfigurationManager values and the login survive from test to
 * test in one JVM, setUp and tearDown reset the ones these tests change. Screens are opened
 * through AppRunner, background work is awaited with waitFor polling, and results are checked both
 * on screen and through the server's own API. Helpers find rows by their shown text, test a
 * subject for bold, and search view trees for a list.
 */
package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.test.AppRunner;
import com.welvavex.test.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Vector;

/** Messages, weather, finding a place, media and trips held only on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerToolsTest {
	/**
	 * The weather test stops the server and sets this to null, which is why tearDown checks for
	 * null.
	 */
	private TestServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		ConfigurationManager.currentlyRecordingTripId.set(-1); // settings live on across tests of one JVM
		server.post("/admin/users", "{\"email\":\"ann@lake.example\",\"password\":\"secret\",\"username\":\"ann\"}");
		server.post("/admin/places", "{\"name\":\"Lake Town\",\"region\":\"MN\",\"country\":\"US\",\"lat\":45.0,\"lon\":-93.0}");
		server.post("/admin/places", "{\"name\":\"Pine Bay\",\"region\":\"WI\",\"country\":\"US\",\"lat\":46.8,\"lon\":-91.0}");
	}

	@After
	public void tearDown() {
		// Null only after the weather test stopped the server itself; stopping it twice is
		// avoided.
		if (server != null) server.stop();
		LoginManager.getInstance().logout(); // settings live on across tests of one JVM
		ConfigurationManager.unitSystem.set(0);
		ConfigurationManager.currentlyRecordingTripId.set(-1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row of a list that shows name. */
	private static View row(ListView list, String name) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), name)) return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/**
	 * Depth-first: true when the view, or any TextView below it, shows exactly this text.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * Compares by identity with the default bold typeface, so a subject made bold through another
	 * Typeface instance would read as not bold.
	 */
	private static boolean bold(ListView list, int row) {
		shadowOf(list).populateItems();
		Typeface tf = ((TextView) list.getChildAt(row).findViewById(R.id.SubjectView)).getTypeface();
		return tf == Typeface.defaultFromStyle(Typeface.BOLD);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when the tree has none.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/**
	 * Turns checked exceptions into AssertionError so this can be called inside waitFor lambdas;
	 * user 1000 is the id logIn sets.
	 */
	private String messages() {
		try {
			return server.get("/api/messages?userId=1000");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Sets the stored id and name directly, with no login exchange; 1000 matches the userId used
	 * in the seeded messages and trips.
	 */
	private void logIn() {
		ConfigurationManager.userId.set(1000);
		ConfigurationManager.username.set("ann");
	}

	/**
	 * The latest popup's content children are its menu entries, so index picks one by position.
	 */
	private void popupItem(int index) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(index).performClick();
	}

	@Test
	public void messagesListShowsUnreadInBoldOpensMarksReadAndDeletes() throws Exception {
		logIn();
		// Dates 2000 and 1000 give this message the newer date; the test expects it at row 0, so
		// newer messages come first.
		server.post("/admin/messages", "{\"userId\":1000,\"subject\":\"Walleye run\",\"from\":\"Guide Bob\",\"text\":\"<p>Bite is on</p>\",\"date\":2000}");
		// The server returns the new message's id, kept to confirm later that the server no longer
		// has it.
		String other = new JSONObject(server.post("/admin/messages", "{\"userId\":1000,\"subject\":\"Old news\",\"from\":\"Shop\",\"text\":\"x\",\"date\":1000}")).get("id").toString();
		ToolMessagesActivity messages = AppRunner.open(AppRunner.startApp(), R.id.main_tool_messages);
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		// The list fills from a background fetch, so the test polls until both messages are there.
		AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		TextView subject = (TextView) list.getChildAt(0).findViewById(R.id.SubjectView);
		assertEquals("Walleye run", subject.getText().toString());
		assertTrue(bold(list, 0));

		list.getChildAt(0).performClick(); // opens it and marks it read
		ToolMessageViewActivity view = AppRunner.launch(shadowOf(messages).getNextStartedActivity());
		WebView web = (WebView) view.findViewById(R.id.MessageView);
		AppRunner.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null); // the list holds no text: fetched now
		assertEquals("<p>Bite is on</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals("Guide Bob", text(view, R.id.FromView));
		// Marking read happens on the server asynchronously, so the test polls its message list
		// before checking that bold is gone.
		AppRunner.waitFor(() -> messages().contains("\"read\":true"));
		AppRunner.waitFor(() -> !bold(list, 0));

		// Row 1 is the older message; its quick-action popup entry 0 starts the delete
		// confirmation.
		list.getChildAt(1).findViewById(R.id.QuickActionButton).performClick();
		popupItem(0);
		Intent confirm = shadowOf(messages).getNextStartedActivityForResult().intent;
		shadowOf(messages).receiveResult(confirm, 2, null); // 33: delete confirmed
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 1 && !messages().contains("Old news"));
		// Both the list and the server must drop the message; asking for it by id returns the
		// server's "No such message" text.
		assertTrue(server.get("/api/messages/" + other).contains("No such message"));

		ConfigurationManager.userId.set(999); // a failed fetch shows the stand-in's error text
		// Clearing old toasts first lets the wait below see only the toast from this failed fetch.
		ShadowToast.reset();
		AppRunner.launch(new Intent(app, ToolMessagesActivity.class));
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Seeds current weather plus five forecast days; day d gets condition d, high temp+d and low
	 * temp-10. With temp 20, current reads 68°F and day 5's high is 25°C, shown as 77°F.
	 */
	private void seedWeather(String place, double temp) throws Exception {
		StringBuilder days = new StringBuilder();
		for (int d = 1; d <= 5; d++)
			days.append(d > 1 ? "," : "").append("{\"date\":\"2026-06-0").append(d).append("\",\"condition\":").append(d)
					.append(",\"high\":").append(temp + d).append(",\"low\":").append(temp - 10).append('}');
		server.post("/admin/weather", "{\"place\":\"" + place + "\",\"current\":{\"condition\":3,\"temperature\":" + temp
				+ ",\"humidity\":80,\"windSpeed\":10,\"windDirection\":\"NW\"},\"forecast\":[" + days + "]}");
	}

	@Test
	public void weatherForPositionAndStoredLocationWithDetailsRefreshAndError() throws Exception {
		seedWeather("Lake Town", 20);
		seedWeather("Pine Bay", 10);
		// Location permission plus a fix near the first place lets the screen name the position
		// "Lake Town, MN".
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppRunner.gpsFix(45.01, -93.02);
		ToolWeatherActivity weather = AppRunner.open(AppRunner.startApp(), R.id.main_tool_weather);
		AppRunner.waitFor(() -> text(weather, R.id.locationText).equals("Lake Town, MN") && text(weather, R.id.currentTempText).equals("68°F"));
		assertEquals("Rain", text(weather, R.id.currentConditionText));
		View day5 = weather.findViewById(R.id.day_5);
		AppRunner.waitFor(() -> ((TextView) day5.findViewById(R.id.dayHighText)).getText().toString().endsWith("77°F"));
		assertEquals("Friday", ((TextView) day5.findViewById(R.id.dayText)).getText().toString());
		assertTrue(text(weather, R.id.weather_last_updated).startsWith(app.getString(R.string.lastUpdated)));

		weather.detailClicked(null);
		Dialog details = ShadowDialog.getLatestDialog();
		String detail = ((TextView) details.findViewById(R.id.currentConditionText)).getText().toString();
		// Wind speed 10 is shown as 22.4 mph, which is 10 × 2.237 rounded to one decimal; humidity
		// 80 is shown with one decimal.
		assertTrue(detail, detail.contains("68°F") && detail.contains("80.0 %") && detail.contains("22.4 mph from NW"));

		seedWeather("Lake Town", 25); // refresh asks again, in the chosen units
		// Unit system 1 switches the display to Celsius, so the reseeded 25 appears unchanged as
		// 25°C.
		ConfigurationManager.unitSystem.set(1);
		weather.rightClicked(null);
		AppRunner.waitFor(() -> text(weather, R.id.currentTempText).equals("25°C"));

		// The cabin lies about a tenth of a degree from the second place; once it is preferred,
		// locationChanged makes the screen fetch again and name that place.
		long cabin = OutdoorsApplication.getInstance().getUserLocationManager().addLocation("Cabin", 46.7, -91.1, "America/Chicago");
		OutdoorsApplication.getInstance().getUserLocationManager().setPreferredLocation(cabin);
		weather.locationChanged();
		AppRunner.waitFor(() -> text(weather, R.id.locationText).equals("Pine Bay, WI") && text(weather, R.id.currentTempText).equals("10°C"));

		// The proxy port is read before stopping because the same port, with proxyHost pointed at
		// localhost, is used to make the next request fail.
		String port = System.getProperty("http.proxyPort");
		server.stop();
		server = null;
		System.setProperty("http.proxyHost", "localhost"); // nothing answers there now
		System.setProperty("http.proxyPort", port);
		weather.rightClicked(null);
		TextView error = (TextView) weather.findViewById(R.id.error_message);
		AppRunner.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.error_download_data_please_check_internet), error.getText().toString());
		// Only the host is cleared here; the port property keeps the value read above.
		System.clearProperty("http.proxyHost");
	}

	@Test
	public void findPlaceDialogSetsTheGoToTarget() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppRunner.gpsFix(46.79, -91.02);
		ToolActiveTripActivity active = AppRunner.launch(new Intent(app, ToolActiveTripActivity.class));
		active.leftClicked(null); // dialog 7: find a place by name
		Dialog find = ShadowDialog.getLatestDialog();
		((EditText) find.findViewById(R.id.geocode_query)).setText("lake");
		find.findViewById(R.id.geocode_search).performClick();
		ListView results = (ListView) find.findViewById(R.id.geocode_results);
		// Only one seeded place matches "lake", so a single result is awaited.
		AppRunner.waitFor(() -> results.getAdapter().getCount() == 1);
		assertEquals("Lake Town, MN", results.getAdapter().getItem(0));
		// Picking a result sets the active trip's current waypoint to that place's name and
		// coordinates.
		shadowOf(results).performItemClick(0);
		assertEquals("Lake Town, MN", active.getCurrentWaypoint().getName());
		assertEquals(45.0, active.getCurrentWaypoint().getLatitude(), 1e-9);
	}

	@Test
	public void mediaHeldOnlyOnTheServerIsDownloadedFromTheActiveTrip() throws Exception {
		// The upload returns the server id; the photo is then known to the app only by that id.
		int photoId = new JSONObject(server.post("/api/media?contentType=image/jpeg", "JPEGDATA")).getInt("id");
		ToolActiveTripActivity active = AppRunner.launch(new Intent(app, ToolActiveTripActivity.class));
		// Makes sure a trip is recording, so getRecordingTrip returns a trip to add the point to.
		active.ensureFishTripLifeCycle(true);
		Trip trip = OutdoorsApplication.getInstance().getRecordingTrip();
		PointOfInterest poi = new PointOfInterest(45.0, -93.0);
		// A null filename means there is no local copy, so viewing must download it first.
		Media photo = new Media(null, Media.TYPE_PHOTO);
		photo.setServerId(photoId);
		photo.setContentType("image/jpeg");
		poi.setMedia(photo);
		trip.addPoi(poi);
		TripManager.getInstance().saveTrip(trip);

		ByteArrayOutputStream saved = new ByteArrayOutputStream(); // the media store's first new photo
		// Registering the stream catches the bytes written to the first new image Uri, so the
		// downloaded body can be compared.
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		active.viewMedia(poi, trip.getId());
		ShadowDialog.getLatestDialog().findViewById(R.id.image_media_view).performClick();
		AppRunner.waitFor(() -> shadowOf(active).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(active).getNextStartedActivity();
		assertEquals("image/*", viewer.getType());
		// After the download the photo's filename is the Uri the viewer opens, and the stored
		// point holds the same filename.
		assertEquals(viewer.getData().toString(), photo.getFilename());
		assertEquals("JPEGDATA", saved.toString());
		SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();
		assertEquals(photo.getFilename(), stm.getPOIsInTrip(trip.getId())[0].getMedia().getFilename());

		// With no local file and a server id the server does not know, the download fails and the
		// error toast appears.
		photo.setFilename(null);
		photo.setServerId(4242); // not on the server
		active.viewMedia(poi, trip.getId());
		ShadowDialog.getLatestDialog().findViewById(R.id.image_media_view).performClick();
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.error_download_media), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headersOnlyTripsAreDownloadedOnDemand() throws Exception {
		logIn();
		// %s is the trip name and %d its timestamp; each trip has one point and a track of two
		// positions.
		String trip = "{\"serverId\":-1,\"name\":\"%s\",\"timestamp\":%d,\"activity\":11,\"points\":[{\"name\":\"Pike\",\"lat\":45,\"lon\":-93,\"type\":1}],"
				+ "\"tracks\":[{\"positions\":[[45,-93,200,1000,1.5],[45.001,-93,201,2000,1.5]]}]}";
		int bayId = new JSONObject(server.post("/api/trips?userId=1000", String.format(trip, "Bay", 1000000L))).getInt("serverId");
		server.post("/api/trips?userId=1000", String.format(trip, "Reef", 2000000L));
		// Syncing stores the server trips locally as headers, without points or tracks.
		AndroidOnlineTripManager.getInstance().syncTrips(1000, null);
		SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();

		ToolPickTrip pick = AppRunner.launch(new Intent(app, ToolPickTrip.class));
		// Picking a headers-only trip downloads it first, then finishes with result code 2 and the
		// local id in "tripId".
		row(listIn(pick.getWindow().getDecorView()), "Reef").performClick();
		AppRunner.waitFor(pick::isFinishing);
		int reef = shadowOf(pick).getResultIntent().getIntExtra("tripId", -1);
		assertEquals(2, shadowOf(pick).getResultCode());
		Trip got = stm.getFullTrip(reef);
		assertEquals("Pike", ((PointOfInterest) got.getPoints().elementAt(0)).getName());
		assertEquals(2, got.getLastTrack().getPositions().size());

		// a cancelled download leaves the trip headers-only
		int bay = -1;
		// The other trip's local id is found next to Reef's by matching its server id; bay stays
		// -1 if neither neighbour matches.
		for (int id : new int[] {reef - 1, reef + 1})
			if (stm.getTripServerIdByLocalId(id) == bayId) bay = id;
		final Vector<Object> answers = new Vector<Object>();
		// String.valueOf records a null result as the text "null", which is checked below.
		CallbackHandler cb = new CallbackHandler() {
			public boolean callbackAction(Object data, String message) {
				answers.add(String.valueOf(data));
				return true;
			}
		};
		// An unfinished request on a raw socket keeps the server busy, so the download queued
		// behind it can be cancelled before any answer arrives.
		try (Socket hold = new Socket("localhost", Integer.parseInt(System.getProperty("http.proxyPort")))) {
			// the stand-in answers one request at a time: this one waits for its body, the download behind it
			hold.getOutputStream().write("POST /api/messages/1/read HTTP/1.1\r\nHost: h\r\nContent-Length: 2\r\n\r\n{".getBytes());
			// Polls all thread stacks until one runs a class with this prefix, so the held request
			// is being read before getTrip is called.
			AppRunner.waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(st -> java.util.Arrays.stream(st)
					.anyMatch(f -> f.getClassName().startsWith("com.outdoorapp.stub.")))); // the stand-in is reading it
			AndroidOnlineTripManager.getInstance().getTrip(cb, bayId, true, bay);
			AndroidOnlineTripManager.getInstance().cancelGettingTrip();
			// Finishing the held body frees the server, and then the cancelled download reports
			// back.
			hold.getOutputStream().write('}');
			AppRunner.waitFor(() -> answers.size() == 1);
		}
		assertEquals("null", answers.get(0));
		// After the cancel, retrieveTrip still reports flag 10 set on the trip and no points were
		// stored.
		assertTrue(stm.retrieveTrip(null, bay, true, false).getFlag(10));
		assertEquals(0, stm.getPOIsInTrip(bay).length);

		ToolTripsActivity trips = AppRunner.launch(new Intent(app, ToolTripsActivity.class));
		ListView list = listIn(trips.findViewById(R.id.root_view));
		// The click downloads the headers-only trip, then starts the review with its local id;
		// afterwards its one point is stored.
		row(list, "Bay").performClick(); // downloads, then opens the review
		AppRunner.waitFor(() -> shadowOf(trips).peekNextStartedActivity() != null);
		assertEquals(bay, shadowOf(trips).getNextStartedActivity().getIntExtra("tripId", -1));
		assertEquals(1, stm.getPOIsInTrip(bay).length);
		// Removes the screen from TripSyncService's listeners so later syncs in the same JVM do
		// not call it.
		TripSyncService.removeListner(trips);
	}
}
