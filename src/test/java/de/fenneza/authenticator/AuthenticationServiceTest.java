/*
 * Binds AuthenticationService the way the account manager does and calls its authenticator through
 * the AIDL interface. One test follows addAccount from the returned login intent, through a
 * sign-in, to the account arriving in the response. The other checks that getAuthToken asks for a
 * sign-in while no token is stored and hands out the stored bearer token once one is.
 */
package de.fenneza.authenticator;

import static de.fenneza.TestSupport.signIn;
import static de.fenneza.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import de.fenneza.FenneZa;
import de.fenneza.R;
import de.fenneza.activities.LoginActivity;
import de.fenneza.stubs.FenneZaApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

	private FenneZa app;
	private FenneZaApiServer server;
	private IAccountAuthenticator authenticator;

	/**
	 * Answers what the authenticator hands back, as Android's account manager does.
	 */
	private static class Response extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Holds the last bundle passed to onResult. Each call overwrites it, so a Response that is
		 * reused shows only the latest answer.
		 */
		Bundle result;

		@Override
		public void onResult(Bundle result) {
			this.result = result;
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// Any error the authenticator reports fails the test at once.
			throw new AssertionError(message);
		}
	}

	@Before
	public void bindTheService() throws Exception {
		app = (FenneZa) RuntimeEnvironment.getApplication();
		server = startServer(app.getString(R.string.CLIENT_KEY), "");
		server.addUser("anna", "secret", "Schmidt", "Anna", 1);
		// the account manager that binds the service holds this permission
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// onBind with the authenticator action returns the binder, and asInterface wraps it so the
		// calls go through the same interface the system uses.
		authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticationService.class)
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	@After
	public void stopTheApi() {
		server.stop();
	}

	@Test
	public void addAccountSignsInAndAnswersWithTheAccount() throws Exception {
		Response response = new Response();
		authenticator.addAccount(response, FenneZa.ACCOUNT_TYPE, FenneZa.AUTH_TOKEN_TYPE, null, new Bundle());
		Intent login = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// Starting the activity with the returned intent gives it the response extra, so finishing
		// the sign-in delivers the account to this Response.
		signIn(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), "anna", "secret");
		assertEquals("anna", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(FenneZa.ACCOUNT_TYPE, response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	@Test
	public void getAuthTokenHandsOutTheStoredTokenOrAsksToSignIn() throws Exception {
		Account account = new Account("anna", FenneZa.ACCOUNT_TYPE);
		// An account with no stored token makes getAuthToken fall back to the login intent.
		AccountManager.get(app).addAccountExplicitly(account, null, null);
		Response response = new Response();
		authenticator.getAuthToken(response, account, FenneZa.AUTH_TOKEN_TYPE, new Bundle());
		Intent login = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// Signing in on a separate activity stores a token on the same account, anna, which the
		// second call then finds.
		signIn("anna", "secret");
		authenticator.getAuthToken(response, account, FenneZa.AUTH_TOKEN_TYPE, new Bundle());
		String bearer = AccountManager.get(app).peekAuthToken(account, FenneZa.AUTH_TOKEN_TYPE);
		assertNotNull(bearer);
		assertEquals(bearer, response.result.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("anna", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
	}

}
