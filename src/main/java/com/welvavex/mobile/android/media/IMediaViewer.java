package com.welvavex.mobile.android.media;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/**
 * Host of a media list: shows the media point that was tapped.
 */
public interface IMediaViewer {
	public void viewMedia(PointOfInterest poi, int tripId);
}
