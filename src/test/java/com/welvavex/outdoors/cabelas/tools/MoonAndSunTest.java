/*
 * Drives the Moon & Sun screen under Robolectric against a TestServer that is seeded through its
 * admin endpoints. Each test sets the default time zone it needs, and tearDown restores it,
 * because every shown time depends on that zone. One test checks sun, twilight and moon times, the
 * phase list and the phase picture for the GPS position. The other adds, prefers and deletes user
 * locations, then checks that Moon & Sun follows the preferred one. Shared helpers pick dates
 * through the date dialog and compare shown times with a small tolerance.
 */
package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.mobile.android.astrolib.MoonPhaseView;
import com.welvavex.mobile.android.dialogs.AddLocationDialog;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.test.AppRunner;
import com.welvavex.test.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Moon and sun, and user locations, from the main screen on. */
@RunWith(RobolectricTestRunner.class)
public class MoonAndSunTest {
	/**
	 * A new server is built for each test and stopped in tearDown, so places posted in one test
	 * never reach another.
	 */
	private TestServer server;
	/**
	 * JUnit makes a new instance for each test method, so this holds the default zone from before
	 * the test changes it; tearDown puts it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void moonAndSunAtCurrentPositionAndChosenDate() throws Exception {
		// the device is in Phoenix (no daylight time); the gazetteer knows the town
		TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
		// The posted place lets the server name the GPS position by reverse lookup, which the
		// "@Phoenix" checks below rely on.
		server.post("/admin/places", "{\"name\":\"Phoenix\",\"region\":\"AZ\",\"country\":\"US\",\"lat\":33.45,\"lon\":-112.07}");
		Activity main = AppRunner.startApp();
		// The fix is given after the app starts and lies a few hundredths of a degree from the
		// posted place.
		AppRunner.gpsFix(33.4484, -112.0740);
		ToolMoonAndSunActivity moon = AppRunner.open(main, R.id.main_tool_moon_and_sun);

		// Months are zero-based as in Calendar, so 5 is the sixth month; every pickDate call below
		// uses the same scheme.
		pickDate(moon, 2024, 5, 20);
		View sun = moon.findViewById(R.id.tool_sun_include);
		View lunar = moon.findViewById(R.id.tool_moon_include);
		// assertTime allows two minutes either way and reads both 12-hour and 24-hour displays.
		assertTime("05:19", sun, R.id.rise_view);
		assertTime("19:41", sun, R.id.set_view);
		assertTime("12:30", moon.findViewById(R.id.noon), R.id.time_rise_view);
		assertTime("04:50", moon.findViewById(R.id.civil), R.id.time_rise_view);
		assertTime("04:14", moon.findViewById(R.id.nautical), R.id.time_rise_view);
		assertTime("03:35", moon.findViewById(R.id.astronomical), R.id.time_rise_view);
		assertTime("18:57", lunar, R.id.rise_view);
		assertTime("03:45", lunar, R.id.set_view);
		// 2024-06-27 has no moonrise
		pickDate(moon, 2024, 5, 27);
		// A day with no event shows "--"; assertTime cannot parse that, so plain text is compared
		// here.
		assertEquals("--", text(lunar, R.id.rise_view));
		// the place name comes from the server's reverse geocoding
		AppRunner.waitFor(() -> text(sun, R.id.date_view).endsWith("@Phoenix"));
		assertTrue(text(lunar, R.id.date_view).endsWith("@Phoenix"));

		// new moon 2024-04-08 18:21 UT; the list holds the phase changes of the next 60 days
		pickDate(moon, 2024, 3, 8);
		// The moon button shows the moon include and hides the sun include; both are checked so a
		// screen showing both would fail.
		moon.findViewById(R.id.moonButton).performClick();
		assertEquals(View.VISIBLE, lunar.getVisibility());
		assertEquals(View.GONE, sun.getVisibility());
		String screen = AppRunner.screenText(moon);
		assertTrue(screen, screen.contains("New Moon\n"));
		// full moon 2024-04-23 23:49 UT: its band (age 12.9 to 16.6 days) starts on the 22nd
		assertTrue(screen, screen.contains("Full Moon\n4/22/24"));
		assertTrue(screen, screen.contains("New Moon\n5/7/24"));
		// a phase set on the shown picture redraws it; CURRENT is worked out from the date
		MoonPhaseView phase = (MoonPhaseView) moon.findViewById(R.id.lunar_view);
		// Idling lets layout give the view a real size; Bitmap.createBitmap throws on a zero width
		// or height.
		ShadowLooper.idleMainLooper(); // laid out on the moon tab
		// View.draw clears the dirty flags, so the isDirty check below can only pass if
		// setPhaseData invalidates the view again.
		phase.draw(new Canvas(Bitmap.createBitmap(phase.getWidth(), phase.getHeight(), Bitmap.Config.ARGB_8888)));
		// Month 3 is the fourth month here, because GregorianCalendar months are zero-based.
		phase.setPhaseData(new GregorianCalendar(2024, 3, 12, 12, 0), MoonPhaseView.CURRENT);
		assertTrue(phase.isDirty());
		assertEquals("Waxing Crescent", phase.getPhaseName());
	}

	@Test
	public void userLocationsAddPreferDelete() throws Exception {
		// the device is in Pago Pago; Camp keeps Kiritimati's clock, 25 hours ahead of it
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
		server.post("/admin/places", "{\"name\":\"Berlin\",\"region\":\"Berlin\",\"country\":\"DE\",\"lat\":52.52,\"lon\":13.405}");
		ToolMoonAndSunActivity moon = AppRunner.open(AppRunner.startApp(), R.id.main_tool_moon_and_sun);
		// The intent the screen starts for a result is kept and reused both to launch the
		// locations screen and to hand results back to Moon & Sun.
		moon.leftClicked(null);
		Intent pick = shadowOf(moon).getNextStartedActivityForResult().intent;
		ToolUserLocationActivity locations = AppRunner.launch(pick);

		// a position out of range is refused, then corrected
		locations.findViewById(R.id.button1).performClick();
		AddLocationDialog dlg = (AddLocationDialog) ShadowDialog.getLatestDialog();
		entry(dlg, R.id.location_name_entry).setText("Camp");
		// 95 is beyond the ±90 latitude range, so saving shows the invalid-location toast and
		// leaves the dialog open.
		entry(dlg, R.id.location_lat_entry).setText("95");
		entry(dlg, R.id.location_lon_entry).setText("-112.07");
		dlg.findViewById(R.id.dialog_left_button).performClick();
		assertEquals(locations.getString(R.string.dlg_location_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		entry(dlg, R.id.location_lat_entry).setText("33.45");
		// The zone is set before the second save, so Camp is stored with that zone's clock.
		zone(dlg, "Pacific/Kiritimati");
		dlg.findViewById(R.id.dialog_left_button).performClick();
		// Idling runs the queued dismissal before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dlg.isShowing());

		// by place name: Find fills the position from the server
		locations.findViewById(R.id.button1).performClick();
		dlg = (AddLocationDialog) ShadowDialog.getLatestDialog();
		entry(dlg, R.id.location_name_entry).setText("Atlantis");
		// Find asks the server in the background; an unknown name ends in the no-matches toast,
		// which is polled for.
		dlg.findViewById(R.id.location_find).performClick();
		String noMatch = locations.getString(R.string.dlg_no_matches);
		AppRunner.waitFor(() -> noMatch.equals(ShadowToast.getTextOfLatestToast()));
		entry(dlg, R.id.location_name_entry).setText("Berlin");
		// Latitude is cleared first so that waiting for non-empty text below proves Find filled
		// it.
		entry(dlg, R.id.location_lat_entry).setText("");
		dlg.findViewById(R.id.location_find).performClick();
		TextView lat = entry(dlg, R.id.location_lat_entry);
		AppRunner.waitFor(() -> lat.getText().length() > 0);
		assertEquals("13.405", entry(dlg, R.id.location_lon_entry).getText().toString());
		zone(dlg, "Europe/Berlin");
		dlg.findViewById(R.id.dialog_left_button).performClick();
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) locations.findViewById(R.id.location_list);
		// The count of 3 includes a row at position 0 besides the two added locations, which sit
		// at positions 1 and 2 in the order they were added.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Camp", text(row(list, 1), R.id.location_name));
		assertEquals("Berlin", text(row(list, 2), R.id.location_name));

		// Berlin preferred: Moon & Sun shows it in its own zone (summer time on 2024-06-20)
		row(list, 2).findViewById(R.id.default_check).performClick();
		assertTrue(locations.isFinishing());
		shadowOf(moon).receiveResult(pick, Activity.RESULT_OK, shadowOf(locations).getResultIntent());
		pickDate(moon, 2024, 5, 20);
		View sun = moon.findViewById(R.id.tool_sun_include);
		assertTrue(text(sun, R.id.date_view).endsWith("@Berlin"));
		// This sunrise is on Berlin's clock, not the device's, which shows the preferred
		// location's own zone is used.
		assertTime("04:43", sun, R.id.rise_view);

		// delete Berlin (dialog 16; cancelled first, then confirmed): the preference falls back
		// to the current location
		ActivityController<ToolUserLocationActivity> screen = Robolectric.buildActivity(ToolUserLocationActivity.class, pick).setup();
		locations = screen.get();
		list = (ListView) locations.findViewById(R.id.location_list);
		// Delete starts a confirmation screen for a result; nothing is removed until that result
		// comes back.
		row(list, 2).findViewById(R.id.delete_button).performClick();
		Intent confirm = shadowOf(locations).getNextStartedActivityForResult().intent;
		// A cancelled confirmation leaves all three rows in place.
		shadowOf(locations).receiveResult(confirm, Activity.RESULT_CANCELED, null);
		assertEquals(3, list.getAdapter().getCount());
		row(list, 2).findViewById(R.id.delete_button).performClick();
		confirm = shadowOf(locations).getNextStartedActivityForResult().intent;
		// Result code 2 confirms the delete, and the list drops to two rows at once.
		shadowOf(locations).receiveResult(confirm, 2, null);
		assertEquals(2, list.getAdapter().getCount());
		screen.pause().stop().destroy(); // the list's cursor is closed with the screen
		assertTrue(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
		// Even a cancelled result makes Moon & Sun read the preference again, and it now falls
		// back to the current location's name.
		shadowOf(moon).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(text(sun, R.id.date_view).endsWith("@" + moon.getString(R.string.current_location)));

		// Camp preferred: the moon tab dates the pick on Camp's clock
		locations = AppRunner.launch(pick);
		row((ListView) locations.findViewById(R.id.location_list), 1).findViewById(R.id.default_check).performClick();
		shadowOf(moon).receiveResult(pick, Activity.RESULT_OK, shadowOf(locations).getResultIntent());
		pickDate(moon, 2024, 5, 20);
		// The moon date line reads month/day/two-digit year, then "@" and the location name.
		assertEquals("6/20/24@Camp", text(moon.findViewById(R.id.tool_moon_include), R.id.date_view));
	}

	/**
	 * Opens the date dialog with the right button, sets the date with a zero-based month,
	 * confirms, and idles so the screen redraws before callers read it.
	 */
	private static void pickDate(ToolMoonAndSunActivity moon, int year, int month, int day) {
		moon.rightClicked(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each dialog field is a compound view; its text lives in the inner entry_view.
	 */
	private static TextView entry(AddLocationDialog dlg, int id) {
		return (TextView) dlg.findViewById(id).findViewById(R.id.entry_view);
	}

	/**
	 * Scans every spinner item and selects each match, so the last match wins; a zone that is
	 * absent leaves the selection as it was.
	 */
	private static void zone(AddLocationDialog dlg, String id) {
		Spinner zones = (Spinner) dlg.findViewById(R.id.location_zone);
		for (int i = 0; i < zones.getCount(); i++)
			if (id.equals(zones.getItemAtPosition(i))) zones.setSelection(i);
	}

	/**
	 * Builds a new row view from the adapter instead of reading a laid-out child, so clicks go
	 * straight to that row's own listeners.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The shown time is within 2 minutes of the published one (HH:mm). */
	private static void assertTime(String expected, View parent, int id) {
		String shown = text(parent, id);
		String[] p = shown.split("[: ]");
		int min = Integer.parseInt(p[0]) % 12 * 60 + Integer.parseInt(p[1]);
		if (p.length > 2 ? p[2].equals("PM") : Integer.parseInt(p[0]) >= 12) min += 12 * 60;
		int want = Integer.parseInt(expected.substring(0, 2)) * 60 + Integer.parseInt(expected.substring(3));
		assertTrue(expected + " shown as " + shown, Math.abs(min - want) <= 2);
	}
}
