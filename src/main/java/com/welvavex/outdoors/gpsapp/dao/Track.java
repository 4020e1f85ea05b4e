package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/** A recorded track: GpsPositions in time order. The "changed" setters set sync dirty bits 1 name, 2 description. */
public class Track {
	private int id = -1;
	private int serverId = -1;
	private String name;
	private String description;
	private int syncDirtyFlags;
	private final AdvancedVector positions = new AdvancedVector();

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

	public String getName() {
		return name;
	}

	public void setName(String name, boolean changed) {
		this.name = name;
		if (changed) {
			syncDirtyFlags |= 1;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description, boolean changed) {
		this.description = description;
		if (changed) {
			syncDirtyFlags |= 2;
		}
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags;
	}

	public void setSyncDirtyFlags(int syncDirtyFlags) {
		this.syncDirtyFlags = syncDirtyFlags;
	}

	/** Holds GpsPosition. */
	public AdvancedVector getPositions() {
		return positions;
	}

	@SuppressWarnings("unchecked")
	public void addPosition(GpsPosition position) {
		positions.addElement(position);
	}

	/** Metres along the positions; a position without data breaks the line. */
	public double getLength() {
		double length = 0;
		GpsPosition last = null;
		for (Object o : positions) {
			GpsPosition p = (GpsPosition) o;
			if (last != null && last.hasPositionData() && p.hasPositionData()) {
				length += last.getGpsFixData().distanceTo(p.getGpsFixData());
			}
			last = p;
		}
		return length;
	}
}
