/*
 * Drives LoginActivity against a local API server that knows one user, anna with the password
 * secret. Each test signs in through the form and checks the outcome: an account created with user
 * data, tokens and sync settings; field errors that stop any request; dialogs that say why the
 * server refused; and the messages of other failures. The server is restarted with other client
 * keys or secrets to bring about each refusal.
 */
package de.fenneza.activities;

import static de.fenneza.TestSupport.await;
import static de.fenneza.TestSupport.signIn;
import static de.fenneza.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import de.fenneza.FenneZa;
import de.fenneza.R;
import de.fenneza.client.AuthenticationTask.AuthenticationResult;
import de.fenneza.model.AccessToken;
import de.fenneza.stubs.FenneZaApiServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private FenneZa app;
	private FenneZaApiServer server;

	@Before
	public void startTheApi() throws Exception {
		app = (FenneZa) RuntimeEnvironment.getApplication();
		// The server accepts only the app's own client key with an empty secret, so sign-ins with
		// this default setup succeed.
		server = startServer(app.getString(R.string.CLIENT_KEY), "");
		// These arguments come back as user data later: Schmidt as the name, Anna as the first
		// name and 1 as the level.
		server.addUser("anna", "secret", "Schmidt", "Anna", 1);
	}

	@After
	public void stopTheApi() {
		server.stop();
	}

	private String dialogMessage() {
		// Reads the most recent alert dialog, so it must be called after the sign-in whose dialog
		// is wanted.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void goodCredentialsMakeTheAccount() throws Exception {
		LoginActivity activity = signIn("anna", "secret");

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("anna", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(FenneZa.ACCOUNT_TYPE, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		Account account = app.getFenneZaAccount("anna");
		AccountManager am = AccountManager.get(app);
		assertEquals("Schmidt", am.getUserData(account, FenneZa.ACCOUNT_USER_DATA_NAME));
		assertEquals("Anna", am.getUserData(account, FenneZa.ACCOUNT_USER_DATA_FIRST_NAME));
		assertEquals("1", am.getUserData(account, FenneZa.ACCOUNT_USER_DATA_LEVEL));
		long expiresOn = Long.parseLong(am.getUserData(account, FenneZa.ACCOUNT_USER_DATA_TOKEN_EXPIRES_ON));
		// The expiry is stored as epoch milliseconds and is checked as about one hour from now,
		// with a minute's slack for the time the sign-in took.
		assertTrue(Math.abs(System.currentTimeMillis() + 3600000 - expiresOn) < 60000);
		String bearer = am.peekAuthToken(account, FenneZa.AUTH_TOKEN_TYPE);
		assertNotNull(bearer);
		assertNotNull(am.peekAuthToken(account, FenneZa.REFRESH_TOKEN_TYPE));
		assertTrue(ContentResolver.getSyncAutomatically(account, FenneZa.SYNC_AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(account, FenneZa.SYNC_AUTHORITY));
		assertTrue("periodic sync is off by default", ContentResolver.getPeriodicSyncs(account, FenneZa.SYNC_AUTHORITY).isEmpty());

		// signing in again reuses the account, with a new token and, now that the preference is on, the hourly sync
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync.enable_periodic_sync", true).commit();
		signIn("anna", "secret");
		assertEquals(1, app.getFenneZaAccounts().length);
		assertFalse(bearer.equals(am.peekAuthToken(account, FenneZa.AUTH_TOKEN_TYPE)));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, FenneZa.SYNC_AUTHORITY).get(0).period);
	}

	@Test
	public void emptyFieldsAreRequiredAndSendNothing() throws Exception {
		// The server is stopped first, so any request that did go out would fail and show a
		// dialog, which the checks below would catch.
		server.stop();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.sign_in_button).performClick();
		EditText username = (EditText) activity.findViewById(R.id.username);
		EditText password = (EditText) activity.findViewById(R.id.password);
		assertEquals(app.getString(R.string.error_field_required), username.getError().toString());
		assertEquals(app.getString(R.string.error_field_required), password.getError().toString());
		assertTrue(password.isFocused());

		username.setText("anna");
		activity.findViewById(R.id.sign_in_button).performClick();
		assertNull(username.getError());
		assertNotNull(password.getError());
		// A second of idling gives any task that had started time to show progress or a dialog
		// before the checks confirm that none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedSignInsShowWhy() throws Exception {
		// Each refusal below uses a fresh server: first a wrong password, then a server expecting
		// another client key, then one expecting a client secret the app doesn't send.
		signIn("anna", "wrong");
		assertEquals(app.getString(R.string.error_login_bad_credentials), dialogMessage());
		assertEquals(0, app.getFenneZaAccounts().length);

		server.stop();
		server = startServer("another-app", "");
		server.addUser("anna", "secret", "Schmidt", "Anna", 1);
		LoginActivity activity = signIn("anna", "secret");
		assertEquals(app.getString(R.string.error_login_bad_client), dialogMessage());
		// After a refusal the progress view must be hidden again and the form shown, so the user
		// can try again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());

		server.stop();
		server = startServer(app.getString(R.string.CLIENT_KEY), "a secret this app doesn't know");
		server.addUser("anna", "secret", "Schmidt", "Anna", 1);
		signIn("anna", "secret");
		assertEquals(app.getString(R.string.error_login_bad_client_credentials), dialogMessage());
		assertEquals(0, app.getFenneZaAccounts().length);
	}

	@Test
	public void otherFailuresShowTheirMessage() throws Exception {
		// Formatted with an empty detail, the unknown-failure text gives the fixed part of the
		// message, which is used below as a prefix.
		String unknown = app.getString(R.string.error_login_unknown, "");
		signIn("anna", "secret");
		// This is a real bearer token from a successful sign-in, so the server accepts it when it
		// is asked about another login.
		String bearer = AccountManager.get(app).peekAuthToken(app.getFenneZaAccount("anna"), FenneZa.AUTH_TOKEN_TYPE);

		// a token the server knows, for a login it doesn't
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// Handing the activity an authentication result directly skips the form and the token
		// request; the request about ghost that follows is the one that fails.
		activity.handleAuthenticationResultImpl(new AuthenticationResult(new AccessToken("ghost", bearer, 3600, null)));
		await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.error_login_unknown,
				"A user with the given login doesn't exist or you're not allowed to view this user"), dialogMessage());

		// With the server stopped the connection itself fails, and the exception's text ends up
		// inside the generic message.
		server.stop();
		signIn("anna", "secret");
		// The message doubles as the assertion's text, so a failure shows what was displayed.
		assertTrue(dialogMessage(), dialogMessage().startsWith(unknown) && dialogMessage().contains("Connection refused"));
	}

}
