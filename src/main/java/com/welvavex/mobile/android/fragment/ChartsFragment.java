/*
 * Draws a line chart of the recording trip. updateChart walks every track's positions, turns each
 * fix into an (x, y) pair in display units, fills the stats line, and hands the points to
 * ChartView, which scales them into its bounds in onDraw. showElevation and showTime only set the
 * mode, so the chart changes at the next updateChart. updateStats posts updateChart to the view's
 * thread.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart of elevation or speed of the recording trip against time (minutes) or distance.
 */
public class ChartsFragment extends Fragment {

	private boolean elevation = true;
	private boolean time = true;
	private ChartView chart;
	private TextView statsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		statsView = new TextView(getActivity());
		layout.addView(statsView);
		chart = new ChartView(getActivity());
		// 150 density-independent pixels, e.g. 450 px at density 3.0; the weight of 1 gives the
		// chart the remaining height.
		chart.setMinimumHeight((int) (150 * getResources().getDisplayMetrics().density));
		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		updateChart();
		return layout;
	}

	public void showElevation(boolean elevation) {
		this.elevation = elevation;
	}

	public void showTime(boolean time) {
		this.time = time;
	}

	/** Recomputes the points from the recording trip and redraws. */
	public void updateChart() {
		// Before onCreateView there is no view to fill, so the call is ignored.
		if (chart == null)
			return;
		UnitFormatter units = new UnitFormatter();
		List<float[]> points = new ArrayList<float[]>();
		Trip trip = OutdoorsApplication.getInstance().getRecordingTrip();
		double distance = 0;
		// -1 means no start yet. The first position with data sets it, and x then counts minutes
		// from there.
		long start = -1;
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, sum = 0;
		// Without a recording trip the loop runs over an empty list and the no-data text is shown.
		for (Object t : trip != null ? trip.getTracks() : new ArrayList<Object>()) {
			// last is reset for each track, so the gap between tracks adds no distance, while time
			// still runs from the first track's start.
			GpsFixData last = null;
			for (Object p : ((Track) t).getPositions()) {
				GpsPosition pos = (GpsPosition) p;
				if (!pos.hasPositionData())
					continue;
				GpsFixData fix = pos.getGpsFixData();
				if (start < 0)
					start = pos.getTime();
				// Distance accumulates before the altitude check, so a fix without altitude adds
				// no point but still counts toward the distance axis.
				if (last != null)
					distance += last.distanceTo(fix);
				last = fix;
				if (elevation && !fix.isAltitudeAvailable())
					continue;
				float y = (float) (elevation ? units.toShortLength(fix.getAltitude()) : units.toSpeed(fix.getSpeed()));
				// For example, a fix 90,000 ms after start gives x = 1.5 minutes.
				float x = (float) (time ? (pos.getTime() - start) / 60000.0 : units.toLongLength(distance));
				points.add(new float[] { x, y });
				min = Math.min(min, y);
				max = Math.max(max, y);
				sum += y;
			}
		}
		chart.points = points;
		chart.xUnit = time ? getString(R.string.dlg_minutes) : units.getLongLengthUnits();
		chart.yUnit = elevation ? units.getShortLengthUnits() : units.getSpeedUnits();
		if (points.isEmpty())
			statsView.setText(R.string.dlg_no_data);
		else if (elevation)
			statsView.setText(getString(R.string.dlg_elevation_stats, Math.round(min), Math.round(max), chart.yUnit));
		else
			statsView.setText(getString(R.string.dlg_speed_stats, sum / points.size(), max, chart.yUnit));
		// invalidate must run on the UI thread; updateStats posts the update there.
		chart.invalidate();
	}

	/** Called on every recording update, from any thread. */
	public void updateStats() {
		if (chart != null)
			chart.post(new Runnable() {
				public void run() {
					updateChart();
				}
			});
	}

	/** A polyline of the points scaled into the view, with the axis ranges as text. */
	private static class ChartView extends View {
		List<float[]> points = new ArrayList<float[]>();
		String xUnit, yUnit;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context) {
			super(context);
			paint.setTextSize(20);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// pad leaves room on the left and bottom for the axes and labels, in raw pixels.
			int w = getWidth(), h = getHeight(), pad = 30;
			paint.setColor(0xFF808080);
			canvas.drawLine(pad, h - pad, w, h - pad, paint);
			canvas.drawLine(pad, 0, pad, h - pad, paint);
			if (points.isEmpty())
				return;
			// The ranges come from the points themselves, so the x axis starts at the first
			// plotted value, not at 0.
			float minX = points.get(0)[0], maxX = minX, minY = points.get(0)[1], maxY = minY;
			for (float[] p : points) {
				minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
			}
			// The 1e-6 floor avoids dividing by zero when all values are equal. A flat elevation
			// then gives zero offsets and is drawn along the bottom axis.
			float sx = (w - pad) / Math.max(maxX - minX, 1e-6f), sy = (h - 2 * pad) / Math.max(maxY - minY, 1e-6f);
			paint.setColor(0xFF303030);
			canvas.drawText(Math.round(maxY) + " " + yUnit, pad + 4, pad, paint);
			canvas.drawText(Math.round(minY) + "", pad + 4, h - pad - 4, paint);
			canvas.drawText(String.format("%.1f %s", maxX, xUnit), w / 2, h - paint.descent(), paint);
			paint.setColor(0xFF00C0FF);
			paint.setStrokeWidth(3);
			float[] prev = null;
			for (float[] p : points) {
				if (prev != null)
					canvas.drawLine(pad + (prev[0] - minX) * sx, h - pad - (prev[1] - minY) * sy,
							pad + (p[0] - minX) * sx, h - pad - (p[1] - minY) * sy, paint);
				prev = p;
			}
		}
	}
}
