/*
 * Runs the login screen for the account authenticator: it validates the username and password
 * form, then authenticates, then fetches the user, then creates the account and returns it to the
 * caller. attemptLogin starts an AuthenticationTask, whose callback handleAuthenticationResultImpl
 * starts a ShowUserTask on success, whose callback handleShowUserResultImpl creates the account
 * through FenneZa and finishes with RESULT_OK. The authenticationTask field guards against a
 * second login starting while one runs. The showUserTask field carries the access token to the
 * last step. Throughout, showProgress swaps the form for a status view.
 */
package de.fenneza.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.fenneza.FenneZa;
import de.fenneza.R;
import de.fenneza.client.AuthenticationTask;
import de.fenneza.client.AuthenticationTask.AuthenticationError;
import de.fenneza.client.AuthenticationTask.AuthenticationException;
import de.fenneza.client.AuthenticationTask.AuthenticationResult;
import de.fenneza.client.ShowUserTask;
import de.fenneza.client.ShowUserTask.ShowUserResult;
import de.fenneza.model.AccessToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 * Non-null only while an authentication is running; attemptLogin returns early then, and
	 * handleAuthenticationResultImpl clears it.
	 */
	private AuthenticationTask authenticationTask = null;

	/**
	 * Kept so handleShowUserResultImpl can read the access token the lookup was started with.
	 */
	private ShowUserTask showUserTask = null;
	// visual components
	private EditText usernameView;
	private EditText passwordView;
	private View usernameFormView;
	private View loginStatusView;
	private TextView loginStatusMessageView;
	
	/**
	 * Covers three specific error codes; the unknown code is handled separately so the exception
	 * message can be formatted into the text.
	 */
	public final static Map<AuthenticationError, Integer> errorMapping;
	
	static {
		Map <AuthenticationError, Integer> mapping = new HashMap<AuthenticationError, Integer>();
		mapping.put(AuthenticationError.badClient, R.string.error_login_bad_client);
		mapping.put(AuthenticationError.badClientCredentials, R.string.error_login_bad_client_credentials);
		mapping.put(AuthenticationError.badCredentials, R.string.error_login_bad_credentials);
		errorMapping = Collections.unmodifiableMap(mapping);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		passwordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Triggers on the login IME action or on IME_NULL, which is what an Enter
						// key press reports.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		usernameFormView = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						attemptLogin();
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	public void attemptLogin() {
		if (authenticationTask != null) {
			return;
		}

		// reset login form errors
		usernameView.setError(null);
		passwordView.setError(null);

		// retrieve login form values
		String login = usernameView.getText().toString();
		String password = passwordView.getText().toString();

		// perform form values validations
		boolean cancel = false;
		// Both fields are checked so both errors show at once; when both are empty, focus ends on
		// the password field because it is checked last.
		View focusView = null;
		if (TextUtils.isEmpty(login)) {
			usernameView.setError(getString(R.string.error_field_required));
			focusView = usernameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			loginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			// The client key comes from a string resource, and the anonymous subclass routes the
			// result back into this activity.
			authenticationTask = new AuthenticationTask(getString(R.string.CLIENT_KEY)) {
				@Override
				public void handleAuthenticationResult(AuthenticationResult result) {
					LoginActivity.this.handleAuthenticationResultImpl(result);
				}
			};
			// Credentials are passed in the order login, password.
			authenticationTask.execute(new String[] { login, password });
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and above the two views crossfade: both are made visible so the fade shows,
		// and each end listener then hides whichever view faded out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			loginStatusView.setVisibility(View.VISIBLE);
			loginStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loginStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			usernameFormView.setVisibility(View.VISIBLE);
			usernameFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							usernameFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			usernameFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	void handleAuthenticationResultImpl(AuthenticationResult result) {
		// Cleared before anything else so that, whatever the outcome, the user can attempt login
		// again.
		authenticationTask = null;
		// A null result hides the progress and shows no message.
		if (result == null) {
			showProgress(false);
		} else {
			String errorMessage;
			if (result.success()) {
				errorMessage = null;
			} else if (result.exception instanceof AuthenticationException) {
				AuthenticationException authenticationException = (AuthenticationException) result.exception;
				// The unknown code uses the exception's own message; every other code is looked up
				// in errorMapping.
				switch (authenticationException.error) {
				case unknown:
					errorMessage = getString(R.string.error_login_unknown, authenticationException.getMessage());  
					break;
				default:
					errorMessage = getString(errorMapping.get(authenticationException.error));
					break;
				}
			} else {
				errorMessage = getString(R.string.error_login_unknown, result.exception.getMessage());
			}
			// A null errorMessage marks success; the progress view stays up while the user is
			// fetched with the new token.
			if (TextUtils.isEmpty(errorMessage)) {
				showUserTask = new ShowUserTask(result.accessToken) {
					
					@Override
					public void handleShowUserResult(ShowUserResult result) {
						handleShowUserResultImpl(result);
					}
					
				};
				showUserTask.execute(new String[] { result.accessToken.username });
			} else {
				// On failure the form is shown again before the dialog so the user can correct the
				// input.
				showProgress(false);
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(errorMessage)
						.setTitle(getString(R.string.app_name))
						.setPositiveButton(getString(R.string.common_ok), null)
						.create();
				dialog.show();
			}
		}
	}
	
	void handleShowUserResultImpl(ShowUserResult result) {
		// Progress is hidden before the outcome is checked, so a null result simply returns to the
		// form.
		AccessToken accessToken = showUserTask.getAccessToken();
		showProgress(false);
		if (result != null) {
			if (result.success()) {
				// Reuses an account with the same username if one exists, otherwise adds one, then
				// stores the user data and tokens.
				Account account = ((FenneZa) getApplication()).createFenneZaAccount(accessToken, result.user);
				Intent intent = new Intent();
				intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
				intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				// Passing the name and type through setAccountAuthenticatorResult delivers them to
				// whoever asked AccountManager to add the account.
				setAccountAuthenticatorResult(intent.getExtras());
				setResult(RESULT_OK, intent);
				finish(); 
			} else {
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.error_login_unknown, result.exception.getMessage()))
						.setTitle(getString(R.string.app_name))
						.setPositiveButton(getString(R.string.common_ok), null)
						.create();
				dialog.show();
			}
		}
	}
}
