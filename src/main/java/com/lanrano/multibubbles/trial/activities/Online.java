/*
 * Signs the player in and hands the session to the lobby. A tap shows a progress dialog and opens
 * a login connection through Network. Once that connection comes up, the version, the device code,
 * and the e-mail and password as UTF-8 bytes are sent. A NetworkLobbyMsg answer moves the
 * connection and the user into BaseNetworkActivity's static fields and opens OnlineMain. A status
 * number, an error or a closed connection releases the connection and tells why.
 */
package com.lanrano.multibubbles.trial.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.NetworkLobbyMsg;

import java.nio.charset.StandardCharsets;

/**
 * The start: signs in with e-mail and password and opens the online lobby.
 */
public class Online extends BaseActivity {
	private static final int VERSION = 1;
	private static final int USER_DEVICE = 1;
	/**
	 * Status of an answer that is not a NetworkLobbyMsg; any other status is shown as a wrong
	 * e-mail or password.
	 */
	private static final int STATUS_INVALID_VERSION = 2;
	
	/**
	 * Null before the first tap, after the handover to the lobby, and after stop() releases it.
	 */
	private Network network;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online);
		
		butSetListener(new int[] {R.id.ButLogin});
	}
	
	public void onClick(View v) {
		playSound(R.raw.blip);
		showAlertView(R.string.network_connecting, getString(R.string.network_send_login), true, 0, 0, 0, R.drawable.icon_connecting);
		
		network = new Network();
		network.connectToGateway(this, Network.CONN_TYPE_LOGIN);
	}
	
	public void onNetworkConnected() {
		// The fields are read when the connection comes up, not at the tap.
		network.sendLoginData(VERSION, USER_DEVICE, getFieldBytes(R.id.Email), getFieldBytes(R.id.Password));
	}
	
	public void onNetworkCustomMsg(Object obj, int op) {
		hideAlertView();
		
		if(obj instanceof NetworkLobbyMsg) {
			NetworkLobbyMsg user = (NetworkLobbyMsg)obj;
			
			// the session now belongs to the lobby's screens
			BaseNetworkActivity.network = network;
			BaseNetworkActivity.networkUser = user;
			BaseNetworkActivity.motdTitle = user.motdTitle;
			BaseNetworkActivity.motd = user.motd;
			// Clearing the field keeps stop() from releasing the connection the lobby now uses.
			network = null;
			
			loadActivity(OnlineMain.class);
		} else {
			// Status 2 shows the invalid version text; 1 or any other number shows the
			// e-mail/password text.
			stop((Integer)obj == STATUS_INVALID_VERSION ? R.string.form_invalid_version : R.string.form_invalid_email_pass);
		}
	}
	
	public void onNetworkError() {
		stop(R.string.network_error);
	}
	
	public void onNetworkClosed() {
		stop(R.string.network_dropped);
	}
	
	/**
	 * Ends a login that did not get through and tells why.
	 */
	private void stop(int message) {
		// After the first release this is null, so a later error or close shows no second dialog.
		if(network != null) {
			network.release();
			network = null;
			
			showAlertView(R.string.act_title_online, getString(message), false, android.R.string.ok, 0, 0, R.drawable.icon_exclamation_small);
		}
	}
	
	private byte[] getFieldBytes(int id) {
		return ((EditText)findViewById(id)).getText().toString().getBytes(StandardCharsets.UTF_8);
	}
}
