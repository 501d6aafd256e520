/*
 * Fetches one user's timeline of pictures with a blocking GET that runs on the calling thread. The
 * login and sinceId form the query, the access token goes in a bearer header, and a JSON array
 * reply becomes a list of Picture. Replies with 400 or 401 raise
 * AuthenticationTask.AuthenticationException; other statuses and I/O failures raise
 * NetworkErrorException.
 */
package de.fenneza.client;

import android.accounts.NetworkErrorException;
import android.util.Log;

import de.fenneza.FenneZa;
import de.fenneza.api.ApiInfo;
import de.fenneza.api.model.Picture;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class GetUserTimelineTask {

	private static final String DEFAULT_URL = ApiInfo.baseUrl + "/api/statuses/user_timeline.json";
	private static final String TAG = GetUserTimelineTask.class
			.getSimpleName();
	private final String userTimelineUrl;
	private final String accessToken;

	public GetUserTimelineTask(String accessToken) {
		this(accessToken, DEFAULT_URL);
	}

	public GetUserTimelineTask(String accessToken, String userTimelineUrl) {
		this.accessToken = accessToken;
		this.userTimelineUrl = userTimelineUrl;
	}
	
	/**
	 * The login is URL-encoded and comes first: login "x y" with sinceId 7 gives userTimelineUrl +
	 * "?login=x+y&since_id=7".
	 */
	public List<Picture> execute(String login, int sinceId)
			throws NetworkErrorException {
		List<Picture> rv = null;

		HttpURLConnection connection = null;
		try {
			StringBuilder urlSpec = new StringBuilder()
				.append(userTimelineUrl)
				.append("?").append("login").append("=").append(URLEncoder.encode(login, "UTF-8"))
				.append("&").append("since_id").append("=").append(sinceId);
			Log.d(TAG, String.format("Getting UserTimeline through '%s'", urlSpec.toString()));
			URL url = new URL(urlSpec.toString());

			connection = (HttpURLConnection) url.openConnection();
			// Sent as "Bearer <token>"; getResponseCode then performs the request.
			connection.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
			int code = connection.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				rv = FenneZa.objectMapper.readValue(connection.getInputStream(),
						new TypeReference<List<Picture>>() {
						});
			} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED
					|| code == HttpURLConnection.HTTP_BAD_REQUEST) {
				// The reason is read from error_description; a missing key gives a null message
				// and so an unknown error.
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
			// Connection failures and unparsable bodies, which Jackson reports as IOExceptions,
			// end up as NetworkErrorException.
			throw new NetworkErrorException(e);
		} finally {
			// Disconnects on every path, after the body has been read.
			if (connection != null)
				connection.disconnect();
		}
		return rv;
	}
	
}
