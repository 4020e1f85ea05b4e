/*
 * Lists the user's media points and lets the user view, edit, delete or share each one, saving
 * changes to the trip store and starting a server sync when the point needs it. Of the four
 * GalleryMediaActionHandler callbacks, edit, delete and share first run prepareMediaAction. That
 * method sets the shared trip and the active point, and pauses the recorder when the point belongs
 * to the trip being recorded. Edit and delete return through onActivityResult under codes 17 and
 * 34, share goes through sharePhoto, and onDestroy resumes a recorder that prepareMediaAction
 * paused.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.cabelas.dialogs.DialogTypedPositionPrompt;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.fish.widgets.MyGalleryListView;
import com.welvavex.outdoors.cabelas.tools.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.Vector;

public class ToolFishGallery extends ToolBaseActivity implements MyGalleryListView.GalleryMediaActionHandler {

    @Override
    protected String getViewTitle () { return getString(R.string.gallery); }

    @Override
    protected int toolViewLayout() { return R.layout.tool_fish_gallery; }

    @Override
    protected String getToolName() { return null; }

    private MyGalleryListView listView;

    /**
     * Set by prepareMediaAction when the chosen point belongs to the recording trip; onDestroy
     * reads it to resume recording.
     */
    private boolean restartRecorderUponExit;

    /**
     * The trip holding the active point: either the live recording trip or a copy read from the
     * trip store, replaced on each action.
     */
    private Trip trip;

    /**
     * Gives the anonymous listeners a reference to this activity, since this inside them means the
     * listener.
     */
    private Activity self;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

        listView = (MyGalleryListView)findViewById(R.id.listview);

        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (restartRecorderUponExit) {
            ActivityRecorder recorder = getCabelasApplication().getActivityRecorder();
            if (recorder != null)
                recorder.resume();
        }

        listView.onDestroy();

        super.onDestroy();
    }

    @Override
    protected int getRootViewId() { return R.id.listview; }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    public void onResume() {
        System.gc();
        super.onResume();
        // Reloads the list each time the screen returns, including after the edit prompt or the
        // delete confirmation closes.
        listView.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 17: {
            // Only result code 2 with extras changes the point; any other result leaves it as it
            // was.
            if(resultCode == 2 && data.getExtras() != null){
                String poiName =  data.getExtras().getString("extra_name");
                String poiDesc = data.getExtras().getString("extra_desc");
                double poiLat = data.getExtras().getDouble("extra_lat");
                double poiLong = data.getExtras().getDouble("extra_long");

                // The second argument tells whether the value changed; a null new name counts as a
                // change only when the old name was not null, so "Bass" to null is a change and
                // null to null is not.
                activePoi.setName(poiName, (poiName != null) ? !poiName.equals(activePoi.getName()) : ((activePoi.getName() != null) && !activePoi.getName().equals(poiName)));
                activePoi.setDescription(poiDesc, (poiDesc != null) ? !poiDesc.equals(activePoi.getDescription()) : ((activePoi.getDescription() != null) && !activePoi.getDescription().equals(poiDesc)));
                // Compared before the setters below store the new position.
                boolean moved = (poiLat != activePoi.getLatitude()) || (poiLong != activePoi.getLongitude());
                activePoi.setLatitude(poiLat, poiLat != activePoi.getLatitude());
                activePoi.setLongitude(poiLong, poiLong != activePoi.getLongitude());
                // A moved point loses its altitude, which is also marked unavailable.
                if (moved) {
                    activePoi.setAltitude(0);
                    activePoi.setAltitudeAvailable(false);
                }

                // The whole trip is saved, then its revision number is written through the SQLite
                // trip manager.
                TripManager.getInstance().saveTrip(trip);
                ((SQLiteTripManager)TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

                // A sync starts only for a point outside the recording trip that has a server id
                // other than -1.
                if(trip != getCabelasApplication().getRecordingTrip() && activePoi.getServerId() != -1)
                    startSyncingTrips(true);

                checkUpdateCurrentWaypoint(activePoi);
            }
            break;
        }
        case 34:
            if (resultCode == 2) {

                trip.deletePoi(activePoi);

                TripManager.getInstance().saveTrip(trip);
                ((SQLiteTripManager)TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

                // A synced point outside the recording trip starts a sync and is taken out of the
                // points list; any other point is dropped with removePOI.
                if(trip != getCabelasApplication().getRecordingTrip() && activePoi.getServerId() != -1){
                    startSyncingTrips(true);

                    trip.getPoints().remove(activePoi);
                }
                else {
                    // Remove from RAM
                    trip.removePOI(activePoi);
                }

                // The point is kept in a local so checkForDeletingCurrentWaypoint gets it whatever
                // cleanActivePoi does to activePoi.
                PointOfInterest tempPoi = activePoi;
                cleanActivePoi(false);

                checkForDeletingCurrentWaypoint(tempPoi);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startSyncingTrips(boolean showMsgOnConcurrentSyncDetected) {
        // There are three outcomes: a login prompt when signed out, an optional toast while a trip
        // save is running, and otherwise a start of TripSyncService.
        if (!getLoginManager().isUserLoggedIn()) // Not logged in
            promptLoginRegister();
        else if (AndroidOnlineTripManager.getInstance().isSavingTrip()) {
            //Show message for sync already in progress if requested
            if (showMsgOnConcurrentSyncDetected) {
                Toast.makeText(self, R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Intent intent = new Intent(getApplicationContext(), TripSyncService.class);
            startService(intent);
        }
    }

    private void sharePhoto() {
        final ProgressDialog dialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
        dialog.setMessage(getString(R.string.posting_to_facebook));
        dialog.show();

        final SQLiteTripManager tripManager = (SQLiteTripManager)TripManager.getInstance();

        // Flags 1 and 2 are set and cleared on the point, and the trip is saved with them before
        // the sync.
        activePoi.setFlag(1, true);
        activePoi.setFlag(2, false);

        tripManager.saveTrip(trip);
        tripManager.updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());

        // The trip's points list is cut to the active point for the sync and rebuilt in the
        // callback. With [A, B, C] and B active, idx is 1 and tempPOIs becomes [A, C]. The sync
        // sees [B], and inserting B at 1 restores [A, B, C].
        final Vector tempPOIs = (Vector<PointOfInterest>)trip.getPoints().clone();
        final int idx = tempPOIs.indexOf(activePoi);

        //Only syncing just this pic
        if (idx >= 0) {
            tempPOIs.removeElementAt(idx);
            trip.getPoints().clear();
            trip.getPoints().add(activePoi);

            AndroidOnlineTripManager.getInstance().saveAndSync(trip, new CallbackHandler() {
                @Override
                public boolean callbackAction(Object object, final String message) {
                    trip.getPoints().clear();
                    trip.getPoints().addAll(tempPOIs);
                    trip.getPoints().insertElementAt(activePoi, idx);

                    // When the message is not "1" and this trip is the recording one, the
                    // application's recording trip is reloaded in full from the trip manager.
                    if (!"1".equals(message) && trip.getId() == ConfigurationManager.currentlyRecordingTripId.get()) {
                        getCabelasApplication().setRecordingTrip(TripManager.getInstance().getFullTrip(getCabelasApplication().getRecordingTrip().getId()));
                    }

                    dialog.dismiss();
                    return false;
                }
            });
        }
    }

    @Override
    public void view(Media media) {
        // Media without a filename is not opened.
        if(media.getFilename() != null)
            MediaManager.launchMediaViewer(this, media);
    }

    @Override
    public void edit(PointOfInterest poi, int tripId) {
        // Must run first, because the prompt's extras are read from activePoi.
        prepareMediaAction(poi, tripId);
        final Intent intent = new Intent(this, DialogTypedPositionPrompt.class);
        intent.putExtra("extra_lat", activePoi.getLatitude());
        intent.putExtra("extra_long", activePoi.getLongitude());
        intent.putExtra("extra_name", activePoi.getName());
        intent.putExtra("extra_desc", activePoi.getDescription());
        intent.putExtra("extra_has_media", true);

        // The prompt's answer returns to onActivityResult under code 17 with the same extra keys.
        startActivityForResult(intent, 17);
    }

    @Override
    public void delete(PointOfInterest poi, int tripId) {
        prepareMediaAction(poi, tripId);
        // The confirmation uses id 34, the code onActivityResult handles as a confirmed deletion.
        showAlertDialog(34,
                R.string.media_deletion,
                R.string.action_confirm_deletion_point,
                R.string.action_delete,
                R.string.cancel );
    }

    @Override
    public void share(PointOfInterest poi, int tripId) {
        prepareMediaAction(poi, tripId);
        showEditDialog(R.string.add_comment,-1,null, R.string.share, new WelvavexBaseActivity.EditDialogListener() {

            @Override
            public void ok(String input) {
                activePoi.getMedia().setCustomMessage(input);
                //If we're not logged in to Facebook, log in first
                if (getOutdoorsApplication().isLoggedInToFacebook()) {
                    // When not logged in, only loginToFacebook is called from here.
                    sharePhoto();
                }
                else {
                    getOutdoorsApplication().loginToFacebook(self);
                }
            }

            @Override
            public void cancel() {}

        }, 1);
    }

    private void prepareMediaAction(PointOfInterest poi, int tripId) {
        // For the recording trip, the live trip object is used and the recorder is paused; for any
        // other trip, a copy is read through the SQLite trip manager.
        if (tripId == (int)ConfigurationManager.currentlyRecordingTripId.get()) {
            ActivityRecorder recorder = getCabelasApplication().getActivityRecorder();
            if (recorder != null) {
                recorder.pause();
            }
            restartRecorderUponExit = true;
            trip = getCabelasApplication().getRecordingTrip();
        }
        else{
            trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, false, false);
        }

        AdvancedVector pois = trip.getPoints();
        // The incoming point is matched by id, so the active point is the chosen trip's own object
        // and not the list's instance.
        for (int i = 0; i < pois.size(); i++) {
            PointOfInterest testPoint = (PointOfInterest) pois.elementAt(i);
            if (poi.getId() == testPoint.getId()) {
                setActivePoi(testPoint, trip, null);
                break;
            }
        }
    }
}
