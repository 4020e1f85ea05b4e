package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing store. It owns nothing and refuses every purchase;
 * only a test can make it report products as bought, through setOwnedForTest.
 */
public class BillingStore {

	/** Told about each product the store reports as bought. */
	public interface Listener {
		void purchased(String productId);
	}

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

	/** Tests only: the store now owns exactly these products and reports the new ones as bought. */
	public static void setOwnedForTest(String... productIds) {
		Set<String> added = new HashSet<String>();
		Listener l;
		synchronized (BillingStore.class) {
			for (String id : productIds)
				if (!owned.contains(id))
					added.add(id);
			owned.clear();
			for (String id : productIds)
				owned.add(id);
			l = listener;
		}
		if (l != null)
			for (String id : added)
				l.purchased(id);
	}
}
