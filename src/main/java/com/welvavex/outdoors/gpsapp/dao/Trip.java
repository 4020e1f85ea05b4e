package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A trip: header fields, points (PointOfInterest) and tracks (Track). Flag 10 = only the headers
 * are stored locally (archived or not yet downloaded). The "changed" setters set sync dirty bits
 * 1 name, 2 description, 4 summary, 8 trail head.
 */
public class Trip {
	private int id = -1;
	private int serverId = -1;
	private int userId = (int) ConfigurationManager.userId.get();
	private String name;
	private String description;
	private String summary;
	private String trailHead;
	private String animalName;
	private int activity = 11;
	private long timeStamp = System.currentTimeMillis();
	private long updateTimestamp;
	private int revisionNumber;
	private int flags;
	private boolean toDelete;
	private int syncDirtyFlags;
	private int nextPoiOrder;
	private int mediaCount;
	private final AdvancedVector points = new AdvancedVector();
	private final AdvancedVector tracks = new AdvancedVector();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** -1 until saved */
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

	/** The owner; -1 = nobody logged in. Defaults to the current user. */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	private void changed(boolean changed, int bit) {
		if (changed) {
			syncDirtyFlags |= bit;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name, boolean changed) {
		this.name = name;
		changed(changed, 1);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description, boolean changed) {
		this.description = description;
		changed(changed, 2);
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary, boolean changed) {
		this.summary = summary;
		changed(changed, 4);
	}

	public String getTrailHead() {
		return trailHead;
	}

	public void setTrailHead(String trailHead, boolean changed) {
		this.trailHead = trailHead;
		changed(changed, 8);
	}

	public String getAnimalName() {
		return animalName;
	}

	public void setAnimalName(String animalName) {
		this.animalName = animalName;
	}

	/** 11 = fishing (the default) */
	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	/** Start time, ms since 1970; defaults to the creation time. */
	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/** Time of the last save, ms. */
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(int revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	public boolean getFlag(int n) {
		return new Flags(flags).getFlag(n);
	}

	public void setFlag(int n, boolean on) {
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

	/** True = to be deleted on the server at the next sync. */
	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags;
	}

	public void setSyncDirtyFlags(int syncDirtyFlags) {
		this.syncDirtyFlags = syncDirtyFlags;
	}

	/** Holds PointOfInterest. */
	public AdvancedVector getPoints() {
		return points;
	}

	/** Appends the point with the next order number. */
	@SuppressWarnings("unchecked")
	public void addPoi(PointOfInterest poi) {
		poi.setOrderInTrip(getAndIncrementNextPoiOrder());
		points.addElement(poi);
		if (poi.getMedia() != null) {
			mediaCount++;
		}
	}

	public synchronized int getAndIncrementNextPoiOrder() {
		return nextPoiOrder++;
	}

	public int getNextPoiOrder() {
		return nextPoiOrder;
	}

	public void setNextPoiOrder(int nextPoiOrder) {
		this.nextPoiOrder = nextPoiOrder;
	}

	/** The number of points with media. */
	public int getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(int mediaCount) {
		this.mediaCount = mediaCount;
	}

	public void incrementMediaCount() {
		mediaCount++;
	}

	/** 1 + the number of points with media of this type (only trophies, subtype 8, if trophiesOnly). */
	public int getNextMediaId(String mediaType, boolean trophiesOnly) {
		int n = 1;
		for (Object o : points) {
			PointOfInterest p = (PointOfInterest) o;
			if (p.getMedia() != null && mediaType.equals(p.getMedia().getType()) && (!trophiesOnly || p.getSubType() == 8)) {
				n++;
			}
		}
		return n;
	}

	/** Removes the point from this trip and from storage. */
	public void deletePoi(PointOfInterest poi) {
		removePOI(poi);
		if (poi.getId() != -1 && TripManager.getInstance() != null) {
			TripManager.getInstance().deletePoiFromStorage(poi);
		}
	}

	/** Removes the point from this trip only. */
	public void removePOI(PointOfInterest poi) {
		if (points.remove(poi) && poi.getMedia() != null) {
			mediaCount--;
		}
	}

	/** Holds Track. */
	public AdvancedVector getTracks() {
		return tracks;
	}

	@SuppressWarnings("unchecked")
	public void addTrack(Track track) {
		tracks.addElement(track);
	}

	/** null when there is no track */
	public Track getLastTrack() {
		return tracks.isEmpty() ? null : (Track) tracks.lastElement();
	}

	/** Removes the track from this trip and from storage. */
	public void deleteTrack(Track track) {
		removeTrack(track);
		if (track.getId() != -1 && TripManager.getInstance() != null) {
			TripManager.getInstance().deleteTrackFromStorage(track);
		}
	}

	/** Removes the track from this trip only. */
	public void removeTrack(Track track) {
		tracks.remove(track);
	}

	/** The box around all points and track positions, or null when there are none. */
	public GeoRegion getExtents() {
		double n = -90, s = 90, e = -180, w = 180;
		boolean any = false;
		for (Object o : points) {
			PointOfInterest p = (PointOfInterest) o;
			n = Math.max(n, p.getLatitude());
			s = Math.min(s, p.getLatitude());
			e = Math.max(e, p.getLongitude());
			w = Math.min(w, p.getLongitude());
			any = true;
		}
		for (Object t : tracks) {
			for (Object o : ((Track) t).getPositions()) {
				GpsFixData f = ((GpsPosition) o).getGpsFixData();
				if (f != null) {
					n = Math.max(n, f.getLatitude());
					s = Math.min(s, f.getLatitude());
					e = Math.max(e, f.getLongitude());
					w = Math.min(w, f.getLongitude());
					any = true;
				}
			}
		}
		return any ? new GeoRegion(n, e, s, w) : null;
	}

	/** Held while the trip's content or a reference to it is replaced. */
	public void writeLock() {
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		lock.writeLock().unlock();
	}
}
