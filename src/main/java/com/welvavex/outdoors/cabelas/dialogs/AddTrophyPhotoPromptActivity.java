/*
 * Shows a trophy-photo waypoint dialog that builds its active point from intent extras and returns
 * the edited details. extractExtras takes the coordinates from the extras when they are present.
 * Otherwise it asks for a single location fix, builds the point when the fix arrives and then
 * calls setupOrUpdateViews again. initViews binds the name and description fields, and
 * setupOrUpdateViews fills them from the point once it exists. createReturnIntent reads the fields
 * back along with the point's coordinates and the check box state, and returns null while no point
 * has been set.
 */
package com.welvavex.outdoors.cabelas.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

public class AddTrophyPhotoPromptActivity extends DialogMediaPositionPrompt {

	public static final String EXTRA_POST_TO_FACEBOOK = "postToFacebook";
	
	private CheckBox postToFaceBookView;

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_trophy_waypoint_dialog_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trophy_edit;
	}
	@Override
	protected void extractExtras(final Bundle extras) {				
		// Without an "extra_name" extra this method builds no point and attaches no media.
		if (extras.getString("extra_name") != null) {
			if(extras.containsKey("extra_lat")){
				// The point must exist before the next lines run, because they, and
				// extractMediaSpecificExtras, write into activePoi.
				setActivePoi(new PointOfInterest(extras.getDouble("extra_lat"), extras.getDouble("extra_long")),null,null);
				if(extras.containsKey("extra_alt")){
					// Altitude is read as a float and set only when its key exists, so a point
					// without it keeps the point's default altitude.
					activePoi.setAltitude(extras.getFloat("extra_alt"));
				}
				activePoi.setName(extras.getString("extra_name"));
				activePoi.setDescription(extras.getString("extra_desc"));	
				// Called last because it attaches the media to activePoi, which must already be
				// set.
				extractMediaSpecificExtras(extras);
			}else{ // No location given: request a single fix
				// The Handler is bound to the looper of the thread running extractExtras, so the
				// callback runs on that thread some time after this method has returned.
				WelvavexBaseApplication.requestSingleShotLocation(new Handler(new Handler.Callback() {
					
					public boolean handleMessage(Message msg) {
						GpsFixData gpsFix = (GpsFixData) msg.obj;
						if (gpsFix != null) {
							setActivePoi(new PointOfInterest(gpsFix.getLatitude(),gpsFix.getLongitude()),null,null);
							if (gpsFix.isAltitudeAvailable()){
								activePoi.setAltitude(gpsFix.getAltitude());
							}
							activePoi.setName(extras.getString("extra_name"));
							activePoi.setDescription(extras.getString("extra_desc"));	
							extractMediaSpecificExtras(extras);

							// The views were filled before the fix came in, so they are refreshed
							// here from the new point.
							setupOrUpdateViews();
						} else {
							// On a null fix no point is created, so createReturnIntent returns
							// null unless a point was set elsewhere.
							Toast
								.makeText(AddTrophyPhotoPromptActivity.this,
										R.string.no_valid_location,
										Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}),this);
			}
		}
	}

	private void extractMediaSpecificExtras(Bundle extras) {
		// Media extras are read only when the flag is true; a missing flag counts as false.
		if(extras.getBoolean("extra_has_media", false)) {
			media = new Media(extras.getString("poi-media-content-uri"), extras.getString("poi-media-content-mediatype"));
			media.setSize(extras.getInt("poi-media-size"));
			media.setAuthor(extras.getString("poi-media-author"));
			media.setCopyright(extras.getString("poi-media-copyright"));
			media.setContentType(extras.getString("poi-media-content-type"));
			media.setTimestamp(extras.getLong("poi-media-content-ts"));
			
			activePoi.setMedia(media);
		}
	}
	
	@Override
	protected void initViews() {
		// initialization of name and description views
		View tmpView = findViewById(R.id.name_entry);
		((TextView)tmpView.findViewById(R.id.label_view)).setText("Name:");
		nameView = ((TextView)tmpView.findViewById(R.id.entry_view));
		
		tmpView = findViewById(R.id.desc_entry);
		((TextView)tmpView.findViewById(R.id.label_view)).setText("Description:");
		descView = ((TextView)tmpView.findViewById(R.id.entry_view));		
	}

	@Override
	protected void setupOrUpdateViews() {
		// Turns the description field into a six-line multi-line field each time the views are set
		// up or refreshed.
		descView.setSingleLine(false);
		descView.setLines(6);
		// The check box is looked up here rather than in initViews, so createReturnIntent needs
		// this method to have run at least once.
		postToFaceBookView = ((CheckBox)findViewById(R.id.postToFacebookCheckBox));
		// Fills the name and description views from the active point, if any
		if (activePoi != null) {
			nameView.setText(activePoi.getName());
			descView.setText(activePoi.getDescription());
		}
	}
	
	
	@Override
	protected Intent createReturnIntent() throws WelvavexException {
		Intent tmpIntent = null;
		if (activePoi != null) {
			tmpIntent = new Intent();
			
			// Name and description come from the views, not from the point, so the user's edits
			// are returned; altitude and media are not added to the intent.
			tmpIntent.putExtra("extra_name", nameView.getText().toString());
			tmpIntent.putExtra("extra_desc", descView.getText().toString());
			tmpIntent.putExtra("extra_lat", activePoi.getLatitude());
			tmpIntent.putExtra("extra_long", activePoi.getLongitude());
			tmpIntent.putExtra(EXTRA_POST_TO_FACEBOOK, postToFaceBookView.isChecked());
		}
		return tmpIntent;
	}

}
