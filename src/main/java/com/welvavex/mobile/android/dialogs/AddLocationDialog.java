/*
 * Collects a name, latitude, longitude and time zone from the dialog's entries and hands them to
 * the UserLocationManager given through setLocationManager, which must be set before the add
 * button is pressed. onCreate wires the labelled entry rows, a sorted zone list preselected on the
 * device zone, and the three buttons. add validates the input before storing it, and find fills
 * the coordinate fields from a geocoding callback.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Adds a saved location from a name, latitude, longitude (degrees) and time zone. "Find" fills
 * the position from the server's first match for the name. It dismisses itself after adding.
 */
public class AddLocationDialog extends Dialog {

	private UserLocationManager locationManager;
	private TextView nameView, latView, lonView;
	private Spinner zoneSpinner;

	public AddLocationDialog(Context context) {
		super(context);
	}

	public void setLocationManager(UserLocationManager locationManager) {
		this.locationManager = locationManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dlg_add_location);
		setContentView(R.layout.dialog_add_location);
		nameView = entry(R.id.location_name_entry, R.string.dlg_name);
		latView = entry(R.id.location_lat_entry, R.string.dlg_latitude);
		lonView = entry(R.id.location_lon_entry, R.string.dlg_longitude);
		String[] zones = TimeZone.getAvailableIDs();
		Arrays.sort(zones);
		zoneSpinner = (Spinner) findViewById(R.id.location_zone);
		ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, zones);
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoneSpinner.setAdapter(zoneAdapter);
		// binarySearch returns a negative insertion point when the device zone ID is not in the
		// sorted list; clamping it to 0 selects the first zone instead.
		zoneSpinner.setSelection(Math.max(0, Arrays.binarySearch(zones, TimeZone.getDefault().getID())));
		findViewById(R.id.location_find).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				find(nameView.getText().toString().trim());
			}
		});
		findViewById(R.id.dialog_left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				add();
			}
		});
		findViewById(R.id.dialog_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Each entry layout holds a label and an editable view; the label text is set here and only
	 * the editable view is returned.
	 */
	private TextView entry(int id, int label) {
		View entry = findViewById(id);
		((TextView) entry.findViewById(R.id.label_view)).setText(label);
		return (TextView) entry.findViewById(R.id.entry_view);
	}

	private void add() {
		String name = nameView.getText().toString().trim();
		double lat, lon;
		try {
			lat = Double.parseDouble(latView.getText().toString().trim());
			lon = Double.parseDouble(lonView.getText().toString().trim());
		} catch (NumberFormatException e) {
			// If either number fails to parse, both become NaN, so the range check below rejects
			// the input.
			lat = lon = Double.NaN;
		}
		// NaN fails every comparison, so the negated range test catches it too. For example,
		// latitude 90 passes, while latitude 90.5 or longitude -181 is refused with a toast and
		// the dialog stays open.
		if (name.length() == 0 || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
			Toast.makeText(getContext(), R.string.dlg_location_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		locationManager.addLocation(name, lat, lon, (String) zoneSpinner.getSelectedItem());
		dismiss();
	}

	private void find(String placeName) {
		// An empty or blank name starts no lookup.
		if (placeName.length() == 0)
			return;
		final Vector<Location> results = new Vector<Location>();
		// The callback copies only the first result's latitude and longitude into the fields; an
		// empty vector shows a toast instead.
		ForwardGeocodingDialog.geocode(placeName, nameView, results, new Runnable() {
			public void run() {
				if (results.isEmpty()) {
					Toast.makeText(getContext(), R.string.dlg_no_matches, Toast.LENGTH_LONG).show();
				} else {
					latView.setText(String.valueOf(results.get(0).getLatitude()));
					lonView.setText(String.valueOf(results.get(0).getLongitude()));
				}
			}
		});
	}
}
