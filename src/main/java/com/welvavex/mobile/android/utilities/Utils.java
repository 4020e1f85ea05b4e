package com.welvavex.mobile.android.utilities;

import android.app.Activity;
import android.widget.Toast;

/**
 * Small helpers.
 */
public class Utils {

	public static class UI {

		/** Shows a short toast of the string; may be called from any thread. */
		public static void showToast(final Activity activity, final int stringResId) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, stringResId, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
