/*
 * Fills an inflated weather layout with current conditions and up to five daily forecasts. After
 * inflation, onFinishInflate loads the condition names, day names and high/low labels, so the
 * update methods should only run after inflation. A condition ID is used both as the image level
 * of the icon and as the index into the condition names. Temperatures are formatted by the weather
 * manager taken from the application.
 */
package com.welvavex.outdoors.cabelas.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.CabelasView;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;

import java.util.Vector;

/**
 * View for Forecast
 * 
 */
public class ForecastView extends com.welvavex.outdoors.cabelas.CabelasView {

    /**
     * Condition names indexed by condition ID; static, so it is loaded on the first inflation and
     * shared by every later instance.
     */
    private static String[] conditionMap;

    /**
     * Day names indexed by the forecast's day-of-week ID; loaded once and shared like
     * conditionMap.
     */
    private static String[] days;

    private String highText;

    private String lowText;

    public ForecastView(Context context) {
        super(context);
    }

    public ForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The static arrays are loaded only while null, so they keep the resources of the first
     * context that loaded them, while the high/low labels are reloaded for each instance.
     */
    private void setupData(Context context) {
        if (conditionMap == null) {
            conditionMap = context.getResources().getStringArray(R.array.weather_condition);
        }
        if (days == null) {
            days = context.getResources().getStringArray(R.array.day_of_the_week);
        }
        highText = context.getString(R.string.weather_high);
        lowText = context.getString(R.string.weather_low);
    }

    /**
     * Update views with the current weather
     */
    public void updateCurrentData(CurrentWeather currentCond) {
        updateConditions(currentCond);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Labels and arrays must be loaded before any update method reads them.
        setupData(getContext());
        setupViews();
    }

    private void setupViews() {
    }

    /**
     * Update views
     */
    public void updateLocation(Location location) {
        // A null location leaves the previous text in place.
        if (location != null) {
            ((TextView) findViewById(R.id.locationText)).setText(location.getDisplayString());
        }
    }

    /**
     * Update views
     */
    public void updateConditions(CurrentWeather currentCond) {
        // A null argument leaves every view unchanged.
        if (currentCond != null) {
            AndroidWeatherManager weatherManager = ((CabelasApplication) getBaseActivity().getApplication())
                    .getWeatherManager();

            // An ID of -1 marks unknown conditions; only the condition text changes, so the icon
            // and temperature keep their previous values.
            if (currentCond.getConditionID() == -1) {
                ((TextView) findViewById(R.id.currentConditionText))
                        .setText(R.string.unknown_condition);
            } else {
                ((ImageView) findViewById(R.id.dayImgView)).setImageLevel(currentCond
                        .getConditionID());

                ((TextView) findViewById(R.id.currentConditionText))
                        .setText(conditionMap[currentCond.getConditionID()]);

                // Clearing to an empty string keeps an older temperature from staying on screen.
                if (currentCond.isTemperatureAvailable()) {
                    ((TextView) findViewById(R.id.currentTempText)).setText(weatherManager
                            .localizedTemperatureString(currentCond.getTemperature()));
                } else {
                    ((TextView) findViewById(R.id.currentTempText)).setText("");
                }
            }
        }
    }

    private void updateForecastEntry(AndroidWeatherManager weatherManager,
            LinearLayout forecastView, WeatherForecast forecast) {

        ((TextView) forecastView.findViewById(R.id.dayText))
                .setText(days[(forecast.getDayOfWeekID())]);
        // The same ID picks the icon's drawable level and the conditionMap entry.
        int conditionId = forecast.getConditionID();
        ((ImageView) forecastView.findViewById(R.id.dayImgView)).setImageLevel(conditionId);
        ((TextView) forecastView.findViewById(R.id.conditionText))
                .setText(conditionMap[conditionId]);

        ((TextView) forecastView.findViewById(R.id.dayHighText)).setText(highText + " "
                + weatherManager.localizedTemperatureString((forecast.getHigh())));

        ((TextView) forecastView.findViewById(R.id.dayLowText)).setText(lowText + " "
                + weatherManager.localizedTemperatureString((forecast.getLow())));
    }

    /**
     * Update the forecast to be the contents of the passed in Vector
     */
    public void updateForecastData(Vector forecast) {
        AndroidWeatherManager weatherManager = ((CabelasApplication) getBaseActivity()
                .getApplication()).getWeatherManager();

        // Five fixed slots for the forecast days, filled in list order.
        int dayLayouts[] = new int[] { R.id.day_1, R.id.day_2, R.id.day_3,
                R.id.day_4, R.id.day_5 };



        LinearLayout forecastLayout = (LinearLayout) findViewById(R.id.forecast_oneday);
        // Stops at the smaller of 5 and the list size: with 3 forecasts, day_1 to day_3 are filled
        // and day_4 and day_5 keep old content; with 8, only the first five are shown.
        for (int i = 0; i < dayLayouts.length && i < forecast.size(); i++) {
            // Slots are looked up inside forecast_oneday, not across the whole view.
            LinearLayout dayLayout = (LinearLayout) forecastLayout.findViewById(dayLayouts[i]);
            updateForecastEntry(weatherManager, dayLayout, (WeatherForecast) forecast.get(i));
        }
    }
}
