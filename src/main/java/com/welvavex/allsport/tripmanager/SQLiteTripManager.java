/*
 * Keeps trips in an SQLite database as four linked tables: trips, pois joined by trip_id, tracks
 * joined by trip_id, and positions joined by track_id. Saving runs from saveTrip through savePoi
 * and saveTrack in one transaction, and an id of -1 on a Trip, point or track means no row yet, so
 * it is inserted and given the new row id. The dirty column is set by saves and by single
 * deletions and cleared by markClean once an upload is done. Loading goes the other way:
 * retrieveTrip reads the header, then, as asked, the points and the tracks with their positions.
 * The list cursors show rows of the given user or user -1 that are not marked to_delete, split by
 * the archived column.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/**
 * Trips in the SQLite database "trips.db": trips, pois (media inline), tracks and positions.
 * A trip is dirty (not yet synced) from a save until markClean. archived = 1 marks trips the user
 * archived: only their headers are kept (flag 10), and they are listed only in the archived list.
 * The lists show the user's trips and those made while nobody was logged in (user -1).
 */
@SuppressWarnings("unchecked")
public class SQLiteTripManager extends TripManager {

	/**
	 * Every media column of pois: savePoi sets all of them to NULL for a point without media, so a
	 * row whose media was removed no longer reads back with one, since readPoi checks media_type.
	 */
	private static final String[] MEDIA_COLUMNS = { "media_type", "media_filename", "media_size", "media_author",
			"media_copyright", "media_content_type", "media_timestamp", "media_youtube_id", "media_server_id", "media_message" };

