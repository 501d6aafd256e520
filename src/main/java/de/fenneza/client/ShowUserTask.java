/*
 * Loads one user's profile in the background. execute(login) calls showUser, which sends a GET
 * with the access token's value as bearer token and maps the JSON reply to a User. doInBackground
 * packs the user or any exception into a ShowUserResult, and onPostExecute or onCancelled passes
 * it to the subclass's handleShowUserResult. Replies with status 404, 400 or 401 all raise
 * AuthenticationTask.AuthenticationException, read from different JSON keys.
 */
package de.fenneza.client;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import de.fenneza.FenneZa;
import de.fenneza.api.ApiInfo;
import de.fenneza.api.model.User;
import de.fenneza.model.AccessToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class ShowUserTask extends
		AsyncTask<String, Void, ShowUserTask.ShowUserResult> {

	/**
	 * success() checks only the user, so a result with neither a user nor an exception counts as
	 * failed.
	 */
	public static class ShowUserResult {

		public final User user;
		public final Exception exception;

		public ShowUserResult(User user) {
			this.user = user;
			this.exception = null;
		}

		public ShowUserResult(Exception exception) {
			this.user = null;
			this.exception = exception;
		}

		public boolean success() {
			return user != null;
		}

	}

	private static final String DEFAULT_URL = ApiInfo.baseUrl + "/api/users/show.json";
	private static final String TAG = ShowUserTask.class
			.getSimpleName();
	private final String showUserUrl;
	private final AccessToken accessToken;

	public ShowUserTask(AccessToken accessToken) {
		this(accessToken, DEFAULT_URL);
	}

	public ShowUserTask(AccessToken accessToken, String showUserUrl) {
		this.accessToken = accessToken;
		this.showUserUrl = showUserUrl;
	}

	/**
	 * Returns the AccessToken given to the constructor.
	 */
	public AccessToken getAccessToken() {
		return accessToken;
	}

	@Override
	protected ShowUserResult doInBackground(String... params) {
		ShowUserResult rv;
		try {
			rv = new ShowUserResult(showUser(params[0]));
		} catch (Exception e) {
			Log.e(TAG, "ShowUser failed: " + e.getMessage());
			rv = new ShowUserResult(e);
		}
		return rv;
	}

	@Override
	protected void onCancelled() {
		// Passes null on cancellation, so handleShowUserResult must accept null.
		handleShowUserResult(null);
	}

	@Override
	protected void onPostExecute(ShowUserResult result) {
		handleShowUserResult(result);
	}

	private User showUser(String username)
			throws NetworkErrorException {
		HttpURLConnection connection = null;
		User rv = null;
		try {
			// Login "x y" gives showUserUrl + "?login=x+y".
			StringBuilder urlSpec = new StringBuilder()
				.append(showUserUrl)
				.append("?").append("login").append("=").append(URLEncoder.encode(username, "UTF-8"));
			Log.d(TAG, String.format("Getting user details through '%s'", urlSpec.toString()));
			URL url = new URL(urlSpec.toString());
			
			connection = (HttpURLConnection) url.openConnection();
			// Only the token's value string is sent, as "Bearer <value>".
			connection.setRequestProperty("Authorization", String.format("Bearer %s", accessToken.value));
			int code = connection.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				rv = FenneZa.objectMapper.readValue(
						connection.getInputStream(), User.class);
			} else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				// For 404 the text is read from the message key; AuthenticationException still
				// sorts it by prefix, so unmatched text gives unknown.
				Map<String, Object> result = FenneZa.objectMapper.readValue(
						connection.getErrorStream(), new TypeReference<Map<String, Object>>() {
						});
				throw new AuthenticationTask.AuthenticationException((String) result.get("message"));
			} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED
					|| code == HttpURLConnection.HTTP_BAD_REQUEST) {
				Map<String, Object> result = FenneZa.objectMapper.readValue(
						connection.getErrorStream(), new TypeReference<Map<String, Object>>() {
						});
				throw new AuthenticationTask.AuthenticationException((String) result.get("error_description"));
			} else {
				throw new NetworkErrorException(String.format(
						"Unexpected status: %s", code));
			}
		} catch (MalformedURLException e) {
			// Never thrown, because we build the url on our own.
		} catch (UnsupportedEncodingException e) {
			// Never thrown, because 'UTF-8' is known to be a valid encoding.
		} catch (IOException e) {
			// Connection failures and unparsable bodies are wrapped as NetworkErrorException.
			throw new NetworkErrorException(e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return rv;
	}
	
	/**
	 * Called on the UI thread with the result, or with null if the task was cancelled.
	 */
	public abstract void handleShowUserResult(ShowUserResult result);
	
}
