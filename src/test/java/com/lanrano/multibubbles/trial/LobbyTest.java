/*
 * Robolectric tests of the online lobby. Session.lobby(email, password) gives a controller whose
 * get() is the signed-in OnlineMain. Session.peer gives a Recorder whose network acts as a second
 * user and whose next() returns what that user received. await waits for a condition, and started
 * checks which activity a screen launched. The tests cover the message of the day and a saved
 * unfinished game, creating games, ranking pages with replay and sharing, the chat, a dropped
 * connection and the profile menu.
 */
package com.lanrano.multibubbles.trial;

import static com.lanrano.multibubbles.trial.Session.await;
import static com.lanrano.multibubbles.trial.Session.click;
import static com.lanrano.multibubbles.trial.Session.dialog;
import static com.lanrano.multibubbles.trial.Session.message;
import static com.lanrano.multibubbles.trial.Session.started;
import static com.lanrano.multibubbles.trial.Session.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanrano.multibubbles.trial.Session.Recorder;
import com.lanrano.multibubbles.trial.activities.BaseNetworkActivity;
import com.lanrano.multibubbles.trial.activities.Online;
import com.lanrano.multibubbles.trial.activities.OnlineMain;
import com.lanrano.multibubbles.trial.activities.Profile;
import com.lanrano.multibubbles.trial.activities.TournamentGame;
import com.lanrano.multibubbles.trial.misc.TagData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	@After
	public void end() {
		// Runs after every test, passed or failed, so each test's session is ended.
		Session.end();
	}

	@Test
	public void withoutSessionItFinishes() {
		// With no session set up, OnlineMain must already be finishing once setup() returns.
		assertTrue(Robolectric.buildActivity(OnlineMain.class).setup().get().isFinishing());
	}

	@Test
	public void messageOfTheDayThenUnfinishedGame() throws Exception {
		SharedPreferences state = RuntimeEnvironment.getApplication().getSharedPreferences("onlineState", 0);
		// closed with its button, then with back
		for (int x = 0; x < 2; x++) {
			// Same layout TournamentGame reads; re-seeded each round because the first round's
			// answer clears it.
			state.edit().putInt("size", 2).putLong("s0", 4).putLong("s1", 1500000).commit();
			Session.lobby("bob@example.com", "bob123");
			assertEquals("Welcome, Bob", shadowOf(dialog()).getTitle().toString());
			// The title is shown once, so the static field is empty while its dialog is up.
			assertNull(BaseNetworkActivity.motdTitle);

			if (x == 0) {
				click(DialogInterface.BUTTON_NEGATIVE);
			} else {
				dialog().cancel();
				// Runs the queued cancel callback so the next dialog exists before it is read.
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Unfinished Shifter game. Do you want to finish it now?", message());
			click(DialogInterface.BUTTON_NEGATIVE);
			// Declining the unfinished game clears its saved state.
			assertEquals(0, state.getInt("size", 0));
			// Ended inside the loop so the second round signs in afresh.
			Session.end();
		}
	}

	@Test
	public void playCreatesTheChosenGame() throws Exception {
		OnlineMain lobby = Session.lobby("bob@example.com", "bob123").get();
		((Spinner) lobby.findViewById(R.id.SpinnerModes)).setSelection(2);
		lobby.findViewById(R.id.ButPlay).performClick();
		Intent game = started(lobby, TournamentGame.class);
		// Modes are 1-based: spinner position 2 gives mode 3.
		assertEquals(3, game.getIntExtra("mode", 0));
		// A created game comes with a positive seed and game id.
		assertTrue(game.getLongExtra("seed", 0) > 0 && game.getLongExtra("gameId", 0) > 0);

		// the choice is restored, and the trial creates games of the first type only
		OnlineMain again = Robolectric.buildActivity(OnlineMain.class).setup().get();
		// A newly built lobby restores the last chosen mode position.
		assertEquals(2, ((Spinner) again.findViewById(R.id.SpinnerModes)).getSelectedItemPosition());
		((Spinner) again.findViewById(R.id.SpinnerTypes)).setSelection(1);
		again.findViewById(R.id.ButPlay).performClick();
		assertEquals(again.getString(R.string.network_trial_tournament), message());
		// Waits and drains the looper so a late game start would show up before the check.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Carol saves results in the mode scored 1..count; returns the seed of the best. */
	static long saveResults(int mode, int count) throws Exception {
		// Round x sends x zero steps after {mode, seed}, e.g. x = 3 sends [mode, seed, 0, 0, 0].
		Recorder carol = Session.peer("carol@example.com", "carol123");
		long seed = 0;
		for (int x = 1; x <= count; x++) {
			carol.network.sendCreateGame(mode, 1);
			// The first value of the create answer is a Long array whose index 1 is the seed.
			seed = ((Long[]) carol.next()[0])[1];
			ArrayList<Long> state = new ArrayList<>(List.of((long) mode, seed));
			for (int s = 0; s < x; s++) state.add(0L);
			carol.network.sendTournamentResults(state, seed);
			// Waits for the save answer so the rounds are stored one after another.
			carol.next();
		}
		carol.network.release();
		// The last round, with the most steps, is the best, so its seed is returned.
		return seed;
	}

	@Test
	public void rankingPagesReplayAndShare() throws Exception {
		long seed = saveResults(2, 25);
		OnlineMain lobby = Session.lobby("carol@example.com", "carol123").get();
		TabHost tabs = lobby.findViewById(R.id.tab_host);
		ViewGroup tab = (ViewGroup) tabs.getTabWidget().getChildTabViewAt(1);
		// The last child of the ranking tab is its loading bar.
		View bar = tab.getChildAt(tab.getChildCount() - 1);
		TableLayout table = lobby.findViewById(R.id.RankTable);

		tabs.setCurrentTab(1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		await(() -> bar.getVisibility() == View.GONE);
		// Rows of the Standard list, kept to compare after switching back.
		int standard = table.getChildCount();
		// rows of a mode left while they come in stay off the table
		lobby.findViewById(R.id.RadioContinuous).performClick();
		lobby.findViewById(R.id.RadioStandard).performClick();
		await(() -> bar.getVisibility() == View.GONE);
		// Continuous rows that came in while Standard was shown must not land in the Standard
		// table.
		assertEquals(standard, table.getChildCount());
		lobby.findViewById(R.id.RadioContinuous).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Three leading children (the first rank is child 3) plus a first page of 20 of the 25
		// results.
		assertEquals(3 + 20, table.getChildCount());

		// past 85% of the scroll the next page loads
		ScrollView scroll = lobby.findViewById(R.id.RankScroll);
		scroll.scrollTo(0, table.getHeight());
		lobby.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Scrolled to the end with a touch release, the remaining 5 come in: 3 + 25.
		await(() -> table.getChildCount() == 3 + 25);

		// a loaded list comes back from the cache
		lobby.findViewById(R.id.RadioStandard).performClick();
		await(() -> bar.getVisibility() == View.GONE);
		lobby.findViewById(R.id.RadioContinuous).performClick();
		// The bar stays hidden because no request is made for a list already loaded.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(3 + 25, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(3);
		// The top row shows the best score, 25.
		assertEquals("25", ((TextView) first.getChildAt(2)).getText().toString());

		((ViewGroup) first.getChildAt(4)).getChildAt(0).performClick();
		Intent replay = started(lobby, TournamentGame.class);
		// The replay uses the best game's seed and mode.
		assertEquals(seed, replay.getLongExtra("seed", 0));
		assertEquals(2, replay.getIntExtra("mode", 0));
		TournamentGame game = Robolectric.buildActivity(TournamentGame.class, replay).setup().get();
		ProgressBar progress = game.findViewById(R.id.GameProgress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The ranked score becomes the progress bar's maximum.
		assertEquals(25, progress.getMax());

		((ViewGroup) first.getChildAt(3)).getChildAt(0).performClick();
		// Sharing goes through a chooser; the text intent sits in its EXTRA_INTENT.
		Intent share = shadowOf(lobby).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Mode 2 maps to game_modes[1], "Continuous", with place 1 and 25 points.
		assertEquals("I am number 1 in Continuous with 25 points!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void lobbyChat() throws Exception {
		Recorder alice = Session.peer("alice@example.com", "alice123");
		alice.network.sendChatEnter();
		// Alice is in the chat before Bob arrives.
		alice.next();
		OnlineMain lobby = Session.lobby("bob@example.com", "bob123").get();
		LinearLayout users = lobby.findViewById(R.id.users);
		((TabHost) lobby.findViewById(R.id.tab_host)).setCurrentTab(2);
		await(() -> users.getChildCount() == 2);
		assertEquals("Alice", ((TextView) users.getChildAt(0)).getText().toString());
		assertEquals("Bob", ((TextView) users.getChildAt(1)).getText().toString());
		WebView chat = (WebView) ((ViewGroup) lobby.findViewById(R.id.chat_container2)).getChildAt(0);
		assertTrue(page(chat).contains("* Welcome!"));
		// Alice is told of Bob's entry, with his nickname in arg3.
		assertEquals("Bob", ((TagData) alice.next()[0]).arg3);

		Recorder carol = Session.peer("carol@example.com", "carol123");
		carol.network.sendChatEnter();
		await(() -> page(chat).contains("* Carol joined..."));

		// messages over 500 bytes are dropped
		alice.network.sendChatMsg(utf8("<hi>"));
		// A 501-byte message is dropped; the 500-byte one gets through.
		alice.network.sendChatMsg(new byte[501]);
		alice.network.sendChatMsg(utf8("x".repeat(500)));
		await(() -> page(chat).contains("xxxxx</div>"));
		// Newest first: the 500 x's come right before Alice's escaped "<hi>", with nothing in
		// between.
		assertTrue(page(chat).contains("xxxxx</div><div style=\"color:#3a63cc;\"><b>Alice:</b> &lt;hi&gt;</div>"));

		EditText text = lobby.findViewById(R.id.ChatText);
		// "€" takes 3 UTF-8 bytes, so 200 of them make 600 bytes: not sent, and the field keeps
		// its text.
		text.setText("€".repeat(200));
		lobby.onEditorAction(text, EditorInfo.IME_ACTION_SEND, null);
		assertEquals(200, text.length());
		text.setText("hello");
		lobby.onEditorAction(text, EditorInfo.IME_ACTION_SEND, null);
		assertEquals("hello", ((TagData) alice.next(119)).arg3);
		// A sent line clears the field.
		assertEquals(0, text.length());

		carol.network.sendChatQuit();
		await(() -> page(chat).contains("* Carol left..."));
		alice.network.release();
		// A peer whose connection is released shows as timed out, and the user list drops to Bob
		// alone.
		await(() -> page(chat).contains("* Alice timed out..."));
		assertEquals(1, users.getChildCount());

		// the page keeps the last 50 lines, newest first
		for (int x = 0; x < 50; x++) {
			text.setText("m" + x);
			lobby.onEditorAction(text, EditorInfo.IME_ACTION_SEND, null);
		}
		// Fifty own lines push out every older line; each line is one "<div".
		assertEquals(50, page(chat).split("<div").length - 1);
		assertTrue(page(chat).contains("m49</div><div><b>Bob:</b> m48"));
		// The earlier "timed out" line is gone.
		assertFalse(page(chat).contains("timed out"));

		// starting a game leaves the chat
		((TabHost) lobby.findViewById(R.id.tab_host)).setCurrentTab(0);
		lobby.findViewById(R.id.ButPlay).performClick();
		started(lobby, TournamentGame.class);
		// Starting a game leaves the chat, so the user list empties.
		assertEquals(0, users.getChildCount());
		carol.network.release();
	}

	static String page(WebView chat) {
		// The chat page is the HTML last loaded into the WebView.
		return shadowOf(chat).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void droppedConnectionGoesBackToTheLogin() throws Exception {
		OnlineMain lobby = Session.lobby("bob@example.com", "bob123").get();
		// A closed connection makes BaseNetworkActivity toast, release the session, reopen Online
		// and finish.
		BaseNetworkActivity.network.onClosed();
		started(lobby, Online.class);
		assertEquals(lobby.getString(R.string.network_dropped), ShadowToast.getTextOfLatestToast());
		assertTrue(lobby.isFinishing());
		assertNull(BaseNetworkActivity.network);
	}

	@Test
	public void menuOpensProfile() throws Exception {
		OnlineMain lobby = Session.lobby("bob@example.com", "bob123").get();
		// Menu item 6 must start the Profile screen.
		shadowOf(lobby).clickMenuItem(6);
		started(lobby, Profile.class);
	}
}
