/*
 * Each Setting adds itself to ALL in its constructor, so declaring a static field registers it.
 * init opens the preferences and records every setting's current value as its default the first
 * time. It then reads each stored string back through setFromString, with loading set so those
 * sets do not write back. After init, every set saves at once through apply; before init, a set
 * changes only the value in memory.
 */
package com.welvavex.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavex.mobile.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings. Each one is kept in the SharedPreferences file "configuration" as a string
 * under its key; init loads them, and every set writes at once.
 */
public class ConfigurationManager {

	public static String SERVER_PRODUCTION = "www.outdoorapp.example";
	public static String SERVER_TEST = "vdev2.outdoorapp.example";

	/**
	 * Filled in declaration order during static initialisation of this class and of Maps.
	 */
	private static final List<Setting> ALL = new ArrayList<Setting>();
	/** Defaults, so a fresh preferences file (a new install, or a new test) starts from them. */
	private static final Map<Setting, String> DEFAULTS = new HashMap<Setting, String>();
	private static SharedPreferences prefs;
	/**
	 * True only while init restores values, so set does not write back what was just read.
	 */
	private static boolean loading;

	public static abstract class Setting {
		private final String key;

		protected Setting(String key) {
			this.key = key;
			ALL.add(this);
		}

		public String getKey() {
			return key;
		}

		public abstract String asString();

		public abstract void setFromString(String value);

		protected void store() {
			if (prefs != null && !loading) {
				// apply updates the in-memory preferences at once and writes the file in the
				// background.
				prefs.edit().putString(key, asString()).apply();
			}
		}
	}

	public static class StringSetting extends Setting {
		private String value;

		public StringSetting(String key, String def) {
			super(key);
			value = def;
		}

		public String get() {
			return value;
		}

		public void set(String v) {
			// null becomes "", so get never returns null and isEmpty cannot throw.
			value = v == null ? "" : v;
			store();
		}

		public boolean isEmpty() {
			return value.length() == 0;
		}

		public String asString() {
			return value;
		}

		public void setFromString(String v) {
			set(v);
		}
	}

	public static class LongSetting extends Setting {
		private long value;

		public LongSetting(String key, long def) {
			super(key);
			value = def;
		}

		public long get() {
			return value;
		}

		public void set(long v) {
			value = v;
			store();
		}

		public String asString() {
			return Long.toString(value);
		}

		/**
		 * Text that is not a number leaves the current value and logs an error rather than failing
		 * init; surrounding spaces are trimmed first, so " 30 " gives 30.
		 */
		public void setFromString(String v) {
			try {
				set(Long.parseLong(v.trim()));
			} catch (NumberFormatException e) {
				Debug.debugWrite("ConfigurationManager: not a number for " + getKey() + ": " + v, true);
			}
		}
	}

	public static class BooleanSetting extends Setting {
		private boolean value;

		public BooleanSetting(String key, boolean def) {
			super(key);
			value = def;
		}

		public boolean get() {
			return value;
		}

		public void set(boolean v) {
			value = v;
			store();
		}

		public String asString() {
			return Boolean.toString(value);
		}

		/**
		 * Anything other than "true", in any case, gives false.
		 */
		public void setFromString(String v) {
			set(Boolean.parseBoolean(v.trim()));
		}
	}

	public static final StringSetting serverUrl = new StringSetting("serverUrl", "www.outdoorapp.example");
	public static final LongSetting userId = new LongSetting("userId", -1);
	public static final StringSetting username = new StringSetting("username", "");
	public static final StringSetting userEmail = new StringSetting("userEmail", "");
	public static final LongSetting currentlyRecordingTripId = new LongSetting("currentlyRecordingTripId", -1);
	public static final BooleanSetting currentlyRecordingTripPaused = new BooleanSetting("currentlyRecordingTripPaused", false);
	/**
	 * The default is Integer.MIN_VALUE widened to long.
	 */
	public static final LongSetting lastSyncedDateTime = new LongSetting("lastSyncedDateTime", Integer.MIN_VALUE);
	public static final BooleanSetting deleteMediaOnTripDelete = new BooleanSetting("media_deletion_checkbox", false);
	public static final BooleanSetting facebookSetup = new BooleanSetting("facebook_checkbox", false);
	public static final BooleanSetting useMagneticCompass = new BooleanSetting("magnetic_checkbox", true);
	/** 0 decimal degrees, 1 degrees minutes, 2 degrees minutes seconds, 3 UTM, 5 MGRS. */
	public static final LongSetting locationFormat = new LongSetting("position_format", 0);
	public static final StringSetting selectedYouTubeAccnt = new StringSetting("youtube_accnts", "");
	/** a Datum name */
	public static final StringSetting datum = new StringSetting("gps_datum_format", "WGS84");
	/** metres */
	public static final LongSetting arrivalRadius = new LongSetting("arrival_radius_edit", 30);
	/** metres */
	public static final LongSetting updateDistance = new LongSetting("update_distance_edit", 10);
	public static final BooleanSetting sound = new BooleanSetting("sound_checkbox", true);
	/** 0 imperial, 1 metric */
	public static final LongSetting unitSystem = new LongSetting("unit_system", 0);

	public static class Maps {
		public static final BooleanSetting cachingEnabled = new BooleanSetting("cache_maps_checkbox", true);
		/** bytes */
		public static final LongSetting mapCacheSize = new LongSetting("maps_cache_size_edit", 50L * 1024 * 1024);
	}

	/** Loads every stored setting; settings never stored keep their defaults. */
	public static synchronized void init(Context context) {
		prefs = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		// Reading a Maps field forces that nested class to initialise; otherwise its settings
		// would not yet be in ALL, and the loop below would skip them.
		Maps.cachingEnabled.getKey(); // loads Maps, so its settings are in ALL
		// Defaults are captured only on the first init, so values set before a later init are not
		// mistaken for defaults.
		if (DEFAULTS.isEmpty()) // before the first load every setting holds its default
			for (Setting s : ALL)
				DEFAULTS.put(s, s.asString());
		loading = true;
		try {
			for (Setting s : ALL) {
				// A key missing from the file falls back to the captured default, so a later init
				// against an emptied file resets the setting rather than keeping its old value.
				String v = prefs.getString(s.getKey(), DEFAULTS.get(s));
				if (v != null) {
					s.setFromString(v);
				}
			}
		} finally {
			// Cleared in finally, so sets made after a failing setter still persist.
			loading = false;
		}
	}
}
