/*
 * Lists the signed-in user's saved trips in a ListView backed by a SQLite cursor, marks each row
 * with guide, recording, sync and media state, and offers per-trip actions from a popup action
 * bar. onFinishInflate gets the trip and login managers, finds the child views and calls
 * setupListView, which runs refreshTripList to build myTripsCursor before handing it to a
 * SimpleCursorAdapter whose getView fills each row by moving that shared cursor. refreshTripList
 * closes and replaces the cursor and swaps it into the adapter, onPause closes it and onResume
 * rebuilds it. The sort fields and the archived-only and fish-app flags pick which query
 * refreshTripList runs, so the rows change only at the next refresh. Opening or unarchiving a trip
 * goes through getTrip, which loads it on a worker thread, downloads archived trips first, and
 * updates its progress dialog through a Handler.
 */
package com.welvavex.outdoors.cabelas.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.dialogs.DialogTripEdit;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.cabelas.CabelasView;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.tools.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetSecretLink;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom ListView for displaying user's saved trips
 */
public class MyTripListView extends CabelasView {
    // View displayed when there's no trips
    protected TextView noTripsView;
    // ListView for trips
    protected ListView tripListView;
    // Cursor for list view items
    protected Cursor myTripsCursor;
    // Id of the user at last refresh, to see if new user is logged in
    protected long lastUserId;
    /**
     * Hidden at inflate; setSyncStatus is the only place here that shows it again.
     */
    protected TextView syncStatusTxt;
    /**
     * Set in onFinishInflate, so it is null until the view has been inflated from XML.
     */
    private LoginManager loginManager;
    /**
     * The shared TripManager instance cast to its SQLite type; every query, count and archive call
     * in this view goes through it.
     */
    private SQLiteTripManager sqliteTM;
    private Context context;
    /**
     * Column name handed to every trip query in refreshTripList; rows are sorted by the timestamp
     * column until setSortField changes it.
     */
    private String sortField = "timestamp";
    /**
     * Passed with sortField to the trip queries; a new value only shows after the next
     * refreshTripList.
     */
    private boolean sortAsc = false;
    private boolean isFishApp = false; // set this in whatever app is using this view.
    //Only show archived trips. All other trips will be hidden.
    private boolean showArchivedTripsOnly = false;
    /**
     * Written each time showActionBar opens a popup, holding the id of the row that opened it;
     * nothing in this class reads it back.
     */
    public int currentTripId;

