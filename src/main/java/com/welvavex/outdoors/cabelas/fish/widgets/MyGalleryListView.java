/*
 * Lists the current user's media fishing trips, one row per trip, each with its name, date and a
 * grid of photo thumbnails. The trip rows come from a cursor loaded in updateTripsCursor. The
 * thumbnails for a row come from a TripMediaGalleryAdapter built for that trip's id inside
 * getView. Tapping a photo opens a PopupActionBar whose edit, view, share and delete items are
 * passed to the hosting context when it implements GalleryMediaActionHandler. The list is filled
 * in onFinishInflate and reloaded by refresh, and the cursor is released by onDestroy, which the
 * owner has to call.
 */
package com.welvavex.outdoors.cabelas.fish.widgets;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

public class MyGalleryListView extends ListView {

	/**
	 * Current cursor over the trip rows; each reload replaces it and closes the old one.
	 */
	private Cursor tripsCursor;

	/**
	 * Used for inflating, toasts and popup actions; getView casts it to Activity to read display
	 * metrics, so this view must be created with an Activity context.
	 */
	private Context context;

	public MyGalleryListView(Context context) {
		super(context);
		this.context = context;
	}

	public MyGalleryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Runs only when the view is inflated from XML, so a view built with the constructors alone
	 * has no adapter until setupListView is called.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();

