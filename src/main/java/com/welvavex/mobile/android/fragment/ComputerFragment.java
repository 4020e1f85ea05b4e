/*
 * Builds a grid of three rows of two slots, each showing the name and value of one trip field
 * chosen by id. onCreateView reads each slot's field id from preferences and keeps the slot's name
 * and value views, and updateStats fills those views later. A tap stores the slot in selectedSlot
 * before asking the activity for dialog 44. The item listener built by showChoices reads
 * selectedSlot, so it must be set first. That listener saves the chosen id to slotFields and the
 * preferences, then redraws.
 */
package com.welvavex.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.TripFieldManager;

/**
 * Trip computer: six slots, each showing one TripFieldManager field. Tapping a slot opens the
 * activity's dialog 44 (built by showChoices) to choose its field; the choice is kept in the
 * default preferences ("computer_field_<slot>").
 */
public class ComputerFragment extends Fragment {

	/**
	 * Fallback field id for each slot index; its length sets the slot count and the sizes of the
	 * three arrays below.
	 */
	private static final int[] DEFAULT_FIELDS = { 1, 5, 4, 6, 8, 27 };
	/**
	 * Cloned so that ids from preferences or the dialog overwrite this copy, and DEFAULT_FIELDS
	 * stays intact as the fallback.
	 */
	private final int[] slotFields = DEFAULT_FIELDS.clone();
	private final TextView[] nameViews = new TextView[DEFAULT_FIELDS.length];
	private final TextView[] valueViews = new TextView[DEFAULT_FIELDS.length];
	/** The slot whose field the choice dialog changes. */
	private int selectedSlot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		LinearLayout grid = new LinearLayout(getActivity());
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < slotFields.length; i++) {
			slotFields[i] = prefs.getInt("computer_field_" + i, DEFAULT_FIELDS[i]);
			// Even indexes open a new row, so slots 0-1, 2-3 and 4-5 share rows; i = 0 is even, so
			// row is set before first use.
			if (i % 2 == 0) {
				row = new LinearLayout(getActivity());
				// Height 0 with weight 1 splits the grid's height equally among the rows.
				grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			}
			// The row is passed only for layout parameters; attachToRoot is false because the slot
			// is added below with its own parameters.
			View slot = inflater.inflate(R.layout.fragment_computer_field, row, false);
			nameViews[i] = (TextView) slot.findViewById(R.id.computer_field_name);
			valueViews[i] = (TextView) slot.findViewById(R.id.computer_field_value);
			final int index = i;
			slot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedSlot = index;
					getActivity().showDialog(44);
				}
			});
			// Width 0 with weight 1 gives each of the two slots half the row.
			row.addView(slot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		return grid;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateStats();
	}

	/** Shows the current field values; may be called from any thread. */
	public void updateStats() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < slotFields.length; i++) {
					TripFieldManager.TripField field = TripFieldManager.getFieldById(slotFields[i]);
					// Views are null before onCreateView has run, and an id unknown to
					// TripFieldManager leaves that slot's old text.
					if (nameViews[i] == null || field == null)
						continue;
					nameViews[i].setText(field.getName());
					String value = field.getValue();
					valueViews[i].setText(value != null ? value : "--");
				}
			}
		});
	}

	/** Builds the field choice dialog (the activity's dialog 44). */
	public Dialog showChoices() {
		// Items keep the order of getAllFields, so the index `which` below picks the same list
		// entry.
		int count = TripFieldManager.getAllFields().size();
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = TripFieldManager.getAllFields().get(i).getName();
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_choose_field)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						slotFields[selectedSlot] = TripFieldManager.getAllFields().get(which).getId();
						// commit writes synchronously, so the choice is stored before the redraw.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putInt("computer_field_" + selectedSlot, slotFields[selectedSlot]).commit();
						updateStats();
					}
				}).create();
	}
}
