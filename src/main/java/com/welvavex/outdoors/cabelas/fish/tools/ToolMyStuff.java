/*
 * Shows a small centered screen for the signed-in user with an avatar, buttons for trips and the
 * photo gallery, an upgrade button and a Facebook login button. onCreate trims the base tool
 * layout, builds a main-thread Handler and starts a background avatar download whose result comes
 * back to that Handler as message 1 or 0. Local broadcasts keep the screen current: a purchase
 * refreshes the views, a social sync downloads the avatar again, and a completed login resumes the
 * Facebook login when the checkFacebookLogin flag, set by promptLoginRegister, asks for it.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.tools.ToolBaseActivity;
import com.welvavex.outdoors.cabelas.tools.ToolTripsActivity;

import java.io.IOException;

public class ToolMyStuff extends ToolBaseActivity {

	/**
	 * Created in onCreate on the main thread, so its callback runs there; the download thread only
	 * posts messages to it.
	 */
	private Handler handler;
	private ImageView avatar;
	/**
	 * Written by the download thread before it posts message 1, and read by the handler callback.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Local file name the avatar is saved under; it includes the user id, so each user gets a
	 * separate file.
	 */
	private String avatarFileName;
	private View progressBar;
	private View facebookImg;
	/**
	 * Set by promptLoginRegister and used by the next LOGIN_COMPLETED broadcast, which clears it
	 * before starting the Facebook login so that login starts only once.
	 */
	private boolean checkFacebookLogin;

	@Override
	protected String getViewTitle() {
		return getString(R.string.my_stuff);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.tool_my_stuff;
	}

	@Override
	protected String getToolName() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Zeroes the content margins and hides the header, footer and side buttons so the content
		// fills the small window; requestLayout on the parent applies the changed params.
		View contentView = findViewById(R.id.tool_view);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
		lp.bottomMargin = 0;
		lp.topMargin = 0;
		contentView.getParent().requestLayout();
		
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.tool_header).setVisibility(View.GONE);
		findViewById(R.id.tool_footer).setVisibility(View.GONE);
		
		// Elite users already have the upgrade, so its button is removed.
		if (getPurchaseManager().isElite()) {
			Button joinEliteButton = (Button)findViewById(R.id.button_become_elite);
			joinEliteButton.setVisibility(View.GONE);
		}
		
		progressBar = findViewById(R.id.avatar_progress_bar);
		avatar = (ImageView)findViewById(R.id.avatar);
		facebookImg = findViewById(R.id.facebook);

		// Must be set, like handler, before startGettingAvatar runs, because the download thread
		// reads both.
		avatarFileName = "avatar_userid_" + ConfigurationManager.userId.get();
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Message 1 means the file was downloaded and decoded, and the avatar replaces the
				// Facebook image; any other message hides the avatar. The progress bar is hidden
				// in both cases.
				if (msg.what == 1) {
					avatar.setImageBitmap(avatarBitmap);
					avatar.setVisibility(View.VISIBLE);
					facebookImg.setVisibility(View.GONE);
				}
				else {
					avatar.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);
				return true;
			}
		});
		startGettingAvatar();
		updateViews();
		
		// Each action registered here is handled in broadcastReceived.
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");

	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sizes the window to 200 by 160 density-independent pixels and centers it; on a display
		// with density 2.0 that is 400 by 320 pixels.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	    View view = getWindow().getDecorView();
	    WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
	    lp.gravity = Gravity.CENTER;
	    lp.width = (int)(200 * dm.density);
	    lp.height = (int)(160 * dm.density);
	    getWindowManager().updateViewLayout(view, lp);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void broadcastReceived(Context context, String action,
			Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action)) {
			// updateViews touches views, so it goes through runOnUiThread, which runs it at once
			// on the UI thread and posts it otherwise.
			runOnUiThread(new Runnable() {
				public void run() {
					updateViews();
				}
			});
		} else if ("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED".equals(action)) {
			// startGettingAvatar uses its own thread and reports through the handler, so it needs
			// no hop to the UI thread.
			startGettingAvatar();
		} else if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action) && checkFacebookLogin) {
			checkFacebookLogin = false;
			getOutdoorsApplication().loginToFacebook(this);
		}
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_view;
	}

	@Override
	protected void updateViews() {
		
	}
	
	public void on_button_click(View sender) {
		// A user who is not logged in is prompted first with the Facebook flag set, so the login
		// broadcast can carry on into the Facebook login.
		if (sender.getId() == R.id.button_facebook) {
			if (!getLoginManager().isUserLoggedIn()) {
				promptLoginRegister(true);
			} else {
				getOutdoorsApplication().loginToFacebook(this);
			}
		}
	}
	
	/**
	 * finish closes this screen after the next one starts, so back navigation does not return
	 * here.
	 */
	public void openMyTrips(View view) {
		startActivity(new Intent(this, ToolTripsActivity.class));
		finish();
	}

	public void openMyStuff(View view) {
		startActivity(new Intent(this, ToolFishGallery.class));
		finish();
	}
	
	public void openElite(View view) {
		getOutdoorsApplication().showUpgradeActivity(this);
	}

	private void startGettingAvatar() {
		// Download and decode run off the main thread; message 1 is posted after getAvatarBitmap
		// returns, and message 0 only when an IOException is thrown.
		Thread thread = new Thread() {
			public void run() {
				try {
					// The URL asks the configured server for this user's image at the 97x97 size.
					String avatarUrl = "http://"
						+ ConfigurationManager.serverUrl.get()
						+ "/DrawMediaObjectData.aspx?userID="
						+ ConfigurationManager.userId.get() + "&size=Size97x97";
					Debug.debugWrite("Downloading avatar from " + avatarUrl);
					MediaManager.downloadFromUrl(ToolMyStuff.this, avatarUrl, avatarFileName);
					avatarBitmap = MediaManager.getAvatarBitmap(ToolMyStuff.this, avatarFileName);
					handler.sendMessage(Message.obtain(handler, 1));
				} catch (IOException ex) {
					handler.sendMessage(Message.obtain(handler, 0));
				}
			}
		};
		thread.start();
	}
	
	public void promptLoginRegister(boolean doCheckFacebook) {
		checkFacebookLogin = doCheckFacebook;
		final Dialog prompt = new Dialog(this, R.style.DefaultDialogTheme);
		prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prompt.setContentView(R.layout.login_create_prompt);

		// Without the Facebook flag the prompt is shown for a purchase, so the purchase subtext is
		// made visible.
		if (!doCheckFacebook) {
			((TextView) prompt.findViewById(R.id.prompt_subtext)).setText(R.string.login_purchase_msg);
			((TextView) prompt.findViewById(R.id.prompt_subtext)).setVisibility(View.VISIBLE);
		}
		((TextView) prompt.findViewById(R.id.prompt_text)).setText(R.string.login_recommended);
		
		((Button) prompt.findViewById(R.id.later_button)).setText(" ");
		((Button) prompt.findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {

			// Each button dismisses the dialog before acting; login and create hand control to the
			// login manager.
			public void onClick(View v) {
				prompt.dismiss();
				getLoginManager().login(ToolMyStuff.this, false, "TMS");
			}
		});

		((Button) prompt.findViewById(R.id.create_button)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				prompt.dismiss();
				getLoginManager().register(ToolMyStuff.this);
			}
		});

		((Button) prompt.findViewById(R.id.later_button)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				prompt.dismiss();
			}
		});
		prompt.show();
				
	}
	
}
