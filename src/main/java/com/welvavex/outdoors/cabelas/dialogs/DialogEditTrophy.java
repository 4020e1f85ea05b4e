/*
 * Shows an AlertDialog whose content view is built in the constructor from an inflated layout. The
 * name and description fields are filled from the constructor arguments. The caller attaches the
 * OK button's click listener through setButtonListener and reads the edited text back with getName
 * and getDescription.
 */
package com.welvavex.outdoors.cabelas.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvavex.outdoors.cabelas.R;

public class DialogEditTrophy extends AlertDialog {
	
	private EditText nameField;
	private EditText descriptionField;
	private View view;
	
	public DialogEditTrophy(Context context, String name, String description){
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root because setView below attaches the view to the dialog.
		view = inflater.inflate(R.layout.trip_edit_detail, null);

		nameField = ((EditText)view.findViewById(R.id.TitleEditView));
		nameField.setText(name);
		descriptionField = ((EditText)view.findViewById(R.id.DescriptionEditView));
		descriptionField.setText(description);
		setView(view);
	}
	
	/**
	 * Only the OK button's listener is set, and nothing here dismisses the dialog, so the supplied
	 * listener must do that.
	 */
	public void setButtonListener(View.OnClickListener onClickListener){
		((Button)view.findViewById(R.id.ButtonOk)).setOnClickListener(onClickListener);
	}
	
	/**
	 * Returns the field's current text, including any edits.
	 */
	public String getName(){
		return nameField.getText().toString();
	}
	
	public String getDescription(){
		return descriptionField.getText().toString();
	}
	
	
}
