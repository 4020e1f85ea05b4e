/*
 * Shows a compass rose with the device heading and, when a target is set, the target's bearing and
 * distance. The compass and location callbacks registered in onResume and removed in onPause all
 * lead to update. update reads the last fast fix, computes the magnetic declination there, and
 * redraws the text and the rose. Headings are kept in true degrees, and the magnetic offset is
 * subtracted only for the displayed numbers.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Compass rose with the heading (true or magnetic north) and the bearing and distance to the
 * navigation target.
 */
public class CompassFragment extends Fragment implements AndroidCompassHelper.CompassListener, LocationListener {

	/**
	 * False by default, so numbers show against magnetic north until selectedTrue runs.
	 */
	private boolean trueNorth;
	private PointOfInterest target;
	private RoseView rose;
	private TextView headingView, navView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_compass, container, false);
		headingView = (TextView) view.findViewById(R.id.compass_heading);
		navView = (TextView) view.findViewById(R.id.compass_nav);
		rose = new RoseView(getActivity());
		((FrameLayout) view.findViewById(R.id.compass_rose)).addView(rose);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AndroidCompassHelper.getInstance().start(getActivity());
		AndroidCompassHelper.getInstance().addCompassListener(this);
		LocationManager.addListener(this);
		// Fills the views at once instead of waiting for the first callback.
		update();
	}

	@Override
	public void onPause() {
		AndroidCompassHelper.getInstance().removeCompassListener(this);
		LocationManager.removeListener(this);
		super.onPause();
	}

	public void setNavLocation(PointOfInterest target) {
		this.target = target;
		update();
	}

	public void clearNavInfo() {
		target = null;
		update();
	}

	/**
	 * The View parameter matches the signature of a layout click handler and is not read.
	 */
	public void selectedTrue(View sender) {
		trueNorth = true;
		update();
	}

	public void selectedMN(View sender) {
		trueNorth = false;
		update();
	}

	public void compassUpdated() {
		update();
	}

	public void compassInterference() {
		headingView.setText(R.string.dlg_compass_interference);
	}

	public void positionChanged(GpsFixData position) {
		// Location updates are posted to the rose's thread because update touches views.
		rose.post(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	public void gpsStatusChange(int status, long nextAvailability) {
	}

	private void update() {
		// Calls before onCreateView find no views and are ignored.
		if (rose == null)
			return;
		GpsFixData here = LocationManager.getActiveLocationManager().getFastFixPosition();
		// Magnetic declination at the last fix; 0 without one.
		float declination = here == null ? 0 : new GeomagneticField((float) here.getLatitude(),
				(float) here.getLongitude(), here.getAltitude(), System.currentTimeMillis()).getDeclination();
		// The helper's heading is treated as magnetic and made true by adding the declination,
		// e.g. 100° with a declination of +10° gives 110°.
		float headingTrue = AndroidCompassHelper.getInstance().getHeading() + declination;
		// For the magnetic display the declination is subtracted again; for true north nothing is
		// subtracted.
		float offset = trueNorth ? 0 : declination;
		headingView.setText(Math.round(norm(headingTrue - offset)) + "\u00b0 " + getString(trueNorth ? R.string.compass_menu_true : R.string.compass_menu_mn));
		rose.heading = headingTrue;
		// NaN means no bearing line; it is set only when both a target and a fix exist.
		rose.bearing = Float.NaN;
		String text = "";
		if (target != null) {
			text = target.getName() != null ? target.getName() : "";
			if (here != null) {
				float bearing = (float) here.bearingTo(target);
				double dist = here.distanceTo(target);
				UnitFormatter units = new UnitFormatter();
				// Values under 1000 use the length format and larger ones the distance format.
				text += "\n" + Math.round(norm(bearing - offset)) + "\u00b0  "
						+ (dist < 1000 ? units.getLengthValue(dist) : units.getDistanceValue(dist));
				// The rose gets the true bearing, which it draws on top of the heading rotation.
				rose.bearing = bearing;
			}
		}
		navView.setText(text);
		rose.invalidate();
	}

	private static float norm(float deg) {
		// Java's % keeps the sign of the dividend, so adding 360 and taking the remainder again
		// maps any value into [0, 360). For example, -30 gives 330 and 370 gives 10.
		return (deg % 360 + 360) % 360;
	}

	/** The rose turned so that north points north; the target bearing as a line. */
	private static class RoseView extends View {
		float heading;
		float bearing = Float.NaN;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		RoseView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(0xFFFFFFFF);
			canvas.drawCircle(cx, cy, r, paint);
			canvas.save();
			// Rotating by minus the heading keeps the needle on north as the device turns; a
			// heading of 90 turns the drawing 90° counterclockwise, so N points left.
			canvas.rotate(-heading, cx, cy);
			paint.setColor(0xFFFF0000);
			canvas.drawLine(cx, cy, cx, cy - r, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(r / 5);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("N", cx, cy - r * 0.6f, paint);
			if (!Float.isNaN(bearing)) {
				// Added to the heading rotation, so the line sits at the target's bearing measured
				// from north.
				canvas.rotate(bearing, cx, cy);
				paint.setColor(0xFF00FF00);
				paint.setStrokeWidth(6);
				canvas.drawLine(cx, cy, cx, cy - r * 0.8f, paint);
			}
			// Undoes both rotations, matching the save above.
			canvas.restore();
		}
	}
}
