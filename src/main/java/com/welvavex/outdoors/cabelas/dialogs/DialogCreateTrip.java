/*
 * Shows a trip-creation dialog with a name field and three linked spinners: hunt type, game type
 * and animal type. The name starts as a template string plus today's short date. The hunt type
 * listener swaps the lists of the two lower spinners, and the game type listener swaps the animal
 * list. The last chosen positions are kept in default SharedPreferences and used as the starting
 * selections. On the positive button the name is checked, the choices are saved and an intent is
 * returned with result code 2. Instance state saves and restores the name and the three positions.
 */
package com.welvavex.outdoors.cabelas.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.outdoors.cabelas.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogCreateTrip extends DialogActivity {
	
	/**
	 * A value of -1 means "no selection", which matches Spinner.INVALID_POSITION returned by
	 * getSelectedItemPosition.
	 */
	private int huntTypePos = -1;
	private int gameTypePos = -1;
	private int animalTypePos = -1;
	private View nameLayout;
	private EditText tripName;
	/**
	 * Holds the last name generated by the code; if the field still equals it, the user has not
	 * edited the name and it may be regenerated.
	 */
	private String originalText;
	private Spinner huntTypeSpinner;
	private Spinner gameTypeSpinner;
	private Spinner animalTypeSpinner;

	@Override
	protected String getViewTitle() {
		return this.getString(R.string.create_trip);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_create;
	}
	
	@Override
	protected void setupButtons() {
		setLeftText(R.string.new_trip);
		setRightText(R.string.cancel);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog opens, even though the name field is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		// Must run in onCreate, because Android calls onRestoreInstanceState after onStart, and
		// that method uses tripName and the spinner fields.
		setupViews();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String nameString = savedInstanceState.getString("name");
		// A saved empty name is ignored, so the generated default stays.
		if(nameString != null && nameString.length()>0){
			tripName.setText(nameString);
		}
		// getInt returns 0 for a missing key, so an absent entry selects the first item instead of
		// being skipped as -1.
		huntTypePos = savedInstanceState.getInt("hunt_type");
		gameTypePos = savedInstanceState.getInt("game_type");
		animalTypePos = savedInstanceState.getInt("animal_type");
		
		if(huntTypePos != -1) huntTypeSpinner.setSelection(huntTypePos);
		if(gameTypePos != -1) gameTypeSpinner.setSelection(gameTypePos);
		if(animalTypePos != -1) animalTypeSpinner.setSelection(animalTypePos);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The guard keeps saving from touching null fields if setupViews never ran.
		if(nameLayout != null){
			outState.putString("name", tripName.getText().toString());
			outState.putInt("hunt_type", huntTypeSpinner.getSelectedItemPosition());
			outState.putInt("game_type", gameTypeSpinner.getSelectedItemPosition());
			outState.putInt("animal_type", animalTypeSpinner.getSelectedItemPosition());
		}
		super.onSaveInstanceState(outState);
	}
	
	private void setupViews() {
		// The guard makes repeated calls do nothing once the fields are bound.
		if(nameLayout == null){
			nameLayout = findViewById(R.id.name_entry);
			((TextView)nameLayout.findViewById(R.id.label_view)).setText(R.string.trip);
			String desc = this.getString(R.string.trip_desc_template);
			String dateString = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime());
			tripName = ((EditText)nameLayout.findViewById(R.id.entry_view));
			// For example, template text "Trip" and a short date "3/4/21" give the initial name
			// "Trip 3/4/21".
			tripName.setText(desc+" "+dateString);
			originalText = tripName.getText().toString();
			setupSpinners();
		}
	}
	
	private void setupSpinners() {
		huntTypeSpinner = (Spinner) findViewById(R.id.type_spinner);
		gameTypeSpinner = (Spinner) findViewById(R.id.type_spinner_2);
		animalTypeSpinner = (Spinner) findViewById(R.id.type_spinner_3);
		
		// The starting lists are the same ones the hunt type listener picks for any type other
		// than "other".
		ArrayAdapter<CharSequence> tripTypeAdapter = ArrayAdapter.createFromResource(this,R.array.trip_types, R.layout.item_spinner);
		tripTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    huntTypeSpinner.setAdapter(tripTypeAdapter);
	    
	    ArrayAdapter<CharSequence> gameTypeAdapter = ArrayAdapter.createFromResource(this, R.array.hunt_types, R.layout.item_spinner);
		gameTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gameTypeSpinner.setAdapter(gameTypeAdapter);
		
		ArrayAdapter<CharSequence> animalTypeAdapter = ArrayAdapter.createFromResource(this, R.array.trip_biggame_types, R.layout.item_spinner);
		animalTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		animalTypeSpinner.setAdapter(animalTypeAdapter);
		
		huntTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
				String selectedMarkedItem = getSpinnersMarkedItem((Spinner) adapterView);
				ArrayAdapter<CharSequence> gameTypeAdapter;
				ArrayAdapter<CharSequence> animalTypeAdapter;
				// Only the "other" hunt type switches the game and animal lists to the "other"
				// sets; every other type, or no string item, uses the hunting sets.
				if(selectedMarkedItem != null && selectedMarkedItem.equals(getString(R.string.type_other))){
					gameTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_others, R.layout.item_spinner);
					animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_other_types, R.layout.item_spinner);
				}else{
					gameTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.hunt_types, R.layout.item_spinner);
					animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_biggame_types, R.layout.item_spinner);
				}
				gameTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				animalTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				gameTypeSpinner.setAdapter(gameTypeAdapter);
				animalTypeSpinner.setAdapter(animalTypeAdapter);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DialogCreateTrip.this);
				// The saved game type is restored only when the user returns to the saved hunt
				// type. For example, with a saved hunt type of 1, choosing 1 restores the saved
				// game position, while choosing 0 leaves the new list at its first item.
				if(sp.getInt("create_trip_hunttype", 0)==position){
					gameTypeSpinner.setSelection(sp.getInt("create_trip_gametype", 0));
				}
				View nameLayout = findViewById(R.id.name_entry);
				TextView tripName = ((TextView)nameLayout.findViewById(R.id.entry_view));
				String currentText = tripName.getText().toString();
				// Regenerates the name as "<hunt type> <date>" only while it still equals the last
				// generated text, so a typed name is never overwritten.
				if(currentText.equals(originalText)){
					String dateString = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime());
					tripName.setText(selectedMarkedItem+" "+dateString);
					originalText = tripName.getText().toString();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
		
		gameTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
				final String selectedMarkedItem = getSpinnersMarkedItem((Spinner) adapterView);
				if(selectedMarkedItem != null){
					ArrayAdapter<CharSequence> animalTypeAdapter;
					// The animal list is chosen by matching the game label against five resource
					// strings; any other label falls through to the waterfowl list.
					if (selectedMarkedItem.equals(getString(R.string.type_other))) {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_other_types, R.layout.item_spinner);
					} else if (selectedMarkedItem.equals(getString(R.string.type_biggame))) {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_biggame_types, R.layout.item_spinner);
					} else if (selectedMarkedItem.equals(getString(R.string.type_predator))) {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_predator_types, R.layout.item_spinner);
					} else if (selectedMarkedItem.equals(getString(R.string.type_smallgame))) {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_smallgame_types, R.layout.item_spinner);
					} else if (selectedMarkedItem.equals(getString(R.string.type_uplandgame))) {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_uplandgame_types, R.layout.item_spinner);
					} else {
						animalTypeAdapter = ArrayAdapter.createFromResource(DialogCreateTrip.this, R.array.trip_waterfowl_types, R.layout.item_spinner);
					}
					animalTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					animalTypeSpinner.setAdapter(animalTypeAdapter);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DialogCreateTrip.this);
					// As in the hunt type listener, the saved animal position applies only when
					// the saved game position is selected again.
					if(sp.getInt("create_trip_gametype", 0)==position){
						animalTypeSpinner.setSelection(sp.getInt("create_trip_animaltype", 0));
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
	    
		animalTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
		// Applying the saved positions (default 0) triggers the listeners above, which rebuild the
		// lower lists to match.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		huntTypeSpinner.setSelection(sp.getInt("create_trip_hunttype", 0));
		gameTypeSpinner.setSelection(sp.getInt("create_trip_gametype", 0));
		animalTypeSpinner.setSelection(sp.getInt("create_trip_animaltype", 0));
	}
	
	@Override
	protected void positiveButtonClicked(){
		TextView tripName = (TextView)findViewById(R.id.entry_view);
		String tripNameString = tripName.getText().toString();
		// A blank or whitespace-only name shows a toast and leaves the dialog open.
		if(tripNameString.trim().length() == 0){
			Toast.makeText(this, "Please enter a valid Trip name!", Toast.LENGTH_SHORT).show();
		}else{
			int huntType =((Spinner)findViewById(R.id.type_spinner)).getSelectedItemPosition();
			int gameType =((Spinner)findViewById(R.id.type_spinner_2)).getSelectedItemPosition();
			int animalType =((Spinner)findViewById(R.id.type_spinner_3)).getSelectedItemPosition();
			Spinner animal = (Spinner)findViewById(R.id.type_spinner_3);
			// The label is read from the adapter the animal spinner holds now, so it belongs to
			// whichever list the cascade last set.
			String  animalName= animal.getAdapter().getItem(animalType).toString();
			
			CheckBox autoCreateCheckBox = ((CheckBox)findViewById(R.id.auto_create_checkbox));
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("auto_create", autoCreateCheckBox.isChecked());
			editor.putString("auto_create_animal", animalName);
			String huntTypeName = huntTypeSpinner.getAdapter().getItem(huntType).toString();
			// Under this key the hunt type label is stored, not the trip name that was typed.
			editor.putString("auto_create_tripName", huntTypeName);
			editor.putInt("create_trip_hunttype", huntType);
			editor.putInt("create_trip_gametype", gameType);
			editor.putInt("create_trip_animaltype", animalType);
			// commit writes synchronously, so the saved positions are in place before finish and
			// for the next time the dialog opens.
			editor.commit();
			Intent intent = new Intent();
			intent.putExtra("tripName", tripNameString);
			intent.putExtra("animal", animalName);
			intent.putExtra("huntType", huntType);
			intent.putExtra("activityId", 11);
			intent.putExtra("game", gameType);
			// Callers must check for result code 2, not RESULT_OK.
			setResult(2, intent);
			finish();
		}
	}


	/**
	 * Retrieves the currently selected item of the given spinner provided that is a String.
	 * Retrieves the first item of the given spinner provided that is a String and the adapter is not empty,
	 * otherwise.
	 * Returns {@code null}, otherwise.
	 * @param aSpinner the Spinner
	 * @return the currently selected item of the given spinner provided that is a String / the first item of the given spinner provided that is a String and the adapter is not empty / {@code null}
	 */
	protected String getSpinnersMarkedItem(Spinner aSpinner) {
		Object returnValue = aSpinner.getSelectedItem();
		if (!(returnValue instanceof String)) {
			returnValue = null;
		}
		SpinnerAdapter adapter = aSpinner.getAdapter();
		if (returnValue == null && adapter != null && !adapter.isEmpty()) {
			Object anItem = adapter.getItem(0);
			anItem = anItem instanceof String ? anItem : null;
			if (anItem != null) {
				returnValue = anItem;
			}
		}
		return (String) returnValue;
	}
	
}
