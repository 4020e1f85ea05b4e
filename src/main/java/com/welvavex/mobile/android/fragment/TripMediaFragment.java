/*
 * Fills a host-supplied container with one thumbnail per trip point that has media. The host calls
 * the setters before the activity is created, and onActivityCreated then draws once with
 * maxInitial. showMedia uses the local file's thumbnail when there is one, otherwise a type icon.
 * For photos that exist only on the server, it starts a download into the icon's view, up to
 * maxDownloaded per call. If points remain beyond the limit, a "show all" text calls showMedia
 * again with no limit, which clears and rebuilds the container.
 */
package com.welvavex.mobile.android.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that fills the given container with thumbnails of the trip's media, in rows
 * of mediaPerRow. Photos only on the server are fetched (at most maxDownloaded). A tap calls the
 * host's IMediaViewer.viewMedia.
 */
public class TripMediaFragment extends Fragment {

	private int mediaPerRow;
	private int maxInitial;
	private int maxDownloaded;
	/** Token like "Size48x48": the thumbnail edge in dp. */
	private String thumbnailSize;
	private Trip trip;
	private LinearLayout container;

	public void setMediaPerRow(int mediaPerRow) {
		this.mediaPerRow = mediaPerRow;
	}

	public void setMaxInitialMediaDisplayed(int max) {
		maxInitial = max;
	}

	public void setThumbnailSize(String size) {
		thumbnailSize = size;
	}

	public void setMaxDownloadedMediaDisplayed(int max) {
		maxDownloaded = max;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public void setMediaContainer(LinearLayout container) {
		this.container = container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without both trip and container nothing is drawn; setters called after this point do not
		// trigger a draw.
		if (trip != null && container != null)
			showMedia(maxInitial);
	}

	private void showMedia(int limit) {
		container.removeAllViews();
		List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
		// Every element of getPoints must be a PointOfInterest, or the cast throws.
		for (Object o : trip.getPoints()) {
			if (((PointOfInterest) o).getMedia() != null)
				pois.add((PointOfInterest) o);
		}
		// Keeps the digits between "Size" and the first "x": "Size48x48" gives 48; a token not in
		// that form is left whole and parseInt throws.
		int edge = Integer.parseInt(thumbnailSize.replaceAll("^Size(\\d+)x.*$", "$1"));
		// Converts dp to pixels: 48 dp at density 2.0 gives 96 px.
		float px = edge * getResources().getDisplayMetrics().density;
		int downloads = 0;
		LinearLayout row = null;
		for (int i = 0; i < pois.size() && i < limit; i++) {
			final PointOfInterest poi = pois.get(i);
			Media media = poi.getMedia();
			// mediaPerRow must be positive; with 3, items 0, 3, 6 each open a new row.
			if (i % mediaPerRow == 0) {
				row = new LinearLayout(getActivity());
				container.addView(row);
			}
			ImageView view = new ImageView(getActivity());
			view.setPadding(2, 2, 2, 2);
			// The 2 px padding on each side adds 4 to both sides of the view: 96 px gives 100.
			row.addView(view, new LinearLayout.LayoutParams((int) px + 4, (int) px + 4));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((IMediaViewer) getActivity()).viewMedia(poi, trip.getId());
				}
			});
			// A thumbnail is looked up only when the media has a local file.
			Bitmap thumb = media.getFilename() != null ? MediaManager.getThumbnail(getActivity(), media, px) : null;
			if (thumb != null) {
				view.setImageBitmap(thumb);
				// A local thumbnail skips both the icon and any download.
				continue;
			}
			if (Media.TYPE_VIDEO.equals(media.getType()))
				view.setImageResource(R.drawable.thumbnail_video);
			else if (Media.TYPE_AUDIO.equals(media.getType()))
				view.setImageResource(R.drawable.icon_audio_small_on);
			else
				view.setImageResource(R.drawable.icon_photo_small_on);
			// Because of short-circuiting, downloads is counted only for server photos without a
			// file; with maxDownloaded 3, counts 0, 1 and 2 pass and the fourth fails.
			if (media.getFilename() == null && media.getServerId() != -1 && Media.TYPE_PHOTO.equals(media.getType())
					&& downloads++ < maxDownloaded)
				download(view, media, (int) px);
		}
		// Example: 10 points with limit 6 show 6 thumbnails and a text with the total, 10.
		if (pois.size() > limit) {
			TextView more = new TextView(getActivity());
			more.setText(getString(R.string.dlg_show_all, pois.size()));
			more.setPadding(8, 8, 8, 8);
			more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The rebuild resets downloads and starts new fetches, because fetched bitmaps
					// were held only by the old views.
					showMedia(Integer.MAX_VALUE);
				}
			});
			container.addView(more);
		}
	}

	/** Fetches a server photo and shows it as the thumbnail (not saved). */
	private void download(final ImageView view, Media media, final int px) {
		new GetMedia(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				InputStream in = ((GetMedia) method).getDataStream();
				try {
					// A null stream or undecodable data leaves the type icon in place.
					final Bitmap full = in != null ? BitmapFactory.decodeStream(in) : null;
					if (in != null)
						in.close();
					if (full != null)
						view.post(new Runnable() {
							public void run() {
								// post makes the change on the view's UI thread; extractThumbnail
								// scales and centre-crops to px by px.
								view.setImageBitmap(ThumbnailUtils.extractThumbnail(full, px, px));
							}
						});
				} catch (Exception e) {
					Debug.debugWrite("TripMediaFragment: " + e, true);
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
				// On failure the type icon stays and the error is only logged.
				Debug.debugWrite("TripMediaFragment: media download failed: " + e, true);
			}
		}, media.getServerId()).execute(true);
	}
}
