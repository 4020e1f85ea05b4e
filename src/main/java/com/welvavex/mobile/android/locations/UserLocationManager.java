package com.welvavex.mobile.android.locations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's saved places, in the SQLite database "locations.db". Row _id 0 is the current location
 * and is never deleted. The preferred location's id is kept in the "configuration" preferences.
 */
public class UserLocationManager {
	private static final String CURRENT_NAME = "<Current Location>";
	private static final String PREFERRED_KEY = "preferredLocationId";

	private final SQLiteOpenHelper helper;
	private final SharedPreferences prefs;

	public UserLocationManager(Context context) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "locations.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " latitude REAL, longitude REAL, timezone TEXT)");
				ContentValues v = new ContentValues();
				v.put("_id", 0);
				v.put("name", CURRENT_NAME);
				v.put("latitude", 0.0);
				v.put("longitude", 0.0);
				db.insert("locations", null, v);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		prefs = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
	}

	/** Columns _id, name, latitude, longitude, timezone; the current location first. */
	public Cursor getLocationsCursor() {
		return helper.getWritableDatabase().rawQuery("SELECT _id, name, latitude, longitude, timezone FROM locations ORDER BY _id", null);
	}

	/** Returns the new location's id. */
	public long addLocation(String name, double latitude, double longitude, String timeZoneName) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("latitude", latitude);
		v.put("longitude", longitude);
		v.put("timezone", timeZoneName);
		return helper.getWritableDatabase().insert("locations", null, v);
	}

	public void deleteLocation(long id) {
		if (id != 0) {
			helper.getWritableDatabase().delete("locations", "_id = ?", new String[] { Long.toString(id) });
		}
	}

	/** 0 = the current location. */
	public void setPreferredLocation(long id) {
		prefs.edit().putLong(PREFERRED_KEY, id).apply();
	}

	/** The preferred location; the current location (id 0) when none is chosen or it was deleted. */
	public UserLocation getPreferredLocation() {
		long id = prefs.getLong(PREFERRED_KEY, 0);
		Cursor c = helper.getWritableDatabase().rawQuery("SELECT _id, name, latitude, longitude, timezone FROM locations WHERE _id = ?",
				new String[] { Long.toString(id) });
		try {
			if (id != 0 && c.moveToFirst()) {
				return new UserLocation(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getString(4));
			}
		} finally {
			c.close();
		}
		return new UserLocation(0, CURRENT_NAME, 0, 0, null);
	}
}