	/**
	 * Opens trips.db at schema version 1; onCreate runs only when the file is first created, so a
	 * schema change needs a higher version here and its steps in onUpgrade.
	 */
	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "trips.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// server_id stays -1 until markClean stores one and user_id is -1 for trips with no
			// user; saveTrip always writes dirty itself, so the default of 1 matters only for rows
			// inserted elsewhere.
			db.execSQL("CREATE TABLE trips (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER DEFAULT -1,"
					+ " user_id INTEGER DEFAULT -1, name TEXT, description TEXT, summary TEXT, trail_head TEXT,"
					+ " animal_name TEXT, activity INTEGER, timestamp INTEGER, update_timestamp INTEGER,"
					+ " revision INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, to_delete INTEGER DEFAULT 0,"
					+ " sync_flags INTEGER DEFAULT 0, next_poi_order INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1,"
					+ " archived INTEGER DEFAULT 0)");
			// Media lives inline in the point's row; a point counts as having media exactly when
			// media_type is not NULL, which readPoi and every media count rely on.
			db.execSQL("CREATE TABLE pois (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL,"
					+ " server_id INTEGER DEFAULT -1, order_in_trip INTEGER, sync_flags INTEGER DEFAULT 0, name TEXT,"
					+ " description TEXT, timestamp INTEGER, type INTEGER, subtype INTEGER, flags INTEGER DEFAULT 0,"
					+ " latitude REAL, longitude REAL, altitude REAL, precision_mode INTEGER, precision_accuracy REAL,"
					+ " media_type TEXT, media_filename TEXT, media_size INTEGER, media_author TEXT, media_copyright TEXT,"
					+ " media_content_type TEXT, media_timestamp INTEGER, media_youtube_id TEXT,"
					+ " media_server_id INTEGER, media_message TEXT)");
			db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL,"
					+ " server_id INTEGER DEFAULT -1, name TEXT, description TEXT, sync_flags INTEGER DEFAULT 0)");
			// seq is the position's index in its track's list; saveTrack counts stored rows to
			// know which indexes are still to append.
			db.execSQL("CREATE TABLE positions (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL,"
					+ " seq INTEGER, time INTEGER, latitude REAL, longitude REAL, altitude REAL, speed REAL,"
					+ " bearing REAL, accuracy REAL, quality INTEGER)");
			// Each index matches the WHERE clauses used below; positions_track also serves the
			// ORDER BY seq in loadPositions.
			db.execSQL("CREATE INDEX pois_trip ON pois (trip_id)");
			db.execSQL("CREATE INDEX tracks_trip ON tracks (trip_id)");
			db.execSQL("CREATE INDEX positions_track ON positions (track_id, seq)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Helper helper;
	private final Context context;

	/** Becomes TripManager.getInstance(). */
	public SQLiteTripManager(Context context) {
		helper = new Helper(context.getApplicationContext());
		// Only the application context is kept, so the manager does not hold on to the context it
		// was built with.
		this.context = context.getApplicationContext();
	}

	private SQLiteDatabase db() {
		// Every access goes through here; the helper caches the open database, so repeated calls
		// do not reopen the file.
		return helper.getWritableDatabase();
	}

	private static String[] args(Object... values) {
		// Selection arguments are strings: each value goes through String.valueOf, so args(5, "x")
		// gives {"5", "x"} and a null becomes the text "null".
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/** The first column of the first row, or def when there is no row. */
	private long number(String sql, long def, Object... values) {
		Cursor c = db().rawQuery(sql, args(values));
		try {
			// A missing row and a NULL value both give def: a server_id lookup for an unknown trip
			// returns -1, while COUNT(*) always yields one row.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
		} finally {
			c.close();
		}
	}

	private static int i(Cursor c, String col) {
		// These column readers look columns up by name and throw when the cursor lacks one, so
		// they only suit cursors from SELECT * on the matching table.
		return c.getInt(c.getColumnIndexOrThrow(col));
	}

	private static long l(Cursor c, String col) {
		return c.getLong(c.getColumnIndexOrThrow(col));
	}

	private static double d(Cursor c, String col) {
		return c.getDouble(c.getColumnIndexOrThrow(col));
	}

	private static String s(Cursor c, String col) {
		return c.getString(c.getColumnIndexOrThrow(col));
	}

	private static boolean isNull(Cursor c, String col) {
		return c.isNull(c.getColumnIndexOrThrow(col));
	}

	// ---- saving

	private ContentValues tripValues(Trip t) {
		if (t.getId() != -1 && t.getServerId() == -1) // a copy held since an upload takes the server id it gave the row
			t.setServerId(getTripServerIdByLocalId(t.getId()));
		ContentValues v = new ContentValues();
		v.put("server_id", t.getServerId());
		v.put("user_id", t.getUserId());
		v.put("name", t.getName());
		v.put("description", t.getDescription());
		v.put("summary", t.getSummary());
		v.put("trail_head", t.getTrailHead());
		v.put("animal_name", t.getAnimalName());
		v.put("activity", t.getActivity());
		v.put("timestamp", t.getTimeStamp());
		v.put("update_timestamp", t.getUpdateTimestamp());
		v.put("revision", t.getRevisionNumber());
		v.put("flags", t.getFlags());
		v.put("to_delete", t.isToDelete() ? 1 : 0);
		v.put("sync_flags", t.getSyncDirtyFlags());
		v.put("next_poi_order", t.getNextPoiOrder());
		// When the trip's flag 10 is set, archived is left out, so the value archiveTrips stored
		// is kept; otherwise every rewrite sets it back to 0. The dirty column is never in these
		// values, and each caller decides it.
		if (!t.getFlag(10)) {
			v.put("archived", 0);
		}
		return v;
	}

	/** Inserts a new trip (setting its id) or rewrites it; points and tracks are inserted or updated. */
	@Override
	public synchronized void saveTrip(Trip trip) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// The timestamp is set before tripValues so the stored update_timestamp is the new
			// one.
			trip.setUpdateTimestamp(System.currentTimeMillis());
			ContentValues v = tripValues(trip);
			v.put("dirty", 1);
			// A first save inserts the header first, so the points and tracks below are written
			// under the new row id.
			if (trip.getId() == -1) {
				trip.setId((int) db.insert("trips", null, v));
			} else {
				db.update("trips", v, "_id = ?", args(trip.getId()));
			}
			AdvancedVector points = trip.getPoints();
			for (int n = 0; n < points.size(); n++) {
				savePoi(db, trip.getId(), (PointOfInterest) points.elementAt(n));
			}
			AdvancedVector tracks = trip.getTracks();
			for (int n = 0; n < tracks.size(); n++) {
				saveTrack(db, trip.getId(), (Track) tracks.elementAt(n));
			}
			// Header, points and tracks commit together; without this call endTransaction rolls
			// all of them back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void savePoi(SQLiteDatabase db, int tripId, PointOfInterest p) {
		// Every column is written on update as well as insert, so a field cleared in memory, such
		// as altitude, precision or media, also becomes NULL in the row.
		ContentValues v = new ContentValues();
		v.put("trip_id", tripId);
		v.put("server_id", p.getServerId());
		v.put("order_in_trip", p.getOrderInTrip());
		v.put("sync_flags", p.getSyncDirtyFlags());
		v.put("name", p.getName());
		v.put("description", p.getDescription());
		v.put("timestamp", p.getTimestamp());
		v.put("type", p.getType());
		v.put("subtype", p.getSubType());
		v.put("flags", p.getFlags());
		v.put("latitude", p.getLatitude());
		v.put("longitude", p.getLongitude());
		if (p.isAltitudeAvailable()) {
			v.put("altitude", p.getAltitude());
		} else {
			v.putNull("altitude");
		}
		PrecisionLocation pl = p.getPrecisionLocation();
		if (pl != null) {
			v.put("precision_mode", pl.getMode());
			v.put("precision_accuracy", pl.getAccuracy());
		} else {
			v.putNull("precision_mode");
			v.putNull("precision_accuracy");
		}
		Media m = p.getMedia();
		if (m != null) {
			if (p.getId() != -1 && m.getServerId() == -1) // a copy held since an upload takes the server id its file was given
				m.setServerId((int) number("SELECT media_server_id FROM pois WHERE _id = ? AND media_filename = ?", -1, p.getId(), m.getFilename()));
			v.put("media_type", m.getType());
			v.put("media_filename", m.getFilename());
			v.put("media_size", m.getSize());
			v.put("media_author", m.getAuthor());
			v.put("media_copyright", m.getCopyright());
			v.put("media_content_type", m.getContentType());
			v.put("media_timestamp", m.getTimestamp());
			v.put("media_youtube_id", m.getYouTubeMediaID());
			v.put("media_server_id", m.getServerId());
			v.put("media_message", m.getCustomMessage());
		} else {
			for (String col : MEDIA_COLUMNS) {
				v.putNull(col);
			}
		}
		if (p.getId() == -1) {
			p.setId((int) db.insert("pois", null, v));
		} else {
			db.update("pois", v, "_id = ?", args(p.getId()));
		}
	}

	/** Writes the track row and appends the positions not stored yet. */
	private void saveTrack(SQLiteDatabase db, int tripId, Track t) {
		ContentValues v = new ContentValues();
		v.put("trip_id", tripId);
		v.put("server_id", t.getServerId());
		v.put("name", t.getName());
		v.put("description", t.getDescription());
		v.put("sync_flags", t.getSyncDirtyFlags());
		// Positions already stored are taken to be the first entries of the list: with 40 rows
		// stored and 45 positions in memory, only indexes 40 to 44 are inserted as seq 40 to 44; a
		// new track starts at 0.
		int stored = 0;
		if (t.getId() == -1) {
			t.setId((int) db.insert("tracks", null, v));
		} else {
			db.update("tracks", v, "_id = ?", args(t.getId()));
			stored = (int) number("SELECT COUNT(*) FROM positions WHERE track_id = ?", 0, t.getId());
		}
		AdvancedVector positions = t.getPositions();
		for (int n = stored; n < positions.size(); n++) {
			GpsPosition pos = (GpsPosition) positions.elementAt(n);
			GpsFixData f = pos.getGpsFixData();
			ContentValues pv = new ContentValues();
			pv.put("track_id", t.getId());
			pv.put("seq", n);
			pv.put("time", pos.getTime());
			// A position without fix data is stored with only track_id, seq and time, and
			// loadPositions reads the NULL latitude back as no fix; altitude stays NULL when
			// unavailable.
			if (f != null) {
				pv.put("latitude", f.getLatitude());
				pv.put("longitude", f.getLongitude());
				if (f.isAltitudeAvailable()) {
					pv.put("altitude", f.getAltitude());
				}
				pv.put("speed", f.getSpeed());
				pv.put("bearing", f.getBearing());
				pv.put("accuracy", f.getAccuracy());
				pv.put("quality", f.getQuality());
			}
			db.insert("positions", null, pv);
		}
	}

	/** Rewrites only the trip's header row. */
	public synchronized void updateTrip(Trip trip, boolean markDirty) {
		trip.setUpdateTimestamp(System.currentTimeMillis());
		ContentValues v = tripValues(trip);
		// Points and tracks are not written, and without markDirty the dirty column keeps its
		// stored value.
		if (markDirty) {
			v.put("dirty", 1);
		}
		db().update("trips", v, "_id = ?", args(trip.getId()));
	}

	/**
	 * Writes only the revision, leaving dirty and update_timestamp as they are.
	 */
	public void updateTripRevisionNum(int tripId, int revision) {
		ContentValues v = new ContentValues();
		v.put("revision", revision);
		db().update("trips", v, "_id = ?", args(tripId));
	}

	/** Writes the track's name, description and server id; its trip becomes dirty. */
	public void updateTrack(Track track) {
		ContentValues v = new ContentValues();
		v.put("server_id", track.getServerId());
		v.put("name", track.getName());
		v.put("description", track.getDescription());
		v.put("sync_flags", track.getSyncDirtyFlags());
		db().update("tracks", v, "_id = ?", args(track.getId()));
		// The subquery finds the track's trip; when no track row matches it yields NULL and no
		// trip is marked.
		db().execSQL("UPDATE trips SET dirty = 1 WHERE _id = (SELECT trip_id FROM tracks WHERE _id = ?)", new Object[] { track.getId() });
	}

	/** Stores a downloaded media's YouTube id (not a change to sync). */
	public void updateYouTubeId(String youTubeId, int poiId) {
		// Unlike the other updates, this and updateMediaFileName leave the trip's dirty flag
		// alone.
		ContentValues v = new ContentValues();
		v.put("media_youtube_id", youTubeId);
		db().update("pois", v, "_id = ?", args(poiId));
	}

	/** Stores a downloaded media's local file URI (not a change to sync). */
	public void updateMediaFileName(String uri, int poiId) {
		ContentValues v = new ContentValues();
		v.put("media_filename", uri);
		db().update("pois", v, "_id = ?", args(poiId));
	}

	/** After an upload: the trip, its points and tracks are clean, and the trip has this server id. */
	public synchronized void markClean(int tripId, int serverId) {
		SQLiteDatabase db = db();
		// Storing the server id here is what lets tripValues and savePoi copy it into held copies
		// that still carry -1; positions have no sync flags to clear.
		db.execSQL("UPDATE trips SET dirty = 0, sync_flags = 0, server_id = ? WHERE _id = ?", new Object[] { serverId, tripId });
		db.execSQL("UPDATE pois SET sync_flags = 0 WHERE trip_id = ?", new Object[] { tripId });
		db.execSQL("UPDATE tracks SET sync_flags = 0 WHERE trip_id = ?", new Object[] { tripId });
	}

	// ---- deleting

	private static void deleteContent(SQLiteDatabase db, int tripId) {
		// Positions go first because their subquery finds them through the tracks rows that are
		// deleted next.
		db.delete("positions", "track_id IN (SELECT _id FROM tracks WHERE trip_id = ?)", args(tripId));
		db.delete("tracks", "trip_id = ?", args(tripId));
		db.delete("pois", "trip_id = ?", args(tripId));
	}

	/** Deletes the trip with its points, media rows, tracks and positions. */
	public synchronized void deleteTrip(int tripId) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			deleteContent(db, tripId);
			db.delete("trips", "_id = ?", args(tripId));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Keeps only the headers of these trips (flag 10) and moves them to the archived list. */
	public synchronized void archiveTrips(int[] tripIds) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (int id : tripIds) {
				deleteContent(db, id);
				// Points, tracks and positions are removed while the header stays, with bit 1 <<
				// 10 added to flags and archived set to 1; dirty and to_delete are unchanged.
				db.execSQL("UPDATE trips SET flags = flags | ?, archived = 1 WHERE _id = ?", new Object[] { 1 << 10, id });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected void deletePoiFromStorage(PointOfInterest poi) {
		// The trip is marked before the point is deleted, since the subquery needs the point's row
		// to find the trip; the media file is removed after the row.
		db().execSQL("UPDATE trips SET dirty = 1 WHERE _id = (SELECT trip_id FROM pois WHERE _id = ?)", new Object[] { poi.getId() });
		db().delete("pois", "_id = ?", args(poi.getId()));
		if (poi.getMedia() != null) // a deleted media point takes its file with it
			MediaManager.deleteMediaData(context, poi.getMedia());
	}

	@Override
	protected void deleteTrackFromStorage(Track track) {
		// As for points, the trip is marked first, then the positions and last the track row they
		// point to.
		db().execSQL("UPDATE trips SET dirty = 1 WHERE _id = (SELECT trip_id FROM tracks WHERE _id = ?)", new Object[] { track.getId() });
		db().delete("positions", "track_id = ?", args(track.getId()));
		db().delete("tracks", "_id = ?", args(track.getId()));
	}

	// ---- loading

	@Override
	public Trip getFullTrip(int tripId) {
		return retrieveTrip(null, tripId, false, true);
	}

	/**
	 * Loads the trip into "into" (or a new Trip when null); null if there is no such trip.
	 * headersOnly skips the points; withTracks loads the tracks with their positions.
	 */
	public synchronized Trip retrieveTrip(Trip into, int tripId, boolean headersOnly, boolean withTracks) {
		Trip t;
		Cursor c = db().rawQuery("SELECT * FROM trips WHERE _id = ?", args(tripId));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// When into is given its fields are overwritten, but its points and tracks are cleared
			// only when they are loaded again, so headersOnly leaves its points in place.
			t = into != null ? into : new Trip();
			t.setId(tripId);
			t.setServerId(i(c, "server_id"));
			t.setUserId(i(c, "user_id"));
			t.setName(s(c, "name"), false);
			t.setDescription(s(c, "description"), false);
			t.setSummary(s(c, "summary"), false);
			t.setTrailHead(s(c, "trail_head"), false);
			t.setAnimalName(s(c, "animal_name"));
			t.setActivity(i(c, "activity"));
			t.setTimeStamp(l(c, "timestamp"));
			t.setUpdateTimestamp(l(c, "update_timestamp"));
			t.setRevisionNumber(i(c, "revision"));
			t.setFlags(i(c, "flags"));
			t.setToDelete(i(c, "to_delete") != 0);
			t.setSyncDirtyFlags(i(c, "sync_flags"));
			t.setNextPoiOrder(i(c, "next_poi_order"));
		} finally {
			c.close();
		}
		// The media count is set even for headers only, since it comes from a count query and not
		// from loaded points.
		t.setMediaCount((int) number("SELECT COUNT(*) FROM pois WHERE trip_id = ? AND media_type IS NOT NULL", 0, tripId));
		if (!headersOnly) {
			t.getPoints().clear();
			t.getPoints().addAll(getPois(tripId));
		}
		if (withTracks) {
			t.getTracks().clear();
			// Tracks come back in _id order, the order they were first inserted.
			c = db().rawQuery("SELECT * FROM tracks WHERE trip_id = ? ORDER BY _id", args(tripId));
			try {
				while (c.moveToNext()) {
					Track track = new Track();
					track.setId(i(c, "_id"));
					track.setServerId(i(c, "server_id"));
					track.setName(s(c, "name"), false);
					track.setDescription(s(c, "description"), false);
					track.setSyncDirtyFlags(i(c, "sync_flags"));
					loadPositions(track);
					t.addTrack(track);
				}
			} finally {
				c.close();
			}
		}
		return t;
	}

	private void loadPositions(Track track) {
		Cursor c = db().rawQuery("SELECT * FROM positions WHERE track_id = ? ORDER BY seq", args(track.getId()));
		try {
			while (c.moveToNext()) {
				GpsFixData f = null;
				// A NULL latitude marks a position stored without a fix; the fix, when present,
				// takes the same time as the position.
				if (!isNull(c, "latitude")) {
					f = new GpsFixData(d(c, "latitude"), d(c, "longitude"));
					if (!isNull(c, "altitude")) {
						f.setAltitude((float) d(c, "altitude"));
					}
					f.setSpeed((float) d(c, "speed"));
					f.setBearing((float) d(c, "bearing"));
					f.setAccuracy((float) d(c, "accuracy"));
					f.setQuality(i(c, "quality"));
					f.setTime(l(c, "time"));
				}
				track.addPosition(new GpsPosition(f, l(c, "time")));
			}
		} finally {
			c.close();
		}
	}

	/** The trip's points (PointOfInterest) in trip order. */
	public AdvancedVector getPois(int tripId) {
		AdvancedVector points = new AdvancedVector();
		// Points with equal order_in_trip keep their insertion order through the _id tie-break.
		Cursor c = db().rawQuery("SELECT * FROM pois WHERE trip_id = ? ORDER BY order_in_trip, _id", args(tripId));
		try {
			while (c.moveToNext()) {
				points.addElement(readPoi(c));
			}
		} finally {
			c.close();
		}
		return points;
	}

	public PointOfInterest[] getPOIsInTrip(int tripId) {
		AdvancedVector points = getPois(tripId);
		return (PointOfInterest[]) points.toArray(new PointOfInterest[points.size()]);
	}

	private static PointOfInterest readPoi(Cursor c) {
		// Reads every column of a pois row, so the cursor must come from SELECT * on pois.
		PointOfInterest p = new PointOfInterest(d(c, "latitude"), d(c, "longitude"));
		p.setId(i(c, "_id"));
		p.setServerId(i(c, "server_id"));
		p.setOrderInTrip(i(c, "order_in_trip"));
		p.setSyncDirtyFlags(i(c, "sync_flags"));
		p.setName(s(c, "name"));
		p.setDescription(s(c, "description"));
		p.setTimestamp(l(c, "timestamp"));
		p.setType(i(c, "type"));
		p.setSubType(i(c, "subtype"));
		p.setFlags(i(c, "flags"));
		if (!isNull(c, "altitude")) {
			p.setAltitude((float) d(c, "altitude"));
		}
		if (!isNull(c, "precision_mode")) {
			p.setPrecisionLocation(new PrecisionLocation(i(c, "precision_mode"), d(c, "precision_accuracy")));
		}
		// Media is rebuilt only when media_type is set, matching the NULLs savePoi writes for
		// points without media.
		if (!isNull(c, "media_type")) {
			Media m = new Media(s(c, "media_filename"), s(c, "media_type"));
			m.setSize(i(c, "media_size"));
			m.setAuthor(s(c, "media_author"));
			m.setCopyright(s(c, "media_copyright"));
			m.setContentType(s(c, "media_content_type"));
			m.setTimestamp(l(c, "media_timestamp"));
			m.setYouTubeMediaID(s(c, "media_youtube_id"));
			m.setServerId(i(c, "media_server_id"));
			m.setCustomMessage(s(c, "media_message"));
			p.setMedia(m);
		}
		return p;
	}

	// ---- status and counts

	/** True when the trip has changes not yet uploaded. */
	public boolean isDirty(int tripId) {
		// An unknown trip reads as 0, so it is reported as not dirty.
		return number("SELECT dirty FROM trips WHERE _id = ?", 0, tripId) != 0;
	}

	/** Points + tracks + track positions. */
	public int retrieveTripNestedObjCount(int tripId) {
		// The same id is bound three times, once for each placeholder; for example 3 points, 1
		// track and 120 positions give 124.
		return (int) number("SELECT (SELECT COUNT(*) FROM pois WHERE trip_id = ?) + (SELECT COUNT(*) FROM tracks WHERE trip_id = ?)"
				+ " + (SELECT COUNT(*) FROM positions WHERE track_id IN (SELECT _id FROM tracks WHERE trip_id = ?))", 0, tripId, tripId, tripId);
	}

	/** -1 = never uploaded (or no such trip). */
	public int getTripServerIdByLocalId(int tripId) {
		return (int) number("SELECT server_id FROM trips WHERE _id = ?", -1, tripId);
	}

	public int getMediaCount(int tripId, String mediaType) {
		// media_type is compared as exact text; a null mediaType is bound as the text "null" and
		// so counts only rows with that value.
		return (int) number("SELECT COUNT(*) FROM pois WHERE trip_id = ? AND media_type = ?", 0, tripId, mediaType);
	}

	/** Points without media. */
	public int getNonMediaCount(int tripId) {
		return (int) number("SELECT COUNT(*) FROM pois WHERE trip_id = ? AND media_type IS NULL", 0, tripId);
	}

	/** Ids of the user's trips (and user -1's) with changes not yet uploaded, deletions included. */
	public int[] getDirtyTripIds(int userId) {
		// The array is sized from the row count before reading; archived and to_delete trips are
		// included, since only dirty and the user are checked.
		Cursor c = db().rawQuery("SELECT _id FROM trips WHERE dirty <> 0 AND (user_id = ? OR user_id = -1) ORDER BY _id", args(userId));
		try {
			int[] ids = new int[c.getCount()];
			for (int n = 0; c.moveToNext(); n++) {
				ids[n] = c.getInt(0);
			}
			return ids;
		} finally {
			c.close();
		}
	}

	// ---- list cursors: _id, name, timestamp, flags, animal_name

	private Cursor tripList(int userId, String sortField, boolean sortAsc, boolean archivedOnly, String activityRule) {
		// Any sortField other than "name" sorts by timestamp, and _id breaks ties: ("name", false)
		// gives "name COLLATE NOCASE DESC, _id".
		String order = ("name".equals(sortField) ? "name COLLATE NOCASE" : "timestamp") + (sortAsc ? " ASC" : " DESC") + ", _id";
		// activityRule is joined into the SQL text as given, so it must be a full condition
		// beginning with " AND" or empty; each list cursor has the same five columns.
		return db().rawQuery("SELECT _id, name, timestamp, flags, animal_name FROM trips WHERE (user_id = ? OR user_id = -1)"
				+ " AND to_delete = 0 AND archived = ?" + activityRule + " ORDER BY " + order, args(userId, archivedOnly ? 1 : 0));
	}

	/** All activities; archivedOnly selects the archived list instead of the normal one. */
	public Cursor getAllTripsByTypeCursorForCabelas(int userId, String sortField, boolean sortAsc, boolean archivedOnly) {
		return tripList(userId, sortField, sortAsc, archivedOnly, "");
	}

	public Cursor getFishingTrips(int userId, String sortField, boolean sortAsc, boolean archivedOnly) {
		// These two rules split the visible trips on activity 11: rows equal to it go to this
		// list, all others to the next.
		return tripList(userId, sortField, sortAsc, archivedOnly, " AND activity = 11");
	}

	public Cursor getHuntingTrips(int userId, String sortField, boolean sortAsc, boolean archivedOnly) {
		return tripList(userId, sortField, sortAsc, archivedOnly, " AND activity <> 11");
	}

	/** Fishing trips with media, newest first: _id, name, timestamp. */
	public Cursor getMediaFishingTrips(int userId, boolean archivedOnly) {
		// Lists only trips with at least one point whose media_type is set, under the same user,
		// to_delete and archived filters as the other lists.
		return db().rawQuery("SELECT _id, name, timestamp FROM trips WHERE (user_id = ? OR user_id = -1) AND to_delete = 0"
				+ " AND archived = ? AND activity = 11 AND EXISTS (SELECT 1 FROM pois WHERE pois.trip_id = trips._id"
				+ " AND media_type IS NOT NULL) ORDER BY timestamp DESC, _id", args(userId, archivedOnly ? 1 : 0));
	}
}
