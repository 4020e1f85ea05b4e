/*
 * Shows sunrise and sunset, solar noon, three twilight bands, moonrise and moonset, the current
 * moon phase and the phase changes over the coming days for the user's preferred place and a
 * chosen date. updateLocation sets the observer position, the calendar in the place's time zone,
 * the date-time format and the picker fields, then setupSolarAndLunarViews fills every view from
 * those. The date picker changes only the calendar's date and refills the views. Rise and set
 * results are fractions of a day, and formatTime turns them into clock text using the format's
 * time zone, so updateLocation must run before any formatting. For the device's own position, a
 * reverse geocode later replaces the place name in both headers.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.elsato.AstroLib.AstroDate;
import com.elsato.AstroLib.DarkCal.TimePair;
import com.elsato.AstroLib.Latitude;
import com.elsato.AstroLib.Longitude;
import com.elsato.AstroLib.LunarCalc;
import com.elsato.AstroLib.ObsInfo;
import com.elsato.AstroLib.RiseSet;
import com.elsato.AstroLib.TimeOps;
import com.elsato.Util.MathUtil;
import com.welvavex.mobile.android.astrolib.MoonPhaseView;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ReverseGeocode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class ToolMoonAndSunActivity extends ToolBaseActivity
	{
	// default observer location until the preferred location is known
	private ObsInfo obsInfo = new ObsInfo(new Latitude(33.3), new Longitude(-112.5));

	/**
	 * Kept as fields so the reverse-geocode callback can rewrite the header text after setup.
	 */
	private TextView mLunarDateView;
	private TextView mSolarDateView;

	/**
	 * Short date and time format in the time zone of toolDate; formatTime reads its zone, so it
	 * must be set before any time is formatted.
	 */
	private DateFormat dateFormat;

	@Override
	protected int toolViewLayout()
		{
		return R.layout.tool_moon_and_sun;
		}
	
	@Override
	protected String getViewTitle(){
		return getString(R.string.moon_and_sun);
			
		}


	@Override
	protected String getToolName(){
		return "MoonAndSun";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// setupViews must come first, because updateLocation fills views inside the includes it
		// looks up.
		setupViews();
		updateLocation();

		}

	private View tool_moon_inc;
	private View tool_sun_inc;

	private void setupViews()
		{
		RadioGroup toolTypes = (RadioGroup) findViewById(R.id.toolType);
		toolTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
					{
					// The radio group only swaps which include is visible; both are always filled.
					if( checkedId == R.id.sunButton )makeSunViewVisible();
					else if( checkedId == R.id.moonButton ) makeMoonViewVisible();

					}
			});
		tool_moon_inc = (View) findViewById(R.id.tool_moon_include);
		tool_sun_inc = (View) findViewById(R.id.tool_sun_include);

		// The left button changes the location and the right button opens the date picker, as
		// leftClicked and rightClicked below show.
		leftButton.setImageResource(R.drawable.icon_location);
		rightButton.setImageResource(R.drawable.icon_date);

		}

	@Override
	public void rightClicked(View sender)
		{
		showDialog(DATE_PICK_DIALOG_ID);
		tracker.send(new HitBuilders.EventBuilder().setLabel("Date Picker Dialog").build());
		}

	@Override
	public void leftClicked(View sender)
		{
		changeLocation();
		}

	@Override
	protected void locationChanged()
		{
		updateLocation();
		}

	/**
	 * The date being shown, in the location's time zone. It is replaced by each updateLocation
	 * call, and its date fields are changed by the picker.
	 */
	private Calendar toolDate;

	private void updateLocation()
		{
		TimeZone tmz;
		AndroidLocationManager locManager = (AndroidLocationManager) LocationManager.getActiveLocationManager();
		UserLocation location = getCabelasApplication().getUserLocationManager().getPreferredLocation();

		// For the current location, the last GPS fix and the device's default time zone are used;
		// otherwise, the saved place's coordinates and its named time zone are used.
		if( location.isCurrentLocation() )
			{

			GeodeticCoordinate lastLocation = locManager.getUserLocation();
			obsInfo = new ObsInfo(new Latitude(lastLocation.getLatitude()), new Longitude(lastLocation.getLongitude()));
			toolDate = GregorianCalendar.getInstance();
			}
		else
			{

			// TimeZone.getTimeZone falls back to GMT for a zone name it does not recognise.
			tmz = TimeZone.getTimeZone(location.getTimeZoneName());
			obsInfo = new ObsInfo(new Latitude(location.getLatitude()), new Longitude(location.getLongitude()));
			toolDate = GregorianCalendar.getInstance(tmz, Locale.getDefault());

			}
		dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		dateFormat.setTimeZone(toolDate.getTimeZone());

		/* display current date */
		mYear = toolDate.get(Calendar.YEAR);
		// These fields seed the date picker; the month is zero-based, as in Calendar.
		mMonth = toolDate.get(Calendar.MONTH);
		mDay = toolDate.get(Calendar.DAY_OF_MONTH);
		setupSolarAndLunarViews(toolDate);

		}

	/**
	 * Turns a fraction of a day into clock text. For example, 0.2604 × 1440 = 374.976, which is
	 * truncated to 374 minutes, so 6 h 14 m, shown as "06:14", or "06:14 AM" in the US locale.
	 */
	private String formatTime(double time)
		{
		if( Double.isNaN(time) )
			return "--"; // the event does not happen that day
		int minutes = (int) (24.0 * time * 60.0);
		int hours = minutes / 60;
		minutes = minutes % 60;
		TimeZone tmz = dateFormat.getTimeZone();

		// tmpCal is put on the tool's date, so the daylight check below is made for the chosen date
		// at the computed time.
		Calendar tmpCal = GregorianCalendar.getInstance(Locale.getDefault());
		// Seconds and milliseconds keep the current time's values, but only hours and minutes are
		// printed.
		tmpCal.set(toolDate.get(Calendar.YEAR), toolDate.get(Calendar.MONTH), toolDate.get(Calendar.DAY_OF_MONTH));
		tmpCal.set(Calendar.MINUTE, minutes);
		tmpCal.set(Calendar.HOUR_OF_DAY, hours);

		/* adjust for daylight savings time */
		if( tmz.useDaylightTime() )
			{
			// When the tool's zone is on daylight time at that moment, the DST savings are added.
			// For example, 3,600,000 ms moves 06:14 to 07:14, since the rise and set input uses
			// standard-time midnight.
			if( tmz.inDaylightTime(tmpCal.getTime()) )
				{
				int offset = tmz.getDSTSavings();
				tmpCal.add(Calendar.MILLISECOND, offset);
				}
			}

		// A 24-hour clock is used unless the default locale is exactly US English, which gets a
		// 12-hour clock with AM/PM.
		String timeFormatString = "HH:mm";
		if( Locale.US.equals(Locale.getDefault()) )
			timeFormatString = "hh:mm a";
		// Formats in the default zone, the same zone tmpCal uses, so the hour and minute print as
		// they were set.
		DateFormat timeFormat = new SimpleDateFormat(timeFormatString);

		return timeFormat.format(tmpCal.getTime());
		}

	private static final int DATE_PICK_DIALOG_ID = 10;

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
				// Saved so the picker and toolDate agree on the chosen day.
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				toolDate.set(Calendar.YEAR, mYear);
				toolDate.set(Calendar.MONTH, mMonth);
				toolDate.set(Calendar.DAY_OF_MONTH, mDay);
				// Forces the Calendar to compute its time from the fields just set, before it is
				// cloned and read.
				toolDate.getTimeInMillis();
				setupSolarAndLunarViews(toolDate);

				}
		};

	@Override
	public Dialog onCreateDialog(final int id)
		{
		final Dialog dialog;
		switch( id )
			{
			case DATE_PICK_DIALOG_ID:
				dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				break;
			default:
				// Other dialog ids go to the base class.
				dialog = super.onCreateDialog(id);
			break;
			}
		return dialog;
		}

	/**
	 * Callers pass 0 for the sun header and 2, 3 and 4 with the civil, nautical and astronomical
	 * labels; the moon code below uses 1 directly.
	 */
	private TimePair getRiseSet(int riseOrSetType, Calendar date)
		{
		// Working on a clone keeps the date conversion and offset lookup from changing the
		// caller's calendar.
		Calendar clonedDate = (Calendar) date.clone();
		double julianDate = new AstroDate(clonedDate).jd();
		// The Julian date minus the zone's standard offset (negative west of Greenwich) is local
		// standard midnight in UT; it is truncated to 5 decimal places before the rise/set lookup.
		double solarTime = MathUtil.truncate(-TimeOps.getTotalOffset(clonedDate) + julianDate, 5);
		// first is the rise and second the set, as fractions of a day; formatTime shows NaN as
		// "--".
		return RiseSet.getTimes(riseOrSetType, solarTime, this.obsInfo);
		}

	private void setRiseSet(int layoutId, int labelId, int riseOrSetType, Calendar date)
		{
		// Clones again, so the caller's calendar is never passed on to be changed.
		setRiseSet(layoutId, labelId, getRiseSet(riseOrSetType, (Calendar) date.clone()));
		}

	/**
	 * Fills one row layout: its label, then the rise time and the set time from the pair.
	 */
	private void setRiseSet(int layoutId, int labelId, TimePair times)
		{
		View layout;
		TextView view;

		layout = this.findViewById(layoutId);

		view = (TextView) layout.findViewById(R.id.label_view);
		view.setText(labelId);
		view = (TextView) layout.findViewById(R.id.time_rise_view);
		view.setText(formatTime(times.first));
		view = (TextView) layout.findViewById(R.id.time_set_view);
		view.setText(formatTime(times.second));
		}

	/**
	 * Looks up a place name for the fast-fix position, and on success appends the first result's
	 * locality to both header prefixes. With no fix, no request is made; a failure or empty result
	 * leaves the generic label in place.
	 */
	private void fetchCurrentLocation(final String solarLocationString, final String lunarLocationString)
		{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
			{
				@Override
				public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod)
					{
					// The result touches views, so it is applied on the UI thread.
					runOnUiThread(new Runnable()
						{
							@Override
							public void run()
								{
								// This listener is only given to the ReverseGeocode request below,
								// so the cast matches.
								Vector<Location> results = ((ReverseGeocode) successfulMethod).getResults();
								if( results != null && results.size() > 0 )
									{
									Location location = results.get(0);
									if( mSolarDateView != null )
										mSolarDateView.setText(solarLocationString + location.getLocality());
									if( mLunarDateView != null )
										mLunarDateView.setText(lunarLocationString + location.getLocality());
									}
								}
						});
					}

				@Override
				public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod, final java.lang.Exception exception)
					{
					}
			};
		GeodeticCoordinate loc = LocationManager.getActiveLocationManager().getFastFixPosition();
		if( loc != null )
			{
			ReverseGeocode request = new ReverseGeocode(listener, loc.getLatitude(), loc.getLongitude());
			request.execute(true);
			}

		}

	private void setupSolarAndLunarViews(Calendar date)
		{
		TextView nameView;
		UserLocation location = getCabelasApplication().getUserLocationManager().getPreferredLocation();
		String locationString;
		if( location.isCurrentLocation() )
			locationString = getString(R.string.current_location);
		else
			locationString = location.getName();
		// Header text is the formatted date and time, then "@", then the place name.
		// fetchCurrentLocation reuses this prefix.
		String solarLocationString = dateFormat.format(date.getTime()) + "@";
		mSolarDateView = (TextView) tool_sun_inc.findViewById(R.id.date_view);
		mSolarDateView.setText(solarLocationString + locationString);

		// Type 0 gives the sun's rise and set for the header and for the noon estimate.
		TimePair riseSet = getRiseSet(0, date);

		nameView = (TextView) tool_sun_inc.findViewById(R.id.rise_view);
		nameView.setText(formatTime(riseSet.first));

		nameView = (TextView) tool_sun_inc.findViewById(R.id.set_view);
		nameView.setText(formatTime(riseSet.second));

		View layout = this.findViewById(R.id.noon);

		TextView view = (TextView) layout.findViewById(R.id.label_view);
		view.setText(R.string.solar_noon);
		// Midpoint of rise and set; for example, rise 0.25 and set 0.75 gives 0.25 + 0.25 = 0.5,
		// shown as 12:00. If either value is NaN, noon is NaN and shows "--".
		double noon = Math.abs(riseSet.second - riseSet.first) / 2 + riseSet.first;
		view = (TextView) layout.findViewById(R.id.time_rise_view);
		view.setText(formatTime(noon));

		// Each twilight row is an include with the same inner view ids, so setRiseSet finds them
		// inside its own layout.
		setRiseSet(R.id.civil, R.string.solar_civil, 2, date);
		setRiseSet(R.id.nautical, R.string.solar_nautical, 3, date);
		setRiseSet(R.id.astronomical, R.string.solar_astronomical, 4, date);

		MoonPhaseView currentPhaseView = (MoonPhaseView) findViewById(R.id.lunar_view);
		// This clone is the base that the phase-change loop below adds days to.
		Calendar cd = (Calendar) date.clone();
		int currentPhase = getPhaseForDate(cd);
		currentPhaseView.setPhaseData(cd, currentPhase);
		// The moon header uses MoonPhaseView's own date text as its prefix, which
		// fetchCurrentLocation also reuses.
		String lunarLocationString = currentPhaseView.getDateString() + "@";
		mLunarDateView = (TextView) tool_moon_inc.findViewById(R.id.date_view);
		mLunarDateView.setText(lunarLocationString + locationString);

		nameView = (TextView) findViewById(R.id.name_view);
		nameView.setText(currentPhaseView.getPhaseName());

		/* create rise/set strings */
		double julianDate = new AstroDate(date).jd();
		// Same conversion as getRiseSet, with type 1 for the moon.
		double lunarTime = MathUtil.truncate(-TimeOps.getTotalOffset((Calendar) date.clone()) + julianDate, 5);
		riseSet = RiseSet.getTimes(1, lunarTime, this.obsInfo);

		nameView = (TextView) tool_moon_inc.findViewById(R.id.rise_view);
		nameView.setText(formatTime(riseSet.first));

		nameView = (TextView) tool_moon_inc.findViewById(R.id.set_view);
		nameView.setText(formatTime(riseSet.second));

		LinearLayout lunarLayout = (LinearLayout) findViewById(R.id.lunar_view_list);
		// Every listed phase adds two children, the entry and its divider, so any list left from
		// an earlier date or location has at least two children and is cleared here.
		if( lunarLayout.getChildCount() > 1 )
			lunarLayout.removeViews(0, lunarLayout.getChildCount());

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Calendar c;
		LinearLayout lunarViewLayout;
		MoonPhaseView lunarView;
		int nextPhase;
		int lastPhase = currentPhase;

		// list each phase change over the next 60 days
		for( int i = 1; i < 60; i++ )
			{
			c = (Calendar) cd.clone();
			c.add(Calendar.DAY_OF_MONTH, i);
			// Recomputes the calendar after add, before it is converted to a Julian date.
			c.getTimeInMillis();

			nextPhase = getPhaseForDate(c);

			// A day is listed only when its phase differs from the day before, so each entry shows
			// the first day of a new phase band.
			if( nextPhase != lastPhase )
				{
				lunarViewLayout = (LinearLayout) inflater.inflate(R.layout.item_lunar, null);

				lunarView = (MoonPhaseView) lunarViewLayout.findViewById(R.id.lunar_view);
				lunarView.setPhaseData(c, nextPhase);
				nameView = (TextView) lunarViewLayout.findViewById(R.id.name_view);
				nameView.setText(lunarView.getPhaseName());

				Debug.debugWrite("nextPhaseDate time=" + c.getTime());

				nameView = (TextView) lunarViewLayout.findViewById(R.id.date_view);
				nameView.setText(lunarView.getDateString());

				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lunarLayout.addView(lunarViewLayout, layoutParams);

				// A 1-pixel divider after each entry.
				ImageView line = new ImageView(this);
				line.setBackgroundColor(getResources().getColor(R.color.DefaultListDivider));
				lunarLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

				lastPhase = nextPhase;

				}
			}

		// Only the device's own position needs a geocoded name; saved places already have one.
		if( location.isCurrentLocation() == true )
			fetchCurrentLocation(solarLocationString, lunarLocationString);

		}

	protected void makeMoonViewVisible()
		{
		// Hides the sun panel and shows the moon panel.
		this.tool_sun_inc.setVisibility(View.GONE);
		this.tool_moon_inc.setVisibility(View.VISIBLE);
		}

	protected void makeSunViewVisible()
		{
		// Hides the moon panel and shows the sun panel.
		this.tool_moon_inc.setVisibility(View.GONE);
		this.tool_sun_inc.setVisibility(View.VISIBLE);
		}

	private int mYear;
	private int mMonth;
	private int mDay;

	/* determine moon's phase based on an incoming Calendar object */
	private int getPhaseForDate(Calendar calendar)
		{
		// Age in days since the last new moon, taken from the Julian date.
		double julianDate = new AstroDate(calendar).jd();
		double moonAge = LunarCalc.ageOfMoonInDays(julianDate);

		// The tests run in order, so each needs only an upper bound. For example, an age of 14.0
		// fails the first four tests and lands in the full band, 12.91963 up to 16.61096.
		int phaseType = MoonPhaseView.PHASE_NEW;
		// Each band is about 3.6913 days wide (5.53699 - 1.84566). The new moon band is half-width
		// at both ends: below 1.84566 and from 27.68493 upward. 8 × 3.6913 ≈ 29.53 days in all.
		if( moonAge < 1.84566 )
			{
			phaseType = MoonPhaseView.PHASE_NEW;
			}
		else if( moonAge < 5.53699 )
			{
			phaseType = MoonPhaseView.PHASE_WAX_CRES;
			}
		else if( moonAge < 9.22831 )
			{
			phaseType = MoonPhaseView.PHASE_Q1;
			}
		else if( moonAge < 12.91963 )
			{
			phaseType = MoonPhaseView.PHASE_WAX_GIB;
			}
		else if( moonAge < 16.61096 )
			{
			phaseType = MoonPhaseView.PHASE_FULL;
			}
		else if( moonAge < 20.30228 )
			{
			phaseType = MoonPhaseView.PHASE_WAN_GIB;
			}
		else if( moonAge < 23.99361 )
			{
			phaseType = MoonPhaseView.PHASE_Q3;
			}
		else if( moonAge < 27.68493 )
			{
			phaseType = MoonPhaseView.PHASE_WAN_CRES;
			}
		else
			{
			// Ages from 27.68493 up to the end of the cycle count as new moon again.
			phaseType = MoonPhaseView.PHASE_NEW;
			}
		return phaseType;
		}
	}
