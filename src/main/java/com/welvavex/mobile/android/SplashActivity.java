package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.welvavex.outdoors.cabelas.R;

/**
 * Shows the app name for a moment, then opens the application's main screen.
 */
public class SplashActivity extends Activity {

	private static final long SPLASH_TIME = 1500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		updateContentView();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashActivity.this,
						((OutdoorsApplication) getApplication()).getMainActivityClass()));
				finish();
			}
		}, SPLASH_TIME);
	}

	/** Lets a subclass style the splash views. */
	protected void updateContentView() {
	}
}
