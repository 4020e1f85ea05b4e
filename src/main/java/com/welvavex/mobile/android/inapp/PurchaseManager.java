package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.BillingStore;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.CabelasApplication;

/**
 * What the user has bought, as the billing store reports it. The elite upgrade unlocks the pro
 * features (NAD27, video), map caching and an ad-free screen.
 */
public class PurchaseManager implements BillingStore.Listener {

	public static final String ACTION_PURCHASE_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED";
	/** The number OutdoorsApplication.productPurchased gets for the elite upgrade. */
	public static final int PRODUCT_ID_ELITE = 100;

	private static PurchaseManager instance;

	public static synchronized PurchaseManager getInstance() {
		if (instance == null) {
			instance = new PurchaseManager();
			BillingStore.setListener(instance);
		}
		return instance;
	}

	public boolean isElite() {
		return BillingStore.isOwned(CabelasApplication.GOOGLE_PURCHASE_ID_ELITE);
	}

	public boolean hasProFeatureAccess() {
		return isElite();
	}

	public boolean isMapCachingAvailable() {
		return isElite();
	}

	/** Asks the store to sell the product; false when it refused. The purchase is reported to purchased(). */
	public boolean purchase(Activity activity, String productId) {
		return BillingStore.purchase(activity, productId);
	}

	/** The store reported a purchase. */
	public void purchased(String productId) {
		Debug.debugWrite("purchased " + productId);
		OutdoorsApplication app = OutdoorsApplication.getInstance();
		if (CabelasApplication.GOOGLE_PURCHASE_ID_ELITE.equals(productId))
			app.productPurchased(PRODUCT_ID_ELITE);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_PURCHASE_COMPLETED));
	}
}
