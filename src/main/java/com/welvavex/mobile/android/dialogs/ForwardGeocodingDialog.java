/*
 * Searches place names through a server call and lets the user pick one. The search button trims
 * the query and starts geocode, whose callback fills a fresh vector. Posted to the UI thread, that
 * callback replaces matches and refills the adapter in the same order, so a tapped row position
 * indexes both. Picking a row sends the name and coordinates to the owning activity as its current
 * waypoint and dismisses the dialog.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.tools.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ForwardGeocode;

import java.util.Vector;

/**
 * Looks a place name up on the server and makes the chosen match the go-to target of the
 * activity that opened it.
 */
public class ForwardGeocodingDialog extends Dialog {

	private Vector<Location> matches = new Vector<Location>();
	private ArrayAdapter<String> adapter;
	private TextView statusView;

	/**
	 * Must be a ToolBaseActivity; the item click casts it and would throw ClassCastException
	 * otherwise.
	 */
	private final Context owner;

	public ForwardGeocodingDialog(Context context) {
		super(context);
		owner = context; // getContext() is a theme wrapper, not the activity
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dlg_find_place);
		setContentView(R.layout.dialog_forward_geocoding);
		statusView = (TextView) findViewById(R.id.geocode_status);
		final TextView query = (TextView) findViewById(R.id.geocode_query);
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.geocode_results);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Location loc = matches.get(position);
				((ToolBaseActivity) owner).setCurrentWaypointLocation(adapter.getItem(position), 0,
						loc.getLatitude(), loc.getLongitude(), "LOCATION");
				Toast.makeText(getContext(), R.string.wpt_set, Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
		findViewById(R.id.geocode_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = query.getText().toString().trim();
				// Blank queries are ignored and leave the previous results shown.
				if (text.length() > 0)
					search(text);
			}
		});
	}

	private void search(String placeName) {
		statusView.setText(R.string.loading);
		// Each search gets its own vector, and matches is swapped only in the posted callback. The
		// list therefore never reads a vector that the request is still filling.
		final Vector<Location> results = new Vector<Location>();
		geocode(placeName, statusView, results, new Runnable() {
			public void run() {
				matches = results;
				adapter.clear();
				for (Location loc : matches)
					adapter.add(loc.getDisplayString());
				// An empty status means results are shown. A failed call also ends here with no
				// results, so it reads as no matches.
				statusView.setText(matches.isEmpty() ? getContext().getString(R.string.dlg_no_matches) : "");
			}
		});
	}

	/**
	 * Asks the server for the places matching placeName; adds them to results (none on failure)
	 * and runs done on the UI thread of view.
	 */
	static void geocode(String placeName, final View view, final Vector<Location> results, final Runnable done) {
		new ForwardGeocode(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				// A null result list is treated like an empty one.
				if (((ForwardGeocode) method).getResults() != null)
					results.addAll(((ForwardGeocode) method).getResults());
				// done is posted to the view, so it can touch widgets whichever thread delivers
				// this callback.
				view.post(done);
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
				Debug.debugWrite("Forward geocoding failed: " + e, true);
				// Failure still posts done, so the loading text is always replaced.
				view.post(done);
			}
		}, placeName).execute(true);
	}
}
