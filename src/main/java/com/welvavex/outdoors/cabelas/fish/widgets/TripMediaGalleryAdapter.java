/*
 * Holds the photos of one trip for MyGalleryListView: createIds loads the trip's points and keeps
 * those whose media is a photo, and every position after that indexes into this filtered array.
 * setupImageView fills an ImageView with a thumbnail and keeps the bitmap so that cleanup can
 * recycle all of them later.
 */
package com.welvavex.outdoors.cabelas.fish.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;

public class TripMediaGalleryAdapter {
    private Context mContext;
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Only points with photo media, in the order getPois returns them; a position outside 0 to
     * getCount()-1 throws.
     */
    private PointOfInterest pointOfInterests[];

    public TripMediaGalleryAdapter(Context c, int trip_id) {
        mContext = c;
        createIds(trip_id);
    }
    
    /**
     * Two passes: the first counts matching points so the array gets exactly that size, and the
     * second fills it; with 5 points of which 2 have photos, the array has length 2. Points
     * without media are skipped before getType is read.
     */
    private void createIds(int trip_id) {
		AdvancedVector points = ((SQLiteTripManager)TripManager.getInstance()).getPois(trip_id);
		int pSize = 0;
		for (int i = 0; i < points.size(); i++) {
			pSize += ((((PointOfInterest)points.get(i)).getMedia() != null) && (((PointOfInterest)points.get(i)).getMedia().getType().equals(Media.TYPE_PHOTO))) ? 1 : 0;
		}
		pointOfInterests = new PointOfInterest[pSize];
		int pi = 0;
		for (int i = 0; i < points.size(); i++) {
			PointOfInterest poi = (PointOfInterest)points.get(i);
			if ((poi.getMedia() != null) && (poi.getMedia().getType().equals(Media.TYPE_PHOTO))) {
				pointOfInterests[pi++] = poi;
			}
		}
	}

	public int getCount() {
        return pointOfInterests.length;
    }

    public Bitmap getThumbnail(int position, float size) {
    	return MediaManager.getThumbnail(mContext, pointOfInterests[position].getMedia(), size);
    }

    /**
     * CENTER_INSIDE scales the thumbnail down to fit without cropping.
     */
    public void setupImageView(ImageView imageView, int position, float size) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	Bitmap resizedBitmap = getThumbnail(position, size);
        imageView.setImageBitmap(resizedBitmap);
        // kept for cleanup, which recycles it
        if (resizedBitmap != null)
            bitmaps.add(resizedBitmap);
    }

    /**
     * Recycled bitmaps can no longer be drawn, so call this only after the image views stop
     * showing them.
     */
    public void cleanup() {
        for(int i = 0; i < bitmaps.size(); i ++) {
            bitmaps.get(i).recycle();
        }
    }
    
    public Uri getURI(int position) {
    	return MediaManager.getMediaInputUri(mContext, pointOfInterests[position].getMedia());
    }
    
    public PointOfInterest getPointOfInterest(int position) {
    	return pointOfInterests[position];
    }
}
