/*
 * Saves trips through the SQLite trip store, reached as TripManager.getInstance() under
 * Robolectric, and checks what comes back. One test saves a fully populated trip and builds a new
 * manager on the same database. It reads the trip back, compares field-by-field dumps, then saves
 * again to check an update in place. The other test follows a trip through the sync bookkeeping:
 * the dirty state, marking clean with a server id, and header-only writes. It goes on to media
 * counts, deletes made through the trip object, and which trips the list queries return. fullTrip
 * and point build the data, and dump turns an object graph into comparable text.
 */
package com.welvavex.allsport.tripmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/** Trip storage rules: a saved trip reads back equal, dirty / revision, counts, the lists' filters. */
@RunWith(RobolectricTestRunner.class)
public class TripStorageTest {

	/** Every field of the object graph, so any value the store drops or alters shows up. */
	private static String dump(Object o) throws Exception {
		// The recursion stops at null, at java.lang types such as String and the boxed numbers,
		// and at enums, which print through String.valueOf so two graphs compare as text.
		if (o == null || o.getClass().getName().startsWith("java.lang") || o instanceof Enum)
			return String.valueOf(o);
		// Elements are dumped in iteration order, so points, tracks and positions must read back
		// in the order they were saved.
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (Collection<?>) o)
				sb.append(dump(e)).append(';');
			return sb.append(']').toString();
		}
		// Any other JDK type that is not a Collection adds nothing, so its contents take no part
		// in the comparison.
		if (o.getClass().getName().startsWith("java."))
			return "";
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Fields inherited from every superclass below Object are included. Each value is prefixed
		// with its field name, so a value stored under the wrong field changes the text.
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers())) {
					// This is needed to read private fields; static fields were skipped above
					// because they belong to no one object.
					f.setAccessible(true);
					sb.append(f.getName()).append('=').append(dump(f.get(o))).append(',');
				}
		return sb.append('}').toString();
	}

	/**
	 * Longitude is fixed at -122.3 and only latitude varies, which is what lets the extents check
	 * below pick out the west edge and the north edge.
	 */
	private static PointOfInterest point(String name, double lat, Media media) {
		PointOfInterest p = new PointOfInterest(lat, -122.3);
		p.setName(name);
		p.setDescription(name + " desc");
		p.setTimestamp(1700000000000L);
		p.setMedia(media);
		return p;
	}

	/**
	 * Gives the trip, a waypoint, a photo, an audio clip and a track non-default values, so that a
	 * dropped or altered column shows up in the dump.
	 */
	private static Trip fullTrip() {
		Trip t = new Trip();
		t.setName("Lake", true);
		t.setDescription("d", true);
		t.setSummary("s", false);
		t.setTrailHead("north ramp", false);
		t.setAnimalName("BASS");
		t.setUserId(7);
		t.setServerId(33);
		t.setRevisionNumber(4);
		t.setTimeStamp(1700000000000L);
		t.setFlag(11, true);
		PointOfInterest wp = point("Hump", 47.6, null);
		wp.setAltitude(12.5f);
		wp.setSubType(13, true);
		wp.setFlag(1, true);
		wp.setPrecisionLocation(new PrecisionLocation(1, 4.5));
		t.addPoi(wp);
		Media photo = new Media("file:///sdcard/a.jpg", Media.TYPE_PHOTO);
		photo.setSize(2048);
		photo.setAuthor("me");
		photo.setContentType("image/jpeg");
		// The null is set on purpose, so the dump expects it to come back as null.
		photo.setYouTubeMediaID(null);
		photo.setServerId(9);
		photo.setCustomMessage("look");
		t.addPoi(point("Photo 1", 47.61, photo));
		t.addPoi(point("Audio 1", 47.62, new Media("file:///sdcard/a.3gp", Media.TYPE_AUDIO)));
		Track track = new Track();
		track.setName("Track 1", true);
		track.setDescription("drift", false);
		// There are three fixes 0.001° of latitude apart (47.5, 47.501, 47.502) at longitude
		// -122.2, each one second after the last.
		for (int i = 0; i < 3; i++) {
			GpsFixData f = new GpsFixData(47.5 + i / 1000.0, -122.2);
			f.setAltitude(100 + i);
			f.setSpeed(1.5f);
			f.setBearing(90);
			f.setAccuracy(4);
			f.setQuality(5);
			f.setTime(1700000000000L + i * 1000);
			track.addPosition(new GpsPosition(f, f.getTime()));
		}
		t.addTrack(track);
		return t;
	}

	@Test
	public void savedTripReadsBackEqualAfterRestart() throws Exception {
		Trip t = fullTrip();
		TripManager.getInstance().saveTrip(t);
		// saveTrip writes the new row's id back into the trip object.
		assertTrue(t.getId() > 0);
		// The dump is taken before the reload, so the comparison is against what was in memory.
		String before = dump(t);
		new SQLiteTripManager(RuntimeEnvironment.getApplication()); // a restart: a new manager on the same database
		Trip back = TripManager.getInstance().getFullTrip(t.getId());
		assertEquals(before, dump(back));
		// North 47.62 is Audio 1, the highest of the points and positions. East -122.2 is the
		// track's longitude, south 47.5 is the first position, and west -122.3 is the points'
		// longitude.
		GeoRegion box = back.getExtents();
		assertArrayEquals(new double[] {47.62, -122.2, 47.5, -122.3},
				new double[] {box.getNorthBoundary(), box.getEastBoundary(), box.getSouthBoundary(), box.getWestBoundary()}, 1e-9);

		// a second save updates in place and appends only the new positions
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		// One position is added without an explicit time, together with a point Ledge at 47.63.
		Track track = back.getLastTrack();
		GpsFixData late = new GpsFixData(47.6, -122.1);
		late.setTime(1700000009000L);
		track.addPosition(new GpsPosition(late));
		back.addPoi(point("Ledge", 47.63, null));
		tm.saveTrip(back);
		assertEquals(dump(back), dump(tm.getFullTrip(t.getId())));
		// There are 4 points (Hump, Photo 1, Audio 1, Ledge), 1 track and 4 positions, so a
		// duplicate row from re-inserting old positions would raise the count.
		assertEquals(4 + 1 + 4, tm.retrieveTripNestedObjCount(t.getId()));
	}

	@Test
	public void dirtyRevisionCountsDeletesAndListFilters() throws Exception {
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		Trip t = fullTrip();
		tm.saveTrip(t);
		assertTrue(tm.isDirty(t.getId()));
		// The user id 7 from fullTrip selects which dirty trips are returned.
		assertArrayEquals(new int[] {t.getId()}, tm.getDirtyTripIds(7));
		// markClean stores server id 77 and clears the dirty flags of the trip, its points and its
		// track, as the next reads show.
		tm.markClean(t.getId(), 77);
		assertFalse(tm.isDirty(t.getId()));
		Trip clean = tm.getFullTrip(t.getId());
		assertEquals(77, clean.getServerId());
		assertEquals(0, clean.getSyncDirtyFlags());
		assertEquals(0, ((PointOfInterest) clean.getPoints().get(0)).getSyncDirtyFlags());
		assertEquals(0, clean.getLastTrack().getSyncDirtyFlags());

		// header-only writes: dirty only when asked; the revision is kept
		clean.setName("Lake 2", true);
		tm.updateTrip(clean, false);
		assertFalse(tm.isDirty(t.getId()));
		tm.updateTripRevisionNum(t.getId(), 5);
		// This is a header-only read: no points are loaded, yet the media count still reports the
		// photo and the audio.
		Trip header = tm.retrieveTrip(null, t.getId(), true, false);
		assertEquals("Lake 2", header.getName());
		assertEquals(5, header.getRevisionNumber());
		assertEquals(0, header.getPoints().size());
		assertEquals(2, header.getMediaCount());

		// counts by media type; deleting a point or track removes its row and makes the trip dirty
		assertEquals(1, tm.getMediaCount(t.getId(), Media.TYPE_PHOTO));
		// Hump is the only point without media.
		assertEquals(1, tm.getNonMediaCount(t.getId()));
		// Index 1 is Photo 1. Deleting through the trip object writes to the store at once,
		// because the dirty flag and the photo count change with no saveTrip call.
		clean.deletePoi((PointOfInterest) clean.getPoints().get(1));
		assertEquals(1, clean.getMediaCount());
		assertTrue(tm.isDirty(t.getId()));
		assertEquals(0, tm.getMediaCount(t.getId(), Media.TYPE_PHOTO));
		// This leaves Hump and Audio 1. The count of 2 also shows that the track's three positions
		// went with it.
		clean.deleteTrack(clean.getLastTrack());
		assertEquals(2, tm.retrieveTripNestedObjCount(t.getId()));
		// After the delete, index 1 is Audio 1, and its point id is the key updateYouTubeId uses.
		tm.updateYouTubeId("abc", ((PointOfInterest) clean.getPoints().get(1)).getId());
		assertEquals("abc", ((PointOfInterest) tm.getFullTrip(t.getId()).getPoints().get(1)).getMedia().getYouTubeMediaID());

		// lists: own and anonymous trips, not others', not deleted, not archived
		Trip anon = new Trip();
		// The list for user 7 counts 2: t and this user -1 trip. It leaves out the user 8 trip and
		// the trip flagged to delete.
		anon.setUserId(-1);
		anon.setName("anon", false);
		tm.saveTrip(anon);
		Trip others = new Trip();
		others.setUserId(8);
		tm.saveTrip(others);
		Trip gone = new Trip();
		gone.setUserId(7);
		gone.setToDelete(true);
		tm.saveTrip(gone);
		assertEquals(2, count(tm.getFishingTrips(7, "name", true, false)));
		tm.archiveTrips(new int[] {anon.getId()});
		// After archiving anon, the list holds one trip for either value of the last flag.
		assertEquals(1, count(tm.getAllTripsByTypeCursorForCabelas(7, "timestamp", false, false)));
		assertEquals(1, count(tm.getAllTripsByTypeCursorForCabelas(7, "timestamp", false, true)));
		// anon and gone are dirty too, while others (user 8) is not. t is dirty again after the
		// deletes.
		assertArrayEquals(new int[] {t.getId(), anon.getId(), gone.getId()}, tm.getDirtyTripIds(7));
		tm.deleteTrip(t.getId());
		// deleteTrip removes the trip and every nested row, so the reload is null and the count is
		// 0.
		assertEquals(null, tm.getFullTrip(t.getId()));
		assertEquals(0, tm.retrieveTripNestedObjCount(t.getId()));
	}

	/**
	 * The finally block closes the cursor even if getCount throws.
	 */
	private static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
