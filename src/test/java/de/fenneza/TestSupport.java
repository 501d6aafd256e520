/*
 * signIn fills LoginActivity's form and clicks sign in, then await pumps the main looper until the
 * activity finishes or a new dialog appears. Tests can therefore check the outcome straight after
 * the call.
 */
package de.fenneza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import de.fenneza.activities.LoginActivity;
import de.fenneza.api.ApiInfo;
import de.fenneza.stubs.FenneZaApiServer;

import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the stand-in API on the port the build reserved, and signing in
 * the way a user does.
 */
public final class TestSupport {

	public static FenneZaApiServer startServer(String clientId, String clientSecret) throws Exception {
		// The server takes its port from the app's API URL, so the app's requests reach it without
		// any change.
		return new FenneZaApiServer(new URL(ApiInfo.baseUrl).getPort(), clientId, clientSecret);
	}

	/**
	 * Runs the main looper until the condition holds, while the app's tasks work in the background.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds. When it passes, the assertion fails the test instead of
		// letting it loop forever.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the main-thread callbacks that background tasks post; without it the
			// condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Types the credentials into the form, presses the sign in button and waits until the
	 * activity finishes or shows a dialog.
	 */
	public static LoginActivity signIn(LoginActivity activity, String username, String password) throws Exception {
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// Remembering the latest dialog first lets the wait tell a new dialog apart from one that
		// an earlier sign-in left behind.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.sign_in_button).performClick();
		await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != before);
		return activity;
	}

	public static LoginActivity signIn(String username, String password) throws Exception {
		return signIn(Robolectric.setupActivity(LoginActivity.class), username, password);
	}

}
