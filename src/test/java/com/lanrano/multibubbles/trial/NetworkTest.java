/*
 * Calls Network directly through Session.Recorder screens, each with its own Network and
 * connection. Recorder.next waits for the next callback as {obj, op}, so every test reads the
 * reports in the order Network makes them. The first report on a connection is "connected" or
 * "error". The server keeps accounts and games in memory for as long as its process runs, so tests
 * build unique e-mails and nicknames from System.nanoTime.
 */
package com.lanrano.multibubbles.trial;

import static com.lanrano.multibubbles.trial.Session.utf8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrano.multibubbles.trial.Session.Recorder;
import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.NetworkLobbyMsg;
import com.lanrano.multibubbles.trial.misc.RankRow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network's calls that no screen makes, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@Test
	public void registrationLostPasswordAndClosedConnection() throws Exception {
		// A nanoTime-based id keeps the accounts unique, because a running server is reused and
		// remembers earlier registrations.
		String id = Long.toString(System.nanoTime());
		Recorder r = Session.connect(Network.CONN_TYPE_REGISTER);
		assertEquals("connected", r.next()[0]);
		r.network.sendRegistrationData(1, utf8(id + "@example.com"), utf8("pw"), utf8("N" + id));
		// Status 0 is a done registration; the server then ends the connection, so "closed"
		// follows.
		assertEquals(0, r.next()[0]);
		assertEquals("closed", r.next()[0]);
		// The same e-mail with a new nickname gives 1 (e-mail taken). A new e-mail with the same
		// nickname gives 2 (nickname taken).
		assertEquals(1, ProfileTest.register(id + "@example.com", "M" + id));
		assertEquals(2, ProfileTest.register("m" + id + "@example.com", "N" + id));
		// Signing in with the first password shows that the two refused registrations changed
		// nothing.
		Session.peer(id + "@example.com", "pw").network.release();

		for (String email : new String[] {id + "@example.com", "nobody@example.com"}) {
			Recorder lost = Session.connect(Network.CONN_TYPE_LOSTPASS);
			// Skips the "connected" report.
			lost.next();
			lost.network.sendLostPassData(utf8(email));
			// A known e-mail gives status 0, an unknown one gives 1.
			assertEquals(email.startsWith(id) ? 0 : 1, lost.next()[0]);
		}
	}

	@Test
	public void twitterLoginAndTournamentReplay() throws Exception {
		String id = Long.toString(System.nanoTime());
		long user = 0;
		// Both rounds sign in with the same Twitter id. The server maps the op and id to the
		// account made on the first round, so the second round must report the same user id; user
		// == 0 lets the first round pass.
		for (int x = 0; x < 2; x++) {
			Recorder r = Session.connect(Network.CONN_TYPE_LOGIN);
			r.next();
			r.network.sendLoginDataExt(Network.NET_OP_LOGIN_TWITTER, 1, 1, utf8(id), utf8("token"), utf8("T" + id), null, null);
			NetworkLobbyMsg msg = (NetworkLobbyMsg) r.next()[0];
			assertEquals("T" + id, msg.getNickname());
			assertTrue(user == 0 || user == msg.getId());
			user = msg.getId();

			// The create-game reply is a Long array whose first element is the new game's id.
			r.network.sendCreateGame(1, 1);
			long game = ((Long[]) r.next()[0])[0];
			r.network.sendTournamentReplay(game);
			// Replay makes a new game on the server, so its id is higher. next(op) passes over any
			// other reports first.
			assertTrue((Long) r.next(Network.NET_OP_REPLAY_TOURNAMENT) > game);
			r.network.release();
		}
	}

	@Test
	public void unreachableDispatcherIsAnError() throws Exception {
		System.setProperty("multibubbles.dispatcher", "127.0.0.2");
		try {
			assertEquals("error", Session.connect(Network.CONN_TYPE_LOGIN).next()[0]);
		} finally {
			// Restored in finally so later tests in the same JVM reach the server even when the
			// assertion fails.
			System.setProperty("multibubbles.dispatcher", "localhost");
		}
	}

	@Test
	public void readsMessagesSplitAndTogether() throws Exception {
		Recorder r = Session.peer("alice@example.com", "alice123");
		// an operation this client doesn't know is passed over
		byte[] data = {117, 7, 0, 0, 0, 100, (byte) 200, 118, 8, 0, 0, 0, 109, 9, 0, 0, 0, 42, 0, 0, 0, 4, 'B', 'o', 'b', 0};
		// The chunks are fed in three onData calls, so Network must carry bytes over from one call
		// to the next and also take more than one message from a single call.
		Thread reader = new Thread(() -> {
			r.network.onData(Arrays.copyOfRange(data, 0, 15), 15);
			r.network.onData(Arrays.copyOfRange(data, 15, 21), 6);
			r.network.onData(Arrays.copyOfRange(data, 21, 26), 5);
		});
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		// A reader still alive after the 5-second join would mean onData blocked instead of
		// returning.
		assertFalse(reader.isAlive());
		// The reports arrive through the main looper, which r.next() idles; ids come back as Long.
		assertArrayEquals(new Object[] {7L, 117}, r.next());
		assertArrayEquals(new Object[] {8L, 118}, r.next());
		// next(109) skips any report of another op before the ranking row.
		RankRow row = (RankRow) r.next(109);
		assertEquals(9, row.gameId);
		assertEquals(42, row.score);
		assertEquals("Bob", row.nickname);
		r.network.release();
	}
}
