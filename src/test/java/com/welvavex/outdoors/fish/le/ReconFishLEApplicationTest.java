package com.welvavex.outdoors.fish.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welvavex.test.PaidStore;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.tools.ToolCompassActivity;
import com.welvavex.test.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LE's purchase gates (NAD27, map packs, ads) and the upgrade screen, with the store unpaid and (test only) paid. */
@RunWith(RobolectricTestRunner.class)
public class ReconFishLEApplicationTest {

	@After
	public void unpaid() {
		PaidStore.own();
		ConfigurationManager.datum.set("WGS84");
	}

	/**
	 * Returns the class name of the oldest activity start that a recorded, and removes that start
	 * so the next call sees the following one.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void unpaidGatesLandOnTheUpgradeScreenWhichCannotBuy() {
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.main_tool_map_packs).performClick();
		assertEquals(UpgradeActivity.class.getName(), next(main));

		// Built from a fresh intent, because next has already consumed the recorded one.
		UpgradeActivity upgrade = AppRunner.launch(new Intent(main, UpgradeActivity.class));
		assertTrue(AppRunner.screenText(upgrade).contains(upgrade.getString(R.string.upgrade_unlocked_none)));
		upgrade.findViewById(R.id.upgrade_buy_button).performClick();
		assertEquals(upgrade.getString(R.string.upgrade_refused), ShadowToast.getTextOfLatestToast());
		assertFalse(PurchaseManager.getInstance().isElite());
	}

	@Test
	public void paidStoreOpensTheGatesAndHidesTheUpgrade() {
		Activity main = AppRunner.startApp();
		UpgradeActivity upgrade = AppRunner.launch(new Intent(main, UpgradeActivity.class));
		PaidStore.own(CabelasApplication.GOOGLE_PURCHASE_ID_ELITE);
		ShadowLooper.idleMainLooper();
		assertTrue(AppRunner.screenText(upgrade).contains(upgrade.getString(R.string.upgrade_unlocked_all)));
		assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_buy_button).getVisibility());

		ReconFishLEApplication app = (ReconFishLEApplication) main.getApplication();
		assertTrue(app.changeDatum("NAD27", main));
		assertEquals("NAD27", ConfigurationManager.datum.get());

		// A 50 MB size is stored before the restart, so reading it back unchanged after the new
		// start shows that the 10 MB cap is not applied while the product is owned.
		ConfigurationManager.Maps.mapCacheSize.set(50L * 1024 * 1024);
		// A new start goes through the splash again, so this main screen is built with the product
		// already owned.
		main = AppRunner.startApp();
		assertEquals(View.GONE, main.findViewById(R.id.upgrade_button).getVisibility());
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get()); // not capped once bought
		ToolCompassActivity tool = AppRunner.open(main, R.id.main_tool_compass);
		assertEquals(View.GONE, tool.findViewById(R.id.upgrade_button).getVisibility());
		assertEquals(View.GONE, tool.findViewById(R.id.adView).getVisibility());
	}
}
