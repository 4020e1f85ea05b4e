/*
 * Lists the trips stored locally for the user id held in ConfigurationManager, newest first by
 * default, and lets the user pick one to hand back to the calling screen. setupListView builds a
 * cursor adapter on every resume, and the cursor is closed again on pause. Each row's getView
 * binds name, date and sync icon, then calls setupTripItemView so a tap runs launchTripView.
 * launchTripView looks the trip up on a worker thread behind a cancelable progress dialog. If flag
 * 10 is set it downloads the trip through AndroidOnlineTripManager before finishing; otherwise it
 * finishes at once with result code 2 and a "tripId" extra.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class ToolPickTrip extends ToolbarBaseActivity {
	/**
	 * Replaced by setupListView on each resume and closed in onPause, so it is only usable between
	 * those two calls.
	 */
	protected Cursor myTripsCursor;
	protected ListView tripListView;
	protected TextView noTripsView;
	protected long lastUserId;
	/**
	 * Together with sortAsc this is passed unchanged to the trip query, giving descending
	 * timestamp order.
	 */
	private String sortField = "timestamp";
	private boolean sortAsc = false;
	private SQLiteTripManager sqliteTM;

	@Override
	protected String getViewTitle() {
		return getString(R.string.load_trip);
	}

	@Override
	protected String getToolName() {
		return null;
	}

	@Override
	protected int toolViewLayout() {
        return R.layout.pick_trip;
	}

	@Override
	protected void addToolbarButtons() {
		// no actions to show
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the TripManager singleton to be a SQLiteTripManager, or a
		// ClassCastException is thrown here.
		sqliteTM = (SQLiteTripManager)TripManager.getInstance();
		tripListView = (ListView)findViewById(R.id.trip_pick_list);
		noTripsView = (TextView)findViewById(R.id.no_trips);
		jumpButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (myTripsCursor != null) {
	        myTripsCursor.close();
	        myTripsCursor.deactivate();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new cursor is needed because onPause closed the previous one.
		setupListView();
		
		// requery to refresh any dirty states
		myTripsCursor.requery();
	}
	
	/**
	 * getView calls this on every bind, so a recycled row gets a new listener capturing the row's
	 * current trip id in place of the old one.
	 */
	protected void setupTripItemView(View view, final int tripId) {
		// set up click to launch trip view
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchTripView(tripId);
			}
		});
	}
	
	protected void launchTripView(final int tripId) {
		//Download trip and then close
		final Handler handler = new Handler();
		final ProgressDialog progressDialog = new ProgressDialog(this, 
				R.style.DefaultProgressDialogTheme);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		// Shared by the cancel listeners on the UI thread and the worker thread; once set, neither
		// path finishes the activity.
		final AtomicBoolean canceled = new AtomicBoolean(false);
		// This first listener only marks the pick as canceled; it is replaced below if a download
		// is started.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled.set(true);
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		
		new Thread() {
			public void run() {
				// If the trip is not found, the progress dialog is just closed.
				Trip trip = sqliteTM.retrieveTrip(null, tripId, true, false);
				
				// download the trip if necessary
				if (trip != null) {
					// A set flag 10 sends the trip through the download path; a clear flag returns
					// it straight away.
					if (trip.getFlag(10)) {
						CallbackHandler getTripCallbackHandler = new CallbackHandler() {
	
							@Override
							public boolean callbackAction(final Object object, String msg) {
								// A Trip means success, a WelvavexException shows an error dialog,
								// and any other object only dismisses the progress dialog.
								if (object instanceof Trip) {
									//Trip is downloaded. Close the window and load the trip
									if (!canceled.get()) {
										final Intent intent = new Intent();
										intent.putExtra("tripId", tripId);
										// Same result code and extra as the local path, so the
										// caller handles downloaded and local trips alike.
										setResult(2, intent);
										finish();
									}
									handler.post(new Runnable() {
										public void run() {
											progressDialog.dismiss();
										}
									});
								} else if (object instanceof WelvavexException) {
									((WelvavexException) object).printStackTrace();
									handler.post(new Runnable() {
										public void run() {
											progressDialog.dismiss();
											showDialog(getString(R.string.error), 
													((WelvavexException)object).getMessage());
										}
									});
								} else {
									// unknown result: just dismiss the dialog
									handler.post(new Runnable() {
										public void run() {
											progressDialog.dismiss();
										}
									});
									
								}
								// Returns true for every kind of result.
								return true;
							}
							
						};
						
						//change to downloading after the trip is known to be not local
						handler.post(new Runnable() {
							public void run() {
								// Swapped on the UI thread so that canceling now also stops the
								// download in the online trip manager, not just the dialog.
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										progressDialog.dismiss();
										AndroidOnlineTripManager.getInstance().cancelGettingTrip();
										canceled.set(true);
									}
								});
								progressDialog.setMessage(getString(R.string.downloading));
							}
						});
						
						// Asks for the trip by its server id and also passes the local id.
						AndroidOnlineTripManager.getInstance().getTrip(
								getTripCallbackHandler, trip.getServerId(), true, tripId);
						
					} else {
						//Trip is local. Close the window and the trip will be loaded automatically.
						if (!canceled.get()) {
							// Built and finished from the worker thread, with no post to the
							// handler.
							Intent intent = new Intent();
							intent.putExtra("tripId", tripId);
							setResult(2, intent);
							finish();
						}
						handler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				} else {
					// No trip with that id: only the dialog is closed, and the list stays open.
					handler.post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			};
		}.start();
		
	}
	
	private void setupListView() {
		// Narrowed to int for the query below.
		lastUserId = ConfigurationManager.userId.get();
		myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int)lastUserId, sortField, sortAsc,
				false);
		
		// With no rows only the message is shown and no new adapter is set.
		if (myTripsCursor.getCount() == 0) {
			noTripsView.setVisibility(View.VISIBLE);
		} else {
			noTripsView.setVisibility(View.GONE);
			// The from/to mapping is given to the adapter, but the overridden getView does all the
			// binding and inflates list_item_pick_trip.
			SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(
					this,
					R.layout.list_item_mytrip,
					myTripsCursor,
					new String[] {"name", "timestamp" },
					new int[] {R.id.tripName, R.id.tripDate}
				) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = convertView;
						
						if (row == null) {
							LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							row = inflater.inflate(R.layout.list_item_pick_trip, null);
						}
						
						// All adapter rows read from this one shared cursor, so it must be moved
						// to the row's position before any column is read.
						myTripsCursor.moveToPosition(position);
						final int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
						
						//Set the trip name
						String name = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
						TextView nameView = (TextView)row.findViewById(R.id.tripName);
						nameView.setText(name);
						
						ImageView statusImage = (ImageView)row.findViewById(R.id.statusImage);
						// The icon is shown only when logged in: flag 10 gives the header icon; a
						// dirty trip gives the dirty icon up to 19600 nested objects and the
						// sync-impossible icon above that, so 19600 shows dirty and 19601
						// impossible; anything else gives the ok icon.
						if (getLoginManager().isUserLoggedIn()) {
							Flags flags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex(
								 																"flags")));
							if (flags.getFlag(10)) {
								statusImage.setImageResource(R.drawable.trip_sync_icon_headers);
							} else if (sqliteTM.isDirty(tripId)) {
								//Check if trip is too big to sync from server
								int tripCount = sqliteTM.retrieveTripNestedObjCount(tripId);
								if (tripCount <= 19600) { 
									statusImage.setImageResource(R.drawable.trip_sync_icon_dirty);
								} else {
									statusImage.setImageResource(R.drawable.sync_impossible);
								}
							} else {
								statusImage.setImageResource(R.drawable.trip_sync_icon_ok);
							}
							statusImage.setVisibility(View.VISIBLE);
						} else {
							// hide the status image
							statusImage.setVisibility(View.GONE);
						}
						
						// set the trip's time stamp
						long timeVal = Long.parseLong(myTripsCursor.getString(myTripsCursor.getColumnIndex(
								 																"timestamp")));
						TextView tripDate = (TextView)row.findViewById(R.id.tripDate);
						
						// The timestamp column is read as a string and parsed to a long, so a
						// non-numeric value throws NumberFormatException.
						DateTime dateTime = new DateTime(timeVal);
						tripDate.setText(dateTime.getDateOnlyString());
						
						// set up layout clicking
						setupTripItemView(row, tripId);
				
						return row;
					}
			};
			tripListView.setAdapter(tripAdapter);
		}
	}
	

}
