/*
 * Splash screen built on the shared SplashActivity; when the base class asks it to update its
 * content view, it sets the app-name text to the title font held by the application.
 */
package com.welvavex.outdoors.cabelas.widgets;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.welvavex.mobile.android.SplashActivity;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.R;

/**
 * Splash screen that applies the application's title font to the app name
 * 
 */
public class CabelasSplashActivity extends SplashActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    protected void updateContentView() {
        TextView appNameView = (TextView) findViewById(R.id.appNameText);
        // The cast requires the running Application to be a CabelasApplication.
        Typeface font = ((CabelasApplication) getApplication()).getTitleFont();
        appNameView.setTypeface(font);
    }
}
