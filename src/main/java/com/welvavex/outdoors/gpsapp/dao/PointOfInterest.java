/*
 * Holds one point of a trip: its position, inherited from GeodeticCoordinate, plus local and
 * server ids, place in the trip, texts, kind, flags and optional media and precision data. Each
 * setter that takes a boolean ORs its dirty bit into syncDirtyFlags only when that boolean is
 * true. Each single-argument setter stores the value without marking anything. Bits only
 * accumulate here, and setSyncDirtyFlags is the one member that can clear them.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.Flags;

/**
 * A point of a trip: type 1 waypoint, 2 blood trail; subtype 8 trophy, 9 ramp, 10 dock, 11 buoy,
 * 12 obstacle, 13 hotspot, 14 channel, -1 none. The "changed" setters set sync dirty bits:
 * 1 name, 2 description, 4 position, 8 subtype.
 */
public class PointOfInterest extends GeodeticCoordinate {
	private int id = -1;
	private int serverId = -1;
	/**
	 * Trip.addPoi overwrites this with the trip's running counter, so a point added to a trip gets
	 * the next number, starting from 0.
	 */
	private int orderInTrip;
	/**
	 * Example: renaming and then moving a point with changed true gives 1 | 4 = 5, and it stays 5
	 * until setSyncDirtyFlags replaces it.
	 */
	private int syncDirtyFlags;
	private String name;
	private String description;
	private long timestamp;
	private int type = 1;
	private int subType = -1;
	private int flags;
	private Media media;
	private PrecisionLocation precisionLocation;

	public PointOfInterest() {
		// A new point starts at latitude 0, longitude 0 until a position is set.
		this(0, 0);
	}

	public PointOfInterest(double latitude, double longitude) {
		super(latitude, longitude);
	}

	/** -1 = not stored */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** -1 = not on the server */
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getOrderInTrip() {
		return orderInTrip;
	}

	public void setOrderInTrip(int orderInTrip) {
		this.orderInTrip = orderInTrip;
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags;
	}

	public void setSyncDirtyFlags(int syncDirtyFlags) {
		this.syncDirtyFlags = syncDirtyFlags;
	}

	/**
	 * OR keeps the bit idempotent, so changing the name twice still leaves only bit 1 set, and a
	 * false argument never clears a bit.
	 */
	private void changed(boolean changed, int bit) {
		if (changed) {
			syncDirtyFlags |= bit;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the name without marking it dirty, so the change is not reported as a name edit.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setName(String name, boolean changed) {
		this.name = name;
		changed(changed, 1);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescription(String description, boolean changed) {
		this.description = description;
		changed(changed, 2);
	}

	/**
	 * Latitude and longitude share bit 4, so moving the point along either axis marks the whole
	 * position as changed.
	 */
	public void setLatitude(double latitude, boolean changed) {
		setLatitude(latitude);
		changed(changed, 4);
	}

	public void setLongitude(double longitude, boolean changed) {
		setLongitude(longitude);
		changed(changed, 4);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public void setSubType(int subType, boolean changed) {
		this.subType = subType;
		changed(changed, 8);
	}

	/** Flag 1 = post to Facebook. */
	public void setFlag(int n, boolean on) {
		// Rebuilds a Flags object from the stored int, changes one flag and writes the packed int
		// back, so other flags keep their values.
		Flags f = new Flags(flags);
		f.setFlag(n, on);
		flags = f.getValue();
	}

	/** All flags as an int (bit n = flag n), for storage. */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** null when the point has no media */
	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	/** may be null */
	public PrecisionLocation getPrecisionLocation() {
		return precisionLocation;
	}

	public void setPrecisionLocation(PrecisionLocation precisionLocation) {
		this.precisionLocation = precisionLocation;
	}
}
