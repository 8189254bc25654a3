/*
 * Edits the signed-in user's e-mail, password and nickname over the shared session connection.
 * onCreate fills the fields from networkUser, and a tap sends only the values that changed, null
 * for the rest. The NET_OP_PROFILE answer reports a taken e-mail, a taken nickname or success. On
 * success, networkUser takes the non-empty field values so later screens see them.
 */
package com.lanrano.multibubbles.trial.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.engine.network.Network;

import java.nio.charset.StandardCharsets;

/**
 * Changes the e-mail, the password and the nickname of the signed-in user.
 */
public class Profile extends BaseNetworkActivity {
	/**
	 * Any status other than these two counts as success.
	 */
	private static final int STATUS_TAKEN_EMAIL = 1;
	private static final int STATUS_TAKEN_NICKNAME = 2;
	
	private EditText email;
	private EditText nickname;
	private EditText password;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		email = (EditText)findViewById(R.id.Email);
		nickname = (EditText)findViewById(R.id.Nickname);
		password = (EditText)findViewById(R.id.Password);
		
		email.setText(networkUser.email);
		nickname.setText(networkUser.getNickname());
		
		butSetListener(new int[] {R.id.ButUpdate});
	}
	
	public void onClick(View v) {
		playSound(R.raw.blip);
		showAlertView(R.string.network_updating, getString(R.string.message_wait), true, 0, 0, 0, R.drawable.icon_connected);
		
		// The password is compared with "", so any typed password is sent; an unchanged or empty
		// e-mail or nickname goes as null.
		network.sendProfileData(getChange(email, networkUser.email), getChange(password, ""), getChange(nickname, networkUser.getNickname()));
	}
	
	public void onNetworkCustomMsg(Object obj, int op) {
		if(op == Network.NET_OP_PROFILE) {
			int message;
			
			switch((Integer)obj) {
				case STATUS_TAKEN_EMAIL:
					message = R.string.form_taken_email;
					break;
					
				case STATUS_TAKEN_NICKNAME:
					message = R.string.form_taken_nickname;
					break;
					
				default:
					message = R.string.network_updating_desc;
					// A cleared field keeps the old value, matching the null that getChange sent
					// for it.
					if(email.length() > 0) networkUser.email = email.getText().toString();
					if(nickname.length() > 0) networkUser.nickname = nickname.getText().toString();
			}
			
			showAlertView(R.string.menu_profile, getString(message), false, android.R.string.ok, 0, 0, R.drawable.icon_profile);
		}
	}
	
	/**
	 * Returns the field's UTF-8 bytes when the user filled it with something new, else null.
	 */
	private byte[] getChange(EditText field, String old) {
		String text = field.getText().toString();
		
		// With old "Bob": "" gives null, "Bob" gives null, "Bobby" gives its five bytes.
		return (text.equals("") || text.equals(old)) ? null : text.getBytes(StandardCharsets.UTF_8);
	}
}
