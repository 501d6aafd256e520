/*
 * Plugs the FenneZa account type into Android's account manager. Adding an account, or asking for
 * a token that isn't stored, returns an intent for LoginActivity that carries the manager's
 * response, so the activity can answer the original caller later. A stored token is returned at
 * once in a result bundle. Editing properties, confirming and updating credentials are
 * unsupported, and every feature query answers false.
 */
package de.fenneza.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import de.fenneza.activities.LoginActivity;

/**
 * Adds FenneZa accounts through LoginActivity and hands out their stored bearer tokens.
 */
public class FenneZaAccountAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public FenneZaAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * LoginActivity answers the response with the account once the user is signed in.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return loginIntent(response);
	}

	/**
	 * Answers the stored token; without one the user has to sign in again.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		// peekAuthToken only reads the token cached for this account and type, and nothing here
		// checks its expiry, so any stored token is handed out as it is.
		String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
		// TextUtils.isEmpty covers both a missing (null) token and an empty one.
		if (TextUtils.isEmpty(authToken)) {
			return loginIntent(response);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	/**
	 * Putting the response into the intent is what lets LoginActivity report the new account back
	 * to whoever asked the account manager.
	 */
	private Bundle loginIntent(AccountAuthenticatorResponse response) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	/**
	 * Android answers the caller of an operation that throws UnsupportedOperationException with
	 * ERROR_CODE_UNSUPPORTED_OPERATION.
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// No token type gets a label.
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

}
