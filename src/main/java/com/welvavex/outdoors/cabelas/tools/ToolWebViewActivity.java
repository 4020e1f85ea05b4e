package com.welvavex.outdoors.cabelas.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.R;

/**
 * Show website in WebView from URL. Uses a base tool activity for the title bar and then loads a WebView inside for display.
 * A toolbar of buttons {@link ToolbarBaseActivity} is included for back, forward and contact 
 * icon.
 *
 */
public abstract class ToolWebViewActivity extends ToolbarBaseActivity {

    protected WebView webView;
    
    private Button backButton;
    private Button forwardButton;
    private Button contactUsButton;
    
    /**
     * Returns null; subclasses supply their own name if needed.
     */
    protected String getToolName() { return null; }
    
    protected int toolViewLayout() {
        return R.layout.tool_webview;
    }
    
    /**
     * Back button clicked. Action to go back in web view history.
     */
    @Override
    public void button1Clicked(View sender) {
        webView.goBack();
        updateButtonStates();        
    }

    /**
     * Forward button clicked. Action to go forward in web view history.
     */
    @Override
    public void button2Clicked(View sender) {
        webView.goForward();
        updateButtonStates();
    }

    /**
     * Contact us button pushed. Metadata is collected to make support easier and user friendly.
     */
    @Override
    public void button3Clicked(View sender) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mailURL = getString(R.string.supportmailto);
        // %0A is an encoded newline. Three blank lines leave room for the user's message above the
        // device details.
        mailURL += "%0A%0A%0A";
        //only log user name if user logged in
        if(getLoginManager().isUserLoggedIn()) {
            // The account email is included only for a logged-in user.
            mailURL += "%0AUser Name: " + ConfigurationManager.userEmail.get();
        }
        mailURL += "%0AVersion: " + Application.getInstance().getVersion();
        mailURL += "%0AManufacturer: " + Application.getPlatformProvider().getManufacturerName();
        mailURL += "%0AModel: " + Application.getPlatformProvider().getDeviceName();
        mailURL += "%0AFirmware: " + Application.getPlatformProvider().getProperty("firmware");
        intent.setData(Uri.parse(mailURL));
        startActivity(intent);
    }

    /**
     * Configures the back, forward and contact us buttons.
     *{@link ToolWebViewActivity#updateButtonStates()}
     */
    protected void addToolbarButtons() {
        // A label id of -1 means no text; only the background is set.
        backButton = configureButton(R.id.button1, R.drawable.button_backward, -1);
        forwardButton = configureButton(R.id.button2, R.drawable.button_forward, -1);
        contactUsButton = configureButton(R.id.button3, R.drawable.button_default, R.string.contact_us);
    }
    
    /**
     * Update the enabled state of back and forward button based on if page has loaded.
     */
    protected void updateButtonStates() {
        // Called after each navigation and page finish so the buttons follow the history. webView
        // must already be set, so this cannot be used from addToolbarButtons, which runs before
        // webView is assigned.
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When extras exist, only the "url" key is used and getUrltoShow is skipped. Extras
        // without that key give null, and the activity finishes.
        String url = null;
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            url = extra.getString("url");
        } else {
            url = getUrltoShow();
        }
        
        Debug.debugWrite("TWVA url ="+url);     
        if(url != null) {
            webView = (WebView)findViewById(R.id.web_view);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //Loads a new URL in our WebView instead of routing to the default web browser
                    view.loadUrl(url);
                    //Update back and forward button states
                    updateButtonStates();
                    // true: the page was loaded above, so the web view must not load it again
                    return true;
                }
                // Refreshes the buttons once the page is loaded; the earlier refresh runs before
                // the new page enters history.
                public void onPageFinished(WebView view, String url) {
                    updateButtonStates();
                }
            });
            
            webView.loadUrl(url);
            // Nothing has loaded yet, so both history buttons start disabled.
            updateButtonStates();
        } else {
            //no URL passed in so there is nothing to show
            finish();
        }
    }
    
    /**
     * Get URL to be displayed. This method must be overriden in subclasses if a URL is not set using
     * the "url" key in the extras bundle.
     *
     * @return url to be displayed
     */
    protected String getUrltoShow() {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu.
        return false;
    }
}
