/*
 * Shows a TWLoginDialog for the "authUrl" extra of the launching intent, then returns to the
 * caller through the activity result: setAuthToken returns RESULT_OK with a "backUrl" extra, and
 * setAuthError returns RESULT_CANCELED.
 */
package com.lanrano.multibubbles.trial.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class TwitterLoginActivity extends Activity {
	private TWLoginDialog twDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Panning keeps the focused input visible when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		Bundle b = getIntent().getExtras();
		String authUrl = b.getString("authUrl");
		twDialog = new TWLoginDialog(this, authUrl);
		setContentView(twDialog);
	}
	
	public void setAuthToken(String backUrl) {
		Intent i = new Intent();
		i.putExtra("backUrl", backUrl);
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void setAuthError() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The null check covers teardown when onCreate did not reach the dialog's construction.
		if (twDialog != null) twDialog.clear();
		super.onDestroy();
	}
}
