/*
 * Checks Logic's rules on boards laid out by the tests. start() opens TournamentGame with a fixed
 * seed and then calls initLogic again with a preset board, built from strings whose first row is
 * the bottom. remove() clicks twice, first to mark and then to remove. assertBoard turns the field
 * into a bottom-first string and matches it as a regular expression. Tests that reach game over or
 * use the clock sign in first.
 */
package com.lanrano.multibubbles.trial.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.Session;
import com.lanrano.multibubbles.trial.activities.TournamentGame;
import com.lanrano.multibubbles.trial.engine.logic.Logic;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logic's rules, on boards laid out by the tests. */
@RunWith(RobolectricTestRunner.class)
public class LogicTest {
	private TournamentGame game;
	private Core core;
	private Logic logic;

	@After
	public void end() {
		Session.end();
	}

	/** Plays the type on the rows, bottom first (digits are kinds, '.' is empty), with 3 spheres to refill. */
	private void start(int type, String... rows) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TournamentGame.class)
				.putExtra("mode", type).putExtra("seed", 1500000L).putExtra("stateKey", "test");
		game = Robolectric.buildActivity(TournamentGame.class, intent).setup().get();
		core = GameTest.core(game);
		logic = core.getLogic();
		ArrayList<int[]> preset = new ArrayList<>();
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				// Each digit becomes an ACTION_CHANGE_POS at row * 10 + column. For example, the
				// second row "23.1" sets 10 to 2, 11 to 3 and 13 to 1, and leaves 12 empty.
				if (rows[r].charAt(c) != '.') preset.add(new int[] {Logic.ACTION_CHANGE_POS, r * 10 + c, rows[r].charAt(c) - '0'});
			}
		}
		logic.initLogic(true, core, new ArrayList<>(List.of((long) type, 1500000L)), preset, 10, 14, 4, 3, false);
	}

	private void remove(int pos) throws Exception {
		logic.posClicked(pos, true);
		logic.posClicked(pos, true);
	}

	/** Checks the rows from the bottom; 'x' stands for any new sphere. */
	private void assertBoard(String expected) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < 14; r++) {
			for (int c = 0; c < 10; c++) {
				int kind = core.field[r * 10 + c][0];
				b.append(kind == -1 ? '.' : (char) ('0' + kind));
			}
			b.append('/');
		}
		// Empty cells at a row's end and empty rows at the top are dropped. A bottom row
		// "2313440000" with -1 in its last four cells becomes "231344/".
		String actual = b.toString().replaceAll("\\.+/", "/").replaceAll("/+$", "");
		// '.' is escaped so it means an empty cell inside a row, and 'x' accepts kinds 0 to 4. The
		// actual board is the failure message.
		assertTrue(actual, actual.matches(expected.replace(".", "\\.").replace("x", "[0-4]")));
	}

	@Test
	public void eachModeAfterARemoval() throws Exception {
		// All six types start from the same board, and removing the pair of 0s scores 2. Type 1
		// only shifts the spheres, ending as "231344/...1". Types 2, 3, 5 and 6 also add new
		// spheres, shown as x.
		String[] expected = {"231344/...1", "231344/x..1/x/x", "231344x/...1..x/......x", "231344/1", "231344x/1x/x", "231344x/1x/x"};
		for (int type = 1; type <= 6; type++) {
			start(type, "001344", "23.1");
			remove(0);
			assertBoard(expected[type - 1]);
			assertEquals(2, core.getScore());
		}
	}

	@Test
	public void bonusesAndTheirUndo() throws Exception {
		// Removing the bottom row of five 0s shows "Bonus!" and scores 5. The 1s then reach the
		// bottom, and removing them shows "Bonus! x2 +7", for 5 + 5 + 7 = 17.
		start(1, "00000", "11111", "22");
		remove(0);
		assertEquals("Bonus!", ShadowToast.getTextOfLatestToast());
		remove(0);
		assertEquals("Bonus! x2 +7", ShadowToast.getTextOfLatestToast());
		assertEquals(5 + 5 + 7, core.getScore());

		logic.undo();
		assertBoard("11111/22");
		assertEquals(5, core.getScore());
		// Only one step is undone: after it, canUndo is false. Removing again gives 17 once more.
		assertFalse(logic.canUndo());
		remove(0);
		assertEquals(5 + 5 + 7, core.getScore());
	}

	@Test
	public void rotateAndItsUndo() throws Exception {
		start(1, "0133", "2");
		logic.rotate();
		// Rotating "0133/2" gives "3312/...0". Undo restores it with score 0, and the moves count
		// ends at 2, counting both the rotation and its undo.
		assertBoard("3312/...0");
		assertTrue(game.findViewById(R.id.ButUndo).isEnabled());
		logic.undo();
		assertBoard("0133/2");
		assertEquals(0, core.getScore());
		assertEquals(2, logic.getMovesCount());
	}

	@Test
	public void undoneRotationLeavesTheGameAsItWas() throws Exception {
		// The same game is played twice, the first time with a rotation and an undo before each
		// removal. Equal final fields mean the undone rotation changed nothing that later refills
		// depend on.
		Core[] twins = new Core[2];
		for (int x = 0; x < 2; x++) {
			start(2, "2200", "3311");
			twins[x] = core;
			if (x == 0) {
				logic.rotate();
				logic.undo();
			}
			remove(2);
			if (x == 0) {
				logic.rotate();
				logic.undo();
			}
			remove(GameTest.group(core));
		}
		assertArrayEquals(twins[0].field, twins[1].field);
	}

	@Test
	public void gameOverWhenNoGroupIsLeft() throws Exception {
		// Signing in first makes game over send the results, so the dialog title is
		// network_send_results. Removing "00" from "0012" leaves no pair.
		Session.login("alice@example.com", "alice123");
		start(1, "0012");
		remove(0);
		assertEquals(Logic.GAME_OVER_REASON_STANDARD, logic.getGameOverReason());
		assertEquals(game.getString(R.string.network_send_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static int seconds(TextView time) {
		// The text is "Time " followed by the seconds, so parsing starts at index 5.
		return Integer.parseInt(time.getText().toString().substring(5));
	}

	@Test
	public void timeShifterClock() throws Exception {
		Session.login("alice@example.com", "alice123");
		start(6, "000001", "22");
		TextView time = game.findViewById(R.id.TextTimeValue);
		Session.await(() -> seconds(time) <= 13);
		// Undo is expected to be disabled in the timed type 6.
		assertFalse(game.findViewById(R.id.ButUndo).isEnabled());

		logic.pause();
		// A condition that is always true idles the main looper once, so the clock text is current
		// before it is read.
		Session.await(() -> true);
		int before = seconds(time);
		remove(0);
		// A removal while paused adds 3 seconds to the clock.
		assertEquals("Time " + (before + 3), time.getText().toString());

		logic.resume();
		// onTimerTarget is called until some game-over reason is set, which here must be the time
		// running out, with the clock at 0.
		while (logic.getGameOverReason() == 0) {
			logic.onTimerTarget();
		}
		assertEquals(Logic.GAME_OVER_REASON_TIME, logic.getGameOverReason());
		assertEquals("Time 0", time.getText().toString());
	}
}
