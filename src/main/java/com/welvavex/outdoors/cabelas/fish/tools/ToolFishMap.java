/*
 * Map screen that draws the recording and guide trips with fish markers and adds a log-search
 * layer, which follows its preference and is on when the preference is unset.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.fish.map.CabelasFishWelvavexMapView;
import com.welvavex.outdoors.cabelas.fish.map.FishPOIMapOverlay;
import com.welvavex.outdoors.cabelas.tools.ToolMapActivity;

public class ToolFishMap extends ToolMapActivity {

    @Override
    protected void updateLayerConfiguration(int layerPrefId,
            int mapStylePrefId) {
        // The base layers are configured first, then the log-search layer is shown or hidden.
        super.updateLayerConfiguration(layerPrefId, mapStylePrefId);

        // FISH ONLY
        setupLogSearchOverlay(mPrefs.getBoolean(getString(R.string.pref_log_search_enabled), true));
    }

    @Override
    protected void setupPoiOverlay(boolean showPOIs) {
        // A new overlay is built on every call and passed to the map view together with the
        // recording trip.
        mapView.setupPoiOverlay(new FishPOIMapOverlay(this, getOutdoorsApplication().getRecordingTrip(), false), showPOIs, null, getOutdoorsApplication().getRecordingTrip());
    }

    @Override
    protected void setupGuidePoiOverlay(boolean guideTripPrefValue) {
        mapView.setupGuidePoiOverlay(new FishPOIMapOverlay(this, getOutdoorsApplication().guideTrip(), true), guideTripPrefValue, null, getOutdoorsApplication().guideTrip());
    }

    /**
     * The cast needs this screen's map view to be a CabelasFishWelvavexMapView.
     */
    protected void setupLogSearchOverlay(boolean show) {
        // FISH ONLY
        ((CabelasFishWelvavexMapView)mapView).setupLogSearchOverlay(show, null);
    }

}
