/*
 * Moves trips between the local SQLite trip store and the REST server through RestAPIMethod.
 * upload turns a trip into JSON, first posting each locally held media file through uploadMedia,
 * and fromJSON rebuilds trips from the server form. After a successful transfer the local row is
 * marked clean under its server id. Downloads also announce the change with a local broadcast. The
 * singleton created by init holds the application context and the set of trips being uploaded,
 * which saveAndSync and TripSyncService each check before starting. getTrip and saveAndSync report
 * through callbacks on their own worker threads, while syncTrips blocks its caller.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashSet;

/**
 * Moves trips between the local store (SQLiteTripManager) and the app's server: uploads (with their
 * media), downloads of single trips, and the sync of all the user's trips (TripSyncService).
 */
public class AndroidOnlineTripManager {
	/**
	 * Null until init runs; getInstance never creates it.
	 */
	private static AndroidOnlineTripManager instance;
	private final Context context;
	/**
	 * Local ids of trips with an upload in flight, guarded by its own monitor; saveAndSync admits
	 * only one upload at a time.
	 */
	private final HashSet<Integer> saving = new HashSet<Integer>();
	/**
	 * volatile because cancelGettingTrip sets it on a caller thread while the getTrip worker reads
	 * it; every getTrip call resets it.
	 */
	private volatile boolean cancelGet;

