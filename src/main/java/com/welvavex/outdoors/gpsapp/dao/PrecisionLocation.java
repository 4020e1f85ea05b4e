package com.welvavex.outdoors.gpsapp.dao;

/** How a point's position was obtained, and how accurate it is. */
public class PrecisionLocation {
	public enum Mode {
		UNKNOWN(0), GPS(1), MANUAL(2);

		private final int value;

		Mode(int value) {
			this.value = value;
		}

		public int getIntValue() {
			return value;
		}
	}

	private final int mode;
	private final double accuracy;

	/** mode: a Mode int value; accuracy in metres, negative when unknown. */
	public PrecisionLocation(int mode, double accuracy) {
		this.mode = mode;
		this.accuracy = accuracy;
	}

	public int getMode() {
		return mode;
	}

	public boolean hasAccuracy() {
		return accuracy >= 0;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
