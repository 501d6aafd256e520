/*
 * Obtains an OAuth access token by password grant. execute(username, password) runs authenticate
 * on a background thread; it posts a form to authUrl and turns the JSON reply into an AccessToken
 * or an exception. doInBackground wraps either outcome in an AuthenticationResult, and
 * onPostExecute or onCancelled hands it to the subclass's handleAuthenticationResult.
 * AuthenticationException sorts the server's error text into an AuthenticationError by its prefix.
 */
package de.fenneza.client;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Optional;

import de.fenneza.FenneZa;
import de.fenneza.api.ApiInfo;
import de.fenneza.model.AccessToken;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class AuthenticationTask extends
		AsyncTask<String, Void, AuthenticationTask.AuthenticationResult> {

	/**
	 * Holds either the token or the exception; success() looks only at the token, so a result
	 * built from a null token reports failure with no exception.
	 */
	public static class AuthenticationResult {

		public final AccessToken accessToken;
		public final Exception exception;

		public AuthenticationResult(AccessToken accessToken) {
			this.accessToken = accessToken;
			this.exception = null;
		}

		public AuthenticationResult(Exception exception) {
			this.accessToken = null;
			this.exception = exception;
		}

		public boolean success() {
			return accessToken != null;
		}

	}

	public static enum AuthenticationError {
		badClient,
		badClientCredentials,
		badCredentials,
		unknown
	}

	public static class AuthenticationException extends RuntimeException {

		private static final long serialVersionUID = 4368732544210958710L;

		public final AuthenticationError error;

		/**
		 * A null message becomes "" so the prefix checks can't throw; that, or any text without a
		 * known prefix, gives unknown. Example: "Bad credentials for user" starts with "Bad
		 * credentials", so error is badCredentials.
		 */
		public AuthenticationException(String detailMessage) {
			super(Optional.fromNullable(detailMessage).or(""));

			if (super.getMessage().startsWith("Bad client credentials"))
				error = AuthenticationError.badClientCredentials;
			else if (super.getMessage().startsWith("No client with requested id"))
				error = AuthenticationError.badClient;
			else if (super.getMessage().startsWith("Bad credentials"))
				error = AuthenticationError.badCredentials;
			else
				error = AuthenticationError.unknown;
		}

	}

	private static final String DEFAULT_URL = ApiInfo.baseUrl + "/oauth/token.json";
	private static final String TAG = AuthenticationTask.class
			.getSimpleName();
	private final String authUrl;
	private final String clientKey;
	private final String clientSecret;

	public AuthenticationTask(String clientKey) {
		this(clientKey, DEFAULT_URL, null);
	}

	public AuthenticationTask(String clientKey, String authUrl, String clientSecret) {
		this.authUrl = authUrl;
		this.clientKey = clientKey;
		this.clientSecret = clientSecret;
	}

	@Override
	protected AuthenticationResult doInBackground(String... params) {
		AuthenticationResult rv;
		try {
			rv = new AuthenticationResult(authenticate(params[0], params[1]));
		} catch (Exception e) {
			Log.e(TAG, "Authentication failed: " + e.getMessage());
			rv = new AuthenticationResult(e);
		}
		return rv;
	}

	@Override
	protected void onCancelled() {
		// Passes null rather than a result, so handleAuthenticationResult must accept null when
		// the task is cancelled.
		handleAuthenticationResult(null);
	}

	@Override
	protected void onPostExecute(AuthenticationResult result) {
		handleAuthenticationResult(result);
	}

	private AccessToken authenticate(String username, String password)
			throws NetworkErrorException {
		HttpURLConnection connection = null;
		AccessToken rv = null;
		// Username and password are URL-encoded so an '&' or '=' in them can't split the form;
		// "a&b" is sent as "a%26b".
		try {
			// The credentials go as a form in the POST body, not in the URL that servers log.
			StringBuilder form = new StringBuilder()
				.append("grant_type=password")
				.append("&").append("client_id").append("=").append(clientKey)
				.append("&").append("client_secret").append("=").append(Optional.fromNullable(clientSecret).or(""))
				.append("&").append("username").append("=").append(URLEncoder.encode(username, "UTF-8"))
				.append("&").append("password").append("=").append(URLEncoder.encode(password, "UTF-8"));
			Log.d(TAG, String.format("Authentication through '%s'", authUrl));
			URL url = new URL(authUrl);

			connection = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream; the body is written and closed before
			// getResponseCode sends the request and waits for the reply.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				Map<String, Object> result = FenneZa.objectMapper.readValue(
						connection.getInputStream(), new TypeReference<Map<String, Object>>() {
						});
				// expires_in is cast to Integer and the token fields to String, so other JSON
				// types there throw a ClassCastException, which doInBackground reports as a failed
				// result.
				rv = new AccessToken(
					username, (String) result.get("access_token"), (Integer) result.get("expires_in"), (String) result.get("refresh_token"));
			} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED
					|| code == HttpURLConnection.HTTP_BAD_REQUEST) {
				// For 400 and 401 the reason is read from error_description in the error stream
				// and raised unchecked, so it skips the IOException catch and reaches
				// doInBackground.
				Map<String, Object> result = FenneZa.objectMapper.readValue(
						connection.getErrorStream(), new TypeReference<Map<String, Object>>() {
						});
				throw new AuthenticationException((String) result.get("error_description"));
			} else {
				// Any other status becomes a NetworkErrorException, which is not an IOException
				// and so leaves unwrapped.
				throw new NetworkErrorException(String.format(
						"Unexpected status: %s", code));
			}
		} catch (MalformedURLException e) {
			// Never thrown, because we build the url on our own.
		} catch (UnsupportedEncodingException e) {
			// Never thrown, because 'UTF-8' is known to be a valid encoding.
		} catch (IOException e) {
			throw new NetworkErrorException(e);
		} finally {
			// Runs on every path, including thrown ones, so the connection is released.
			if (connection != null)
				connection.disconnect();
		}
		return rv;
	}

	/**
	 * Called on the UI thread with the result, or with null after cancellation.
	 */
	public abstract void handleAuthenticationResult(AuthenticationResult result);

}
