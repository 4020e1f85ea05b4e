package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing store. It owns nothing and refuses every purchase.
 */
public class BillingStore {

	/** Told about each product the store reports as bought. */
	public interface Listener {
		void purchased(String productId);
	}

	/** What the store reports as bought: nothing, as the stand-in sells nothing. */
	private static final Set<String> owned = new HashSet<String>();
	private static Listener listener;

	public static synchronized void setListener(Listener l) {
		listener = l;
	}

	public static synchronized boolean isOwned(String productId) {
		return owned.contains(productId);
	}

	/** Asks the store to sell productId. The stand-in refuses: returns false and reports nothing. */
	public static boolean purchase(Activity activity, String productId) {
		Log.i("BillingStore", "purchase of " + productId + " refused (stand-in store)");
		return false;
	}
}
