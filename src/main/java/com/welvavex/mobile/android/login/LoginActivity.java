package com.welvavex.mobile.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.cabelas.R;

import org.json.JSONObject;

/**
 * Logs the user in (or registers a new account) against the app's server. On success it stores the
 * user in ConfigurationManager, sends the local broadcast LOGIN_COMPLETED and finishes.
 */
public class LoginActivity extends WelvavexBaseActivity {
	public static final String EXTRA_REGISTER = "register";
	public static final String LOGIN_COMPLETED = "com.welvavex.mobile.android.login.LOGIN_COMPLETED";

	/** The text typed into the username field. */
	protected String username = "";
	/** True when the username is an e-mail address, which the server also takes as a log-in name. */
	protected boolean canUseEmailAsUsername;
	private boolean register;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		register = getIntent().getBooleanExtra(EXTRA_REGISTER, false);
		Button submit = (Button) findViewById(R.id.login_submit);
		if (register)
			submit.setText(R.string.net_register);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	/** Returns true if the username may be sent; subclasses check its form. */
	protected boolean checkEmail() {
		return true;
	}

	private void submit() {
		username = ((EditText) findViewById(R.id.login_username)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		if (!checkEmail())
			return;
		showProgressDialog(R.string.loading);
		new Thread() {
			public void run() {
				boolean done = false;
				try {
					JSONObject req = new JSONObject().put("password", password);
					req.put(canUseEmailAsUsername || register ? "email" : "username", username);
					JSONObject user = (JSONObject) RestAPIMethod.request("POST", register ? "/api/register" : "/api/login", req);
					ConfigurationManager.userId.set(user.getLong("userId"));
					ConfigurationManager.username.set(user.getString("username"));
					ConfigurationManager.userEmail.set(user.getString("email"));
					LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(LOGIN_COMPLETED));
					done = true;
				} catch (Exception e) {
					showToast(e instanceof WelvavexException ? e.getMessage() : getString(R.string.error_download_data_please_check_internet));
				}
				final boolean finish = done;
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						if (finish) {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}.start();
	}
}
