/*
 * Shows one guide page full screen in a WebView with zoom controls. The URL is the intent's data
 * string, or the English asset when the intent carries none, and it is loaded after a short delay
 * on each resume.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;

public class QuickguideActivity extends Activity {
	
	WebView webView = null;
	String defaultUrl = null;
	String targetUrl = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_view);
        
        webView = (WebView) findViewById(R.id.web_view);
        defaultUrl = "file:///android_asset/guide_en.htm";
        webView.getSettings().setBuiltInZoomControls(true);
        // An intent without data opens defaultUrl.
        targetUrl = getIntent().getDataString();
        if (targetUrl == null) {
        	targetUrl = defaultUrl;
        }
        
    }

	@Override
    protected void onResume() {
    	super.onResume();
    	// Loading 100 ms after every onResume, rather than in onCreate, means that coming back to
    	// the screen reloads targetUrl.
    	handler.postDelayed(new Runnable() {
			public void run() {
		        webView.loadUrl(targetUrl);
			}	        
		}, 100); 
	 }
	    
	Handler handler = new Handler() {
	};

	
}
