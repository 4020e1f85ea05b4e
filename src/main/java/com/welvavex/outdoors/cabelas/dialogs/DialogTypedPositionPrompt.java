package com.welvavex.outdoors.cabelas.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.outdoors.cabelas.R;

/**
 * Position prompt with a type spinner for points without media. The chosen type id is returned
 * under "extra_type".
 */
public class DialogTypedPositionPrompt extends DialogMediaPositionPrompt {
	private Spinner typeSpinner = null;
	/**
	 * Parallel to the poi_types array: spinner position i maps to typeIDs[i]. Stays null for media
	 * points, which hides the spinner and leaves "extra_type" unset.
	 */
	private int[] typeIDs = null;
	private int poiType;
	@Override
	protected void setupOrUpdateViews() {
		super.setupOrUpdateViews();
		
		// Show the Type spinner only for points without media
		setupTypeSpinner(typeIDs != null && media == null);
	}
	
	@Override
	protected void extractExtras(final Bundle extras) {
		super.extractExtras(extras);
		// type extras only apply to points without media
		if (!extras.getBoolean("extra_has_media", false)) {
			typeIDs = getResources().getIntArray(R.array.poi_type_ids);
			// A missing "extra_type" reads as 0. An id matching no entry leaves the spinner on its
			// first item.
			poiType = extras.getInt("extra_type");
		}
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_waypoint;
	}

	@Override
	protected Intent createReturnIntent() throws WelvavexException{
		Intent tmpIntent = super.createReturnIntent();
		
		// If poi.type is included and type Spinner exists, add value
		if (tmpIntent != null && typeSpinner != null && typeIDs != null) {
			// poi_types and poi_type_ids must list the same types in the same order.
			tmpIntent.putExtra("extra_type", typeIDs[typeSpinner.getSelectedItemPosition()]);
		}
		return tmpIntent;
	}
	
	
	/**
	 * Sets up the Type spinner
	 * @param isNewWaypoint whether the spinner is filled and shown, otherwise it is hidden
	 */
	protected void setupTypeSpinner(boolean isNewWaypoint) {
		typeSpinner = ((Spinner)findViewById(R.id.spinner_type));

		
		if (isNewWaypoint) {
			
			ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.poi_types, R.layout.item_spinner);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);
	
			// Selects the first entry whose id equals poiType.
			for (int counter = 0 ; counter < typeIDs.length ; counter++) {
				if (poiType == typeIDs[counter]) {
					typeSpinner.setSelection(counter);
					break;
				}
			}
			
			typeSpinner.setVisibility(View.VISIBLE);
		} else {
			typeSpinner.setVisibility(View.GONE);
		}
	}
}
