/*
 * Writes messages to the Android log under one fixed tag, at debug level unless the caller marks
 * them as errors.
 */
package com.welvavex.mobile.debug;

import android.util.Log;

public class Debug {
	private static final String TAG = "Welvavex";

	public static void debugWrite(String msg) {
		Log.d(TAG, msg);
	}

	/** isError logs at error level. */
	public static void debugWrite(String msg, boolean isError) {
		if (isError) {
			Log.e(TAG, msg);
		} else {
			Log.d(TAG, msg);
		}
	}
}
