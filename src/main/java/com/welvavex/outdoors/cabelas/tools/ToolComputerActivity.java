/*
 * Switches between a trip statistics panel and two charts, one for elevation and one for speed,
 * with the left toolbar button. All three fragments are found by tag in onCreate. They refresh
 * together whenever the activity recorder reports an update. A Timer started in onCreate and
 * cancelled in onDestroy writes the time of day into a trip field once a minute and refreshes the
 * statistics. The header title follows whichever panel is showing, and dialog id 44 is built by
 * the statistics fragment.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.fragment.ChartsFragment;
import com.welvavex.mobile.android.fragment.ComputerFragment;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

import java.util.Timer;
import java.util.TimerTask;

public class ToolComputerActivity extends ToolBaseActivity {

	/**
	 * True while the stats panel is visible. leftClicked flips it and sets the button icon and the
	 * two panels' visibility from it.
	 */
	private boolean showingStats = true;
	private View chartsView, statsView;
	private ComputerFragment statsFragment;
	private Timer notifyTimer;
	private ChartsFragment speedChart, elevationChart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stats panel shows first, so the button starts with the charts icon, which is the
		// panel it will switch to.
		leftButton.setImageResource(R.drawable.button_charts);
		rightButton.setVisibility(View.INVISIBLE);
		statsView = findViewById(R.id.stats_layout);
		chartsView = findViewById(R.id.charts_layout);
		statsFragment = (ComputerFragment) getSupportFragmentManager()
				.findFragmentByTag("toolfragment");
		elevationChart = (ChartsFragment) getSupportFragmentManager()
				.findFragmentByTag("heightfragment");
		// Both charts use time on the x axis at first. The elevation chart plots elevation and the
		// speed chart does not.
		elevationChart.showElevation(true);
		elevationChart.showTime(true);
		elevationChart.updateChart();
		ToggleButton toggle = (ToggleButton)findViewById(R.id.height_toggle);
		// A checked toggle sets showTime(false), so the chart drops its time axis and is redrawn.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isInvert) {
				elevationChart.showTime(!isInvert);
				elevationChart.updateChart();
			}
		});
		speedChart = (ChartsFragment) getSupportFragmentManager()
				.findFragmentByTag("speedfragment");
		speedChart.showElevation(false);
		speedChart.showTime(true);
		speedChart.updateChart();
		toggle = (ToggleButton)findViewById(R.id.speed_toggle);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isInvert) {
				speedChart.showTime(!isInvert);
				speedChart.updateChart();
			}
		});
		initNotifyTimer();
	}

	@Override
	protected void onDestroy() {
		stopNotifyTimer();
		super.onDestroy();
	}

	@Override
	protected void registerRecordingListener(ActivityRecorder recorder) {
		// Every recording update refreshes the stats and both charts. The position, lap and GPS
		// callbacks do nothing in this tool.
		recorder.setRecordingListener(new RecordingListener() {

			@Override
			public void recordingUpdate() {
				statsFragment.updateStats();
				elevationChart.updateStats();
				speedChart.updateStats();
			}

			@Override
			public void onNewPosition() {

			}

			@Override
			public void lapUpdate() {

			}

			@Override
			public void gpsFoundUpdate() {

			}

			@Override
			public void gpsLostUpdate() {

			}
		});
	}

	@Override
	protected String getViewTitle() {
		// The null check covers calls that come before onCreate has found the charts layout. In
		// that case the title falls back to the computer title.
		return (chartsView != null && chartsView.isShown()) ? getString(R.string.charts) : getString(R.string.computer);
	}

	@Override
	protected String getViewNameForGoogleAnalytics() {
		return getViewTitle();
	}

	@Override
	protected String getToolName() {
		return getString(R.string.computer);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.computer_activity;
	}

	@Override
	protected int defaultTrackMode() {
		return 1;
	}

	@Override
	public void leftClicked(View sender) {
		showingStats = !showingStats;
		leftButton.setImageResource(showingStats ? R.drawable.button_charts
				: R.drawable.button_stats);
		// The visibility must change before getViewTitle runs below, because the title reads
		// whether the charts view is shown.
		chartsView.setVisibility(showingStats ? View.GONE : View.VISIBLE);
		statsView.setVisibility(showingStats ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.header_view))
				.setText(getViewTitle());
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case 44:
				ComputerFragment computer = (ComputerFragment) getSupportFragmentManager()
						.findFragmentByTag("toolfragment");
				// The statistics fragment builds the choices dialog itself. The fragment is looked
				// up again here by the same tag.
				dlg = computer.showChoices();
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	private void initNotifyTimer() {
		// Cancels any earlier timer first, so calling this twice does not leave two timers
		// running.
		if (notifyTimer != null)
			notifyTimer.cancel();
		notifyTimer = new Timer();
		// The first run happens at once, and later runs come every 60000 ms, which is one minute.
		notifyTimer.schedule(new NotifyTask(), 0, 60000);
	}

	private void stopNotifyTimer() {
		if (notifyTimer != null)
			notifyTimer.cancel();
	}

	/**
	 * Runs on the Timer's own background thread, not on the UI thread.
	 */
	class NotifyTask extends TimerTask {

		public void run() {
			// update clock in fields
			TripFieldManager.getFieldById(27).setValue(DateTime.getTimeOfDay(false));
			statsFragment.updateStats();
		}
	}
}
