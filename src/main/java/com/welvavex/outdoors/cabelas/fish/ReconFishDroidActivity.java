/*
 * Builds the fish main screen from R.layout.main, gives its header the application's title font
 * and hides the upgrade button for elite purchases. Tool buttons call openTool, which maps the
 * pressed view's id to an activity class and starts it with an explicit intent. The map class is
 * asked of the application. Map packs go through the application's openMapCacheTool instead.
 */
package com.welvavex.outdoors.cabelas.fish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavex.outdoors.cabelas.CabelasBaseActivity;
import com.welvavex.outdoors.cabelas.fish.tools.ToolFishGallery;
import com.welvavex.outdoors.cabelas.fish.tools.ToolMyStuff;
import com.welvavex.outdoors.cabelas.tools.SettingsActivity;
import com.welvavex.outdoors.cabelas.tools.ToolActiveTripActivity;
import com.welvavex.outdoors.cabelas.tools.ToolCompassActivity;
import com.welvavex.outdoors.cabelas.tools.ToolComputerActivity;
import com.welvavex.outdoors.cabelas.tools.ToolHelpActivity;
import com.welvavex.outdoors.cabelas.tools.ToolMessagesActivity;
import com.welvavex.outdoors.cabelas.tools.ToolMoonAndSunActivity;
import com.welvavex.outdoors.cabelas.tools.ToolTripsActivity;
import com.welvavex.outdoors.cabelas.tools.ToolUserLocationActivity;
import com.welvavex.outdoors.cabelas.tools.ToolWeatherActivity;

/**
 * The fish main screen: a button to each tool, and the upgrade button (the edition handles
 * upgradeClicked).
 */
public abstract class ReconFishDroidActivity extends CabelasBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((TextView) findViewById(R.id.header_view)).setTypeface(getCabelasApplication().getTitleFont());
		// The button is only ever hidden here; nothing in this class shows it again.
		if (getPurchaseManager().isElite())
			findViewById(R.id.upgrade_button).setVisibility(View.GONE);
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_view;
	}

	/** onClick of the tool buttons. */
	public void openTool(View sender) {
		Class tool;
		switch (sender.getId()) {
			case R.id.main_tool_trips: tool = ToolTripsActivity.class; break;
			case R.id.main_tool_active_trip: tool = ToolActiveTripActivity.class; break;
			// The class comes from the application, so for this application it is ToolFishMap.
			case R.id.main_tool_map: tool = getCabelasApplication().getMapActivityClass(); break;
			// Returns before startActivity, because openMapCacheTool is handed this activity and
			// -1 and no class is chosen here.
			case R.id.main_tool_map_packs:
				getCabelasApplication().openMapCacheTool(this, -1);
				return;
			case R.id.main_tool_compass: tool = ToolCompassActivity.class; break;
			case R.id.main_tool_computer: tool = ToolComputerActivity.class; break;
			case R.id.main_tool_weather: tool = ToolWeatherActivity.class; break;
			case R.id.main_tool_moon_and_sun: tool = ToolMoonAndSunActivity.class; break;
			case R.id.main_tool_locations: tool = ToolUserLocationActivity.class; break;
			case R.id.main_tool_messages: tool = ToolMessagesActivity.class; break;
			case R.id.main_tool_gallery: tool = ToolFishGallery.class; break;
			case R.id.main_tool_my_stuff: tool = ToolMyStuff.class; break;
			case R.id.main_tool_settings: tool = SettingsActivity.class; break;
			// Any id without a case, including a newly added button, opens help rather than
			// failing.
			default: tool = ToolHelpActivity.class; break;
		}
		startActivity(new Intent(this, tool));
	}
}
