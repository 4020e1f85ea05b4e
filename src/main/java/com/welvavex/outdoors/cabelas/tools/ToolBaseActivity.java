/*
 * Supplies the shared screen frame and behaviour for the tool screens: a header, a tool area that
 * each subclass fills from its own layout, mark, track and camera buttons, and a GPS indicator.
 * GPS updates reach ToolBaseLocationListener only while the screen is resumed, and the listener
 * drives the indicator and the found and lost tones. Media and waypoint capture run as a chain of
 * activities: a capture or quick-menu choice leads to a position prompt, whose result comes back
 * through onActivityResult and ends in addCurrentEditablePoi, which stores the active point in the
 * recording trip and saves it. The currentPhotoisTrophy flag is kept across instance-state saves
 * and decides whether that chain uses the trophy prompt and the trophy subtype. Numbered dialogs
 * are built in onCreateDialog and refreshed in onPrepareDialog, and any id not handled here goes
 * to the superclass.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.CabelasBaseActivity;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.dialogs.AddTrophyPhotoPromptActivity;
import com.welvavex.outdoors.cabelas.dialogs.DialogTypedPositionPrompt;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import com.welvavex.mobile.android.map.MapController;

/**
 * ToolBaseActivity provides the common activity elements found on the main
 * Cabelas tools, including the interface for marking a waypoint, tracking, and
 * the camera.
 */
public abstract class ToolBaseActivity extends CabelasBaseActivity
{
    protected static final int      MENU_MAX             = 1;

    /**
     * Item id that onOptionsItemSelected matches to open the help page; this class adds no item to
     * the menu itself.
     */
    private static final int        MENU_HELP            = 1;

    public static final String ACTION_JUMP = "com.welvavex.mobile.ACTION_JUMP";

    /**
     * Root of the subclass's tool layout, which setupToolView inflates and adds to toolViewLayout
     * during onCreate.
     */
    protected View                  toolView;
    protected LinearLayout          toolViewLayout;
    /**
     * Bound to the view with id left_button, while leftButton is bound to mid_left_button, so the
     * field names do not match the ids.
     */
    protected ImageButton           markButton;
    protected ToggleButton          toggleTrackButton;
    protected Button                jumpButton;
    protected ImageButton           leftButton;
    protected ImageButton           rightButton;
    protected TextView              rightButtonLabel;

    /**
     * Created in onCreate and registered with LocationManager only between onResume and onPause.
     */
    protected LocationListener      gpsListener;

    /**
     * Holds a thumbnail only while onPrepareDialog hands it to the image view, and is reset to
     * null right after.
     */
    protected Bitmap                currentMediaBitmap;

    /**
     * True while the photo being captured is a trophy photo. takePhoto sets it, and takeVideo and
     * recordAudio clear it. It is saved across recreation under poi-trophyPhoto and read by
     * launchAddMediaDialogPositionPrompt to choose the prompt and the request code.
     */
    private boolean                 currentPhotoisTrophy;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById below. A subclass that overrides
        // baseLayout must keep header_view and tool_view, because those lookups are used without
        // null checks.
        setContentView(baseLayout());

        TextView headerView = (TextView) findViewById(R.id.header_view);
        headerView.setText(getViewTitle());
        headerView.setTypeface(getCabelasApplication().getTitleFont());
        jumpButton = (Button) findViewById(R.id.jump_button);

        // Looked up before setupToolView, which adds the inflated tool layout into this container.
        toolViewLayout = (LinearLayout) findViewById(R.id.tool_view);
        setupToolView();

        markButton = (ImageButton) findViewById(R.id.left_button);
        // The fish app leaves toggleTrackButton null and hides it: it records from the mark menu's
        // Track. updateToggleTrackButton checks for null, and so must any other code that uses it.
        if (isFishApp() == false)
            toggleTrackButton = (ToggleButton) findViewById(R.id.toggle_track_button);
        else if (findViewById(R.id.toggle_track_button) != null)
            findViewById(R.id.toggle_track_button).setVisibility(View.GONE);
        leftButton = (ImageButton) findViewById(R.id.mid_left_button);
        rightButtonLabel = (TextView) findViewById(R.id.mid_right_button_label);
        rightButton = (ImageButton) findViewById(R.id.mid_right_button);

