package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Intent;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

/** The user's log-in state (ConfigurationManager userId/username/userEmail) and the log-in screen. */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public boolean isUserLoggedIn() {
		return ConfigurationManager.userId.get() != -1;
	}

	/** Opens the application's log-in screen (in register mode if register); source names the caller. */
	public void login(Activity activity, boolean register, String source) {
		Debug.debugWrite("LM:: login from " + source);
		Intent i = new Intent(activity, ((OutdoorsApplication) activity.getApplication()).getLoginActivityClass());
		i.putExtra(LoginActivity.EXTRA_REGISTER, register);
		activity.startActivity(i);
	}

	/** Opens the log-in screen in register mode: a new account on the server. */
	public void register(Activity activity) {
		login(activity, true, "register");
	}

	public void logout() {
		ConfigurationManager.userId.set(-1);
		ConfigurationManager.username.set("");
		ConfigurationManager.userEmail.set("");
	}
}
