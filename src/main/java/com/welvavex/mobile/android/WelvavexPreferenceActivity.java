package com.welvavex.mobile.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;

import java.util.Hashtable;

/**
 * Settings screen base. The preferences of the settings table (key -> ConfigurationManager
 * setting) show the setting's value and write changes back to the setting, not to the default
 * SharedPreferences.
 */
public class WelvavexPreferenceActivity extends PreferenceActivity {

	protected Hashtable settings;
	/** The YouTube account choice, added when the settings table has youtube_accnts. */
	protected YouTubePreference youTubePreference;

	protected OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The log-in or upgrade screen may have changed these.
		if (getPreferenceScreen() != null) {
			setupLoginPrefs();
			setupActivatePref();
		}
	}

	/** Binds every preference of the settings table to its setting. */
	protected void loadPreferences() {
		if (settings.containsKey("youtube_accnts")) {
			youTubePreference = new YouTubePreference(this);
			youTubePreference.setKey("youtube_accnts");
			youTubePreference.setPersistent(false);
			youTubePreference.setTitle(R.string.welvavex_pref_youtube);
			getPreferenceScreen().addPreference(youTubePreference);
		}
		for (Object key : settings.keySet()) {
			Preference p = findPreference((String) key);
			if (p != null)
				bind(p, (ConfigurationManager.Setting) settings.get(key));
		}
	}

	private void bind(Preference p, final ConfigurationManager.Setting setting) {
		p.setPersistent(false);
		showValue(p, setting.asString());
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String value = String.valueOf(newValue);
				// The datum goes through the application, which may refuse it.
				if (setting == ConfigurationManager.datum) {
					if (!getOutdoorsApplication().changeDatum(value, WelvavexPreferenceActivity.this))
						return false;
				} else {
					setting.setFromString(value);
				}
				// What was stored: setFromString keeps the old value of a text it can't read.
				showValue(pref, setting.asString());
				return true;
			}
		});
	}

	private static void showValue(Preference p, String value) {
		if (p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked(Boolean.parseBoolean(value));
		} else if (p instanceof ListPreference) {
			ListPreference list = (ListPreference) p;
			list.setValue(value);
			list.setSummary(list.getEntry());
		} else if (p instanceof EditTextPreference) {
			((EditTextPreference) p).setText(value);
			p.setSummary(value);
		}
	}

	/** The preference with this key; a plain one is added when the screen has none. */
	private Preference preference(String key) {
		Preference p = findPreference(key);
		if (p == null) {
			p = new Preference(this);
			p.setKey(key);
			p.setPersistent(false);
			getPreferenceScreen().addPreference(p);
		}
		return p;
	}

	/** "login_pref": shows who is logged in; a click logs in or out. */
	protected void setupLoginPrefs() {
		final LoginManager lm = LoginManager.getInstance();
		Preference login = preference("login_pref");
		if (lm.isUserLoggedIn()) {
			login.setTitle(R.string.welvavex_pref_logout);
			login.setSummary(getString(R.string.welvavex_pref_logged_in_as, ConfigurationManager.username.get()));
		} else {
			login.setTitle(R.string.welvavex_pref_login);
			login.setSummary(R.string.welvavex_pref_not_logged_in);
		}
		login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (lm.isUserLoggedIn()) {
					lm.logout();
					setupLoginPrefs();
				} else {
					lm.login(WelvavexPreferenceActivity.this, false, "Settings");
				}
				return true;
			}
		});
	}

	/** "activate_pref": whether the upgrade is bought; a click opens the upgrade screen. */
	protected void setupActivatePref() {
		Preference activate = preference("activate_pref");
		activate.setTitle(R.string.main_upgrade);
		activate.setSummary(PurchaseManager.getInstance().isElite()
				? R.string.upgrade_unlocked_all : R.string.upgrade_unlocked_none);
		activate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				getOutdoorsApplication().showUpgradeActivity(WelvavexPreferenceActivity.this);
				return true;
			}
		});
	}

	/** Chooses the Google account that videos go to (ConfigurationManager.selectedYouTubeAccnt). */
	public static class YouTubePreference extends ListPreference {

		public YouTubePreference(Context context) {
			super(context);
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			String[] names = new String[accounts.length];
			for (int i = 0; i < names.length; i++)
				names[i] = accounts[i].name;
			setEntries(names);
			setEntryValues(names);
		}

		/** Opens the account choice. */
		@Override
		public void onClick() {
			super.onClick();
		}
	}
}
