package com.welvavex.outdoors.fish.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.welvavex.test.PaidStore;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.fish.tools.FishMapPackRegionSelectActivity;
import com.welvavex.outdoors.cabelas.tools.ToolCompassActivity;
import com.welvavex.test.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LE's purchase gates (NAD27, video, map packs) and the upgrade screen, with the store unpaid and (test only) paid. */
@RunWith(RobolectricTestRunner.class)
public class ReconFishLEApplicationTest {

	@After
	public void unpaid() {
		PaidStore.own();
		ConfigurationManager.datum.set("WGS84");
	}

	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static ToolCompassActivity compass(Activity main) {
		main.findViewById(R.id.main_tool_compass).performClick();
		return AppRunner.launch(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void unpaidGatesLandOnTheUpgradeScreenWhichCannotBuy() {
		Activity main = AppRunner.startApp();
		ReconFishLEApplication app = (ReconFishLEApplication) main.getApplication();

		main.findViewById(R.id.main_tool_map_packs).performClick();
		assertEquals(UpgradeActivity.class.getName(), next(main));
		ToolCompassActivity tool = compass(main);
		tool.takeVideo();
		assertEquals(UpgradeActivity.class.getName(), next(tool));
		assertEquals(View.VISIBLE, tool.findViewById(R.id.upgrade_button).getVisibility());
		assertFalse(app.changeDatum("NAD27", main));
		assertEquals(UpgradeActivity.class.getName(), next(main));
		assertEquals("WGS84", ConfigurationManager.datum.get());

		main.findViewById(R.id.upgrade_button).performClick();
		UpgradeActivity upgrade = AppRunner.launch(shadowOf(main).getNextStartedActivity());
		assertTrue(AppRunner.screenText(upgrade).contains(upgrade.getString(R.string.upgrade_unlocked_none)));
		upgrade.findViewById(R.id.upgrade_buy_button).performClick();
		assertEquals(upgrade.getString(R.string.upgrade_refused), ShadowToast.getTextOfLatestToast());
		assertFalse(PurchaseManager.getInstance().isElite());
	}

	@Test
	public void paidStoreOpensTheGatesAndHidesTheUpgrade() {
		Activity main = AppRunner.startApp();
		UpgradeActivity upgrade = AppRunner.launch(new Intent(main, UpgradeActivity.class));
		final int[] completed = {0};
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed[0]++;
			}
		}, new IntentFilter(PurchaseManager.ACTION_PURCHASE_COMPLETED));

		PaidStore.own(CabelasApplication.GOOGLE_PURCHASE_ID_ELITE);
		ShadowLooper.idleMainLooper();
		assertEquals(1, completed[0]);
		assertTrue(AppRunner.screenText(upgrade).contains(upgrade.getString(R.string.upgrade_unlocked_all)));
		assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_buy_button).getVisibility());

		ReconFishLEApplication app = (ReconFishLEApplication) main.getApplication();
		assertTrue(app.openMapCacheTool(main, -1));
		assertEquals(FishMapPackRegionSelectActivity.class.getName(), next(main));
		assertTrue(app.changeDatum("NAD27", main));
		assertEquals("NAD27", ConfigurationManager.datum.get());

		ConfigurationManager.Maps.mapCacheSize.set(50L * 1024 * 1024);
		main = AppRunner.startApp();
		assertEquals(View.GONE, main.findViewById(R.id.upgrade_button).getVisibility());
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get()); // not capped once bought
		ToolCompassActivity tool = compass(main);
		assertEquals(View.GONE, tool.findViewById(R.id.upgrade_button).getVisibility());
		assertEquals(View.GONE, tool.findViewById(R.id.adView).getVisibility());
		tool.takeVideo();
		ShadowActivity.IntentForResult video = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		assertEquals(66, video.requestCode);
	}
}
