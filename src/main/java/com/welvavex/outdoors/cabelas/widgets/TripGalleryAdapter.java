/*
 * Collects the trip's points of interest that carry media into a fixed array when the adapter is
 * built, then serves each one, its thumbnail bitmap and its media URI by position in that array.
 * Positions run from 0 to getCount() minus one, and setupImageView fits a thumbnail sized to the
 * given width into an ImageView.
 */
package com.welvavex.outdoors.cabelas.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class TripGalleryAdapter {
    private Context mContext;
    private PointOfInterest[] pointOfInterests;

    public TripGalleryAdapter(Context c, Trip trip) {
        mContext = c;
        createIds(trip);
    }

    private void createIds(Trip trip) {
        int pSize = 0, pi = 0;
        AdvancedVector points = trip.getPoints();
        for (int i = 0; i < points.size(); i++) {
            // Counting first lets the array be sized exactly.
            pSize += ((PointOfInterest) points.get(i)).getMedia() == null ? 0 : 1;
        }

        pointOfInterests = new PointOfInterest[pSize];

        // Copies in trip order, so points A (media), B (none), C (media) give size 2 with C at
        // position 1.
        for (int i = 0; i < points.size(); i++) {
            PointOfInterest poi = (PointOfInterest) points.get(i);
            if (poi.getMedia() != null) {
                pointOfInterests[pi] = poi;
                pi++;
            }
        }
    }

    public int getCount() {
        return pointOfInterests.length;
    }

    /**
     * A position out of range throws from the array access.
     */
    public Bitmap getThumbnail(int position, float size) {
        return MediaManager.getThumbnail(mContext, pointOfInterests[position]
                .getMedia(), size);
    }

    public void setupImageView(ImageView imageView, int position, float width) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // load a thumbnail at the required size rather than the full image
        Bitmap resizedBitmap = getThumbnail(position, width);

        imageView.setImageBitmap(resizedBitmap);
    }

    public Uri getURI(int position) {
        return MediaManager.getMediaInputUri(mContext,pointOfInterests[position].getMedia());
    }

    public PointOfInterest getPointOfInterest(int position) {
        return pointOfInterests[position];
    }
}