	private AndroidOnlineTripManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		// Keeps the application context rather than the caller's, for content-resolver reads and
		// local broadcasts later.
		instance = new AndroidOnlineTripManager(context.getApplicationContext());
	}

	public static AndroidOnlineTripManager getInstance() {
		return instance;
	}

	public boolean isSavingTrip() {
		synchronized (saving) {
			return !saving.isEmpty();
		}
	}

	public boolean isBeingSaved(int localTripId) {
		synchronized (saving) {
			return saving.contains(localTripId);
		}
	}

	/**
	 * Uploads the stored trip on a worker thread. Callback message: "1" when a save or sync already
	 * runs (nothing sent), "2" on failure (data = the problem), else "0" (data = the trip).
	 */
	public void saveAndSync(final Trip trip, final CallbackHandler callback) {
		final int id = trip.getId();
		synchronized (saving) {
			// The check and the add happen under one lock, so two concurrent saveAndSync calls
			// cannot both pass.
			if (TripSyncService.isRunning() || !saving.isEmpty()) {
				callback.callbackAction(null, "1");
				return;
			}
			saving.add(id);
		}
		new Thread() {
			public void run() {
				Object problem = null;
				try {
					// the stored trip, whole: a caller may hand over a trip cut down to some points
					upload(TripManager.getInstance().getFullTrip(id));
					ConfigurationManager.lastSyncedDateTime.set(System.currentTimeMillis());
				} catch (Exception e) {
					Debug.debugWrite("AOTM:: upload of trip " + id + " failed: " + e);
					problem = e.getMessage();
				}
				synchronized (saving) {
					// Removed whether the upload succeeded or not, so a failure does not block
					// later uploads.
					saving.remove(id);
				}
				// The callback runs on this worker thread, not the UI thread.
				callback.callbackAction(problem == null ? trip : problem, problem == null ? "0" : "2");
			}
		}.start();
	}

	/**
	 * Downloads the trip with this server id into the local row localTripId, on a worker thread.
	 * Callback data: the Trip, a WelvavexException on failure, or null when cancelled. The server
	 * always sends the whole trip, so full only documents what callers ask for.
	 */
	public void getTrip(final CallbackHandler callback, final int serverId, boolean full, final int localTripId) {
		cancelGet = false;
		new Thread() {
			public void run() {
				Object result;
				try {
					// The request completes before cancel is checked, so a cancelled download
					// still uses the network but writes nothing locally.
					Trip trip = fromJSON((JSONObject) RestAPIMethod.request("GET", "/api/trips/" + serverId, null));
					if (cancelGet) {
						result = null;
					} else {
						// fromJSON leaves the id at -1, so the local row id is set before saving.
						trip.setId(localTripId);
						SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();
						stm.saveTrip(trip);
						stm.markClean(localTripId, serverId);
						tripUpdated(trip);
						result = trip;
					}
				} catch (WelvavexException e) {
					// A WelvavexException passes through as is; any other failure, such as a JSON
					// error or a non-object reply, is wrapped, so the callback sees a Trip, a
					// WelvavexException or null.
					result = e;
				} catch (Exception e) {
					result = new WelvavexException(e.toString());
				}
				// The message is always null; callers tell outcomes apart by the type of the data.
				callback.callbackAction(result, null);
			}
		}.start();
	}

	public void cancelGettingTrip() {
		cancelGet = true;
	}

	/**
	 * Syncs the user's trips (blocking): uploads every dirty trip (or deletes it on the server when it
	 * is marked for deletion), then stores a header-only row (flag 10) for each server trip not held
	 * locally. listener (may be null) hears of each changed trip.
	 */
	public void syncTrips(int userId, CallbackHandler listener) throws Exception {
		SQLiteTripManager stm = (SQLiteTripManager) TripManager.getInstance();
		// Local changes go first: each upload marks its trip clean under the returned server id,
		// so the server list below finds that id already known and does not fetch the trip again.
		for (int id : stm.getDirtyTripIds(userId)) {
			Trip trip = stm.getFullTrip(id);
			if (trip.isToDelete()) {
				// A serverId of -1 means there is no server copy to delete, so only the local row
				// goes.
				if (trip.getServerId() != -1)
					RestAPIMethod.request("DELETE", "/api/trips/" + trip.getServerId(), null);
				stm.deleteTrip(id);
			} else {
				upload(trip);
			}
			// The listener also hears of deleted trips, with the trip as read before deletion.
			if (listener != null)
				listener.callbackAction(trip, null);
		}
		HashSet<Integer> known = new HashSet<Integer>();
		// Both unarchived and archived local trips count as known, so an archived trip is not
		// downloaded again.
		for (boolean archived : new boolean[] {false, true}) {
			Cursor c = stm.getAllTripsByTypeCursorForCabelas(userId, "timestamp", false, archived);
			while (c.moveToNext())
				known.add(stm.getTripServerIdByLocalId(c.getInt(c.getColumnIndex("_id"))));
			c.close();
		}
		// A failure from here on leaves the uploads above in place but skips the
		// lastSyncedDateTime update at the end.
		JSONArray list = (JSONArray) RestAPIMethod.request("GET", "/api/trips?userId=" + userId, null);
		for (int i = 0; i < list.length(); i++) {
			// Example: the server lists ids 5 and 7 and the local store knows 5, so only 7 becomes
			// a new local row.
			if (known.contains(list.getJSONObject(i).getInt("serverId")))
				continue;
			Trip trip = fromJSON(list.getJSONObject(i));
			trip.setFlag(10, true);
			stm.saveTrip(trip);
			// markClean and the broadcast read trip.getId() right after saveTrip, which relies on
			// the save giving the new trip its local id.
			stm.markClean(trip.getId(), trip.getServerId());
			tripUpdated(trip);
			if (listener != null)
				listener.callbackAction(trip, null);
		}
		ConfigurationManager.lastSyncedDateTime.set(System.currentTimeMillis());
	}

	/** Sends the trip, with the media it holds locally, and marks it clean under its server id. */
	private void upload(Trip trip) throws Exception {
		JSONObject t = new JSONObject().put("serverId", trip.getServerId()).put("name", trip.getName())
				.put("description", trip.getDescription()).put("summary", trip.getSummary())
				.put("trailHead", trip.getTrailHead()).put("timestamp", trip.getTimeStamp())
				.put("activity", trip.getActivity()).put("animalName", trip.getAnimalName());
		JSONArray points = new JSONArray();
		for (Object o : trip.getPoints()) {
			PointOfInterest poi = (PointOfInterest) o;
			JSONObject p = new JSONObject().put("name", poi.getName()).put("description", poi.getDescription())
					.put("lat", poi.getLatitude()).put("lon", poi.getLongitude()).put("timestamp", poi.getTimestamp())
					.put("type", poi.getType()).put("subType", poi.getSubType());
			// alt is sent only when the point has an altitude; fromJSON sets one only when "alt"
			// is present, so availability survives the round trip.
			if (poi.isAltitudeAvailable())
				p.put("alt", poi.getAltitude());
			Media m = poi.getMedia();
			// Media uploads happen while the JSON is built, so a failed media post stops the trip
			// from being posted.
			if (m != null)
				p.put("media", new JSONObject().put("id", uploadMedia(m)).put("type", m.getType())
						.put("contentType", m.getContentType()).put("timestamp", m.getTimestamp())
						.put("youTubeId", m.getYouTubeMediaID()).put("author", m.getAuthor())
						.put("copyright", m.getCopyright()).put("size", m.getSize()));
			points.put(p);
		}
		JSONArray tracks = new JSONArray();
		for (Object o : trip.getTracks()) {
			Track track = (Track) o;
			JSONArray positions = new JSONArray();
			for (Object g : track.getPositions()) {
				GpsFixData f = ((GpsPosition) g).getGpsFixData();
				// Each position is the array [lat, lon, alt, time, speed]; fromJSON reads it back
				// by these indexes, so the order must match on both sides.
				positions.put(new JSONArray().put(f.getLatitude()).put(f.getLongitude()).put(f.getAltitude())
						.put(((GpsPosition) g).getTime()).put(f.getSpeed()));
			}
			tracks.put(new JSONObject().put("name", track.getName()).put("description", track.getDescription())
					.put("positions", positions));
		}
		t.put("points", points).put("tracks", tracks);
		// The reply must carry the server id as "serverId", which markClean below stores.
		JSONObject answer = (JSONObject) RestAPIMethod.request("POST", "/api/trips?userId=" + ConfigurationManager.userId.get(), t);
		TripManager.getInstance().saveTrip(trip); // keeps the media server ids set by uploadMedia
		((SQLiteTripManager) TripManager.getInstance()).markClean(trip.getId(), answer.getInt("serverId"));
	}

	/** The media's server id; media held only locally is uploaded first. */
	private int uploadMedia(Media m) throws Exception {
		// Media already on the server, or without a local file, is not posted; its current
		// serverId is returned as is.
		if (m.getServerId() != -1 || m.getFilename() == null)
			return m.getServerId();
		// The media type is the fallback when no content type is set, for both the query parameter
		// and the upload.
		String type = m.getContentType() != null ? m.getContentType() : m.getType();
		String path = "/api/media?contentType=" + URLEncoder.encode(type, "UTF-8");
		if (m.getYouTubeMediaID() != null)
			path += "&youTubeId=" + URLEncoder.encode(m.getYouTubeMediaID(), "UTF-8");
		// The filename is parsed as a URI and read through the content resolver.
		InputStream in = context.getContentResolver().openInputStream(Uri.parse(m.getFilename()));
		try {
			JSONObject answer = new JSONObject(new java.util.Scanner(
					RestAPIMethod.open("POST", path, type, in).getInputStream(), "UTF-8").useDelimiter("\\A").next());
			// The id is kept on the Media object so upload's saveTrip stores it, and a later
			// upload skips this file.
			m.setServerId(answer.getInt("id"));
			return m.getServerId();
		} finally {
			// The file stream is closed even when the post or the parse throws.
			in.close();
		}
	}

	/** A trip (new, id -1) from its server form; points and tracks when the form has them. */
	private static Trip fromJSON(JSONObject t) throws Exception {
		Trip trip = new Trip();
		// serverId and userId are required: a missing one throws a JSONException, which getTrip
		// wraps and syncTrips passes on.
		trip.setServerId(t.getInt("serverId"));
		trip.setUserId(t.getInt("userId"));
		trip.setName(t.optString("name"), true);
		trip.setDescription(t.optString("description"), true);
		trip.setSummary(t.optString("summary"), true);
		trip.setTrailHead(t.optString("trailHead"), true);
		trip.setTimeStamp(t.optLong("timestamp"));
		trip.setUpdateTimestamp(t.optLong("updated"));
		trip.setActivity(t.optInt("activity"));
		// With a null fallback a missing animalName stays null, whereas the text fields above
		// become empty strings.
		trip.setAnimalName(t.optString("animalName", null));
		JSONArray points = t.optJSONArray("points");
		for (int i = 0; points != null && i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			PointOfInterest poi = new PointOfInterest(p.getDouble("lat"), p.getDouble("lon"));
			poi.setName(p.optString("name", null));
			poi.setDescription(p.optString("description", null));
			if (p.has("alt"))
				poi.setAltitude((float) p.getDouble("alt"));
			poi.setTimestamp(p.optLong("timestamp"));
			// A point without type gets 1, and one without subType gets -1.
			poi.setType(p.optInt("type", 1));
			poi.setSubType(p.optInt("subType", -1));
			JSONObject md = p.optJSONObject("media");
			if (md != null) {
				// Server media has no local filename, so uploadMedia returns its id instead of
				// posting it again.
				Media m = new Media(null, md.optString("type", Media.TYPE_PHOTO));
				m.setServerId(md.getInt("id"));
				m.setContentType(md.optString("contentType", null));
				m.setTimestamp(md.optLong("timestamp"));
				m.setYouTubeMediaID(md.optString("youTubeId", null));
				m.setAuthor(md.optString("author", null));
				m.setCopyright(md.optString("copyright", null));
				m.setSize(md.optInt("size"));
				poi.setMedia(m);
			}
			trip.addPoi(poi);
		}
		JSONArray tracks = t.optJSONArray("tracks");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject tr = tracks.getJSONObject(i);
			Track track = new Track();
			track.setName(tr.optString("name", null), true);
			track.setDescription(tr.optString("description", null), true);
			// positions is required in every track, unlike points and tracks on the trip itself.
			JSONArray positions = tr.getJSONArray("positions");
			for (int j = 0; j < positions.length(); j++) {
				JSONArray g = positions.getJSONArray(j);
				GpsFixData f = new GpsFixData(g.getDouble(0), g.getDouble(1));
				f.setAltitude((float) g.getDouble(2));
				// The time at index 3 goes both into the fix and into the GpsPosition.
				f.setTime(g.getLong(3));
				f.setSpeed((float) g.getDouble(4));
				track.addPosition(new GpsPosition(f, g.getLong(3)));
			}
			trip.addTrack(track);
		}
		return trip;
	}

	private void tripUpdated(Trip trip) {
		// Receivers get the local trip id and the server's update timestamp; LocalBroadcastManager
		// keeps the broadcast within this app.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_TRIP_UPDATED")
				.putExtra("EXTRA_TRIP_ID", trip.getId()).putExtra("EXTRA_UPDATE_TIME", trip.getUpdateTimestamp()));
	}
}
