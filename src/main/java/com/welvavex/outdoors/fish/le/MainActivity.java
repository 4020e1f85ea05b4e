package com.welvavex.outdoors.fish.le;

import android.os.Bundle;
import android.view.View;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.fish.ReconFishDroidActivity;

/**
 * Main activity class for LE
 * Sets mapCacheSize when not upgraded.
 * Also onClick for upgrade button and to pull up in app purchase activity is here. 
 *
 */
public class MainActivity extends ReconFishDroidActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PurchaseManager pm = PurchaseManager.getInstance();
		// The cache is capped only when map caching is unavailable. Otherwise the stored size is
		// left as it is.
		if(!pm.isMapCachingAvailable()){
			// 1024*1024*10 = 10,485,760 bytes, which still fits in an int before widening to long.
			long TEN_MB = 1024*1024*10;
			Debug.debugWrite("MainActivity setting mapCacheSize to 10MB");
			//10MB
			ConfigurationManager.Maps.mapCacheSize.set(TEN_MB); 
		} else {
			Debug.debugWrite("MainActivity not touching mapCacheSize");
		}
		Debug.debugWrite("MainActivity mapCacheSize = "+ConfigurationManager.Maps.mapCacheSize.get());
	}
	
	
/* onClick handler for the upgrade button */
	public void upgradeClicked(View sender){
		getCabelasApplication().showUpgradeActivity(this);
	}
}
