/*
 * Shows the preference screen loaded from a layout resource and sets up its login, activation and
 * license entries. onCreate requests window features, loads the settings object, then builds and
 * fills the preferences. Clicking the license entry calls showDialog(20), which the platform
 * routes to onCreateDialog, and sends an analytics event. On its first resume only, the activity
 * clicks the YouTube preference for the user if the launching intent asks for it.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;

public class SettingsActivity extends WelvavexPreferenceActivity {

	public static final String EXTRA_AUTO_LAUNCH_YOUTUBE_SETUP = "extra_auto_launched_youtube_setup";
	/**
	 * Set on the first onResume whether or not the extra is present, so the auto-launch happens at
	 * most once per activity instance.
	 */
	private boolean autolauchedItemStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so these calls come
		// before super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);

		super.onCreate(savedInstanceState);
		settings = getOutdoorsApplication()
				.getSettings();

		addPreferencesFromResource(R.layout.settings);
		setInitialValues();
		loadPreferences();
		setupLoginPrefs();
		setupActivatePref();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again on every resume, so the license click handler is attached again each time.
		setInitialValues();
		

		if (!autolauchedItemStarted) {
			autolauchedItemStarted = true;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.getBoolean(EXTRA_AUTO_LAUNCH_YOUTUBE_SETUP, false)) {
					if (youTubePreference != null) {
						youTubePreference.onClick();
					}
				}
			}
		}
	}

	private void setInitialValues() {
		Preference lic = findPreference("lic");
		if (lic != null) {
			lic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					showDialog(20);
					getOutdoorsApplication()
							.getTracker()
							.send(new HitBuilders.EventBuilder()
									.setLabel("License Dialog").build());
					return true;
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
			// The managed dialog mechanism creates this dialog only once, so the version and
			// server text are set when it is first shown.
			case 20:
				dlg = new Dialog(this, R.style.DefaultDialogTheme);

				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.licenses);

				dlg.setCancelable(true);

				((TextView) dlg.findViewById(R.id.help_version))
						.setText(getString(R.string.version_string)
								+ Application.getInstance().getVersion());
				((TextView) dlg.findViewById(R.id.help_env))
						.setText(ConfigurationManager.serverUrl.get());

				break;
			default:
				// Any other id is handled by the base preference activity.
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
}
