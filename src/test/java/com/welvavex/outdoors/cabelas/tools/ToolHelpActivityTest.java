/*
 * Drives the help screen under Robolectric with the build's manufacturer and model and the secure
 * ANDROID_ID stubbed. It checks that help URLs carry those values as query arguments, that a GPS
 * fix adds lat and lon to a tool's help link, and that the back and forward buttons follow the web
 * view's history. It also checks that contact us builds a mailto with the version and device
 * details, plus the user's email only when logged in. The log-in fields are static
 * ConfigurationManager state, so the @After method puts them back.
 */
package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebViewClient;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.test.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

/** Help URLs with the device arguments (and the fast fix), back / forward, contact us. */
@RunWith(RobolectricTestRunner.class)
public class ToolHelpActivityTest {
	/**
	 * Base of each expected help URL; ARGS is the query the screen appends, built from the stubbed
	 * manufacturer, model and ANDROID_ID below.
	 */
	private static final String HOST = "http://www.outdoorapp.example/help/";
	private static final String ARGS = "?app=fishle&manufacturer=Acme&device=Rod1&deviceId=dev42";

	/**
	 * Clears the static log-in state that the contact-us check sets, so later tests start logged
	 * out.
	 */
	@After
	public void loggedOut() {
		ConfigurationManager.userId.set(-1);
		ConfigurationManager.userEmail.set("");
	}

	@Test
	public void helpPagesCarryTheDeviceAndFixAndFollowHistory() {
		// Stubbed before the app starts, so these are the values ARGS expects.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Rod1");
		Activity main = AppRunner.startApp();
		// Stored before the first help screen opens; it becomes deviceId=dev42 in ARGS.
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");

		// the main screen's Help, before any fix
		ToolHelpActivity help = AppRunner.open(main, R.id.main_tool_help);
		// No fix has arrived yet, so the index URL carries only the device arguments.
		assertEquals(HOST + "index.html" + ARGS, shadowOf(help.webView).getLastLoadedUrl());

		// After this fix a tool's help link ends in "&lat=44.5&lon=-93.25", following the device
		// arguments.
		AppRunner.gpsFix(44.5, -93.25);
		Activity tool = AppRunner.open(main, R.id.main_tool_compass);
		// The tool does not load the page itself: it starts ToolHelpActivity with the full URL in
		// the "url" extra.
		shadowOf(tool).clickMenuItem(1); // MENU_HELP
		Intent helpIntent = shadowOf(tool).getNextStartedActivity();
		assertEquals(ToolHelpActivity.class.getName(), helpIntent.getComponent().getClassName());
		String compass = helpIntent.getStringExtra("url");
		assertEquals(HOST + "Compass.html" + ARGS + "&lat=44.5&lon=-93.25", compass);

		help = AppRunner.launch(new Intent(main, ToolHelpActivity.class).putExtra("url", compass));
		ShadowWebView web = shadowOf(help.webView);
		assertEquals(compass, web.getLastLoadedUrl());
		View back = help.findViewById(R.id.button1), forward = help.findViewById(R.id.button2);
		WebViewClient client = web.getWebViewClient();
		// The shadow web view records no history on its own, so each page is pushed by hand before
		// onPageFinished, and only then are the buttons checked.
		web.pushEntryToHistory(compass); // the page loaded
		client.onPageFinished(help.webView, compass);
		assertFalse(back.isEnabled());
		// A link tap goes through shouldOverrideUrlLoading, which loads the target in the same web
		// view.
		client.shouldOverrideUrlLoading(help.webView, HOST + "Map.html"); // a link on it
		assertEquals(HOST + "Map.html", web.getLastLoadedUrl());
		web.pushEntryToHistory(HOST + "Map.html");
		client.onPageFinished(help.webView, HOST + "Map.html");
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		back.performClick();
		assertEquals(compass, help.webView.getOriginalUrl());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals(HOST + "Map.html", help.webView.getOriginalUrl());
		assertFalse(forward.isEnabled());

		// contact us: the support mail with version and device; the user only when logged in
		String device = "%0AVersion: 1.0%0AManufacturer: Acme%0AModel: Rod1%0AFirmware: " + Build.VERSION.RELEASE;
		// Logged out (userId -1 from the @After method), the body is three encoded newlines and
		// then the device block, with no user line.
		help.findViewById(R.id.button3).performClick();
		Intent mail = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:support@outdoorapp.example?body=%0A%0A%0A" + device, mail.getDataString());
		// Once logged in, a "User Name:" line with the stored email sits between the blank lines
		// and the device block.
		ConfigurationManager.userId.set(7);
		ConfigurationManager.userEmail.set("ann@example.com");
		help.findViewById(R.id.button3).performClick();
		assertEquals("mailto:support@outdoorapp.example?body=%0A%0A%0A%0AUser Name: ann@example.com" + device,
				shadowOf(help).getNextStartedActivity().getDataString());
	}
}
