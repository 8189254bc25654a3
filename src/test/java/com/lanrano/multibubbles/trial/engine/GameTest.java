/*
 * Plays games as the "bob" account from a lobby reached through Session.lobby. Core is the game
 * view; core.field holds one array per position, where [0] is the sphere's kind and -1 means
 * empty. Positions are row * 10 + column, with row 0 at the bottom of a 10 by 14 board. Helpers
 * find a pair of alike neighbours, turn a position into a touch point and start a game from the
 * lobby's Play button. One test plays to game over; the other leaves a game and resumes it from a
 * new lobby.
 */
package com.lanrano.multibubbles.trial.engine;

import static com.lanrano.multibubbles.trial.Session.click;
import static com.lanrano.multibubbles.trial.Session.message;
import static com.lanrano.multibubbles.trial.Session.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.Session;
import com.lanrano.multibubbles.trial.activities.OnlineMain;
import com.lanrano.multibubbles.trial.activities.TournamentGame;
import com.lanrano.multibubbles.trial.engine.logic.Logic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@After
	public void end() {
		Session.end();
	}

	static Core core(TournamentGame game) {
		// The Core view is the first child of GameContainer.
		return (Core) ((ViewGroup) game.findViewById(R.id.GameContainer)).getChildAt(0);
	}

	/** A position whose sphere has a neighbour of its kind, or -1. */
	static int group(Core core) {
		int[][] f = core.field;
		for (int p = 0; p < f.length; p++) {
			// Only the right and upper neighbours are checked, which still covers every adjacent
			// pair. p % 10 < 9 keeps column 9 from looking at the next row's first cell. For p =
			// 23 it compares 24 and 33.
			if (f[p][0] != -1 && (p % 10 < 9 && f[p + 1][0] == f[p][0] || p + 10 < f.length && f[p + 10][0] == f[p][0])) return p;
		}
		return -1;
	}

	static void tap(Core core, int pos) {
		// The cell is the smaller of width / 10 and height / 14, so the whole board fits. y is
		// flipped because row 0 is at the bottom. For pos 23 this gives x = 3.5 cells and y = (13
		// - 2 + 0.5) = 11.5 cells.
		float size = Math.min(core.getWidth() / 10f, core.getHeight() / 14f);
		float x = (pos % 10 + 0.5f) * size, y = (13 - pos / 10 + 0.5f) * size;
		core.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		core.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static ActivityController<TournamentGame> newGame(OnlineMain lobby, int modePosition) {
		((Spinner) lobby.findViewById(R.id.SpinnerModes)).setSelection(modePosition);
		lobby.findViewById(R.id.ButPlay).performClick();
		// Session.started waits for the intent and checks its class.
		return Robolectric.buildActivity(TournamentGame.class, started(lobby, TournamentGame.class)).setup();
	}

	@Test
	public void newGamePlayedToTheEnd() throws Exception {
		TournamentGame game = newGame(Session.lobby("bob@example.com", "bob123").get(), 0).get();
		Core core = core(game);
		TextView score = game.findViewById(R.id.TextScoreValue);
		TextView moves = game.findViewById(R.id.TextMovesValue);
		int pos = group(core);
		int kind = core.field[pos][0];
		// The first tap only marks the group, so the kind stays and the score is 0. The second tap
		// on the same position removes it, giving at least 2 points for two spheres.
		tap(core, pos);
		assertEquals(kind, core.field[pos][0]);
		assertEquals(0, core.getScore());
		tap(core, pos);
		assertTrue(core.getScore() >= 2);
		assertEquals("Score " + core.getScore(), score.getText().toString());
		assertEquals("Moves 1", moves.getText().toString());
		assertTrue(game.findViewById(R.id.ButUndo).isEnabled());

		// a tap beside the spheres drops the mark: the next tap marks again
		int empty = 0;
		while (core.field[empty][0] != -1) empty++;
		tap(core, pos = group(core));
		tap(core, empty);
		tap(core, pos);
		assertEquals("Moves 1", moves.getText().toString());

		// Marks and removes through Logic directly until group finds no pair left.
		for (int p; (p = group(core)) != -1; ) {
			core.getLogic().posClicked(p, true);
			core.getLogic().posClicked(p, true);
		}
		assertEquals(Logic.GAME_OVER_REASON_STANDARD, core.getLogic().getGameOverReason());
		String finished = game.getString(R.string.alert_title_game_finished);
		// The finished dialog appears after the results go through the network, so the test waits
		// for it.
		Session.await(() -> finished.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("Score: " + core.getScore(), message());
		// The saved unfinished-game state is expected to be empty once the game is over.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("onlineState", 0).getInt("size", 0));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void leftGameResumesFromTheLobby() throws Exception {
		ActivityController<TournamentGame> left = newGame(Session.lobby("bob@example.com", "bob123").get(), 3);
		Core core = core(left.get());
		Logic logic = core.getLogic();
		for (int x = 0, p; x < 2; x++) {
			// Two removals, then a rotation and its undo, so the saved state holds more than the
			// first board.
			logic.posClicked(p = group(core), true);
			logic.posClicked(p, true);
		}
		logic.rotate();
		logic.undo();
		// clone() on int[][] copies only the outer array, so each row is cloned too, to keep the
		// board as it was before the activity is destroyed.
		int[][] board = core.field.clone();
		for (int x = 0; x < board.length; x++) board[x] = board[x].clone();
		int score = core.getScore();
		// The activity is destroyed without finishing the game, which leaves state for the lobby
		// to offer.
		left.pause().stop().destroy();

		OnlineMain lobby = Robolectric.buildActivity(OnlineMain.class).setup().get();
		assertEquals("Unfinished Shifter game. Do you want to finish it now?", message());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent resume = started(lobby, TournamentGame.class);
		// The mode extra of the resumed game is 0, while the Logic started from spinner position 3
		// has type 4.
		assertEquals(0, resume.getIntExtra("mode", -1));
		Core resumed = core(Robolectric.buildActivity(TournamentGame.class, resume).setup().get());
		assertArrayEquals(board, resumed.field);
		assertEquals(score, resumed.getScore());
		assertEquals(Integer.valueOf(4), Integer.valueOf(resumed.getLogic().getType()));
	}
}
