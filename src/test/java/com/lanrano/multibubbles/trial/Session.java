package com.lanrano.multibubbles.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanrano.multibubbles.trial.activities.BaseActivity;
import com.lanrano.multibubbles.trial.activities.BaseNetworkActivity;
import com.lanrano.multibubbles.trial.activities.Online;
import com.lanrano.multibubbles.trial.activities.OnlineMain;
import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.NetworkLobbyMsg;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the stand-in server of stubs/ and signs in through the app, as a user would.
 */
public class Session {
	private static Process server;

	public static synchronized void startServer() throws Exception {
		if (server != null || isOpen()) return;
		server = new ProcessBuilder("java", "stubs/GameServer.java").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int x = 0; x < 300 && !isOpen(); x++) Thread.sleep(100);
	}

	private static boolean isOpen() {
		try (Socket s = new Socket("localhost", 61500)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Lets the network threads answer and runs what they post to the main thread, until cond holds. */
	public static void await(BooleanSupplier cond) {
		for (int x = 0; x < 1000; x++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
		fail("timed out");
	}

	/** Signs in on the login screen and returns the screen, which has asked for the lobby if it worked. */
	public static Online login(String email, String password) throws Exception {
		startServer();
		end();
		Online online = Robolectric.buildActivity(Online.class).setup().get();
		((EditText) online.findViewById(R.id.Email)).setText(email);
		((EditText) online.findViewById(R.id.Password)).setText(password);
		online.findViewById(R.id.ButLogin).performClick();
		String waiting = online.getString(R.string.network_send_login);
		await(() -> BaseNetworkActivity.network != null || !waiting.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return online;
	}

	/** Signs in and opens the lobby that the login screen started. */
	public static ActivityController<OnlineMain> lobby(String email, String password) throws Exception {
		Intent intent = shadowOf(login(email, password)).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(OnlineMain.class, intent).setup();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	public static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent started(Activity a, Class<?> cls) {
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Ends the session's connection. */
	public static void end() {
		if (BaseNetworkActivity.network != null) BaseNetworkActivity.network.release();
		BaseNetworkActivity.network = null;
	}

	public static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Another player, or a screen of the tests: it keeps what its Network reports. */
	public static class Recorder extends BaseActivity {
		public final Network network = new Network();
		private final List<Object[]> got = new ArrayList<>();

		public void onNetworkConnected() {
			got.add(new Object[] {"connected", 0});
		}

		public void onNetworkError() {
			got.add(new Object[] {"error", 0});
		}

		public void onNetworkClosed() {
			got.add(new Object[] {"closed", 0});
		}

		public void onNetworkCustomMsg(Object obj, int op) {
			got.add(new Object[] {obj, op});
		}

		/** The next report: {obj, op}. */
		public Object[] next() {
			await(() -> !got.isEmpty());
			return got.remove(0);
		}

		/** The next message of the op, skipping others. */
		public Object next(int op) {
			Object[] m;
			do {
				m = next();
			} while (!m[1].equals(op));
			return m[0];
		}
	}

	public static Recorder connect(int connType) throws Exception {
		startServer();
		Recorder r = Robolectric.buildActivity(Recorder.class).setup().get();
		r.network.connectToGateway(r, connType);
		return r;
	}

	/** A player signed in through a Network of its own. */
	public static Recorder peer(String email, String password) throws Exception {
		Recorder r = connect(Network.CONN_TYPE_LOGIN);
		r.next();
		r.network.sendLoginData(1, 1, utf8(email), utf8(password));
		assertNotNull((NetworkLobbyMsg) r.next()[0]);
		return r;
	}
}
