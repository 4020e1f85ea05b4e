/*
 * Adds a layer of logged points to the base map view and replaces the map-cache point overlay with
 * one that uses fish markers. Both setup methods follow one pattern. On the first show they create
 * the overlay. On later shows they take it out of the overlay list, refresh its data and append it
 * again. On hide they remove it, call onDetach and drop the reference, so the next show builds a
 * new one. The log-search overlay reads the trips to leave out from getIdsOfCurrentAndGuideTrips
 * on every show.
 */
package com.welvavex.outdoors.cabelas.fish.map;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class CabelasFishWelvavexMapView extends WelvavexMapView {

    /**
     * Null while the log-search layer is hidden; only setupLogSearchOverlay sets or clears it.
     */
    private FishPOIMapOverlay logSearchOverlay;

    public CabelasFishWelvavexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupLogSearchOverlay(final boolean show, final MapOverlayPOI.OnPOITappedListener listener) {
        if (show) {
            if (logSearchOverlay == null) {
                logSearchOverlay = new FishPOIMapOverlay(context, getIdsOfCurrentAndGuideTrips());
                logSearchOverlay.setMapView(this);
                // A null listener falls back to the view's inherited onPOITappedListener.
                logSearchOverlay.setOnPOITappedListener(listener == null ? onPOITappedListener : listener);
                getOverlays().add(logSearchOverlay);
                invalidate();
            }
            else {
                // The overlay is removed first and appended again after its excluded trip ids and
                // logs are refreshed, so it ends up last in the overlay list.
                getOverlays().remove(logSearchOverlay);
                logSearchOverlay.setTripIdsToExclude(getIdsOfCurrentAndGuideTrips());
                logSearchOverlay.resetLogs();
                getOverlays().add(logSearchOverlay);
                invalidate();
            }
        }
        else {
            if (logSearchOverlay != null) {
                getOverlays().remove(logSearchOverlay);
                logSearchOverlay.onDetach(this);
                logSearchOverlay = null;
            }
        }
    }

    @Override
    public void setupMapCacheLoadedPOIOverlay(boolean show,
            Trip mapCacheLoadedTrip) {

        if (show){
            if (overlayMapCacheLoadedPOI == null){
                overlayMapCacheLoadedPOI = new FishPOIMapOverlay(context, mapCacheLoadedTrip, true);
                overlayMapCacheLoadedPOI.setMapView(this);
                getOverlays().add(overlayMapCacheLoadedPOI);
            }
            else{
                getOverlays().remove(overlayMapCacheLoadedPOI);
                overlayMapCacheLoadedPOI.setTrip(mapCacheLoadedTrip);
                getOverlays().add(overlayMapCacheLoadedPOI);
            }
        }
        else{
            if (overlayMapCacheLoadedPOI != null){
                getOverlays().remove(overlayMapCacheLoadedPOI);
                overlayMapCacheLoadedPOI.onDetach(this);
                overlayMapCacheLoadedPOI = null;
            }
        }
    }

    @Override
    public int[] getIdsOfCurrentAndGuideTrips() {
        Trip currentTrip = mOutdoorsApplication.getRecordingTrip();
        Trip guideTrip = mOutdoorsApplication.guideTrip();
        // Returns null rather than an empty array when neither trip exists; with recording trip 5
        // and guide trip 8 the result is {5, 8}, and with only the guide trip it is {8}.
        return currentTrip != null && guideTrip != null ?
                new int[] { currentTrip.getId(), guideTrip.getId()} :
                currentTrip != null ? new int[] { currentTrip.getId() } :
                guideTrip != null ? new int[] { guideTrip.getId() } :
                null;
    }
}
