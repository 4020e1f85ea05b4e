/*
 * Shows and saves the sort order of the trip list. onCreate reads the two preferences to preset
 * the radio buttons and checkbox. Confirm writes them back and reports BUTTON_POSITIVE, while
 * cancel only reports BUTTON_NEGATIVE. Both buttons call the listener before dismissing, so on
 * confirm the listener already finds the new preferences stored.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.welvavex.outdoors.cabelas.R;

/**
 * Chooses the trip list order. Confirm stores "trip_sort_field" (0 name, 1 date) and
 * "trip_sort_asc" in the default preferences, then calls the listener with BUTTON_POSITIVE.
 */
public class DialogTripSort extends Dialog {

	private final DialogInterface.OnClickListener listener;

	/**
	 * The listener is called from both buttons without a null check, so it must not be null.
	 */
	public DialogTripSort(Context context, DialogInterface.OnClickListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dlg_sort_title);
		setContentView(R.layout.dialog_trip_sort);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		final RadioButton byName = (RadioButton) findViewById(R.id.sort_by_name);
		// With no stored value the field reads 1, so date is preselected; ascending defaults to
		// false.
		byName.setChecked(prefs.getInt("trip_sort_field", 1) == 0);
		((RadioButton) findViewById(R.id.sort_by_date)).setChecked(!byName.isChecked());
		final CheckBox asc = (CheckBox) findViewById(R.id.sort_ascending);
		asc.setChecked(prefs.getBoolean("trip_sort_asc", false));
		findViewById(R.id.dialog_left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes synchronously, so the listener called next reads the saved values.
				prefs.edit().putInt("trip_sort_field", byName.isChecked() ? 0 : 1)
						.putBoolean("trip_sort_asc", asc.isChecked()).commit();
				listener.onClick(DialogTripSort.this, DialogInterface.BUTTON_POSITIVE);
				dismiss();
			}
		});
		findViewById(R.id.dialog_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(DialogTripSort.this, DialogInterface.BUTTON_NEGATIVE);
				dismiss();
			}
		});
	}
}
