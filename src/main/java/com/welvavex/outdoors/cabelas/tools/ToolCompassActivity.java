/*
 * Hosts a compass fragment that points to the current navigation waypoint and keeps that target up
 * to date. onCreate finds the fragment and registers for the navigation-finished and point-reached
 * broadcasts. broadcastReceived, onResume and updateViews then push getCurrentWaypoint() to the
 * fragment. clearClicked ends navigation with an ordered broadcast and empties the compass at
 * once. Magnetic or true north can be picked through either button handlers or the two options
 * menu items added here.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welvavex.mobile.android.fragment.CompassFragment;
import com.welvavex.outdoors.cabelas.R;

public class ToolCompassActivity extends ToolBaseActivity {

	private CompassFragment compass;
	/**
	 * Each menu id is also used as that item's order position, so magnetic north (2) is listed
	 * before true north (3).
	 */
	private static final int MENU_MN = 2;
	private static final int MENU_TRUE = 3;

	@Override
	protected String getViewTitle() {
		return getString(R.string.compass);
	}

	@Override
	protected String getToolName() {
		return getString(R.string.compass);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.tool_compass;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compass = (CompassFragment) getSupportFragmentManager()
				.findFragmentById(R.id.compassfragment);
		// The right toolbar button has no use in this tool, so it is hidden but still takes up its
		// space.
		rightButton.setVisibility(View.INVISIBLE);
		// When navigation ends or a waypoint is reached, the current waypoint changes.
		// broadcastReceived handles these actions by calling updatedWaypoint.
		registerForBroadcast("com.welvavex.mobile.android.NAVIGATION_FINISH");
		registerForBroadcast(
				"com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The waypoint may have changed while the activity was paused, so the compass target is
		// read again on every resume.
		compass.setNavLocation(getCurrentWaypoint());
	}

	@Override
	protected int defaultTrackMode() {
		return 1;
	}

	@Override
	protected void broadcastReceived(Context context, String action,
			Intent data) {
		super.broadcastReceived(context, action, data);
		if ("com.welvavex.mobile.android.NAVIGATION_FINISH".equals(action)) {
			/*
			 * Nav was stopped
			 */
			updatedWaypoint();
		} else if ("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED"
				.equals(action)) {
			/*
			 * The waypoint was reached
			 */
			// get new waypoint
			updatedWaypoint();
		}
	}

	public void updatedWaypoint() {
		compass.setNavLocation(getCurrentWaypoint());
	}

	@Override
	protected void updateViews() {
		compass.setNavLocation(getCurrentWaypoint());
	}

	public void leftClicked(View sender) {
		gotoRequest();
	}

	public void clearClicked(View sender) {
		// The extra marks this finish broadcast as a request to clear the navigation.
		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		it.putExtra(
				"com.welvavex.mobile.android.EXTRA_BOOL_CLEAR_NAVIGATION",
				true);
		sendOrderedBroadcast(it, null);
		// The compass is cleared here straight away, without waiting for the broadcast to come
		// back.
		compass.setNavLocation(null);
		compass.clearNavInfo();
	}

	public void selectedTrue(View sender) {
		compass.selectedTrue(sender);
	}

	public void selectedMN(View sender) {
		compass.selectedMN(sender);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// add our compass specific menu items
		menu.add(
				Menu.NONE, // group id
				MENU_MN, // used to id this menu item
				MENU_MN, // defines order by position
				R.string.compass_menu_mn);
		menu.add(Menu.NONE, MENU_TRUE, MENU_TRUE, R.string.compass_menu_true);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result = true;
		switch (aItem.getItemId()) {
			case MENU_MN:
				// set the compass to magnetic north
				compass.selectedMN(null);
				break;
			case MENU_TRUE:
				// set the compass to true north
				compass.selectedTrue(null);
				break;
			default:
				// Items this tool did not add are handled by the base activity, and its result is
				// returned.
				result = super.onOptionsItemSelected(aItem);
				break;
		}
		return result;
	}

}
