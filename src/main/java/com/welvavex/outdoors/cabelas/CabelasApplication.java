/*
 * Application base for the outdoors app, extending OutdoorsApplication with the branded pieces:
 * server host choice, activity classes, map marker icons, help and support links, Facebook id and
 * URL arguments. onCreate builds a settings table that ties preference keys to their
 * ConfigurationManager entries. initAppUrl rewrites the stored server URL to the test or
 * production host. Several methods read ConfigurationManager.serverUrl, so the host chosen there
 * decides where help links point and which Facebook id is returned. Concrete subclasses must
 * supply the main, trip review and map pack region select activity classes.
 */
package com.welvavex.outdoors.cabelas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.cabelas.dialogs.DialogCreateTrip;
import com.welvavex.outdoors.cabelas.dialogs.DialogTypedPositionPrompt;
import com.welvavex.outdoors.cabelas.tools.ToolHelpActivity;
import com.welvavex.outdoors.cabelas.tools.ToolMessageViewActivity;
import com.welvavex.outdoors.cabelas.widgets.CabelasSplashActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.util.Hashtable;

/**
 * Extend this class if you want an Application object but want to 
 * perform some initialization work first.
 */
public abstract class CabelasApplication extends OutdoorsApplication {
	
	public boolean bloodInfoShown = false;
	
	public static final String GOOGLE_PURCHASE_ID_ELITE = "reconeliteannual";
	
	@Override
	public void onCreate()
	{		
		super.onCreate();
		// Replaces any earlier table with a fresh one keyed by preference key; Hashtable.put
		// throws NullPointerException if any of these ConfigurationManager values is null.
		settings = new Hashtable();
		
		settings.put("youtube_accnts", ConfigurationManager.selectedYouTubeAccnt);
        settings.put("facebook_checkbox", ConfigurationManager.facebookSetup);
        settings.put("position_format", ConfigurationManager.locationFormat);
        settings.put("gps_datum_format", ConfigurationManager.datum);
        settings.put("arrival_radius_edit", ConfigurationManager.arrivalRadius);
        settings.put("update_distance_edit", ConfigurationManager.updateDistance);
        settings.put("cache_maps_checkbox", ConfigurationManager.Maps.cachingEnabled);
        settings.put("maps_cache_size_edit", ConfigurationManager.Maps.mapCacheSize);
        settings.put("sound_checkbox", ConfigurationManager.sound);
        settings.put("media_deletion_checkbox", ConfigurationManager.deleteMediaOnTripDelete);
        settings.put("unit_system", ConfigurationManager.unitSystem);
        settings.put("magnetic_checkbox", ConfigurationManager.useMagneticCompass);

	}
	
