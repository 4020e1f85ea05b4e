/*
 * Shows current conditions, a five-day forecast and the report's place name for the user's
 * preferred location, plus a details dialog. Each refresh runs updateWeather on a new background
 * thread. updateWeather hides the day views on the UI thread and asks the weather manager for
 * current weather, forecast and location through three listeners. Each listener posts its result
 * back to the UI thread and rewrites the last-updated line. The refresh button and location
 * changes clear the manager's results before fetching. currentWeather is set by the
 * current-weather listener and read when dialog id 8 is prepared, which renders it as HTML.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.widgets.ForecastView;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * Activity to lookup and view weather and forecast data
 */
public class ToolWeatherActivity extends ToolBaseActivity {

    /**
     * Forecast view holding 5 day forecast weather
     */
    private ForecastView forecastView;
    /**
     * current weather
     */
    private CurrentWeather currentWeather;

    /*
     * (non-Javadoc)
     * 
     * @see com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#getViewTitle()
     */
    protected String getViewTitle() {
        return getString(R.string.weather);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#getToolName()
     */
    protected String getToolName() {
        return getString(R.string.weather);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#toolViewLayout()
     */
    @Override
    protected int toolViewLayout() {
        return R.layout.tool_weather;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the forecast view
        forecastView = (ForecastView) findViewById(R.id.forecast_view);
        // configure right button
        rightButton.setImageResource(R.drawable.icon_update);
        // The location icon pairs with leftClicked, which calls changeLocation; the update icon
        // pairs with rightClicked, which clears results and refetches.
        leftButton.setImageResource(R.drawable.icon_location);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#onResume()
     */
    public void onResume() {
        super.onResume();
        // Every resume triggers a fetch off the UI thread. Unlike rightClicked and
        // locationChanged, this path does not call clearResults first.
        new Thread(){
            @Override
            public void run() {
                updateWeather();
            }
        }.start();

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#leftClicked(android
     * .view.View)
     */
    public void leftClicked(View sender) {
        changeLocation();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvavex.outdoors.cabelas.tools.ToolBaseActivity#rightClicked(android
     * .view.View)
     */
    public void rightClicked(View sender) {
        Debug.debugWrite("TWA:rightClicked");
        new Thread() {

            public void run() {
                // clearResults and updateWeather run in order on the same worker thread, so the
                // clear finishes before any new request is made.
                getBaseApplication().getWeatherManager().clearResults();
                updateWeather();
            }

        }.start();

    }

    /**
     * Invoked when the user presses the detailed weather link.
     * 
     * @param sender
     *            the view that sent the request
     */
    public void detailClicked(View sender) {
        // Id 8 must match the case in onCreateDialog and onPrepareDialog. Android builds the
        // managed dialog once and calls onPrepareDialog on every show, so the text is rebuilt from
        // the latest currentWeather each time.
        showDialog(8);
        tracker.send(new HitBuilders.EventBuilder().setLabel("Weather Dialog").build());

    }

    /**
     * Clears cached weather results and reloads the weather for the new location.
     */
    protected void locationChanged() {
        // Same sequence as the refresh button: clear the cached results, then fetch again for the
        // newly preferred location.
        new Thread(){
            @Override
            public void run() {
                getBaseApplication().getWeatherManager().clearResults();
                updateWeather();
            }
        }.start();
    }

    /**
     * Called from each success listener's UI runnable, so it can run up to three times per
     * refresh. It must run on the UI thread. It re-shows the day views hidden at the start of
     * updateWeather, even if only the location has arrived. The time uses the default locale's
     * short format, for example "3:45 PM" in a US locale, appended after the lastUpdated string
     * and a space.
     */
    private void updateUpdated() {
        // update last updated text
        TextView lastUpdateTextView = (TextView) findViewById(R.id.weather_last_updated);
        String lastUpdatedString = getString(R.string.lastUpdated) + " ";
        lastUpdatedString += DateFormat.getTimeInstance(DateFormat.SHORT).format(
                getBaseApplication().getWeatherManager().getLastUpdated());

        lastUpdateTextView.setText(lastUpdatedString);
        ((ImageView) findViewById(R.id.dayImgView)).setVisibility(View.VISIBLE);
        findViewById(R.id.day_1).setVisibility(View.VISIBLE);
        findViewById(R.id.day_2).setVisibility(View.VISIBLE);
        findViewById(R.id.day_3).setVisibility(View.VISIBLE);
        findViewById(R.id.day_4).setVisibility(View.VISIBLE);
        findViewById(R.id.day_5).setVisibility(View.VISIBLE);
    }

    /**
     * Runs on a worker thread and only issues requests; results arrive through the listeners
     * below. The clearing runnable is posted before any listener can post, and the UI thread runs
     * posted runnables in order, so the "updating" state is always shown before new data replaces
     * it.
     */
    private void updateWeather() {

        // Clear current data
        runOnUiThread(new Runnable(){
            public void run() {
                ((ImageView) findViewById(R.id.dayImgView)).setVisibility(View.INVISIBLE);
                findViewById(R.id.day_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.day_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.day_3).setVisibility(View.INVISIBLE);
                findViewById(R.id.day_4).setVisibility(View.INVISIBLE);
                findViewById(R.id.day_5).setVisibility(View.INVISIBLE);

                // update last updated text
                TextView lastUpdateTextView = (TextView) findViewById(R.id.weather_last_updated);
                lastUpdateTextView.setText(R.string.updating);
            }
        });

        AndroidWeatherManager weatherManager = getBaseApplication().getWeatherManager();

        // The preferred location decides which manager overloads are used further down: the
        // device's current position or a saved coordinate.
        UserLocation location = getCabelasApplication().getUserLocationManager()
                .getPreferredLocation();
        AndroidWeatherManager.CurrentWeatherListener currentListener = new AndroidWeatherManager.CurrentWeatherListener(){

            @Override
            public void updatedCurrent(CurrentWeather updatedWeather) {
                // Stored before the UI post so currentConditionText can read it later when the
                // details dialog is prepared.
                currentWeather = updatedWeather;

                // update the UI
                runOnUiThread(new Runnable(){
                    public void run() {
                        TextView error = (TextView) findViewById(R.id.error_message);

                        // A successful fetch removes any error left by an earlier failed attempt.
                        if (error.getVisibility() != View.GONE) {
                            error.setVisibility(View.GONE);
                        }
                        forecastView.updateCurrentData(currentWeather);
                        updateUpdated();
                    }

                });
            }

            public void fetchCurrentFailed(int error_message_id) {
                // Only error id 1 shows the connectivity message; any other id is ignored and
                // leaves the screen in its "updating" state.
                if (error_message_id == 1) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            TextView error = (TextView) findViewById(R.id.error_message);

                            if (error.getVisibility() == View.GONE) {
                                error.setVisibility(View.VISIBLE);
                            }
                            error.setText(R.string.error_download_data_please_check_internet);

                        }
                    });

                }
            }
        };

