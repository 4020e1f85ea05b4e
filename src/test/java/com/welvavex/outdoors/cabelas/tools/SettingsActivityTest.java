package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.TextView;

import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.HuntFishLoginActivity;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.fish.le.ReconFishLEApplication;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.test.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen stores the preferences, the LE datum check, the licence dialog, and a restart reloads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void defaults() {
		ConfigurationManager.locationFormat.set(0);
		ConfigurationManager.unitSystem.set(0);
		ConfigurationManager.datum.set("WGS84");
	}

	/** What the user's pick in a preference does: the screen's change listener, then the shown value. */
	private static boolean choose(SettingsActivity s, String key, String value) {
		Preference p = s.findPreference(key);
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void settingsAreStoredUnderTheScreenKeysAndReloadedAfterRestart() {
		Activity main = AppRunner.startApp();
		SettingsActivity s = AppRunner.open(main, R.id.main_tool_settings);

		assertTrue(choose(s, "position_format", "3"));
		assertEquals("UTM", s.findPreference("position_format").getSummary());
		assertTrue(choose(s, "unit_system", "1"));
		// "abc" is no radius: it is not stored, and the row shows the radius that is
		String radius = ConfigurationManager.arrivalRadius.asString();
		choose(s, "arrival_radius_edit", "abc");
		assertEquals(radius, s.findPreference("arrival_radius_edit").getSummary());
		// LE without pro access: NAD27 opens the upgrade screen and the datum stays
		assertFalse(choose(s, "gps_datum_format", "NAD27"));
		assertEquals(UpgradeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertEquals("WGS84", ConfigurationManager.datum.get());
		assertTrue(choose(s, "gps_datum_format", "NAD83"));
		assertEquals("NAD83", ConfigurationManager.datum.get());

		// imperial units are shown by the other tools' tests; °C by the weather's
		UnitFormatter metric = new UnitFormatter();
		assertEquals("36.0 km/h", metric.getSpeedValue(10));
		assertEquals("100 m", metric.getLengthValue(100));
		assertEquals("2.00 km", metric.getDistanceValue(2000));
		// the CN Tower; its published UTM figures (NAD83 = WGS84 to the metre)
		PointOfInterest poi = new PointOfInterest(43.6425667, -79.3871389);
		assertEquals("17T, 630084E, 4833438N", poi.formatLocationWithCurrentLocationFormat());

		// licence dialog: version and server
		s.findPreference("lic").getOnPreferenceClickListener().onPreferenceClick(s.findPreference("lic"));
		Dialog lic = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) lic.findViewById(R.id.help_version)).getText().toString());
		assertEquals("www.outdoorapp.example", ((TextView) lic.findViewById(R.id.help_env)).getText().toString());

		// log-in preference, logged out: opens the log-in screen
		Preference login = s.findPreference("login_pref");
		assertEquals("Not logged in", login.getSummary());
		login.getOnPreferenceClickListener().onPreferenceClick(login);
		assertEquals(HuntFishLoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// what survives the process: the file, under the keys of the settings screen
		SharedPreferences file = s.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		assertEquals("3", file.getString("position_format", null));
		assertEquals("1", file.getString("unit_system", null));
		assertEquals("NAD83", file.getString("gps_datum_format", null));

		// a new process: its Application's onCreate loads what an earlier run stored
		file.edit().putString("position_format", "5").putString("unit_system", "0").putString("gps_datum_format", "WGS84")
				.putString("serverUrl", "example.com").commit();
		ReconFishLEApplication fresh = new ReconFishLEApplication();
		ReflectionHelpers.callInstanceMethod(android.app.Application.class, fresh, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		fresh.onCreate();
		assertEquals(5, ConfigurationManager.locationFormat.get());
		assertEquals(0, ConfigurationManager.unitSystem.get());
		assertEquals("WGS84", ConfigurationManager.datum.get());
		// initAppUrl keeps only the app's own hosts
		assertEquals("www.outdoorapp.example", ConfigurationManager.serverUrl.get());
	}
}
