/*
 * Tests sign-in through the login screen against the local game server that Session starts. The
 * first test signs in with an account from stubs/accounts.txt, then checks the nickname from the
 * server's reply and the lobby's three tabs. The second checks that a wrong password leaves the
 * user on the form with no connection. Both go through Session.login, which waits until a
 * connection exists or the waiting message in the dialog changes.
 */
package com.lanrano.multibubbles.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TabHost;

import com.lanrano.multibubbles.trial.activities.BaseNetworkActivity;
import com.lanrano.multibubbles.trial.activities.Online;
import com.lanrano.multibubbles.trial.activities.OnlineMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/** The start: signs in with an account of stubs/accounts.txt and prints what the lobby shows. */
	@Test
	public void signsInAndShowsTheLobby() throws Exception {
		OnlineMain lobby = Session.lobby("alice@example.com", "alice123").get();
		// The nickname comes from the server's login reply, which carries the account's nickname
		// from the accounts file.
		assertEquals("Alice", BaseNetworkActivity.networkUser.getNickname());
		assertEquals(3, ((TabHost) lobby.findViewById(R.id.tab_host)).getTabWidget().getTabCount());

		// The latest dialog is only printed, not asserted, together with the create-game spinners'
		// default choices.
		ShadowAlertDialog motd = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("Lobby of " + BaseNetworkActivity.networkUser.getNickname() + ", message of the day: "
				+ motd.getTitle() + " - " + motd.getMessage());
		System.out.println("Create game: " + ((Spinner) lobby.findViewById(R.id.SpinnerModes)).getSelectedItem()
				+ ", " + ((Spinner) lobby.findViewById(R.id.SpinnerTypes)).getSelectedItem());
		// The connection lives in a static field shared by every screen, so it is released here
		// before the next test logs in.
		BaseNetworkActivity.network.release();
	}

	@Test
	public void wrongPasswordStaysOnTheForm() throws Exception {
		Online online = Session.login("alice@example.com", "wrong");
		assertEquals(online.getString(R.string.form_invalid_email_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No started activity means the login screen never asked for the lobby.
		assertNull(shadowOf(online).getNextStartedActivity());
		assertNull(BaseNetworkActivity.network);
	}
}
