package com.lanrano.multibubbles.trial.misc;

import android.app.Activity;
import android.content.Intent;

import com.lanrano.multibubbles.trial.R;

/**
 * Shares the player's results through the apps that the device offers.
 */
public class Social {
	private Activity activity;
	
	public Social(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Shares a ranked place: mode is 1-based, as in game_modes.
	 */
	public void hasOnline(int mode, int place, int score) {
		String[] gameModes = activity.getResources().getStringArray(R.array.game_modes);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.label_social_share_score, gameModes[mode - 1], place, score));
		
		activity.startActivity(Intent.createChooser(i, activity.getString(R.string.label_share)));
	}
}
