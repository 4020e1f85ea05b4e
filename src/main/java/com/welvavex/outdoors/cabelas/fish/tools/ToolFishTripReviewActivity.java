/*
 * Trip review screen that adds a fish-marker overlay for the reviewed trip on top of the base
 * overlays.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import android.os.Bundle;

import com.welvavex.outdoors.cabelas.fish.map.FishPOIMapOverlay;
import com.welvavex.outdoors.cabelas.tools.ToolTripReviewActivity;

public class ToolFishTripReviewActivity extends ToolTripReviewActivity {

    private FishPOIMapOverlay fishPOIMapOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupMapViewOverlays() {
        super.setupMapViewOverlays();
        // The overlay is built once; later calls point it at the current trip and move it to the
        // end of the overlay list.
        if (fishPOIMapOverlay == null) {
            fishPOIMapOverlay = new FishPOIMapOverlay(this, trip, isGuideTrip);
            fishPOIMapOverlay.setMapView(mapView);
            mapView.getOverlays().add(fishPOIMapOverlay);
        }
        else {
            mapView.getOverlays().remove(fishPOIMapOverlay);
            fishPOIMapOverlay.setTrip(trip);
            mapView.getOverlays().add(fishPOIMapOverlay);
        }
    }
}
