package com.lanrano.multibubbles.trial.misc;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows Twitter's sign-in page and hands the OAuth callback back to the activity.
 */
public class TWLoginDialog extends FrameLayout {
	private WebView webView;
	
	public TWLoginDialog(final TwitterLoginActivity activity, String authUrl) {
		super(activity);
		
		webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the callback carries the verifier, or "denied" when the user refused
				if(url.contains("oauth_verifier=")) {
					activity.setAuthToken(url);
				} else if(url.contains("denied=")) {
					activity.setAuthError();
				} else {
					return false;
				}
				
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				activity.setAuthError();
			}
		});
		addView(webView);
		
		webView.loadUrl(authUrl);
	}
	
	public void clear() {
		webView.stopLoading();
		webView.destroy();
	}
}
