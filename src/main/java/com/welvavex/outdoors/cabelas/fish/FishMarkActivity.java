package com.welvavex.outdoors.cabelas.fish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.outdoors.cabelas.R;

/**
 * The fish mark menu (request 3): photo, video, audio, mark or track. Answers result 2 with int
 * extra "type" (1 photo, 2 video, 3 audio, 4 mark, 5 track).
 */
public class FishMarkActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_menu);
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				setResult(2, new Intent().putExtra("type", Integer.parseInt((String) v.getTag())));
				finish();
			}
		};
		for (int id : TrackingBaseActivity.MARK_BUTTONS)
			findViewById(id).setOnClickListener(l);
	}
}