        AndroidWeatherManager.ForecastWeatherListener forecastListener = new AndroidWeatherManager.ForecastWeatherListener(){

            // The forecast Vector goes to the ForecastView unchanged, and this class never reads
            // it.
            public void updatedForecast(Vector weatherForecast) {
                // Show forecast
                runOnUiThread(new Runnable(){
                    public void run() {
                        forecastView.updateForecastData(weatherForecast);
                        updateUpdated();
                    }
                });

            }

            // A forecast or location failure changes nothing. If no other listener succeeds, the
            // day views stay hidden and the "updating" text remains.
            public void fetchForecastFailed(int error_message_id) {

            }

        };

        // get the location of report
        AndroidWeatherManager.WeatherLocationListener weatherLocationListener = new AndroidWeatherManager.WeatherLocationListener(){

            public void updatedLocation(Location currentLocation) {
                // update the view
                runOnUiThread(new Runnable(){
                    public void run() {
                        forecastView.updateLocation(currentLocation);
                        updateUpdated();
                    }
                });
            }

            public void fetchLocationFailed(int error_message_id) {
            }

        };

        // With the current-location option, the no-coordinate overloads are used. Otherwise the
        // saved latitude and longitude are passed to all three requests.
        if (location.isCurrentLocation()) {
            weatherManager.getCurrentWeather(currentListener);
            weatherManager.getForecast(forecastListener);
            weatherManager.getLocation(weatherLocationListener);
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            weatherManager.getCurrentWeather(currentListener, latitude, longitude);
            weatherManager.getForecast(forecastListener, latitude, longitude);
            weatherManager.getLocation(weatherLocationListener, latitude, longitude);
        }
    }

    private String currentConditionTitle() {
        // The pattern gives the abbreviated weekday, full month name, two-digit day and four-digit
        // year, in the default locale, for the device's current date rather than the report's
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("E, MMMM dd, yyyy");
        String dateString = sdf.format(Calendar.getInstance().getTime());
        return dateString;
    }

    /**
     * Builds the HTML shown in the details dialog. Each field is a bold label followed by its
     * value, or the short "unavailable" string when its flag is false. Lines are separated by
     * <br/>. When no weather has arrived yet, only a bold no-weather line is returned.
     */
    private String currentConditionText() {
        AndroidWeatherManager weatherManager = getBaseApplication().getWeatherManager();
        StringBuffer buffer = new StringBuffer(200);
        if (currentWeather != null) {
            String windCondition;
            if (currentWeather.isWindSpeedAvaible()) {
                // The -1 value is checked before formatting, so the dialog shows "0.0" instead of
                // a formatted negative speed. The value has no unit in either case.
                if (currentWeather.getWindSpeed() == -1) {
                    // this will happen when condition describes light winds,
                    // hard to measure
                    windCondition = "0.0";
                } else {
                    UnitFormatter formatter = new UnitFormatter();
                    windCondition = formatter.getSpeedValue(currentWeather.getWindSpeed());
                }
            } else {
                windCondition = getString(R.string.unavailable_short);
            }

            // A non-negative condition id is used directly as an index into
            // R.array.weather_condition, so it must be smaller than that array's length. A
            // negative or unavailable id shows unknown_condition. Humidity is printed with
            // Double.toString, so 65 becomes "65.0 %". The wind direction is added as " from X"
            // only when it is non-null. Pressure gets a literal "mmHg" suffix.
            buffer.append("<b>").append(getString(R.string.conditions)).append("</b>  ")
                    // condition id
                    .append(// Condition Index
                            currentWeather.isConditionIdAvailable() ? currentWeather
                                    .getConditionID() >= 0 ? getResources().getTextArray(
                                    R.array.weather_condition)[currentWeather.getConditionID()]
                                    : getString(R.string.unknown_condition) : getString(R.string.unknown_condition))
                    .append("<br/> ").append("<b>").append(getString(R.string.weather_detail_temp))
                    .append("</b>  ").append(// current temperature

                    currentWeather.isTemperatureAvailable() ? weatherManager
                            .localizedTemperatureString(currentWeather.getTemperature()) : getString(R.string.unavailable_short))
                    .append("<br/> ").append("<b>").append(getString(R.string.weather_detail_index))
                    .append("</b>  ").append(// feels like

                    currentWeather.isHeatIndexAvailable() ? weatherManager.localizedTemperatureString(currentWeather.getHeatIndex()) : getString(R.string.unavailable_short))
                    .append("<br/>").append("<b>").append(getString(R.string.weather_detail_hum))
                    .append("</b>  ").append(// Humidity
                            currentWeather.isHumidityAvailable() ? Double.toString(currentWeather.getHumidity())
                                    + " %" : getString(R.string.unavailable_short)).append("<br/>")
                    .append("<b>").append(getString(R.string.weather_detail_dew)).append("</b>  ")
                    .append(// Dew Point
                            currentWeather.isDewPointAvailable() ? weatherManager.localizedTemperatureString(currentWeather.getDewPoint()) : getString(R.string.unavailable_short))
                    .append("<br/>").append("<b>").append(getString(R.string.weather_detail_wind))
                    .append("</b>  ").append(windCondition).append(
                            currentWeather.getWindDirection() != null ? (" from " + currentWeather
                                    .getWindDirection()) : "").append("<br/>").append("<b>")
                    .append(getString(R.string.weather_detail_chill)).append("</b>  ").append(
                            // Wind Chill
                            currentWeather.isWindChillAvailable() ? weatherManager
                                    .localizedTemperatureString(currentWeather.getWindChill())
                                    : getString(R.string.unavailable_short)).append("<br/>")
                    .append("<b>").append(getString(R.string.barometric_pressure)).append("</b>  ")
                    .append(// barometer

                    currentWeather.isBarometricPressureAvailable() ? currentWeather.getBarometricPressure()
                            + "mmHg" : getString(R.string.unavailable_short)).append("<br/>")
                    .append("");
        } else {
            // This branch runs when the dialog is opened before the first successful
            // current-weather result.
            buffer.append("<b>").append(getString(R.string.no_weather)).append("</b>")
                    .append("<br/>").append("");
        }

        return buffer.toString();
    }

    /**
     * Creates the weather details dialog.
     * 
     * @param id
     *            the dialog id
     * @return the created dialog
     */
    public Dialog onCreateDialog(int id) {
        // Id 8 builds a titleless dialog from dialog_weather_details with an OK button that
        // dismisses it. Its text is filled later in onPrepareDialog. Any other id goes to the
        // superclass.
        Dialog prompt;
        switch (id) {
        case 8:
            prompt = new Dialog(this, R.style.DefaultDialogTheme);
            // prompt is assigned in two branches, so it cannot be captured by the listener below;
            // this final copy is captured instead.
            final Dialog dialog = prompt;
            prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
            prompt.setContentView(R.layout.dialog_weather_details);
            Button okbutton = (Button) prompt.findViewById(R.id.ok_button);
            okbutton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            break;

        default:
            prompt = super.onCreateDialog(id);
            break;
        }
        return prompt;
    }

    /**
     * Fills the weather details dialog with the current conditions.
     * 
     * @param id
     *            the dialog id
     * @param dialog
     *            the dialog to prepare
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 8:

            ((TextView) dialog.findViewById(R.id.titleText)).setText(currentConditionTitle());

            // Html.fromHtml turns the <b> tags and <br/> breaks from currentConditionText into
            // bold spans and line breaks for the TextView.
            Spanned condText = Html.fromHtml(currentConditionText());
            ((TextView) dialog.findViewById(R.id.currentConditionText)).setText(condText);
            break;
        default:
            break;

        }

    }

}
