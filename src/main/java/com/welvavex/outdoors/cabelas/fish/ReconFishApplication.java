/*
 * Maps the application's screen hooks to fish screens: trip review, map pack region selection,
 * map, mobile maps and the mark menu. It stays abstract, so each edition adds its main activity
 * class.
 */
package com.welvavex.outdoors.cabelas.fish;

import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.fish.tools.FishMapPackRegionSelectActivity;
import com.welvavex.outdoors.cabelas.fish.tools.ToolFishMap;
import com.welvavex.outdoors.cabelas.fish.tools.ToolFishTripReviewActivity;

/**
 * The fish application: its screens. The edition supplies getMainActivityClass().
 */
public abstract class ReconFishApplication extends CabelasApplication {

	@Override
	public Class getTripReviewActivityClass() {
		return ToolFishTripReviewActivity.class;
	}

	@Override
	public Class getMapPackRegionSelectClass() {
		return FishMapPackRegionSelectActivity.class;
	}

	@Override
	public Class getMapActivityClass() {
		return ToolFishMap.class;
	}

	/**
	 * Both map hooks return the same screen.
	 */
	@Override
	public Class getMobileMapsActivityClass() {
		return ToolFishMap.class;
	}

	/** The fish quick menu, started for request 3. */
	@Override
	public Class getMarkActivityClass() {
		return FishMarkActivity.class;
	}
}
