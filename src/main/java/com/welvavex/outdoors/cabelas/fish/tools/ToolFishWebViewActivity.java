/*
 * Base for screens that show one web page. The address comes from a "url" intent extra, or, when
 * there are no extras, from getUrltoShow on a background thread behind a progress dialog.
 * setupWebView then loads the page, keeps links containing "/appwap/" inside the view and sends
 * other links to an external viewer. It closes the screen when no address was found, and the back
 * key walks the page history before finishing.
 */
package com.welvavex.outdoors.cabelas.fish.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.tools.ToolBaseActivity;

public abstract class ToolFishWebViewActivity extends ToolBaseActivity {

    /**
     * Null until onCreate fills it; written on the background thread and read on the UI thread
     * after runOnUiThread.
     */
    private String url;
    protected WebView webView;

    @Override
    protected int toolViewLayout() { return R.layout.tool_webview; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bun = getIntent().getExtras();

        if ( bun != null )
        {
            // A missing key gives null, which makes setupWebView close the screen.
            url = bun.getString("url");

            setupWebView();
        }
        else
        {
            showProgressDialog(R.string.loading);

            new Thread()
            {
                 public void run()
                 {
                     try
                     {
                         //Get url
                         url = getUrltoShow();
                     }
                     catch(Exception e)
                     {
                         // just get out of here to dismiss the progress dialog
                     }

                     // Runs after either outcome of the try, so the progress dialog is dismissed;
                     // after an exception url stays null and the screen finishes.
                     runOnUiThread(new Runnable()
                     {
                         public void run()
                         {
                             dismissProgressDialog();
                             setupWebView();
                         }
                     });
                 }
            }.start();
        }
    }

    private void setupWebView() {
        Debug.debugWrite("TFWVA url =" + url);
        if ( url != null ){
            webView = (WebView) findViewById(R.id.web_view);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(
                new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // The check ignores case, so "/AppWAP/" also stays in the view; returning
                        // false lets the web view load it.
                        if(url.toLowerCase().contains("/appwap/"))
                        {
                            // nothing, let the web view load it
                            return false;
                        }

                        // some other URL, pass it to a browser
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true; // we handled it
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // not used currently
                    }
                }
            );

            webView.loadUrl(url);
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a held key acts; every key event, back or not, is reported
        // as handled.
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
        {
            if(webView.canGoBack()) {
                webView.goBack();
            }
            else {
                finish();
            }
        }

        // consume all key events
        return true;
    }

    /**
     * Called off the UI thread; returning null or throwing both close the screen.
     */
    protected abstract String getUrltoShow();
}
