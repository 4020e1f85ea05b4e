package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A view group (children from XML) that works for its host activity. The host forwards
 * onPause and onResume.
 */
public class WelvavexAndroidView extends LinearLayout {

	public WelvavexAndroidView(Context context) {
		super(context);
	}

	public WelvavexAndroidView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The activity this view lives in. */
	public Activity getBaseActivity() {
		Context c = getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	public String getString(int resId) {
		return getContext().getString(resId);
	}

	/** Shows a message (an error) with an OK button. */
	public void showDialog(String title, String message) {
		new AlertDialog.Builder(getBaseActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
