/*
 * Opens the Twitter sign-in screen with an authorization URL and drives its WebViewClient by hand.
 * open() builds a new activity each time, checks that the WebView loaded the URL and returns the
 * client. The tests then check how a callback URL, a refusal and a load error end the screen.
 */
package com.lanrano.multibubbles.trial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrano.multibubbles.trial.misc.TwitterLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
	private static final String AUTH = "https://api.twitter.com/oauth/authorize?oauth_token=t1";

	private TwitterLoginActivity activity;
	private WebView page;

	private WebViewClient open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterLoginActivity.class).putExtra("authUrl", AUTH);
		activity = Robolectric.buildActivity(TwitterLoginActivity.class, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The WebView is expected as the first child of the first child of the content view; a
		// change in the screen's layout breaks this lookup.
		page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(AUTH, shadowOf(page).getLastLoadedUrl());
		return shadowOf(page).getWebViewClient();
	}

	@Test
	public void callbackReturnsTheUrl() {
		String back = "http://callback.example/tw?oauth_token=t1&oauth_verifier=v2";
		// A callback carrying an oauth_verifier ends with RESULT_OK and hands the whole URL back
		// as "backUrl".
		open().shouldOverrideUrlLoading(page, back);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(back, shadowOf(activity).getResultIntent().getStringExtra("backUrl"));
	}

	@Test
	public void refusalAndLoadErrorCancel() {
		// A callback with "denied" cancels and finishes the screen.
		open().shouldOverrideUrlLoading(page, "http://callback.example/tw?denied=t1");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(true, activity.isFinishing());
		// A fresh screen is opened, since the first one is already finishing.
		open().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", AUTH);
		assertEquals(true, activity.isFinishing());
	}
}
