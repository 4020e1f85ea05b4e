/*
 * Shows whether the elite upgrade is owned, and hides the buy button once it is. updateViews runs
 * at creation and again on each ACTION_PURCHASE_COMPLETED local broadcast, which PurchaseManager
 * sends after the store reports a purchase. The receiver is registered in onCreate and removed in
 * onDestroy, so it lives exactly as long as the activity.
 */
package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.R;

/**
 * The upgrade screen: what the elite upgrade unlocks, what is unlocked now, and a buy button.
 */
public class UpgradeActivity extends Activity {

	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_activity);
		// Must follow setContentView, since updateViews looks up views by id.
		updateViews();
		LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver,
				new IntentFilter(PurchaseManager.ACTION_PURCHASE_COMPLETED));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
		super.onDestroy();
	}

	private void updateViews() {
		boolean elite = PurchaseManager.getInstance().isElite();
		((TextView) findViewById(R.id.upgrade_unlocked)).setText(elite ? R.string.upgrade_unlocked_all : R.string.upgrade_unlocked_none);
		findViewById(R.id.upgrade_buy_button).setVisibility(elite ? View.GONE : View.VISIBLE);
	}

	/** onClick of the buy button. */
	public void buyClicked(View sender) {
		// A true result only means the store accepted the request; the screen changes later, when
		// the purchase broadcast arrives.
		if (!PurchaseManager.getInstance().purchase(this, CabelasApplication.GOOGLE_PURCHASE_ID_ELITE))
			Toast.makeText(this, R.string.upgrade_refused, Toast.LENGTH_SHORT).show();
	}
}
