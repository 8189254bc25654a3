package com.lanrano.multibubbles.trial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanrano.multibubbles.trial.activities.BaseNetworkActivity;
import com.lanrano.multibubbles.trial.activities.Online;
import com.lanrano.multibubbles.trial.activities.OnlineMain;

import java.net.Socket;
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
		BaseNetworkActivity.network = null;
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
}
