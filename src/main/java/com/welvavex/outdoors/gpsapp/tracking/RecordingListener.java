package com.welvavex.outdoors.gpsapp.tracking;

/**
 * Told by the ActivityRecorder about the recording's progress.
 */
public interface RecordingListener {

	/** The trip's statistics changed. */
	public void recordingUpdate();

	/** A fix was recorded. */
	public void onNewPosition();

	public void lapUpdate();

	public void gpsLostUpdate();

	public void gpsFoundUpdate();
}
