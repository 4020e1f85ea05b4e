package com.welvavex.outdoors.fish.le;

import android.content.Context;

import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.outdoors.cabelas.fish.ReconFishApplication;

/**
 * This class contains code that will only run for the Light Edition
 * Includes NAD27 upgrade options as well as video upgrade options.
 *
 */

public class ReconFishLEApplication extends ReconFishApplication {

	@Override
	public Class getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	public boolean changeDatum(String datum, Context context) {
		// Only NAD27 is gated, matched by name regardless of case. Every other datum passes
		// straight to the parent.
		if (datum.equalsIgnoreCase(Datum.NAD27.getName())) {
			//do In App Billing for NAD27 only
			if (PurchaseManager.getInstance().hasProFeatureAccess()) {
				return super.changeDatum(datum, context);
			} else {
				showUpgradeActivity(context);
				// Without pro access the datum stays unchanged, and false is reported after the
				// upgrade screen is shown.
				return false;
			}
		} else {
			return super.changeDatum(datum, context);
		}
	}

	
	@Override
	public void takeVideo(WelvavexBaseActivity activity, int activityRequestCode) {
		if (PurchaseManager.getInstance().hasProFeatureAccess()) {
			super.takeVideo(activity, activityRequestCode);
		} else {
			showUpgradeActivity(activity);
		}
	}
	
	@Override
	public boolean openMapCacheTool(Context context, int tripId) {
		if(PurchaseManager.getInstance().isMapCachingAvailable()){
			return super.openMapCacheTool(context, tripId);
		} else {
			showUpgradeActivity(context);
		}
		// Reached only when caching is unavailable.
		return false;
	}
}