		setupListView();

	}

	/**
	 * Detaches the cursor from the adapter before closing it, so the adapter no longer reads from
	 * a closed cursor.
	 */
	public void onDestroy() {
		((SimpleCursorAdapter) getAdapter()).changeCursor(null);
		if (tripsCursor != null) {
			tripsCursor.close();
			tripsCursor = null;
		}
	}

	/**
	 * Reloads the query and swaps the new cursor into the adapter, which redraws the list.
	 */
	public void refresh() {
		updateTripsCursor();
		((SimpleCursorAdapter) getAdapter()).changeCursor(tripsCursor);
	}

	public void setupListView() {
		updateTripsCursor();

		// The name-to-trip_name mapping matches the layout, but getView is overridden and fills
		// every row itself from tripsCursor.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.trip_media_list_item,
				tripsCursor, new String[] { "name" }, new int[] { R.id.trip_name },
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				View view = convertView;
				// A recycled row still holds the previous trip's thumbnail rows, so they are
				// removed before rebuilding; otherwise the grids would pile up.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) MyGalleryListView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.trip_media_list_item, null);
				} else {
					LinearLayout mediaContent = (LinearLayout) view.findViewById(R.id.trip_gallery);
					mediaContent.removeAllViews();

				}
				// Reads tripsCursor directly at the row's position; refresh hands the same cursor
				// to the adapter, so positions line up.
				tripsCursor.moveToPosition(position);
				TextView nameView = (TextView) view.findViewById(R.id.trip_name);
				nameView.setText(tripsCursor.getString(tripsCursor.getColumnIndex("name")));
				long ts = tripsCursor.getLong(tripsCursor.getColumnIndex("timestamp"));
				TextView dateView = (TextView) view.findViewById(R.id.trip_date);
				dateView.setText(new DateTime(ts).getDateOnlyString());

				final int trip_id = tripsCursor.getInt(tripsCursor.getColumnIndex("_id"));

				// A new gallery adapter is built each time a row is bound, so the trip's points
				// are queried again for every bind.
				final TripMediaGalleryAdapter galleryAdapter = new TripMediaGalleryAdapter(context, trip_id);

				// starting inflating media in the trip
				// all images will be arranged in a table:
				// each row will have a fixed number of cells

				final LinearLayout mediaContent = (LinearLayout) view.findViewById(R.id.trip_gallery);

				// Four thumbnails per row, each 48 dp across, with at most 40 items, which is at
				// most 10 rows.
				int rowSize = 4;
				int row = 0;
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				final float size = 48f * dm.density;
				final int itemCount = Math.min(galleryAdapter.getCount(), 40);
				// at least one row is always added, even when there are no items
				int rowCount = (itemCount - 1) / rowSize + 1;
				// Worked example: 9 items give (9-1)/4+1 = 3 rows holding 4, 4 and 1 thumbnails; 0
				// items give (0-1)/4+1 = 1, because integer division truncates toward zero.
				while (row < rowCount) {
					// creating a new row in the table
					LinearLayout rowView = new LinearLayout(context);
					LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
															LinearLayout.LayoutParams.WRAP_CONTENT);
					rowLayout.setMargins(5, 15, 5, 15);
					for (int i = 0; i < rowSize; i++) {
						// Cells past itemCount are left out, so the last row may be short.
						if (row * rowSize + i < itemCount) {
							// Captured as a final copy so the click listener keeps this cell's
							// index.
							final int pos = row * rowSize + i;
							ImageView imageView = new ImageView(context);
							// The image view is added only after setupImageView returns; if it
							// throws IllegalStateException, that cell is skipped and the rest of
							// the grid is still built.
							try {
								galleryAdapter.setupImageView(imageView, row * rowSize + i, size);
								LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
								rowView.addView(imageView, layout);

								imageView.setOnClickListener(new View.OnClickListener() {

									public void onClick(final View v) {
										PointOfInterest poi = galleryAdapter.getPointOfInterest(pos);
										// Only photos get the action bar; other media types show a
										// not-supported toast.
										if (Media.TYPE_PHOTO.equals(poi.getMedia().getType())) {
											showActionBar(v, mediaContent, poi, trip_id);
										} else {
											Toast.makeText(context, R.string.not_supported_operation, Toast.LENGTH_SHORT).show();
										}
									}
								});
							} catch (IllegalStateException e) {
								// swallow it
								e.printStackTrace();
							}
						}
					}
					// Each row is added to the trip's container, even when it holds no cells.
					mediaContent.addView(rowView, rowLayout);
					row++;
				}
				return view;
			}

		};
		setAdapter(adapter);
	}

	/**
	 * Builds the popup from the tapped view, adds the four items, then shows it against the trip's
	 * media container.
	 */
	private void showActionBar(View v, final View parent, final PointOfInterest poi, final int trip_id) {
		final PopupActionBar actionBar = new PopupActionBar(v);
		addActionItems(actionBar, poi, trip_id);
		actionBar.show(parent);
	}

	private void addActionItems(final PopupActionBar actionBar, final PointOfInterest poi, final int tripId) {

		// Each item dismisses the bar first, then forwards to the context only if the context
		// implements GalleryMediaActionHandler; otherwise the tap just closes the bar.
		ActionBarItem action1 = new ActionBarItem(R.drawable.icon_trip_edit, null, new ActionBarItem.ItemAction() {

			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				if (context instanceof GalleryMediaActionHandler) {
					((GalleryMediaActionHandler) context).edit(poi, tripId);
				}
			}
		});
		actionBar.addActionItem(action1);

		ActionBarItem action2 = new ActionBarItem(R.drawable.icon_trip_view, null, new ActionBarItem.ItemAction() {

			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				if (context instanceof GalleryMediaActionHandler) {
					((GalleryMediaActionHandler) context).view(poi.getMedia());
				}
			}
		});
		actionBar.addActionItem(action2);

		ActionBarItem action3 = new ActionBarItem(R.drawable.icon_trip_share, null, new ActionBarItem.ItemAction() {

			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				if (context instanceof GalleryMediaActionHandler) {
					((GalleryMediaActionHandler) context).share(poi, tripId);
				}
			}
		});
		actionBar.addActionItem(action3);

		ActionBarItem action4 = new ActionBarItem(R.drawable.icon_trip_delete, null, new ActionBarItem.ItemAction() {

			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				if (context instanceof GalleryMediaActionHandler) {
					((GalleryMediaActionHandler) context).delete(poi, tripId);
				}
			}
		});
		actionBar.addActionItem(action4);
	}

	/**
	 * Closes the previous cursor before replacing it, then queries the trips with media for the
	 * configured user id cast to int.
	 */
	private void updateTripsCursor() {
		if (tripsCursor != null) {
			tripsCursor.close();
		}

		tripsCursor = ((SQLiteTripManager) TripManager.getInstance()).getMediaFishingTrips((int) ConfigurationManager.userId.get(), false);
		Log.i("MGLV", "************ tripsCursor.count = " + tripsCursor.getCount());
	}

	/**
	 * Implemented by the hosting context to receive the four popup actions; edit, share and delete
	 * get the point and its trip id, while view gets only the media.
	 */
	public interface GalleryMediaActionHandler {

		public void edit(PointOfInterest poi, int tripId);

		public void view(Media media);

		public void share(PointOfInterest poi, int tripId);

		public void delete(PointOfInterest poi, int tripId);

	}
}
