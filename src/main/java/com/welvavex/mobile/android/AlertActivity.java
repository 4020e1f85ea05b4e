/*
 * Built from the launching intent's extras, the screen reports the user's choice to its caller
 * through the activity result and closes on either button.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.outdoors.cabelas.R;

/**
 * The question behind WelvavexBaseActivity.showAlertDialog. Extras "title", "message", "positive",
 * "negative"; answers result 2 for the positive button, RESULT_CANCELED otherwise.
 */
public class AlertActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity);
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.alert_title)).setText(extras.getString("title"));
		((TextView) findViewById(R.id.alert_message)).setText(extras.getString("message"));
		Button positive = (Button) findViewById(R.id.alert_positive);
		positive.setText(extras.getString("positive"));
		positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caller checks for 2, not RESULT_OK (-1).
				setResult(2);
				finish();
			}
		});
		Button negative = (Button) findViewById(R.id.alert_negative);
		negative.setText(extras.getString("negative"));
		negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back key also ends with RESULT_CANCELED by default, so the caller cannot
				// tell it from this button.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
