/*
 * Shows an activity-based dialog for editing a track's name and description. The starting values
 * come from the "trackName" and "trackDesc" extras, and on OK the same keys are returned with
 * result code 2.
 */
package com.welvavex.outdoors.cabelas.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.outdoors.cabelas.R;

public class DialogTrackEdit extends DialogActivity{

	protected EditText nameField;
	protected EditText descriptionField;
	private String trackName;
	private String description;

	@Override
	protected String getViewTitle() {
		return this.getString(R.string.edit_track_details);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.cab_track_edit_detail;
	}
	
	@Override
	protected void setupButtons() {
		setLeftText(R.string.ok);
		setRightText(R.string.cancel);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle extras = getIntent().getExtras();
        // super.onCreate must still be called before finish, because Android requires it; with no
        // extras the dialog closes at once.
        if(extras == null){
        	super.onCreate(savedInstanceState);
        	finish();
        }else{
	        super.onCreate(savedInstanceState);
	        // A missing key yields null, and setText(null) shows an empty field.
	        trackName = extras.getString("trackName");
			description = extras.getString("trackDesc");
	        setupViews();
        }
    }
	
	@Override
	protected void positiveButtonClicked(){
		Intent intent = new Intent();
		// The fields are returned as typed, so an empty name is not rejected, unlike in the trip
		// creation dialog.
		intent.putExtra("trackName", nameField.getText().toString());
		intent.putExtra("trackDesc", descriptionField.getText().toString());
		setResult(2, intent);
		finish();
	}
	
	private void setupViews() {
		nameField =((EditText)findViewById(R.id.TitleEditView));
		descriptionField =((EditText)findViewById(R.id.DescriptionEditView));
		nameField.setText(trackName);
		descriptionField.setText(description);
	}
}
