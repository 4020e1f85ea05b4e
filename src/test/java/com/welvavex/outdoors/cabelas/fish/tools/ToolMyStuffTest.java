/*
 * Drives the My Stuff screen against a test server, first with no one logged in and then after
 * logging in through the prompt that the Facebook button raises. The server gets a user account,
 * and the test logs in with it on the login screen. My Stuff is then opened a second time to check
 * the avatar the server returns. Each opening waits until the avatar progress bar is gone, so the
 * avatar is checked only after its load has ended. The stored user settings are reset after each
 * test, so the next test starts logged out.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Facebook;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.HuntFishLoginActivity;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.tools.ToolTripsActivity;
import com.welvavex.test.AppRunner;
import com.welvavex.test.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** My Stuff logged out (no avatar, the Facebook button asks to log in) and logged in (the server's avatar). */
@RunWith(RobolectricTestRunner.class)
public class ToolMyStuffTest {
	/**
	 * A new server is made before each test and stopped after it, so no test sees another's
	 * accounts.
	 */
	private TestServer server;

	@Before
	public void start() throws Exception {
		server = new TestServer();
	}

	@After
	public void stop() {
		server.stop();
		// The login writes the user id, name and email; setting them back to -1 and empty strings
		// keeps the next test from starting logged in.
		ConfigurationManager.userId.set(-1);
		ConfigurationManager.username.set("");
		ConfigurationManager.userEmail.set("");
	}

	/**
	 * The progress bar going GONE marks the end of the avatar request, whatever its outcome.
	 * Without this wait, the avatar's visibility could be read while it is still loading.
	 */
	private static ToolMyStuff openWithAvatar(Activity main) throws InterruptedException {
		final ToolMyStuff stuff = AppRunner.launch(new Intent(main, ToolMyStuff.class));
		AppRunner.waitFor(() -> stuff.findViewById(R.id.avatar_progress_bar).getVisibility() == View.GONE);
		return stuff;
	}

	@Test
	public void loggedOutThenLoggedInFromTheFacebookButton() throws Exception {
		// Creates the account that the login screen uses below, through the server's admin
		// endpoint.
		server.post("/admin/users", "{\"email\":\"ann@example.com\",\"password\":\"pw\",\"username\":\"Ann\"}");
		Activity main = AppRunner.startApp();
		main.findViewById(R.id.main_tool_my_stuff).performClick();
		assertEquals(ToolMyStuff.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ToolMyStuff stuff = openWithAvatar(main);
		assertEquals(View.GONE, stuff.findViewById(R.id.avatar).getVisibility()); // nobody's avatar

		stuff.findViewById(R.id.button_facebook).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(stuff.getString(R.string.login_recommended), ((TextView) prompt.findViewById(R.id.prompt_text)).getText().toString());
		prompt.findViewById(R.id.login_button).performClick();
		HuntFishLoginActivity login = AppRunner.launch(shadowOf(stuff).getNextStartedActivity());
		((EditText) login.findViewById(R.id.login_username)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("pw");
		login.findViewById(R.id.login_submit).performClick();
		// The login is not finished when submit returns, so the test polls until the login screen
		// is finishing.
		AppRunner.waitFor(() -> login.isFinishing());
		// the log-in completed: the prompt came from the Facebook button, so the social network is asked next
		assertEquals(Facebook.NOT_SET_UP, ShadowToast.getTextOfLatestToast());

		// Reopened while logged in, My Stuff shows the server's avatar, which is 97 pixels wide.
		stuff = openWithAvatar(main);
		ImageView avatar = stuff.findViewById(R.id.avatar);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		assertEquals(97, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		// Clearing the recorded dialogs and toasts lets the next assertions see only what this
		// second click causes: a toast, and no login prompt now that a user is logged in.
		ShadowDialog.reset();
		ShadowToast.reset();
		stuff.findViewById(R.id.button_facebook).performClick();
		assertEquals(Facebook.NOT_SET_UP, ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		stuff.findViewById(R.id.button_become_elite).performClick();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(stuff).getNextStartedActivity().getComponent().getClassName());
		// These handlers are called directly with a null view, as the layout's buttons would call
		// them.
		stuff.openMyStuff(null);
		assertEquals(ToolFishGallery.class.getName(), shadowOf(stuff).getNextStartedActivity().getComponent().getClassName());
		stuff.openMyTrips(null);
		assertEquals(ToolTripsActivity.class.getName(), shadowOf(stuff).getNextStartedActivity().getComponent().getClassName());
		assertTrue(stuff.isFinishing());
	}
}