	@Override
	protected void initAppUrl() {
		//note: both parts of url need to be available since code switches between the two.
		ConfigurationManager.SERVER_PRODUCTION = "www.outdoorapp.example";
		ConfigurationManager.SERVER_TEST =  "vdev2.outdoorapp.example";
		if (ConfigurationManager.serverUrl.get().indexOf("outdoorapp") == -1)
		{
			if ((ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0) ||
			         (ConfigurationManager.serverUrl.get().indexOf("vdev2") >= 0) )
			{
					ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_TEST);
					
					
			}
			else
			{
				ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_PRODUCTION);
				
			}
		}
		Debug.debugWrite("serverUrl to use = " + ConfigurationManager.serverUrl.get() );	
	}
	
	private Typeface titleFont;
	
	@Override
	public Typeface getTitleFont()
    {
        // Loaded once from the assets fonts folder, with the file name taken from a string
        // resource, then reused on later calls.
        if(titleFont == null)
        {
            titleFont = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.title_font));
        }

        return titleFont;
    }
	

	@Override
	public abstract Class getMainActivityClass();
	@Override
	public abstract Class getTripReviewActivityClass();
	@Override
	public abstract Class  getMapPackRegionSelectClass();
	
	@Override
	public Class getSplashActivityClass() {return CabelasSplashActivity.class;}
	public Class getMarkActivityClass() {return null;}
	@Override
	public Class getMessageViewActivityClass() {return ToolMessageViewActivity.class;}
	@Override
	public Class getLoginActivityClass() {return HuntFishLoginActivity.class;}
	@Override
	public Class getPositionDialogClass() {return DialogTypedPositionPrompt.class;}
	@Override
	public Class getDialogCreateTripClass() {return DialogCreateTrip.class;}
	
	/**
	 * The subtype is never read: the media type name alone picks the icon, and any other or null
	 * className gets the waypoint marker.
	 */
	public int getMarkerResourceIdByPoiSubtype(int subtype, String className)
    {
    	if (Media.TYPE_VIDEO.equals(className)) return R.drawable.marker_video;
    	else if (Media.TYPE_AUDIO.equals(className)) return R.drawable.marker_audio;
    	else if (Media.TYPE_PHOTO.equals(className)) return R.drawable.marker_photo;
    		
        return R.drawable.marker_waypoint;
    }
	
	/**
	 * Enables the lake contour and public land overlays when product 104 is purchased.
	 */
	@Override
	public void productPurchased(int purchaseProductId) {
		 // Only id 104 has an effect: both overlay preferences are set to true, and commit writes
		 // them synchronously. Every other id is ignored.
		 if (purchaseProductId == 104) {
			 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		     final SharedPreferences.Editor prefEditor = prefs.edit();
			 prefEditor.putBoolean(getString(R.string.pref_overlay_lake_contours), true);
			 prefEditor.putBoolean(getString(R.string.pref_overlay_public_land), true);
			 prefEditor.commit();
		 }
	}
	
	@Override
	public Intent getMapPackHelpIntent() {
		final String toolName = getString(R.string.tool_map_cache).replace(" ", "");
		final String helpURL = "http://" + ConfigurationManager.serverUrl.get() + String.format(getString(R.string.url_help_tool), toolName, cabelasOnlineArgs());
		final Intent intent = new Intent(this, ToolHelpActivity.class);
    	intent.putExtra("url", helpURL);
    	return intent;
	}
	
	@Override
	public void sendUserToSunsetLearningPage(Context con) {
    	Intent webIt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.outdoorapp.example/knowledgebase/topics/119181"));
    	con.startActivity(webIt);
    }
	
	@Override
	public String getFacebookAppId() {
		// Any server host containing vdev, including the test host set in initAppUrl, yields the
		// test id.
		return ConfigurationManager.serverUrl.get().indexOf("vdev") == -1 ? "FACEBOOK_APP_ID_PRODUCTION" : "FACEBOOK_APP_ID_TEST";
	}
	
	/** Builds URL arguments from the device and, when known, the last fast-fix position. */
	public String cabelasOnlineArgs() {
		String deviceId = Application.getPlatformProvider().getDeviceId();
		// A null id becomes empty, so the formatted arguments never contain the text null.
		deviceId = deviceId == null ? "" : deviceId;
		String arg = String.format(getString(R.string.url_cabelas_args),
        		Application.getPlatformProvider().getManufacturerName(),
        		Application.getPlatformProvider().getDeviceName(), deviceId);
        
		// The cast requires the active location manager to be an AndroidLocationManager; any other
		// type throws ClassCastException.
		final GeodeticCoordinate fastFix = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).getFastFixPosition();
		String posArg = "";
		// Without a fast fix, only the device arguments are returned.
		if (fastFix != null) {
			posArg =String.format(getString(R.string.url_cabelas_position), fastFix.getLatitude(), fastFix.getLongitude());
		}
		return arg + posArg;
	}
	
	@Override
	public String getUserIdentification() {
		// The email wins when it is non-empty; otherwise the username is used.
		return !ConfigurationManager.userEmail.isEmpty() ? ConfigurationManager.userEmail.get() : ConfigurationManager.username.get();
	}
}
