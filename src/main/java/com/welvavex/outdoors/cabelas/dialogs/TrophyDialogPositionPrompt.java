package com.welvavex.outdoors.cabelas.dialogs;

import android.content.Intent;
import android.os.Bundle;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;

/**
 * <p>Title: Dialog Position Prompt</p>
 * <p>Description: Prompts user for name & desc. for a waypoint/location
 * 				   and returns them in an Intent</p>
 */
public class TrophyDialogPositionPrompt extends DialogMediaPositionPrompt {

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_trophy_waypoint_dialog_title);
	}
	/**
	 * Extracts name, description, id and media data from the given extras bundle.
	 * @param extras the extras bundle to extract the information from.
	 */
	@Override
	protected void extractExtras(final Bundle extras) {
		// Name, description and id are read only when a name is given. A missing "extra_poi_id"
		// reads as 0.
		if (extras.getString("extra_name")!=null) {
			poiName = extras.getString("extra_name");
			poiDesc = extras.getString("extra_desc");
			poiId = extras.getInt("extra_poi_id");
		} 
		// Media is read whether or not a name was given.
		if(extras.getBoolean("extra_has_media", false)){
			 media = new Media(extras.getString("poi-media-content-uri"), 
					 extras.getString("poi-media-content-mediatype"));
			 media.setSize(extras.getInt("poi-media-size"));
			 media.setAuthor(extras.getString("poi-media-author"));
			 media.setCopyright(extras.getString("poi-media-copyright"));
			 media.setContentType(extras.getString("poi-media-content-type"));
			 media.setTimestamp(extras.getLong("poi-media-content-ts"));
		 }
	}
	
	@Override
	protected Intent createReturnIntent() throws WelvavexException {
		// Always returns an intent, with only name, description and id. Media is not included.
		Intent tmpIntent = new Intent();
		tmpIntent.putExtra("extra_name", nameView.getText().toString());
		tmpIntent.putExtra("extra_desc", descView.getText().toString());
		tmpIntent.putExtra("extra_poi_id", poiId);
		return tmpIntent;
	}
}
