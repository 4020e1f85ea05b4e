package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.tools.ToolHelpActivity;

/**
 * Base of every screen: application access, broadcasts, toasts, progress, alert and edit dialogs,
 * the post-splash steps and the Help menu item.
 */
public abstract class WelvavexBaseActivity extends FragmentActivity {

	protected static final int MENU_HELP = 1;

	/** Once per process: post-splash steps and the log-in prompt. */
	private static boolean splashSequenceDone = false;
	private static boolean loginPrompted = false;

	protected Tracker tracker;

	private ProgressDialog progressDialog;
	private BroadcastReceiver localReceiver;
	private BroadcastReceiver globalReceiver;

	/** Answers of the edit dialog. */
	public interface EditDialogListener {
		void ok(String input);
		void cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity must be the inflater's factory before any content is set, or <fragment>
		// tags go to the platform fragments and support fragments fail to inflate.
		if (getLayoutInflater().getFactory() == null)
			getLayoutInflater().setFactory(this);
		super.onCreate(savedInstanceState);
		tracker = getOutdoorsApplication().getTracker();
		// The launcher is the splash, which opens the main screen: the post-splash steps run there.
		if (!splashSequenceDone && getClass() == getOutdoorsApplication().getMainActivityClass()) {
			splashSequenceDone = true;
			postSplashSequence();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.send(new HitBuilders.EventBuilder().setLabel(getViewNameForGoogleAnalytics()).build());
	}

	@Override
	protected void onDestroy() {
		if (localReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		if (globalReceiver != null)
			unregisterReceiver(globalReceiver);
		dismissProgressDialog();
		super.onDestroy();
		View root = getRootViewId() != 0 ? findViewById(getRootViewId()) : null;
		if (root != null)
			unbindDrawables(root);
	}

	/** Frees the drawables (and children) under the root view so their bitmaps can be collected. */
	private void unbindDrawables(View view) {
		Drawable background = view.getBackground();
		if (background != null)
			background.setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}

	/** The view whose drawables are freed in onDestroy; 0 = none. */
	protected int getRootViewId() {
		return 0;
	}

	protected String getViewNameForGoogleAnalytics() {
		return getClass().getSimpleName();
	}

	public OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) getApplication();
	}

	public OutdoorsApplication getBaseApplication() {
		return getOutdoorsApplication();
	}

	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}

	protected PurchaseManager getPurchaseManager() {
		return PurchaseManager.getInstance();
	}

	/** The fish edition's manifest package ends in ".fish". */
	protected boolean isFishApp() {
		return getPackageName().endsWith(".fish");
	}

	/** Steps after the splash screen, once per process on the main screen. */
	protected void postSplashSequence() {
	}

	protected void checkLogin() {
		if (!loginPrompted && !getLoginManager().isUserLoggedIn()) {
			loginPrompted = true;
			promptLoginRegister();
		}
	}

	/** Offers to log in (or register) now or later. */
	public void promptLoginRegister() {
		final Dialog prompt = new Dialog(this, R.style.DefaultDialogTheme);
		prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
		prompt.setContentView(R.layout.login_create_prompt);
		((TextView) prompt.findViewById(R.id.prompt_text)).setText(R.string.login_recommended);
		prompt.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prompt.dismiss();
				getLoginManager().login(WelvavexBaseActivity.this, false, getClass().getSimpleName());
			}
		});
		prompt.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prompt.dismiss();
				getLoginManager().register(WelvavexBaseActivity.this);
			}
		});
		prompt.findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prompt.dismiss();
			}
		});
		prompt.show();
	}

	/** Called after the user picked another location (request 58). */
	protected void locationChanged() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 58)
			locationChanged();
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ordered last, so items the screens add come first (ToolActiveTripActivity retitles item 0).
		// Screens that don't answer it (the main screen) open the help screen through its intent.
		menu.add(Menu.NONE, MENU_HELP, Menu.CATEGORY_SECONDARY, R.string.help).setIntent(new Intent(this, ToolHelpActivity.class));
		return true;
	}

	public void showToast(final int resId) {
		showToast(getString(resId));
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(WelvavexBaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showProgressDialog(int msgRes) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
		progressDialog.setMessage(getString(msgRes));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	/** Asks through AlertActivity; the answer comes back as onActivityResult(requestCode, 2) when confirmed. */
	public void showAlertDialog(int requestCode, int titleRes, int msgRes, int positiveRes, int negativeRes) {
		showAlertDialog(requestCode, titleRes, getString(msgRes), positiveRes, negativeRes);
	}

	public void showAlertDialog(int requestCode, int titleRes, String msg, int positiveRes, int negativeRes) {
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", getString(titleRes));
		intent.putExtra("message", msg);
		intent.putExtra("positive", getString(positiveRes));
		intent.putExtra("negative", getString(negativeRes));
		startActivityForResult(intent, requestCode);
	}

	/** Shows an error. */
	public void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Asks for a text. msgRes -1 = no message; text = the initial text (may be null); lines = the
	 * height of the entry in lines.
	 */
	public void showEditDialog(int titleRes, int msgRes, String text, int okRes, final EditDialogListener listener, int lines) {
		final EditText input = new EditText(this);
		input.setSingleLine(lines == 1);
		input.setLines(lines);
		if (text != null)
			input.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleRes).setView(input);
		if (msgRes != -1)
			builder.setMessage(msgRes);
		builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.ok(input.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.cancel();
			}
		});
		builder.show();
	}

	public void registerForLocalBroadcast(String action) {
		if (localReceiver == null)
			localReceiver = new Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter(action));
	}

	public void registerForBroadcast(String action) {
		if (globalReceiver == null)
			globalReceiver = new Receiver();
		registerReceiver(globalReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
	}

	/** Every registered broadcast ends here. */
	protected void broadcastReceived(Context context, String action, Intent intent) {
		Debug.debugWrite(getClass().getSimpleName() + " received " + action);
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastReceived(context, intent.getAction(), intent);
		}
	}
}
