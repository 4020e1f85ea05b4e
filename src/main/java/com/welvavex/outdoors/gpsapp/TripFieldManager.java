/*
 * Keeps a static list of named trip-computer fields, ids 1 to 11 plus 27, each holding display
 * text that starts as "--". updateFromTrip walks every usable position of every track once. It
 * sums track lengths and time gaps, splits the time into moving and stopped, and tracks speed and
 * altitude extremes. It then writes formatted text into the fields by id. resetAllValues puts
 * every field back to "--".
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The trip-computer fields. Their values are text in the user's units, computed from the
 * recording trip's tracks; field 27 is the clock, set from outside.
 */
public class TripFieldManager {

	public static class TripField {
		private final int id;
		private final String name;
		/**
		 * Volatile, so text written by the updating thread is seen by a thread that reads it for
		 * display.
		 */
		private volatile String value = "--";

		TripField(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/** A fix at least this fast (m/s) counts as moving. */
	private static final float MOVING_SPEED = 0.5f;

	private static final List<TripField> fields = new ArrayList<TripField>();
	static {
		String[] names = {"Distance", "Moving Time", "Stopped Time", "Total Time", "Speed", "Average Speed",
				"Max Speed", "Elevation", "Max Elevation", "Min Elevation", "Heading"};
		for (int i = 0; i < names.length; i++)
			fields.add(new TripField(i + 1, names[i]));
		// updateFromTrip never writes this field; only callers set it.
		fields.add(new TripField(27, "Clock"));
	}

	public static List<TripField> getAllFields() {
		return fields;
	}

	public static TripField getFieldById(int id) {
		for (TripField f : fields)
			if (f.getId() == id)
				return f;
		return null;
	}

	public static void resetAllValues() {
		for (TripField f : fields)
			f.setValue("--");
	}

	public static void updateFromTrip(Trip trip) {
		// The altitude extremes start crossed so the first altitude replaces both. If no fix has
		// an altitude they stay crossed, and fields 9 and 10 keep their old text.
		double distance = 0, maxSpeed = 0, maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
		long total = 0, moving = 0;
		GpsFixData last = null;
		for (Object o : trip.getTracks()) {
			Track track = (Track) o;
			distance += track.getLength();
			// prev is reset for each track, so the gap between the end of one track and the start
			// of the next is never counted.
			GpsPosition prev = null;
			for (Object p : track.getPositions()) {
				GpsPosition pos = (GpsPosition) p;
				// A skipped position does not become prev, so the next gap is measured from the
				// last usable position.
				if (!pos.hasPositionData())
					continue;
				GpsFixData fix = pos.getGpsFixData();
				if (prev != null) {
					// Example: with dt 10000 ms, the gap counts as moving only if the later fix is
					// at 0.5 m/s or more and at least 5 m lie between the two fixes. Otherwise it
					// adds to stopped time.
					long dt = pos.getTime() - prev.getTime();
					total += dt;
					// fixes on the spot are not recorded: a gap that covered too little ground was a stop
					if (fix.getSpeed() >= MOVING_SPEED && prev.getGpsFixData().distanceTo(fix) >= MOVING_SPEED * dt / 1000)
						moving += dt;
				}
				maxSpeed = Math.max(maxSpeed, fix.getSpeed());
				if (fix.isAltitudeAvailable()) {
					maxAlt = Math.max(maxAlt, fix.getAltitude());
					minAlt = Math.min(minAlt, fix.getAltitude());
				}
				prev = pos;
				last = fix;
			}
		}
		UnitFormatter units = new UnitFormatter();
		set(1, units.getDistanceValue(distance));
		set(2, time(moving));
		set(3, time(total - moving));
		set(4, time(total));
		set(6, moving > 0 ? units.getSpeedValue(distance / (moving / 1000.0)) : "--");
		set(7, units.getSpeedValue(maxSpeed));
		// Current speed, heading and elevation come from the last usable fix only; with none,
		// those fields keep their previous text.
		if (last != null) {
			set(5, units.getSpeedValue(last.getSpeed()));
			set(11, Math.round(last.getBearing()) + "\u00b0");
			if (last.isAltitudeAvailable())
				set(8, units.getLengthValue(last.getAltitude()));
		}
		if (minAlt <= maxAlt) {
			set(9, units.getLengthValue(maxAlt));
			set(10, units.getLengthValue(minAlt));
		}
	}

	private static void set(int id, String value) {
		getFieldById(id).setValue(value);
	}

	private static String time(long ms) {
		long s = ms / 1000;
		// Hours do not wrap: 3725000 ms gives s 3725 and "1:02:05", and 90000000 ms gives
		// "25:00:00".
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
