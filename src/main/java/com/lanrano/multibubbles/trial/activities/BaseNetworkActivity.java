package com.lanrano.multibubbles.trial.activities;

import android.content.Intent;
import android.widget.Toast;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.NetworkLobbyMsg;

/**
 * A screen of the online session: it receives the session's network messages while it is in front,
 * and goes back to the login when the connection is lost.
 */
public class BaseNetworkActivity extends BaseActivity {
	public static Network network;
	public static NetworkLobbyMsg networkUser;
	public static String motdTitle;
	public static String motd;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(network != null) network.setBaseActivity(this);
	}
	
	@Override
	public void onNetworkError() {
		backToLogin(R.string.network_error);
	}
	
	@Override
	public void onNetworkClosed() {
		backToLogin(R.string.network_dropped);
	}
	
	private void backToLogin(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		
		if(network != null) network.release();
		network = null;
		networkUser = null;
		
		startActivity(new Intent(this, Online.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