        // Elite purchases hide the upgrade button and the ad view, and each lookup allows the
        // layout to lack that view.
        if(getPurchaseManager().isElite()){
            View upgrade = findViewById(R.id.upgrade_button);
            if (upgrade != null)
                upgrade.setVisibility(View.GONE);

            View adView = findViewById(R.id.adView);
            if (adView != null)
                adView.setVisibility(View.GONE);
        }

        // Only created here; it starts receiving fixes when onResume registers it.
        gpsListener = new ToolBaseLocationListener();

        registerForLocalBroadcast("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED");
    }

    public void upgradeClicked(View view){
        getCabelasApplication().showUpgradeActivity(this);
    }

    /**
     * Layout id passed to setContentView in onCreate, which subclasses can override.
     */
    protected int baseLayout()
    {
        return R.layout.tool_base;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the toggle from the application's recording state, which may have changed
        // while this activity was paused.
        updateToggleTrackButton();

        // Paired with removeListener in onPause, so GPS callbacks, which look up the GPS indicator
        // view, arrive only while the activity is resumed.
        LocationManager.addListener(gpsListener);
    }

    @Override
    public void onPause()
    {
        LocationManager.removeListener(gpsListener);
        super.onPause();
    }

    protected abstract String getViewTitle();

    /**
     * Used as the help topic in onOptionsItemSelected. Returning null selects the general help
     * page instead.
     */
    protected abstract String getToolName();

    protected void setupToolView()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout parameters of the layout's root, so
        // explicit fill-parent parameters are supplied when the view is added.
        this.toolView = inflater.inflate(this.toolViewLayout(), null);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        toolViewLayout.addView(this.toolView, layout);
    }

    /**
     * Layout resource id of the subclass's tool content, inflated by setupToolView.
     */
    protected abstract int toolViewLayout();

    protected void updateToggleTrackButton()
    {
        if (toggleTrackButton != null)
            toggleTrackButton.setChecked(getCabelasApplication().isRecording());
    }

    protected void gotoRequest()
    {
        // Request code 59 is not matched in onActivityResult here, so its result falls through to
        // super.onActivityResult, as does 58 from changeLocation, and updateViews still runs
        // afterwards.
        Intent intent = new Intent(this, ToolGotoActivity.class);
        startActivityForResult(intent, 59);
    }

    public void changeLocation()
    {
        Intent i = new Intent(this, ToolUserLocationActivity.class);
        startActivityForResult(i, 58);
    }

    protected void zoomToTrip(Trip trip, MapController controller)
    {
        // Picks a viewport for a trip. With no extents it centres on the current fast fix at zoom
        // 14, and a single-point trip zooms fully in on that point. A box of 10 or fewer
        // microdegrees in either span uses zoom 14, and any larger box is fitted with zoomToSpan.
        // bbox is non-null exactly when extents is, so the bbox checks in the later branches
        // always pass.
        GeoRegion extents = trip.getExtents();
        BoundingBoxE6 bbox = null;
        if (extents != null)
        {
            // The arguments are given in the order north, east, south, west, which is the order
            // the BoundingBoxE6 constructor takes.
            bbox = new BoundingBoxE6(extents.getNorthBoundary(), extents.getEastBoundary(), extents.getSouthBoundary(), extents.getWestBoundary());
        }

        if (extents == null)
        {
            GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
            // A fix exactly on the equator or the prime meridian counts as no fix, and the map is
            // left where it is.
            if (fix != null && fix.getLatitude() != 0 && fix.getLongitude() != 0)
            {
                controller.setCenter(new GeoPoint(fix.getLatitude(), fix.getLongitude()));
                controller.setZoom(14);
            }
        }
        else if (bbox != null && extents.isAPoint() == true)
        {
            controller.setCenter(bbox.getCenter());
            controller.zoomToMaxLevelAnimated();
        }
        else if (bbox != null && (bbox.getLatitudeSpanE6() <= 10 || bbox.getLongitudeSpanE6() <= 10))
        {
            // E6 spans are in millionths of a degree. A box only 0.000008 degrees tall has a span
            // of 8, lands here and gets the fixed zoom 14 rather than a zoomToSpan on a tiny box.
            controller.setZoom(14);
            controller.setCenter(bbox.getCenter());
        }
        else if (bbox != null)
        {
            controller.zoomToSpan(bbox);
            controller.setCenter(bbox.getCenter());
        }
    }

    public void markClicked(View view)
    {
        createWaypoint();
    }

    public void toggleTrackClicked(View view)
    {
        // The button's checked state is reset from the real recording state after toggling, so the
        // button cannot drift out of step with recording.
        toggleTracking();
        updateToggleTrackButton();
    }

    public void leftClicked(View view)
    {
    }

    public void rightClicked(View view)
    {
    }

    /**
     * Keeps the last known GPS status in gpsStatus, starting at 0, so tones play only on
     * transitions. For example, the first good fix moves 0 to 1 and plays the found tone once; a
     * later status of 2 plays the lost tone and stores 2; status 1 again plays the found tone.
     * Both callbacks use the activity's gps_indicator view.
     */
    class ToolBaseLocationListener implements LocationListener
    {
        private int gpsStatus = 0;
        @Override
        public void positionChanged(GpsFixData position)
        {
            // Null fixes and the BAD_FIX sentinel leave both the indicator and the stored status
            // unchanged.
            if (position != null && position != GpsFixData.BAD_FIX)
            {
                GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gps_indicator);
                gpsIndicator.setGpsLevel(position.getQuality());

                // 1 = GPS operational
                if (this.gpsStatus != 1)
                {
                    this.gpsStatus = 1;
                    ToolBaseActivity.this.playGpsFoundTone();
                }
            }
        }

        @Override
        public void gpsStatusChange(int status, long nextAvailability)
        {
            System.out.println("ToolBaseActivity::gpsStatusChange()::gpsStatus= " + status + " this.gpsStatus= " + this.gpsStatus);
            // Any status other than 1 empties the indicator. The lost tone plays only when the
            // previous status was 1, so repeated non-1 statuses stay silent.
            if (status != 1)
            {
                GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gps_indicator);
                gpsIndicator.setGpsLevel(0);

                if (this.gpsStatus == 1)
                {
                    ToolBaseActivity.this.playGpsLostTone();
                }
            }
            else
            {
                if (this.gpsStatus != 1)
                {
                    ToolBaseActivity.this.playGpsFoundTone();
                }
            }

            // Stored only after the tone decisions, because those compare against the previous
            // value.
            this.gpsStatus = status;
        }
    }

    /**
     * Maps an enum string to its display name through two parallel resource arrays, where the enum
     * at index i names the text at index i. For example, with enums {A, B} and names {x, y}, B
     * returns y and an unknown C returns x.
     */
    public String getAnimalNameFromEnum(String animalEnum)
    {
        String name = null;
        CharSequence[] animalNames = getResources().getTextArray(R.array.animal_type_strings);
        CharSequence[] animalEnums = getResources().getTextArray(R.array.animal_type_enum);

        // With no match, or a null or empty argument, the first display name is returned. Both
        // arrays are indexed in parallel, and an empty names array throws.
        name = (String)animalNames[0]; // default to the first name if no match is found
        if ((animalEnum != null && animalEnum.length() != 0))
        {
            for(int count =0; count < animalEnums.length; count ++)
            {
                // If an enum value appears twice, the first matching index wins because of the
                // break.
                if (animalEnums[count].equals(animalEnum))
                {
                    name =(String)animalNames[count];
                    break;
                }
            }
        }
        return name;
    }

    @Override
    protected void startTracking()
    {
        // Each tracking state change re-syncs the toggle button, so both overrides call
        // updateToggleTrackButton after the superclass work.
        super.startTracking();
        updateToggleTrackButton();
    }

    @Override
    protected void pauseTracking()
    {
        super.pauseTracking();
        updateToggleTrackButton();
    }

    /**
     * Hook read by the details and goto buttons of the popup menu dialog (id 22); in this class it
     * returns null.
     */
    protected PointOfInterest getCurrentPOI(){
        return null;
    }

    @Override
    public void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 18: // movable marker media dialog
            // Dialog 18 is refreshed from activePoi each time it is shown. With no active point,
            // the dialog keeps whatever its last showing put in it.
            if(activePoi!=null){
                ((Button) dialog.findViewById(R.id.edit_button)).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.titleText)).setText(activePoi.getName());
                ((TextView) dialog.findViewById(R.id.desc_view)).setText(activePoi.getDescription());

                if (activePoi.getMedia() != null)
                {
                    ImageView imageView = (ImageView)dialog.findViewById(R.id.image_media_view);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Thumbnail target size in pixels is 64 × 1.5 × density, for example 192 on a
                    // display of density 2.0.
                    float targetSize = 64 * 1.5f * metrics.density;

                    currentMediaBitmap = MediaManager.getThumbnail(ToolBaseActivity.this, activePoi.getMedia(), targetSize);
                    if (currentMediaBitmap != null)
                    {
                        imageView.setImageBitmap(currentMediaBitmap);
                        // The field is cleared once the view holds the bitmap, so the activity
                        // keeps no reference of its own to it.
                        currentMediaBitmap = null;
                    }
                    else
                    {
                        imageView.setImageBitmap(null);
                    }

                    ((ImageView) dialog.findViewById(R.id.image_media_view)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // activePoi is read when the image is tapped, not when the dialog was
                            // prepared.
                            MediaManager.launchMediaViewer(ToolBaseActivity.this, activePoi.getMedia());
                        }
                    });
                }

                String posString = activePoi.formatLocationWithCurrentLocationFormat();
                ((TextView) dialog.findViewById(R.id.lat_long_view)).setText(posString);

            }
            break;
        }

    }

    @Override
    public Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch (id)
        {
        case 3: // mark dialog
            dialog = createMarkDialog();

            final Dialog markDialog = dialog;
            // The mark dialog comes from createMarkDialog. Only its trophy button is restyled and
            // rewired here, so tapping it closes the mark dialog and opens the trophy prompt (id
            // 42).
            Button trophyButton = (Button) dialog.findViewById(R.id.trophy_button);
            trophyButton.setBackgroundResource(R.drawable.button_mark_trophy);

            trophyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    markDialog.dismiss();
                    showTrophyPhotoWarnDialog();
                }
            });
            break;
        case 7: // geocoding dialog
            dialog = new ForwardGeocodingDialog(this);
            break;
        case 18: // movable marker media dialog
            dialog = new Dialog(this,R.style.DefaultDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_view_media_waypoint);
            dialog.setCanceledOnTouchOutside(true);
            ((Button) dialog.findViewById(R.id.edit_button)).setVisibility(View.GONE);
            // The edit button is hidden both here and in onPrepareDialog, so its listener below,
            // which opens the edit screen, only acts if something makes the button visible again.
            final Dialog mediaDialog = dialog;
            ((Button) dialog.findViewById(R.id.edit_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mediaDialog.dismiss();
                    launchEditPositionDialog();
                }
            });
            ((Button) dialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mediaDialog.dismiss();
                }
            });
            break;
        case 21: // popup info details
            dialog = new Dialog(this,R.style.DefaultDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_popup_info_details);
            ((Button) dialog.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // removeDialog, rather than dismiss, discards the dialog, so the next
                    // showDialog(21) builds it afresh through onCreateDialog.
                    removeDialog(21);
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            break;
        case 22: // popup info menu
            dialog = new Dialog(this,R.style.DefaultDialogTheme);
            final Dialog popupMenuDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_popup_info_menu);
            dialog.setCanceledOnTouchOutside(true);
            ((Button) dialog.findViewById(R.id.show_details_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Points with media open the media dialog (18) and other points open the plain
                    // details dialog (21). Each choice sends an analytics event labelled with the
                    // dialog shown.
                    if (getCurrentPOI().getMedia() != null)
                    {
                        ToolBaseActivity.this.showDialog(18);
                        tracker.send(new HitBuilders.EventBuilder().setLabel("View Media Position Dialog").build());
                    }
                    else
                    {
                        ToolBaseActivity.this.showDialog(21);
                        tracker.send(new HitBuilders.EventBuilder().setLabel("POI Info Dialog").build());
                    }
                    popupMenuDialog.dismiss();
                }
            });
            ((Button) dialog.findViewById(R.id.goto_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PointOfInterest poi = getCurrentPOI();

                    setCurrentWaypointLocation(poi);
                    popupMenuDialog.dismiss();
                }
            });
            ((Button) dialog.findViewById(R.id.edit_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // onMarkerEdit acts on activePoi, not on getCurrentPOI, and does nothing when
                    // activePoi is null.
                    onMarkerEdit(false);
                    popupMenuDialog.dismiss();
                }
            });
            break;
        case 42: // trophy photo prompt
            dialog = new Dialog(this,R.style.DefaultDialogTheme);
            final Dialog trophyWarnDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.trophy_warn);
            dialog.setCanceledOnTouchOutside(true);
            ((Button) dialog.findViewById(R.id.take_photo_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0)
                {
                    trophyWarnDialog.dismiss();
                    // takePhoto(true) marks the capture as a trophy, so the later position prompt
                    // becomes the trophy prompt with request code 43.
                    takePhoto(true);
                }
            });
            ((Button) dialog.findViewById(R.id.learn_more_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    trophyWarnDialog.dismiss();
                    String url = "http://" +  ConfigurationManager.serverUrl.get() + String.format(getString(R.string.url_help_tool), "TrophyRoom", cabelasOnlineArgs());
                    Intent intent = new Intent(ToolBaseActivity.this, ToolHelpActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Always returns true so the menu is shown, whatever the superclass returned.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_HELP:
            String toolName = getToolName();
            // Without a tool name, the general url_help page is used, formatted with only the
            // online arguments.
            String url = (toolName != null) ? "http://" + ConfigurationManager.serverUrl.get() + String.format(getString(R.string.url_help_tool), toolName, cabelasOnlineArgs())
            : "http://" + ConfigurationManager.serverUrl.get() + String.format(getString(R.string.url_help), cabelasOnlineArgs());
            Intent intent = new Intent(this, ToolHelpActivity.class);

            intent.putExtra("url", url);
            startActivity(intent);
            break;
        default:
            // Unknown item ids go to the superclass, whose return value is passed on; the help
            // item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saving the trophy flag lets an activity that is recreated while the camera activity is
        // in front still send the returned photo to the trophy prompt.
        outState.putBoolean("poi-trophyPhoto", currentPhotoisTrophy);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        currentPhotoisTrophy = savedInstanceState.getBoolean("poi-trophyPhoto");
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void cameraClicked(View view)
    {
        // The camera button calls the inherited takeMultiPhotos rather than the single-photo
        // takePhoto below.
        takeMultiPhotos();
    }

    @Override
    public void takePhoto()
    {
        // The no-argument form, used by the quick menu, always captures a non-trophy photo.
        takePhoto(false);
    }

    public void takePhoto(boolean trophyPhoto)
    {
        // Saves the movable marker's state before the camera activity takes the foreground.
        onSaveMovableMarkerState();
        currentPhotoisTrophy = false;

        if (trophyPhoto)
        {
            currentPhotoisTrophy = true;
        }

        // Cleared first so a failed URI creation leaves null, which the check below turns into the
        // media_mount_ext_mem_msg toast.
        photoUri = null;

        try {
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Request code 65 ties the camera result to the take-photo branch of onActivityResult,
        // which uses the photoUri kept here.
        if (photoUri != null)
            MediaManager.takePhoto(this, 65, photoUri);
        else
            Toast.makeText(this, getString(R.string.media_mount_ext_mem_msg), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void takeVideo()
    {
        // Video and audio captures are never trophies, so any flag left by an earlier trophy photo
        // is cleared before the capture starts.
        currentPhotoisTrophy = false;
        super.takeVideo();
    }

    @Override
    public void recordAudio()
    {
        currentPhotoisTrophy = false;
        super.recordAudio();
    }

    /**
     * Adds the trophy point from the prompt's extras, then finishes its UI work through
     * handler.post, because it may run on a worker thread (fish app) or on the UI thread. With
     * postToFacebook set, it clears flag 11 on the recording trip and either shows the setup alert
     * or saves and syncs the trip on a new thread.
     */
    private void dialogAddTrophyPhotoPrompt(final Bundle extras)
    {
        GeodeticCoordinate pt = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
        if (extras.containsKey("extra_alt"))
        {
            // Altitude is set only when the prompt supplied extra_alt, and it is read as a float.
            pt.setAltitude(extras.getFloat("extra_alt"));
        }

        // Stores the point with the trophy subtype, and with flag 1 copied from postToFacebook.
        addCurrentEditablePoi(extras.getString("extra_name"), extras.getString("extra_desc"), pt, true, extras.getBoolean("postToFacebook"));

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();
                if (extras.getBoolean("postToFacebook"))
                {
                    getCabelasApplication().getRecordingTrip().setFlag(11, false);

                    if (!ConfigurationManager.facebookSetup.get())
                    {
                        // request code 46 leads to the settings screen
                        showAlertDialog(46, R.string.title_goto_setting_to_setup_facebook, getString(R.string.action_goto_fb_setup), R.string.yes, R.string.no);
                    }
                    else
                    {
                        final AndroidOnlineTripManager onlineTM = AndroidOnlineTripManager.getInstance();
                        final Trip currentTrip = ToolBaseActivity.this.getOutdoorsApplication().getRecordingTrip();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The trip is saved locally on this worker thread before
                                // saveAndSync, so both the disk and the network work stay off the
                                // UI thread.
                                TripManager.getInstance().saveTrip(currentTrip);

                                CallbackHandler listener = new CallbackHandler()
                                {
                                    @Override
                                    public boolean callbackAction(Object source, String message)
                                    {
                                        // A message of "1" shows the wait toast, "2" shows the
                                        // upload-failed toast, and any other message shows
                                        // nothing; the callback returns true in every case.
                                        if ("1".equals(message))
                                        {
                                            showToast(R.string.sync_notification_wait);
                                        }
                                        else if ("2".equals(message))
                                        {
                                            showToast(R.string.trophy_photo_upload_failed);
                                        }

                                        return true;
                                    }
                                };

                                onlineTM.saveAndSync(currentTrip, listener);
                            }
                        }).start();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Quick menu results carry the chosen action in the type extra. Only result code 2 is
        // acted on, and a missing extra returns early, which also skips the updateViews call at
        // the end.
        if (requestCode == 3) // quick menu
        {
            if (resultCode == 2)
            {
                if (data == null || data.getExtras() == null)
                    return;
                switch (data.getExtras().getInt("type"))
                {
                case 1: // camera
                    takePhoto();
                    break;
                case 2: // video
                    takeVideo();
                    break;
                case 3: // talk
                    recordAudio();
                    break;
                case 4: // mark
                    // poiHadInfo records whether an active point existed before this mark; if not,
                    // a new point at 0,0 becomes active and false is passed on.
                    boolean poiHadInfo = true;
                    if (activePoi == null)
                    {
                        poiHadInfo = false;
                        setActivePoi(new PointOfInterest(0,0), null, null);
                    }
                    markPosition(activePoi, poiHadInfo);
                    break;
                case 5: // track
                    if (getCabelasApplication().isRecording())
                    {
                        pauseTracking();
                        showToast(R.string.paused);
                    }
                    else
                    {
                        // The fish app starts recording after ensureFishTripLifeCycle(true). Other
                        // apps start recording only when ensureActiveTrip returns true, although
                        // updateViews and the recording toast run either way.
                        shouldStartTracking = true;
                        if(isFishApp())
                        {
                            ensureFishTripLifeCycle(true);
                            startTracking();
                        }
                        else
                        {
                            if(ensureActiveTrip(5, R.string.trip_continue_message, R.string.track_continue_message))
                                startTracking();
                        }
                        updateViews();
                        showToast(R.string.recording_track);
                    }
                    break;
                }
            }
        }
        else if (requestCode == 66) // take video
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                Uri fileUri = data.getData();
                // The size is read from the returned URI before the media scanner is asked to
                // index its path.
                int fileSize = MediaManager.getSizeFromUri(this, fileUri);

                MediaManager.scanMedia(this, fileUri.getPath());
                videoRecorded(fileUri.toString(), fileSize);
            }
        }
        else if (requestCode == 65) // take photo
        {
            if (resultCode == Activity.RESULT_OK && photoUri != null){
                // A URI returned in the result replaces the one that was passed to the camera;
                // otherwise the file at photoUri is used.
                if(data!=null && data.getData() != null)
                    photoUri = data.getData();
                int size = MediaManager.getSizeFromUri(this, photoUri);

                MediaManager.scanMedia(this, photoUri.getPath());

                photoTaken(photoUri.toString(), size, false);
                // photoUri is cleared after use, and after a cancel, so a later result with no
                // pending capture fails the photoUri checks and is ignored.
                photoUri = null;
            }
            else if (resultCode == Activity.RESULT_CANCELED && photoUri != null){
                // A cancelled capture hands the prepared URI to cancelPhotoCapture.
                MediaManager.cancelPhotoCapture(this, photoUri);
                photoUri = null;
            }
        }
        else if (requestCode == 19) // waypoint
        {
            if (resultCode == 2)
            {
                if (data == null || data.getExtras() == null)
                    return;

                final Bundle extras = data.getExtras();
                // In the fish app the point is added on a worker thread behind a progress dialog,
                // and the view refresh runs on the UI thread. Other apps add the point at once,
                // without reading extra_alt.
                if(isFishApp())
                {
                    showProgressDialog(R.string.working);
                    //Place in Thread to make POI creation asynchronous.
                    new Thread(){
                        public void run(){
                            GeodeticCoordinate pt = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
                            if(extras.containsKey("extra_alt")){
                                pt.setAltitude(extras.getFloat("extra_alt"));
                            }
                            addCurrentEditablePoi(extras.getString("extra_name"), extras.getString("extra_desc"), pt);
                            cleanActivePoi(false);

                            //Final step, on UI thread
                            runOnUiThread(new Runnable(){
                                public void run(){
                                    dismissProgressDialog();
                                    updateViews();
                                }
                            });
                        }
                    }.start();
                }
                else
                {
                    //Do the POI creation right away
                    addCurrentEditablePoi(extras.getString("extra_name"), extras.getString("extra_desc"),
                            new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long")));
                    cleanActivePoi(false);
                }
            }
        }
        else if (requestCode == 43) // trophy photo
        {
            if (resultCode == 2)
            {
                if (data == null || data.getExtras() == null)
                    return;

                final Bundle extras = data.getExtras();
                if(isFishApp())
                {
                    // The worker thread calls dialogAddTrophyPhotoPrompt, which posts its UI work
                    // back through handler, and then clears the active point.
                    showProgressDialog(R.string.working);
                    //Place in Thread to make POI creation asynchronous.
                    new Thread(){
                        public void run(){
                            dialogAddTrophyPhotoPrompt(extras);
                            cleanActivePoi(false);
                        }
                    }.start();
                }
                else
                {
                    dialogAddTrophyPhotoPrompt(extras);
                }
            }
            // The fish-app thread above clears the active POI itself once the trophy POI is added.
            if (resultCode != 2 || !isFishApp())
                cleanActivePoi(false);
        }
        else if (requestCode == 46) // facebook setup
        {
            if (resultCode == 2)
            {
                // Only result code 2 opens SettingsActivity; any other result closes the alert
                // with no further action.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            // Other request codes, including 17, 58 and 59 started in this class, are left to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs after every branch except the early returns for missing extras.
        updateViews();
    }

    /**
     * Launches the position prompt for a newly captured media POI, or the
     * trophy photo prompt when the current photo is a trophy.
     */
    @Override
    public void launchAddMediaDialogPositionPrompt(PointOfInterest poi, boolean poiHasLocationInfo)
    {
        // The given point becomes activePoi, and every extra below is read from it. It must carry
        // media, because all of the media fields are put in the intent.
        setActivePoi(poi, null, null);

        Intent intent;

        if (currentPhotoisTrophy)
            intent = new Intent(this, AddTrophyPhotoPromptActivity.class);
        else
            intent = new Intent(this, DialogTypedPositionPrompt.class);

        intent.putExtra("extra_name", activePoi.getName());
        intent.putExtra("extra_desc", activePoi.getDescription());
        // Coordinates, altitude and precision are sent only when the point has location info. The
        // precision mode is skipped when UNKNOWN, and accuracy is sent only when present.
        if (poiHasLocationInfo)
        {
            intent.putExtra("extra_bool_location_provided", true);
            intent.putExtra("extra_lat", activePoi.getLatitude());
            intent.putExtra("extra_long", activePoi.getLongitude());
            if (activePoi.isAltitudeAvailable())
                intent.putExtra("extra_alt", activePoi.getAltitude());

            PrecisionLocation precLoc = activePoi.getPrecisionLocation();
            if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue())
            {
                intent.putExtra("extra_mode", precLoc.getMode());
                if (precLoc.hasAccuracy())
                    intent.putExtra("extra_accuracy", precLoc.getAccuracy());
            }
        }
        intent.putExtra("extra_has_media", true);
        intent.putExtra("poi-media-size", activePoi.getMedia().getSize());
        intent.putExtra("poi-media-author", activePoi.getMedia().getAuthor());
        intent.putExtra("poi-media-copyright", activePoi.getMedia().getCopyright());
        intent.putExtra("poi-media-content-type", activePoi.getMedia().getContentType());
        intent.putExtra("poi-media-content-ts", activePoi.getMedia().getTimestamp());
        intent.putExtra("poi-media-content-uri", activePoi.getMedia().getFilename());
        intent.putExtra("poi-media-content-mediatype", activePoi.getMedia().getType());

        // The trophy name is set on activePoi after extra_name was put in the intent, so it is put
        // again for the prompt to show.
        if (currentPhotoisTrophy)
        {
            // For example, if the trip's next photo media id is 4, the name is the trophy string
            // followed by " 4"; with no recording trip it ends in " 1".
            Trip trip = getCabelasApplication().getRecordingTrip();
            String s;
            if (trip != null)
                s = getString(R.string.trophy) + " " + trip.getNextMediaId(Media.TYPE_PHOTO, true);
            else
                s = getString(R.string.trophy) + " 1";

            activePoi.setName(s);
            intent.putExtra("extra_name", s);

            // The request code picks the handler: 43 goes to the trophy branch of onActivityResult
            // and 19 goes to the waypoint branch.
            startActivityForResult(intent, 43);
        }
        else
        {
            startActivityForResult(intent, 19);
        }

    }

    protected void showTrophyPhotoWarnDialog()
    {
        // Reached from the mark dialog's trophy button; the analytics event is logged each time
        // the prompt is shown.
        showDialog(42);
        tracker.send(new HitBuilders.EventBuilder().setLabel("Trophy Photo Prompt").build());
    }


    /** Edits the active point, if any (popup menu's edit). */
    public void onMarkerEdit(boolean movable)
    {
        if (activePoi != null)
            launchEditPositionDialog();
    }

    /**
     * Launch the waypoint activity to edit a POI
     */
    protected void launchEditPositionDialog()
    {
        // The edit screen class comes from the application, and its result returns with request
        // code 17. activePoi must be non-null; onMarkerEdit checks this before calling.
        Intent intent = new Intent(this, getCabelasApplication().getPositionDialogClass());

        intent.putExtra("extra_bool_location_provided", true);
        intent.putExtra("extra_lat", activePoi.getLatitude());
        intent.putExtra("extra_long",  activePoi.getLongitude());
        intent.putExtra("extra_name", activePoi.getName());
        intent.putExtra("extra_desc", activePoi.getDescription());
        intent.putExtra("extra_type", activePoi.getSubType());
        intent.putExtra("extra_has_media", activePoi.getMedia() != null);

        PrecisionLocation precLoc = activePoi.getPrecisionLocation();
        if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue())
        {
            intent.putExtra("extra_mode", precLoc.getMode());
            if (precLoc.hasAccuracy())
                intent.putExtra("extra_accuracy", precLoc.getAccuracy());
        }

        startActivityForResult(intent, 17);
    }

    public void addCurrentEditablePoi(String name, String desc, GeodeticCoordinate position, boolean trophyPhoto, boolean postToFacebook)
    {
        // In the fish app the trip life cycle is ensured first, before the recording trip is read
        // below.
        if (isFishApp())
        {
            ensureFishTripLifeCycle(true);
        }
        // Overwrites the name, description, time and coordinates of activePoi, which must be set.
        // Altitude is not taken from position here.
        activePoi.setName(name);
        activePoi.setDescription(desc);

        activePoi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());

        activePoi.setLatitude(position.getLatitude());
        activePoi.setLongitude(position.getLongitude());
        if (trophyPhoto)
        {
            // subtype 8 = trophy, flag 1 = post to Facebook
            activePoi.setSubType(8);
            activePoi.setFlag(1, postToFacebook);
        }
        // A recording trip must exist here. The point gets the trip's next order number and is
        // appended to its points, the media count is raised, and the whole trip is saved before
        // updatedPOIs is called.
        Trip trip = getCabelasApplication().getRecordingTrip();
        activePoi.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
        trip.getPoints().addElement(activePoi);
        trip.incrementMediaCount();
        TripManager.getInstance().saveTrip(trip);
        updatedPOIs();
    }

    public void addCurrentEditablePoi(String name, String desc, GeodeticCoordinate position)
    {
        // Uses UNKNOWN mode and zero accuracy as defaults for the overload below.
        addCurrentEditablePoi(name, desc, position, PrecisionLocation.Mode.UNKNOWN.getIntValue(), 0);
    }

    @Override
    public void addCurrentEditablePoi(String name, String desc, GeodeticCoordinate position, int mode, double accuracy)
    {
        // mode and accuracy are not used, and the point is stored with no trophy subtype and no
        // post flag.
        addCurrentEditablePoi(name, desc, position, false, false);
    }

}