    /**
     * Constructor used when the view is inflated from XML; the context is kept for system
     * services, preferences, casts to the hosting activity and toasts.
     */
    public MyTripListView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
    }

    /**
     * Child views, managers and the adapter are set up only in onFinishInflate, which the
     * framework calls after inflating the view from XML.
     */
    public MyTripListView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Throws ClassCastException if the shared TripManager is not a SQLiteTripManager.
        sqliteTM = (SQLiteTripManager) TripManager.getInstance();
        // Precondition: the view must sit in a WelvavexBaseActivity, or this cast throws. The
        // toasts in addActionItems likewise need the context to be an Activity.
        loginManager = ((WelvavexBaseActivity) context).getLoginManager();
        // These lookups must come before setupListView, because refreshTripList sets the
        // visibility of noTripsView.
        tripListView = (ListView) findViewById(R.id.TripList);
        noTripsView = (TextView) findViewById(R.id.no_trips);
        // Kept hidden until refreshTripList has counted the rows.
        noTripsView.setVisibility(GONE);
        syncStatusTxt = (TextView) findViewById(R.id.sync_status);
        syncStatusTxt.setVisibility(GONE);
        // Runs last, once sqliteTM, loginManager and every child view are in place.
        setupListView();
    }

    /**
     * Null clears and hides the status line; any other string, even an empty one, is shown.
     */
    public void setSyncStatus(String statusText) {
        if (statusText == null) {
            syncStatusTxt.setText(null);
            syncStatusTxt.setVisibility(GONE);
        } else {
            syncStatusTxt.setText(statusText);
            syncStatusTxt.setVisibility(VISIBLE);
        }
    }

    /**
     * Picks the fishing query in refreshTripList, hides the animal type and shows the media icons
     * in each row, and drops the text labels from the action items, leaving icons only.
     */
    public void setIsFishApp(boolean val) {
        isFishApp = val;
    }

    /**
     * Takes effect at the next refreshTripList; it also turns the action bar into unarchive,
     * delete and link items and stops the empty-list message.
     */
    public void showArchivedTripsOnly(boolean showArchivedTripsOnly) {
        this.showArchivedTripsOnly = showArchivedTripsOnly;
    }

    /**
     * refreshTripList runs first so myTripsCursor exists when the adapter is built; at that moment
     * the ListView has no adapter yet, so the refresh skips changeCursor.
     */
    private void setupListView() {
        refreshTripList();
        // Create a simple cursor adapter, the only real line here is to select R.layout.list_item_mytrip
        SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(context, R.layout.list_item_mytrip, myTripsCursor,
                new String[]{"name"}, new int[]{R.id.NameView}) {
            // Replaces the adapter's own binding and reads straight from the myTripsCursor field,
            // which matches the adapter's cursor because refreshTripList passes that same cursor
            // to changeCursor.
            @Override
            public View getView(int position, View convertView, ViewGroup p) {
                View view = convertView;
                if (view == null) {
                    // Create a new view based on the list item template.
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent; recycled rows skip this and only get their fields
                    // overwritten below.
                    view = inflater.inflate(R.layout.list_item_mytrip, null);
                }

                // Move the cursor to the selected position, retrieve the associated trip and handle specially flagged items
                myTripsCursor.moveToPosition(position);
                // The row's trip id, captured by the click listeners below so each button acts on
                // its own row.
                final int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
                String tripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
                //set trip name text.
                ((TextView) view.findViewById(R.id.NameView)).setText(tripName);

                // The guide branch wins even when the same trip is also recording, so a guide trip
                // never shows the recording indicator.
                if (getCabelasApplication().guideTripActive() && getCabelasApplication().guideTrip().getId() == tripId) {
                    // Set the text to be colored
                    tripName = context.getString(R.string.guide) + " " + tripName;
                    // The span covers only the guide prefix: if the guide label is 5 characters
                    // long, characters 0 to 5 are colored and the space and trip name keep the
                    // default color.
                    SpannableString spanText = new SpannableString(tripName);
                    ForegroundColorSpan textColor = new ForegroundColorSpan(
                            context.getResources().getColor(R.color.GuideTextColor));
                    // A span flags value of 0 passes no extra span behaviour.
                    spanText.setSpan(textColor, 0, context.getString(R.string.guide).length(), 0);

                    ((TextView) view.findViewById(R.id.NameView)).setText(spanText, TextView.BufferType.SPANNABLE);
                    view.findViewById(R.id.IndicatorView).setVisibility(View.GONE);
                    // Make the indicator visible/gone as necessary
                } else if (getCabelasApplication().tripActive() && getCabelasApplication().getRecordingTrip().getId() == tripId) {
                    // The indicator is shown only for the trip currently being recorded.
                    view.findViewById(R.id.IndicatorView).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.IndicatorView).setVisibility(View.GONE);
                }

                // The status icon is set and shown only for a signed-in user.
                if (loginManager.isUserLoggedIn()) {
                    ImageView downloadedStatusIcon = (ImageView) view.findViewById(R.id.trip_status_icon);
                    // Wraps the integer flags column so single bits can be tested.
                    Flags f = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
                    // flag 10 marks an archived trip
                    if (f.getFlag(10)) {
                        downloadedStatusIcon.setImageResource(R.drawable.trip_archive_icon);
                    } else {
                        // Order of checks: archived first, then unsynced changes (sync possible or
                        // not), otherwise the synced icon.
                        if (sqliteTM.isDirty(tripId)) {
                            // trips with more nested objects than this can't be synced
                            if (sqliteTM.retrieveTripNestedObjCount(tripId) <= 19600) {
                                downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_dirty);
                            } else {
                                downloadedStatusIcon.setImageResource(R.drawable.sync_impossible);
                            }
                        } else {
                            downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_ok);
                        }
                    }
                    downloadedStatusIcon.setVisibility(VISIBLE);
                }

                // The timestamp column is read as a string and parsed, so a non-numeric value
                // throws NumberFormatException here.
                long timestamp = Long.parseLong(myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp")));
                ((TextView) view.findViewById(R.id.DateView)).setText(new DateTime(timestamp).getDateOnlyString());

                // Hunting rows show the animal type; fishing rows hide it and show the four media
                // indicators instead.
                if (!isFishApp) {
                    String animalName = myTripsCursor.getString(myTripsCursor.getColumnIndex("animal_name"));
                    ((TextView) view.findViewById(R.id.TypeView)).setText(getAnimalNameFromEnum(animalName));
                } else {
                    view.findViewById(R.id.TypeView).setVisibility(View.GONE);
                    // Runs four count queries for every row bound in the fish app.
                    setupAdditionalInfo(tripId, view);
                }
                //create buttons
                ImageButton quickActionBtn = (ImageButton) view.findViewById(R.id.QuickActionButton);
                // Opens the popup action bar anchored to this button for this row's trip.
                quickActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActionBar(v, tripId);
                    }
                });

                // Tapping the row body opens the trip review through getTrip, downloading it first
                // if it is archived.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTrip(tripId, true);
                    }
                });

                return view;
            }
        };
        // Set the adapter to the ListView
        tripListView.setAdapter(tripAdapter);
    }

    /**
     * Shows the row's media table and switches each icon on when its count is above zero, off
     * otherwise; the waypoint icon uses the count of points that carry no media.
     */
    protected void setupAdditionalInfo(int tripId, View view) {

        view.findViewById(R.id.media_table).setVisibility(View.VISIBLE);
        final ImageView videoImage = (ImageView) view.findViewById(R.id.videoImage);
        final ImageView photoImage = (ImageView) view.findViewById(R.id.photoImage);
        final ImageView audioImage = (ImageView) view.findViewById(R.id.audioImage);
        final ImageView poiImage = (ImageView) view.findViewById(R.id.poiImage);

        if (sqliteTM.getMediaCount(tripId, Media.TYPE_VIDEO) > 0) {
            videoImage.setImageResource(R.drawable.icon_video_small_on);
        } else {
            videoImage.setImageResource(R.drawable.icon_video_small_off);
        }
        if (sqliteTM.getMediaCount(tripId, Media.TYPE_PHOTO) > 0) {
            photoImage.setImageResource(R.drawable.icon_photo_small_on);
        } else {
            photoImage.setImageResource(R.drawable.icon_photo_small_off);
        }
        if (sqliteTM.getMediaCount(tripId, Media.TYPE_AUDIO) > 0) {
            audioImage.setImageResource(R.drawable.icon_audio_small_on);
        } else {
            audioImage.setImageResource(R.drawable.icon_audio_small_off);
        }
        if (sqliteTM.getNonMediaCount(tripId) > 0) {
            poiImage.setImageResource(R.drawable.icon_waypoint_small_on);
        } else {
            poiImage.setImageResource(R.drawable.icon_waypoint_small_off);
        }
    }

    // If the list view is paused...
    @Override
    public void onPause() {
        // Close it's cursor
        if (myTripsCursor != null) {
            // Nulled after closing so the next refreshTripList does not close it a second time.
            Debug.debugWrite("MTLV::onPause: closing myTripsCursor");
            myTripsCursor.close();
            myTripsCursor = null;
        }
    }

    public void onFinish() {

    }

    // If the list view is made visible again...
    @Override
    public void onResume() {
        // Rebuilds the cursor closed in onPause.
        Debug.debugWrite("MTLV: onResume ");
        // Refresh the list
        refreshTripList();
    }

    /**
     * Same as refreshTripList; the sort values set through the setters are read inside it.
     */
    public void refreshTripListSort() {
        refreshTripList();
    }

    /**
     * Query priority is archived-only, then the show_all_trips preference, then fishing, then
     * hunting; archived-only with the preference on still runs the archived query, the only one
     * given true as its last argument. The empty-list message appears only when the cursor has no
     * rows and archived-only is off.
     */
    public void refreshTripList() {
        if (myTripsCursor != null) {
            Debug.debugWrite("MTLV::refreshTripList: closing myTripsCursor");
            myTripsCursor.close();
        }
        // The user id is kept as a long but passed to the queries as an int, so a value outside
        // int range would wrap.
        lastUserId = ConfigurationManager.userId.get();
        // Load all the user's trips into a cursor
        Debug.debugWrite("MTLV::refreshTripList: creating MyTripsCursor");
        // Read from the default shared preferences on every refresh, false when unset.
        boolean allTripsVisible = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_all_trips", false);
        if (showArchivedTripsOnly) {
            myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int) lastUserId, sortField, sortAsc, true);
        } else if (allTripsVisible) {
            myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int) lastUserId, sortField, sortAsc, false);
        } else if (isFishApp) {
            myTripsCursor = sqliteTM.getFishingTrips((int) lastUserId, sortField, sortAsc, false);
        } else {
            myTripsCursor = sqliteTM.getHuntingTrips((int) lastUserId, sortField, sortAsc, false);
        }
        // Pass the trip cursor to the list view adapter
        if (tripListView != null && tripListView.getAdapter() != null) {
            ((SimpleCursorAdapter) tripListView.getAdapter()).changeCursor(myTripsCursor);
        }
        // If there are no trips to show, show a simple message
        noTripsView.setVisibility((myTripsCursor.getCount() == 0 && !showArchivedTripsOnly) ? VISIBLE : GONE);
    }

    /**
     * Builds a fresh popup on each tap, so the item set always reflects the trip's current state.
     */
    private void showActionBar(final View view, final int tripId){
        PopupActionBar actionBar = new PopupActionBar(view);
        currentTripId = tripId;
        addActionItems(actionBar,tripId);
        actionBar.show(MyTripListView.this);
    }

    /**
     * Labels are null in the fish app, giving icon-only items. Archived mode offers unarchive,
     * delete and link; otherwise archive when allowed, edit, view, get maps, delete and link.
     */
    private void addActionItems(final PopupActionBar pBar, final int tripId) {
        String text;
        if (showArchivedTripsOnly) {
            text = (isFishApp ? null : getString(R.string.unarchive));
            // Unarchiving goes through getTrip with launchTripView false, so the archived trip is
            // downloaded and the list refreshed instead of opening the review screen.
            ActionBarItem unarchiveItem = new ActionBarItem(R.drawable.icon_trip_unarchive, text,new ActionBarItem.ItemAction() {
                @Override
                public void action(PopupActionBar pActionBar) {
                    pActionBar.dismiss();
                    // Unarchive, archive, edit and delete all refuse to run while a sync or trip
                    // save is under way; view and get maps do not check.
                    if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                        displaySyncInProgressAlert();
                    } else {
                        //unarchive it
                        getTrip(tripId, false);
                    }
                }
            });
            pBar.addActionItem(unarchiveItem);
        } else {
            text = null;
            Trip t = getCabelasApplication().getRecordingTrip();
            // Also requires a signed-in user; e.g. if trip 7 is recording, its popup gets no
            // archive item.
            if ((t == null || t.getId() != tripId) && !sqliteTM.isDirty(tripId) && loginManager.isUserLoggedIn()) {
                //can't Archive trips that are being actively recorded or haven't been synced.
                text = (isFishApp ? null : getString(R.string.archive));
                ActionBarItem archiveItem = new ActionBarItem(R.drawable.icon_trip_archive, text, new ActionBarItem.ItemAction() {
                    @Override
                    public void action(PopupActionBar pActionBar) {
                        pActionBar.dismiss();
                        if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                            displaySyncInProgressAlert();
                        } else {
                            // Media data of every point of interest in the trip is deleted before
                            // the trip is archived; this loop runs on the UI thread.
                            final PointOfInterest[] pois = sqliteTM.getPOIsInTrip(tripId);
                            for (int j = 0; j < pois.length; ++j) {
                                final Media media = pois[j].getMedia();
                                if (media != null) {
                                    MediaManager.deleteMediaData(context, media);
                                }
                            }
                            // Refreshing afterwards rebuilds the list so the row reflects the
                            // archive call.
                            sqliteTM.archiveTrips(new int[]{tripId});
                            refreshTripList();
                        }
                    }
                });
                pBar.addActionItem(archiveItem);
            }
            text = (isFishApp ? null : getString(R.string.action_edit));
            ActionBarItem editItem = new ActionBarItem(R.drawable.icon_trip_edit, text, new ActionBarItem.ItemAction() {
                @Override
                public void action(PopupActionBar pActionBar) {
                    pActionBar.dismiss();
                    if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                        displaySyncInProgressAlert();
                    } else {
                        // The trip edit screen gets the id under the extra_trip_id key.
                        final Intent intent = new Intent(getContext(), DialogTripEdit.class);
                        intent.putExtra("extra_trip_id", tripId);
                        // Started from the base activity, so the result with request code 24 goes
                        // to that activity, not to this view.
                        getBaseActivity().startActivityForResult(intent, 24);
                    }
                }
            });
            pBar.addActionItem(editItem);

            text = (isFishApp ? null : getString(R.string.action_view));
            ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view, text, new ActionBarItem.ItemAction() {
                @Override
                public void action(PopupActionBar pActionBar) {
                    pActionBar.dismiss();
                    // Opens the review screen through getTrip with no sync check.
                    getTrip(tripId, true);
                }
            });

            pBar.addActionItem(viewItem);

            text = (isFishApp ? null : getString(R.string.action_getmaps));
            ActionBarItem downloadItem = new ActionBarItem(R.drawable.icon_trip_unarchive, text,new ActionBarItem.ItemAction() {
                @Override
                public void action(PopupActionBar pActionBar) {
                    // Unlike the other items, this one does not dismiss the popup itself.
                    getCabelasApplication().openMapCacheTool(getBaseActivity(), tripId);
                }
            });
            pBar.addActionItem(downloadItem);

        }
        text = (isFishApp ? null : getString(R.string.action_delete));
        // Nothing here deletes the trip: it only asks the hosting activity, which must be a
        // ToolBaseActivity, to show confirmation dialog 30, and dismisses the popup afterwards
        // rather than first.
        ActionBarItem deleteItem = new ActionBarItem(R.drawable.icon_trip_delete,text,new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar pActionBar) {
                if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                    displaySyncInProgressAlert();
                } else {
                    ((ToolBaseActivity) getContext()).showAlertDialog(30, R.string.action_confirm_deletion, R.string.action_confirm_deletion, R.string.action_delete, R.string.cancel);
                }
                pActionBar.dismiss();
            }
        });
        pBar.addActionItem(deleteItem);

        text = (isFishApp ? null : getString(R.string.secret_link));
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Looked up when the popup is built; -1 means the trip has no server id, and then no link
        // item is added.
        final int serverId = sqliteTM.getTripServerIdByLocalId(tripId);
        if(serverId != -1) {
            final ActionBarItem secretLink = new ActionBarItem(R.drawable.icon_trip_secret, text, new ActionBarItem.ItemAction() {
                @Override
                public void action(PopupActionBar pActionBar) {
                    pActionBar.dismiss();
                    // On success the returned link is copied to the clipboard as plain text
                    // labelled with the link string and a toast confirms it; on failure only a
                    // toast is shown. Both toasts need the context to be an Activity.
                    GetSecretLink getSecretLink = new GetSecretLink(new RestAPISuccessFailureListener() {
                        @Override
                        public void onRestAPIMethodCallSuccess(RestAPIMethod pRestAPIMethod) {
                            ClipData clip = ClipData.newPlainText(getString(R.string.secret_link), ((GetSecretLink) pRestAPIMethod).getSecretLink());
                            clipboard.setPrimaryClip(clip);
                            //Display quick notification that the secret link has been copied to the clipboard.
                            Utils.UI.showToast((Activity) context, R.string.secret_link_copied);
                        }

                        @Override
                        public void onRestAPIMethodCallFailure(RestAPIMethod pRestAPIMethod, Exception pE) {
                            Utils.UI.showToast((Activity) context, R.string.secret_link_failed);
                        }
                    }, serverId);
                    // The request is sent by execute; the popup has already been dismissed.
                    getSecretLink.execute();
                }
            });
            pBar.addActionItem(secretLink);
        }
    }

    private void displaySyncInProgressAlert() {
        // Goes through runOnUiThread because getTrip calls this from its worker thread.
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Call another Activity/View to display the currently selected trip
    protected void getTrip(final int tripId, final boolean launchTripView) {
        // Bound to the calling thread, so getTrip must be called on a thread with a Looper, as the
        // click listeners are; every dialog change from the worker is posted through it.
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.DefaultProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        // Shared by the cancel listeners, the worker thread and the download callback, so it is
        // atomic to stay visible across threads.
        final AtomicBoolean canceled = new AtomicBoolean(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                canceled.set(true);
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
        // Loads the full trip off the UI thread while the progress dialog shows.
        new Thread() {
            public void run() {
                final Trip trip = sqliteTM.getFullTrip(tripId);
                // A null trip only closes the progress dialog.
                if (trip != null) {
                    // flag 10 marks an archived trip, which has to be downloaded first
                    if (trip.getFlag(10)) {
                        if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                            //can't get archived trip while sync is in progress..
                            handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            // Toasts through runOnUiThread, so calling it from this worker thread
                            // is fine.
                            displaySyncInProgressAlert();
                        } else {
                            // The callback gets a Trip, a WelvavexException or something else and
                            // dismisses the dialog in each case; it may run off the UI thread, so
                            // the list refresh goes through View.post and the dismiss through the
                            // handler.
                            final CallbackHandler getTripCallbackHandler = new CallbackHandler() {
                                public boolean callbackAction(Object obj, String title) {
                                    if (obj instanceof Trip) {
                                        if (!canceled.get()) {
                                            // A cancel during the download stops both the review
                                            // launch and the refresh, but the dialog is still
                                            // dismissed.
                                            if (launchTripView) {
                                                final Intent i = new Intent(getBaseActivity(), getCabelasApplication().getTripReviewActivityClass());
                                                i.putExtra("tripId", tripId);
                                                getBaseActivity().startActivity(i);
                                            } else {
                                                post(new Runnable() {
                                                    public void run() {
                                                        refreshTripList();
                                                    }
                                                });
                                            }
                                        }
                                        handler.post(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    } else if (obj instanceof WelvavexException) {
                                        // Return error info
                                        ((WelvavexException) obj).printStackTrace();
                                        handler.post(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                                // Shows the exception's message in an error dialog
                                                // after closing the progress dialog.
                                                showDialog(getString(R.string.error), ((WelvavexException) obj).getMessage());
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }

                                    // Returns true in every branch.
                                    return true;
                                }
                            };
                            // Posted to the UI thread: once the download starts, cancelling also
                            // tells the online manager to stop fetching, and the message changes
                            // to downloading.
                            handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            progressDialog.dismiss();
                                            AndroidOnlineTripManager.getInstance().cancelGettingTrip();
                                            canceled.set(true);
                                        }
                                    });
                                    progressDialog.setMessage(getString(R.string.downloading));
                                }
                            });
                            // Asks for the archived trip by its server id, passing the local id as
                            // the last argument.
                            AndroidOnlineTripManager.getInstance().getTrip(getTripCallbackHandler, trip.getServerId(), true, tripId);
                        }
                    } else {
                        // A trip that is not archived is opened or refreshed straight away, unless
                        // the dialog was cancelled while it loaded.
                        if (!canceled.get()) {
                            if (launchTripView) {
                                final Intent i = new Intent(getBaseActivity(), getCabelasApplication().getTripReviewActivityClass());
                                i.putExtra("tripId", tripId);
                                getBaseActivity().startActivity(i);
                            } else {
                                refreshTripList();
                            }
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // Nothing else happens for a trip that could not be loaded.
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    public String getSortField() {
        return sortField;
    }

    /**
     * Used from the next refreshTripList or refreshTripListSort on.
     */
    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    /**
     * Like setSortField, this only changes the order at the next refresh.
     */
    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
    }
}
