/*
 * Registers a fresh account through Network, signs in on the login screen and edits the account on
 * the Profile screen. Each update fills the form, clicks Update and waits until the dialog no
 * longer shows the waiting text, then returns the server's answer as shown to the user. The @After
 * step releases the shared connection so the next test starts without one.
 */
package com.lanrano.multibubbles.trial;

import static com.lanrano.multibubbles.trial.Session.await;
import static com.lanrano.multibubbles.trial.Session.message;
import static com.lanrano.multibubbles.trial.Session.utf8;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.lanrano.multibubbles.trial.Session.Recorder;
import com.lanrano.multibubbles.trial.activities.BaseNetworkActivity;
import com.lanrano.multibubbles.trial.activities.Profile;
import com.lanrano.multibubbles.trial.engine.network.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@After
	public void end() {
		Session.end();
	}

	/** Registers an account through Network and returns the server's status. */
	static int register(String email, String nickname) throws Exception {
		Recorder r = Session.connect(Network.CONN_TYPE_REGISTER);
		// Skips the "connected" report before sending.
		r.next();
		r.network.sendRegistrationData(1, utf8(email), utf8("secret"), utf8(nickname));
		return (Integer) r.next()[0];
	}

	private static String update(Profile profile, String nickname, String password) {
		((EditText) profile.findViewById(R.id.Nickname)).setText(nickname);
		((EditText) profile.findViewById(R.id.Password)).setText(password);
		profile.findViewById(R.id.ButUpdate).performClick();
		String waiting = profile.getString(R.string.message_wait);
		// Waits on the dialog's message, because the answer arrives on a network thread and is
		// posted to the main looper.
		await(() -> !waiting.equals(message()));
		return message();
	}

	@Test
	public void changesOnlyWhatIsFilled() throws Exception {
		String id = Long.toString(System.nanoTime());
		assertEquals(0, register(id + "@example.com", "P" + id));
		Session.login(id + "@example.com", "secret");
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		// The e-mail field is filled from the signed-in user.
		assertEquals(id + "@example.com", ((EditText) profile.findViewById(R.id.Email)).getText().toString());

		// Both fields are filled, so the server changes both the nickname and the password.
		assertEquals(profile.getString(R.string.network_updating_desc), update(profile, "Q" + id, "changed"));
		assertEquals("Q" + id, BaseNetworkActivity.networkUser.getNickname());
		// "Alice" belongs to an account from the accounts file. The server matches nicknames
		// ignoring case, refuses with status 2 and changes nothing.
		assertEquals(profile.getString(R.string.form_taken_nickname), update(profile, "Alice", ""));

		// Signing in with "changed" shows that the first update set the password and the refused
		// one did not undo it.
		Session.login(id + "@example.com", "changed");
		assertEquals("Q" + id, BaseNetworkActivity.networkUser.getNickname());
		assertEquals(id + "@example.com", BaseNetworkActivity.networkUser.email);
	}
}
