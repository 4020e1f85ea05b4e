/*
 * Starts the LE app through AppRunner's splash launch and checks that the main screen shows each
 * tool name and that the unpaid map cache is capped at 10 MB. It then checks that the upgrade
 * button starts the upgrade activity and that options-menu item 1 starts the help activity.
 */
package com.welvavex.outdoors.fish.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.tools.ToolHelpActivity;
import com.welvavex.test.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLandsOnMainScreenWithToolsAndCappedCache() {
		Activity main = AppRunner.startApp();
		assertTrue(main instanceof MainActivity);
		String text = AppRunner.screenText(main);
		// contains is a substring test, so a tool name that appears only inside a longer visible
		// text also passes; the name doubles as the failure message.
		for (String tool : new String[] {"Trips", "Active Trip", "Map", "Compass", "Weather", "Moon and Sun",
				"Locations", "Messages", "Gallery", "My Stuff", "Settings", "Help"})
			assertTrue(tool, text.contains(tool));
		// unpaid LE: map caching is not bought, so the cache is capped at 10 MB
		assertEquals(1024 * 1024 * 10, ConfigurationManager.Maps.mapCacheSize.get());

		main.findViewById(R.id.upgrade_button).performClick();
		// getNextStartedActivity removes the intent it returns, so the later read after the menu
		// action sees the help start and not this one.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

		// the menu's Help opens the help screen, as the Help button does
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		assertEquals(ToolHelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
