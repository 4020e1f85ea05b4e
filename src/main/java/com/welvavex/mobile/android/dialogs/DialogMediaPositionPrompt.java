/*
 * Prompts for the name and description of a point at a position. onCreate runs three steps in
 * order. extractExtras builds activePoi from the intent's coordinates or, failing that, the last
 * fast fix, and attaches any media the extras describe. initViews finds the name and description
 * fields, and setupOrUpdateViews fills them and shows the position and a thumbnail. On confirm,
 * createReturnIntent checks and packs the edited values, and positiveButtonClicked either returns
 * them as result 2 or keeps the prompt open with a toast.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/**
 * Prompts for a point's name and description (showing its position and media) and returns result
 * 2 with extra_name, extra_desc, extra_lat, extra_long, [extra_alt], extra_poi_id.
 */
public class DialogMediaPositionPrompt extends DialogActivity {

	/**
	 * Null when neither the extras nor the location manager gave a position; confirm then returns
	 * no result.
	 */
	protected PointOfInterest activePoi;
	protected Media media;
	protected String poiName;
	protected String poiDesc;
	/**
	 * Passed back unchanged in the result; -1 when the caller gave none.
	 */
	protected int poiId = -1;
	protected TextView nameView;
	protected TextView descView;

	@Override
	protected String getViewTitle() {
		return getString(R.string.dlg_position_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_media_position_prompt;
	}

	@Override
	protected void setupButtons() {
		setLeftText(R.string.ok);
		setRightText(R.string.cancel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// A fresh Bundle replaces missing extras, so extractExtras can read every key with its
		// default.
		extractExtras(extras != null ? extras : new Bundle());
		initViews();
		setupOrUpdateViews();
	}

	/**
	 * Name and description are copied onto the point only when non-null, so missing extras leave
	 * the point's own values.
	 */
	protected void setActivePoi(PointOfInterest poi, String name, String desc) {
		activePoi = poi;
		if (poi != null && name != null)
			poi.setName(name);
		if (poi != null && desc != null)
			poi.setDescription(desc);
	}

	protected void extractExtras(Bundle extras) {
		poiName = extras.getString("extra_name");
		poiDesc = extras.getString("extra_desc");
		poiId = extras.getInt("extra_poi_id", -1);
		// Either the flag or the presence of extra_lat is enough, and an absent extra_long then
		// reads as 0.0. For example, extras with only extra_lat = 45.0 give a point at 45.0, 0.0.
		if (extras.getBoolean("extra_bool_location_provided", false) || extras.containsKey("extra_lat")) {
			setActivePoi(new PointOfInterest(extras.getDouble("extra_lat"), extras.getDouble("extra_long")), poiName, poiDesc);
			// Read with getFloat, so the caller must store extra_alt as a float; a value of
			// another type reads as the default 0.0.
			if (extras.containsKey("extra_alt"))
				activePoi.setAltitude(extras.getFloat("extra_alt"));
		} else {
			// No position given: use the last good fix, if any.
			GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
			if (fix != null) {
				setActivePoi(new PointOfInterest(fix.getLatitude(), fix.getLongitude()), poiName, poiDesc);
				if (fix.isAltitudeAvailable())
					activePoi.setAltitude(fix.getAltitude());
			}
		}
		// Media is built even when no position was found; it is then used only for the thumbnail
		// and is attached to no point.
		if (extras.getBoolean("extra_has_media", false)) {
			media = new Media(extras.getString("poi-media-content-uri"), extras.getString("poi-media-content-mediatype"));
			media.setSize(extras.getInt("poi-media-size"));
			media.setAuthor(extras.getString("poi-media-author"));
			media.setCopyright(extras.getString("poi-media-copyright"));
			media.setContentType(extras.getString("poi-media-content-type"));
			media.setTimestamp(extras.getLong("poi-media-content-ts"));
			if (activePoi != null)
				activePoi.setMedia(media);
		}
	}

	protected void initViews() {
		View entry = findViewById(R.id.name_entry);
		((TextView) entry.findViewById(R.id.label_view)).setText(R.string.dlg_name);
		nameView = (TextView) entry.findViewById(R.id.entry_view);
		entry = findViewById(R.id.desc_entry);
		((TextView) entry.findViewById(R.id.label_view)).setText(R.string.description);
		descView = (TextView) entry.findViewById(R.id.entry_view);
	}

	protected void setupOrUpdateViews() {
		// The point's values take precedence because setActivePoi copied any given extras onto it.
		// Without a point, the raw extras are shown.
		nameView.setText(activePoi != null ? activePoi.getName() : poiName);
		descView.setText(activePoi != null ? activePoi.getDescription() : poiDesc);
		TextView positionView = (TextView) findViewById(R.id.position_view);
		// The null checks let layouts leave out the position or thumbnail views.
		if (positionView != null && activePoi != null)
			positionView.setText(activePoi.formatLocationWithCurrentLocationFormat());
		ImageView thumbView = (ImageView) findViewById(R.id.media_thumbnail);
		if (thumbView != null && media != null) {
			// The size is 96 density-independent pixels converted to pixels, e.g. 192 px at
			// density 2.0.
			Bitmap thumb = MediaManager.getThumbnail(this, media, 96 * getResources().getDisplayMetrics().density);
			// Without a bitmap, videos get a placeholder image; other media leave the view
			// unchanged.
			if (thumb != null)
				thumbView.setImageBitmap(thumb);
			else if (Media.TYPE_VIDEO.equals(media.getType()))
				thumbView.setImageResource(R.drawable.thumbnail_video);
		}
	}

	/**
	 * @return the result intent, or null when there is no position to return
	 * @throws WelvavexException when the name is blank
	 */
	protected Intent createReturnIntent() throws WelvavexException {
		if (activePoi == null)
			return null;
		// The name is blank if it is empty after trimming, so "   " is refused. The untrimmed text
		// is what gets returned.
		if (nameView.getText().toString().trim().length() == 0)
			throw new WelvavexException(getString(R.string.dlg_name_required));
		Intent intent = new Intent();
		intent.putExtra("extra_name", nameView.getText().toString());
		intent.putExtra("extra_desc", descView.getText().toString());
		intent.putExtra("extra_lat", activePoi.getLatitude());
		intent.putExtra("extra_long", activePoi.getLongitude());
		// extra_alt is added only when an altitude exists, so receivers must test for the key.
		if (activePoi.isAltitudeAvailable())
			intent.putExtra("extra_alt", activePoi.getAltitude());
		intent.putExtra("extra_poi_id", poiId);
		return intent;
	}

	@Override
	protected void positiveButtonClicked() {
		try {
			Intent intent = createReturnIntent();
			if (intent != null) {
				setResult(2, intent);
				finish();
			} else {
				Toast.makeText(this, R.string.no_valid_location, Toast.LENGTH_LONG).show();
			}
		} catch (WelvavexException e) {
			// The prompt stays open so the user can correct the input.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
