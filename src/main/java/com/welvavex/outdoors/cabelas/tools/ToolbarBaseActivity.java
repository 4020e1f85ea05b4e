package com.welvavex.outdoors.cabelas.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvavex.outdoors.cabelas.R;

/**
 * This adds the functionality for a toolbar with 3 buttons at the
 * bottom to the basic tool activity. In most cases
 * {@link ToolbarBaseActivity#addToolbarButtons()} should be 
 * over-ridden and the buttons configured to the views content.
 * 
 */
public abstract class ToolbarBaseActivity extends ToolBaseActivity {

    protected LinearLayout toolbar;
    
    /**
     * The layout must contain R.id.main_toolbar and the button ids passed to configureButton.
     */
    protected int baseLayout() {
        return R.layout.tool_bar_base;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate inflates the layout first, so findViewById works below.
        // addToolbarButtons runs before any subclass onCreate code after its super call.
        super.onCreate(savedInstanceState);
        //layout has been inflated already, now set the LinearLayout
        toolbar = (LinearLayout) findViewById(R.id.main_toolbar);
        addToolbarButtons();        
    }
    
    /**
     * Any button that is to be visible on the toolbar must 
     * be configured by calling {@link #configureButton(int, int)}
     * It is possible to configure color and title as well by using 
     * {@link #configureButton(int, int, int)}
     */
    protected void addToolbarButtons() {        
    }
    
    /**
     * Called when button is pushed. By default nothing happens. 
     * Subclasses must override to receive notification.
     * @param sender button pushed
     */
    protected void button1Clicked(View sender) {}
    
    /**
     * Called when button 2 is pushed. By default nothing happens. 
     * Subclasses must override to receive notification.
     * @param sender button pushed
     */
    protected void button2Clicked(View sender) {}
    
    /**
     * Called when button 3 is pushed. By default nothing happens. 
     * Subclasses must override to receive notification.
     * @param sender button pushed
     */
    protected void button3Clicked(View sender) {}

    /**
     * Called when button 4 is pushed. By default nothing happens. 
     * Subclasses must override to receive notification.
     * @param sender button pushed
     */
    protected void button4Clicked(View sender) {}
    
    /**
     * Called when button 5 is pushed. By default nothing happens. 
     * Subclasses must override to receive notification.
     * @param sender button pushed
     */
    protected void button5Clicked(View sender) {}
    
    /**
     * Configure a tool bar button and make it visible
     * @param buttonId The id of the button to configure.
     * @param drawableId The background drawable resource of the 
     *          button, ignored unless positive.
     * @param labelId The string resource of the button label, 
     *          ignored unless positive.
     * @return the configured button
     */
    protected Button configureButton(int buttonId, int drawableId, int labelId) {
        Button button = (Button)findViewById(buttonId);
        // Only positive ids are applied; -1 or 0 keeps what the layout defines.
        if(drawableId > 0) {
            button.setBackgroundResource(drawableId);
        }
        if(labelId > 0) {
            button.setText(labelId);
        }
        // Buttons never passed here keep whatever visibility the layout gives them.
        button.setVisibility(View.VISIBLE);
        return button;
    }
    
    /**
     * The two-argument form always uses the button_contact background.
     */
    protected Button configureButton(int buttonId, int labelId) {
        return configureButton(buttonId, R.drawable.button_contact, labelId);
    }
}
