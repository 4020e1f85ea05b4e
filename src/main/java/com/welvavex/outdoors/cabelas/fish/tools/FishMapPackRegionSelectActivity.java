package com.welvavex.outdoors.cabelas.fish.tools;

import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.fish.map.CabelasFishWelvavexMapView;
import com.welvavex.outdoors.cabelas.map.MapCacheRegionSelectActivity;

public class FishMapPackRegionSelectActivity extends MapCacheRegionSelectActivity {

    @Override
    protected void updateLayerConfiguration(int layerPrefId,
            int mapStylePrefId) {
        // Base layers are set first, then log search follows its preference, on by default. The
        // cast needs this screen's map view to be a CabelasFishWelvavexMapView.
        super.updateLayerConfiguration(layerPrefId, mapStylePrefId);

        // FISH ONLY
        boolean showLogSearch = mPrefs.getBoolean(getString(R.string.pref_log_search_enabled), true);
        ((CabelasFishWelvavexMapView)mapView).setupLogSearchOverlay(showLogSearch, null);
    }
}
