/*
 * Base for activities that look like dialogs. onCreate builds a shared frame with a header, a
 * content area filled from the subclass's layout, and two buttons, then lets the subclass adjust
 * the buttons. Subclasses supply the title, the layout and the confirm action. The right button
 * finishes without setting a result.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.outdoors.cabelas.R;

/**
 * An activity shown as a dialog: a title, the subclass's layout, a left (confirm) and a right
 * (cancel) button. Cancel finishes without result 2.
 */
public abstract class DialogActivity extends Activity {

	protected abstract String getViewTitle();

	protected abstract int utilViewLayout();

	protected abstract void setupButtons();

	protected abstract void positiveButtonClicked();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_activity);
		((TextView) findViewById(R.id.header_view)).setText(getViewTitle());
		getLayoutInflater().inflate(utilViewLayout(), (ViewGroup) findViewById(R.id.dialog_content), true);
		findViewById(R.id.dialog_left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				positiveButtonClicked();
			}
		});
		findViewById(R.id.dialog_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Runs last, so the buttons already exist and have their listeners when subclasses relabel
		// or hide them.
		setupButtons();
	}

	protected void setLeftText(int stringResId) {
		((Button) findViewById(R.id.dialog_left_button)).setText(stringResId);
	}

	protected void setRightText(int stringResId) {
		((Button) findViewById(R.id.dialog_right_button)).setText(stringResId);
	}
}
