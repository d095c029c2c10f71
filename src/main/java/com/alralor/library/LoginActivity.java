package com.alralor.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginActivity extends Activity {

	private WebView webView = null;

	/**
	 * Finish removes the login screen from the back stack.
	 */
	protected void startDownloadList() {
		// Start the fetch activity and close the current one
		Intent intent = new Intent(getApplicationContext(), DownloadListActivity.class);
	    startActivity(intent);
		finish();
	}
	
	/** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SessionCookies accountPrefs = new SessionCookies(getApplicationContext());
        // A signed-in user skips the login page entirely.
        if(accountPrefs.isSignedIn()){
        	startDownloadList();
        }else{
        	setContentView(R.layout.activity_login);

			webView = (WebView) findViewById(R.id.webview);
			// Clear out the old cookies so we can change our credentials
			CookieManager.getInstance().removeAllCookie();

			// Prevents the app from opening a separate browser when login redirects.
			webView.setWebViewClient(new WebViewClient());

			WebSettings mWebSettings = webView.getSettings();
			mWebSettings.setJavaScriptEnabled(true);
			mWebSettings.setDomStorageEnabled(true);
			
			// The page calls onLogin through the name Android; this needs JavaScript enabled
			// above.
			webView.addJavascriptInterface(new JsBridge(), "Android");

			mWebSettings.setUserAgentString("hb_android_app");
			webView.loadUrl("https://www.store.example/account-start");
        }
    }
    
    // Hook for javascript to call into
    class JsBridge {
    	@JavascriptInterface
	    public void onLogin(String emailAddress) {
    		com.google.android.gms.analytics.Tracker t = HBApplication.getInstance().getTracker(HBApplication.TrackerId.APP_TRACKER);
    		// Build and send an Event.
    		com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
    		eventBuilder.setCategory("Login");
    		eventBuilder.setAction("login success");
    		eventBuilder.setLabel(emailAddress);
    		t.send(eventBuilder.build());
    		
    		SessionCookies accountPrefs = new SessionCookies(getApplicationContext());
    		// Extract the session cookie
    		CookieManager cookieManager = CookieManager.getInstance();
    		// The cookies are read after the page reports login, when the session cookie has been
    		// set for the store domain.
    		String mSessionCookie = cookieManager.getCookie("https://www.store.example");
    		
    		accountPrefs.saveWebviewCookies(mSessionCookie);
    		// Kept for the drawer and the log-out event, which read it through getEmail.
    		SessionCookies.prefs.putString("email", emailAddress);
    		
        	startDownloadList();
	    }
    }
}
