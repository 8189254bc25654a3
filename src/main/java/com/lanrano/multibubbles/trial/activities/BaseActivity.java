package com.lanrano.multibubbles.trial.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.Social;

import java.util.HashMap;

/**
 * The base of every screen: the network's messages, dialogs, sounds and the saved game state.
 */
public class BaseActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private AlertDialog alertView;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	
	/**
	 * Receives the messages that Network sends from its connection threads.
	 */
	public Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case Network.MSG_CONNECTED:
					onNetworkConnected();
					break;
					
				case Network.MSG_ERROR:
					onNetworkError();
					break;
					
				case Network.MSG_CLOSED:
					onNetworkClosed();
					break;
					
				case Network.MSG_CUSTOM:
					onNetworkCustomMsg(msg.obj, msg.arg1);
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// a sound is loaded when first asked for, and played once it is ready
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				pool.play(sampleId, 1, 1, 0, 0, 1);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		hideAlertView();
		if(soundPool != null) soundPool.release();
		super.onDestroy();
	}
	
	/**
	 * Runs only Activity's onCreate, for a screen that closes before it is built.
	 */
	protected void callOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onNetworkConnected() {
	}
	
	public void onNetworkError() {
	}
	
	public void onNetworkClosed() {
	}
	
	public void onNetworkCustomMsg(Object obj, int op) {
	}
	
	public void onClick(View v) {
	}
	
	public void onClick(DialogInterface dialog, int which) {
	}
	
	public void onCancel(DialogInterface dialog) {
	}
	
	protected void butSetListener(int[] buttons) {
		for(int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
	}
	
	protected void showAlertView(int title, String message, boolean progress, int positive, int negative, int neutral, int icon) {
		showAlertView(getString(title), message, progress, positive, negative, neutral, icon);
	}
	
	/**
	 * Shows a dialog in place of the current one. Buttons given as 0 are left out; a progress
	 * dialog can't be cancelled and waits for hideAlertView().
	 */
	protected void showAlertView(String title, String message, boolean progress, int positive, int negative, int neutral, int icon) {
		hideAlertView();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(icon);
		builder.setCancelable(!progress);
		builder.setOnCancelListener(this);
		
		if(progress) builder.setView(new ProgressBar(this));
		if(positive != 0) builder.setPositiveButton(positive, this);
		if(negative != 0) builder.setNegativeButton(negative, this);
		if(neutral != 0) builder.setNeutralButton(neutral, this);
		
		alertView = builder.show();
	}
	
	protected void hideAlertView() {
		if(alertView != null) {
			alertView.dismiss();
			alertView = null;
		}
	}
	
	public void playSound(int res) {
		Integer id = sounds.get(res);
		
		if(id == null) {
			sounds.put(res, soundPool.load(this, res, 1));
		} else {
			soundPool.play(id, 1, 1, 0, 0, 1);
		}
	}
	
	protected void loadActivity(Class<?> cls) {
		loadActivity(cls, null);
	}
	
	protected void loadActivity(Class<?> cls, Bundle b) {
		Intent i = new Intent(this, cls);
		
		if(b != null) i.putExtras(b);
		
		startActivity(i);
	}
	
	protected Social getSocial() {
		return new Social(this);
	}
	
	/**
	 * The name of the preferences that hold this screen's unfinished game.
	 */
	protected String getStateKey() {
		return "state";
	}
	
	protected void clearState() {
		getSharedPreferences(getStateKey(), MODE_PRIVATE).edit().clear().commit();
	}
	
	protected float getScreenDensity() {
		return getResources().getDisplayMetrics().density;
	}
}
