/*
 * Runs one tournament game in a Core view and keeps it across pauses. onCreate builds the starting
 * list, either {mode, seed} from the extras or the longs saved under stateKey, and passes it to
 * Core.init. onResume starts Logic the first time and resumes it afterwards; onPause pauses it and
 * saves Logic's state unless the game is over. Core reports score, moves, time, bonuses and the
 * end of the game back here. At the end, the saved game is cleared and the result sent, and the
 * server's NET_OP_SAVE_TOURNAMENT answer opens a score dialog whose button or cancel closes the
 * screen.
 */
package com.lanrano.multibubbles.trial.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.engine.Core;
import com.lanrano.multibubbles.trial.engine.logic.Logic;
import com.lanrano.multibubbles.trial.engine.network.Network;

import java.util.ArrayList;

/**
 * One tournament game: a new one from the lobby, the replay of a ranked one, or the unfinished
 * one saved under the stateKey extra (when gameId, seed and mode are 0).
 */
public class TournamentGame extends BaseNetworkActivity {
	private Core core;
	private Logic logic;
	/**
	 * Name of the preferences file of this game; getStateKey() returns it, so clearState() wipes
	 * this file.
	 */
	private String stateKey;
	/**
	 * Tells the first onResume, which starts Logic, from later ones, which resume it.
	 */
	private boolean started = false;
	/**
	 * Once set, onPause no longer saves, so a finished or unloadable game is not written back
	 * after clearState().
	 */
	private boolean gameOver = false;
	
	private TextView scoreValue;
	private TextView movesValue;
	private TextView timeValue;
	private View undo;
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		
		Bundle extras = getIntent().getExtras();
		stateKey = extras.getString("stateKey");
		float progressTotal = extras.getFloat("progressTotal");
		
		scoreValue = (TextView)findViewById(R.id.TextScoreValue);
		movesValue = (TextView)findViewById(R.id.TextMovesValue);
		timeValue = (TextView)findViewById(R.id.TextTimeValue);
		undo = findViewById(R.id.ButUndo);
		progress = (ProgressBar)findViewById(R.id.GameProgress);
		
		// the score is shown against the ranked score of the replayed game
		if(progressTotal > 0) {
			// The float is truncated; a ranked score of 25 gives a bar of 25 that showScore fills
			// with the current score.
			progress.setMax((int)progressTotal);
			progress.setVisibility(View.VISIBLE);
		}
		
		ArrayList<Long> state = new ArrayList<Long>();
		
		// Mode 0 loads a saved game: "size" holds the count and "s0".."s{size-1}" the values, e.g.
		// size 2, s0 4, s1 1500000 gives [4, 1500000].
		if(extras.getInt("mode") == 0) {
			SharedPreferences pref = getSharedPreferences(stateKey, MODE_PRIVATE);
			// With nothing saved, size is 0 and the list stays empty.
			int size = pref.getInt("size", 0);
			
			for(int x = 0; x < size; x++) {
				state.add(pref.getLong("s" + x, 0));
			}
		} else {
			// A new game or a replay starts from two values: mode, then seed.
			state.add((long)extras.getInt("mode"));
			state.add(extras.getLong("seed"));
		}
		
		core = new Core(this);
		logic = core.getLogic();
		((ViewGroup)findViewById(R.id.GameContainer)).addView(core);
		
		butSetListener(new int[] {R.id.ButUndo, R.id.ButRotate});
		
		try {
			core.init(state);
		} catch (Exception e) {
			// a saved state that can't be replayed is dropped
			gameOver = true;
			// Clears the file named by stateKey through getStateKey().
			clearState();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(started) {
			logic.resume();
		} else {
			started = true;
			logic.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Logic is paused before its state is read, so the saved list matches the paused game.
		logic.pause();
		
		if(!gameOver) {
			ArrayList<Long> state = logic.getState();
			SharedPreferences.Editor editor = getSharedPreferences(stateKey, MODE_PRIVATE).edit();
			
			// The count goes first so onCreate knows how many "s" keys to read; keys past a
			// shorter new size stay but are never read.
			editor.putInt("size", state.size());
			for(int x = 0; x < state.size(); x++) {
				editor.putLong("s" + x, state.get(x));
			}
			
			editor.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		logic.release();
		super.onDestroy();
	}
	
	/**
	 * Points BaseActivity's clearState() at this game's file instead of "state".
	 */
	protected String getStateKey() {
		return stateKey;
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ButUndo:
				logic.undo();
				break;
				
			case R.id.ButRotate:
				logic.rotate();
				break;
		}
	}
	
	/// Core's reports
	
	public void showScore(int score) {
		scoreValue.setText(getString(R.string.inter_score, score));
		// Set even when the bar is hidden.
		progress.setProgress(score);
	}
	
	public void showMoves(int moves, boolean canUndo) {
		movesValue.setText(getString(R.string.inter_moves, moves));
		undo.setEnabled(canUndo);
	}
	
	public void showTime(int time) {
		timeValue.setText(getString(R.string.inter_time, time));
	}
	
	public void showBonus(int type, int points, int count) {
		String text = getString(R.string.label_score_bonus);
		
		// Only BONUS_TYPE_2 adds its figures: count 3 and points 40 append " x3 +40".
		if(type == Logic.BONUS_TYPE_2) {
			text += " x" + count + " +" + points;
		}
		
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * No move is left, or the time ran out: the result is sent and the saved game dropped.
	 */
	public void onGameOver() {
		// Set before anything else so a pause while the result is sent does not save again.
		gameOver = true;
		clearState();
		
		showAlertView(R.string.network_send_results, getString(R.string.message_wait), true, 0, 0, 0, R.drawable.icon_connected);
		// Goes over the session connection held in BaseNetworkActivity.network.
		network.sendTournamentResults(logic.getState(), logic.getSeed());
	}
	
	public void onNetworkCustomMsg(Object obj, int op) {
		if(op == Network.NET_OP_SAVE_TOURNAMENT) {
			// The dialog has only a negative "close" button; both it and cancelling reach the
			// finish() calls below.
			showAlertView(R.string.alert_title_game_finished, getString(R.string.label_score) + ": " + core.getScore(), false, 0, R.string.but_close, 0, R.drawable.icon_trophy);
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}
	
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
