/*
 * Edits a stored trip's text fields. onCreate loads the trip by the id in the intent and fills
 * four labelled entry fields. Confirm returns their current text with the same id as result 2,
 * unless the name is blank.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Edits name, description, summary and directions to the trail head of the trip "extra_trip_id".
 * Returns them (never null) with the id as result 2.
 */
public class DialogTripEdit extends DialogActivity {

	private int tripId;
	private TextView nameView, descView, summaryView, trailHeadView;

	@Override
	protected String getViewTitle() {
		return getString(R.string.dlg_edit_trip);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_edit;
	}

	@Override
	protected void setupButtons() {
		setLeftText(R.string.ok);
		setRightText(R.string.cancel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when the extra is missing; the id is echoed back in the result either way.
		tripId = getIntent().getIntExtra("extra_trip_id", -1);
		// When no trip is found the fields start empty, but confirm still returns a result for the
		// id.
		Trip trip = TripManager.getInstance().getFullTrip(tripId);
		nameView = entry(R.id.trip_name_entry, R.string.trip);
		descView = entry(R.id.trip_desc_entry, R.string.description);
		summaryView = entry(R.id.trip_summary_entry, R.string.summary);
		trailHeadView = entry(R.id.trip_trailhead_entry, R.string.trip_trailhead_label);
		// Skipped when recreating from saved state, so the stored values do not overwrite what the
		// views restore.
		if (trip != null && savedInstanceState == null) {
			nameView.setText(trip.getName());
			descView.setText(trip.getDescription());
			summaryView.setText(trip.getSummary());
			trailHeadView.setText(trip.getTrailHead());
		}
	}

	/**
	 * Each entry is a layout holding a label_view and an entry_view; this sets the label and
	 * returns the editable view.
	 */
	private TextView entry(int id, int label) {
		View entry = findViewById(id);
		((TextView) entry.findViewById(R.id.label_view)).setText(label);
		return (TextView) entry.findViewById(R.id.entry_view);
	}

	@Override
	protected void positiveButtonClicked() {
		if (nameView.getText().toString().trim().length() == 0) { // refused as DialogCreateTrip does; the dialog stays open
			Toast.makeText(this, "Please enter a valid Trip name!", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("extra_trip_id", tripId);
		intent.putExtra("extra_name", nameView.getText().toString());
		// Empty fields are returned as empty strings, not left out.
		intent.putExtra("extra_description", descView.getText().toString());
		intent.putExtra("extra_summary", summaryView.getText().toString());
		intent.putExtra("extra_directions_to_trail_head", trailHeadView.getText().toString());
		setResult(2, intent);
		finish();
	}
}
