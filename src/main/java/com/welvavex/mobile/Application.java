package com.welvavex.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.welvavex.mobile.debug.Debug;

/**
 * Core singleton: the app's version and the platform (device) provider. init(Context) is called
 * by the Android application at start-up.
 */
public class Application {

	private static Application instance;
	private static PlatformProvider platformProvider;

	private final Context context;

	private Application(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		instance = new Application(context.getApplicationContext());
		platformProvider = new PlatformProvider(context.getApplicationContext());
	}

	public static Application getInstance() {
		return instance;
	}

	public static PlatformProvider getPlatformProvider() {
		return platformProvider;
	}

	/** The versionName of the installed package, "" when unknown. */
	public String getVersion() {
		try {
			String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return v == null ? "" : v;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.debugWrite("Application.getVersion: " + e);
			return "";
		}
	}

	/** Device facts from android.os.Build and the secure settings. */
	public static class PlatformProvider {
		private final Context context;

		PlatformProvider(Context context) {
			this.context = context;
		}

		/** Settings.Secure.ANDROID_ID, may be null. */
		public String getDeviceId() {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		public String getManufacturerName() {
			return Build.MANUFACTURER;
		}

		public String getDeviceName() {
			return Build.MODEL;
		}

		/** "firmware" = the Android release; other keys are unknown (null). */
		public String getProperty(String key) {
			return "firmware".equals(key) ? Build.VERSION.RELEASE : null;
		}
	}
}
