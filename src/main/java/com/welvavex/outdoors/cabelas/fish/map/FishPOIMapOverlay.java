/*
 * Draws six fish-specific point subtypes with their own markers and lets the user hide each one
 * through shared preferences. initNonStandardPoiIcons picks one of three icon sets.
 * setupOrUpdatePrefsForAppSpecificPois loads the six show flags. determineAppSpecificPoiIcon uses
 * those flags to choose a marker for a point, and setupOrUpdateLogSearchFiltersForAppSpecificPois
 * uses them to build the list of subtypes a log search asks for.
 */
package com.welvavex.outdoors.cabelas.fish.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.map.overlays.MapOverlayLogSearch;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;

public class FishPOIMapOverlay extends MapOverlayLogSearch {

    /**
     * Filled by initNonStandardPoiIcons with the log-search, guide or plain variant of each
     * marker.
     */
    protected Drawable buoyIcon;
    protected Drawable channelIcon;
    protected Drawable dockIcon;
    protected Drawable hotspotIcon;
    protected Drawable obstacleIcon;
    protected Drawable rampIcon;

    /**
     * Java defaults these to false, so no fish subtype gets an icon or a search filter until
     * setupOrUpdatePrefsForAppSpecificPois has run.
     */
    private boolean showBuoy;
    private boolean showChannel;
    private boolean showDock;
    private boolean showHotSpot;
    private boolean showObstacle;
    private boolean showRamp;

    /**
     * Used for the points of one trip; isGuideTrip is passed to the base overlay.
     */
    public FishPOIMapOverlay(Context context, Trip trip, boolean isGuideTrip) {
        super(context, trip, isGuideTrip);
    }

    /**
     * Used for the log-search layer; the array is passed up as trip ids to exclude and may be null
     * when there is neither a recording nor a guide trip.
     */
    public FishPOIMapOverlay(Context context, int[] tripIdsToExclude) {
        super(context, tripIdsToExclude);
    }

    @Override
    protected void initNonStandardPoiIcons(Context context, boolean guideTrip, boolean logSearchEnabled) {
        // Log-search mode takes precedence over guide mode: with both flags true, the log markers
        // are loaded.
        if (logSearchEnabled) {
            buoyIcon = context.getResources().getDrawable(R.drawable.marker_buoy_log);
            channelIcon = context.getResources().getDrawable(R.drawable.marker_channel_log);
            dockIcon = context.getResources().getDrawable(R.drawable.marker_dock_log);
            hotspotIcon = context.getResources().getDrawable(R.drawable.marker_hotspot_log);
            obstacleIcon = context.getResources().getDrawable(R.drawable.marker_obstacle_log);
            rampIcon = context.getResources().getDrawable(R.drawable.marker_ramp_log);
        }
        else if (guideTrip) {
            buoyIcon = context.getResources().getDrawable(R.drawable.marker_guide_buoy);
            channelIcon = context.getResources().getDrawable(R.drawable.marker_guide_channel);
            dockIcon = context.getResources().getDrawable(R.drawable.marker_guide_dock);
            hotspotIcon = context.getResources().getDrawable(R.drawable.marker_guide_hotspot);
            obstacleIcon = context.getResources().getDrawable(R.drawable.marker_guide_obstacle);
            rampIcon = context.getResources().getDrawable(R.drawable.marker_guide_ramp);
        }
        else {
            buoyIcon = context.getResources().getDrawable(R.drawable.marker_buoy);
            channelIcon = context.getResources().getDrawable(R.drawable.marker_channel);
            dockIcon = context.getResources().getDrawable(R.drawable.marker_dock);
            hotspotIcon = context.getResources().getDrawable(R.drawable.marker_hotspot);
            obstacleIcon = context.getResources().getDrawable(R.drawable.marker_obstacle);
            rampIcon = context.getResources().getDrawable(R.drawable.marker_ramp);
        }
    }

    @Override
    protected Drawable determineAppSpecificPoiIcon(PointOfInterest poi) {
        // Each subtype matches only while its flag is on; an unlisted subtype, or a hidden one
        // such as 12 with showObstacle false, yields null.
        return poi.getSubType() == 11 && showBuoy ? buoyIcon :
            poi.getSubType() == 10 && showDock ? dockIcon :
            poi.getSubType() == 13 && showHotSpot ? hotspotIcon :
            poi.getSubType() == 12 && showObstacle ? obstacleIcon :
            poi.getSubType() == 9 && showRamp ? rampIcon :
            poi.getSubType() == 14 && showChannel ? channelIcon :
            null;
    }

    @Override
    protected void setupOrUpdatePrefsForAppSpecificPois(SharedPreferences prefs) {
        // Each preference defaults to true when its key has never been written, so all six
        // subtypes show until the user turns one off.
        showBuoy = prefs.getBoolean(mContext.getString(R.string.pref_overlay_buoy), true);
        showChannel = prefs.getBoolean(mContext.getString(R.string.pref_overlay_channel), true);
        showDock = prefs.getBoolean(mContext.getString(R.string.pref_overlay_dock), true);
        showHotSpot = prefs.getBoolean(mContext.getString(R.string.pref_overlay_hotspot), true);
        showObstacle = prefs.getBoolean(mContext.getString(R.string.pref_overlay_obstacle), true);
        showRamp = prefs.getBoolean(mContext.getString(R.string.pref_overlay_ramp), true);
    }

    @Override
    protected ArrayList<Integer> setupOrUpdateLogSearchFiltersForAppSpecificPois() {
        // Subtypes are added in buoy, channel, dock, hotspot, obstacle, ramp order; with every
        // flag on the list is [11, 14, 10, 13, 12, 9], and with none it is empty rather than null.
        ArrayList<Integer> subtypeIDs = new ArrayList<Integer>();

        if (showBuoy) {
            subtypeIDs.add(11);
        }

        if (showChannel) {
            subtypeIDs.add(14);
        }

        if (showDock) {
            subtypeIDs.add(10);
        }

        if (showHotSpot) {
            subtypeIDs.add(13);
        }

        if (showObstacle) {
            subtypeIDs.add(12);
        }

        if (showRamp) {
            subtypeIDs.add(9);
        }

        return subtypeIDs;
    }

}
