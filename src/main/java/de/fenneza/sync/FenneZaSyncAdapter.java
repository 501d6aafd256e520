/*
 * Downloads an account's pictures into the app's external pictures folder. onPerformSync first
 * gets an auth token from the AccountManager without prompting. The account's stored level then
 * picks the timeline: the home timeline for level 0 or lower, otherwise the account's own
 * timeline. Either way the fetch starts from an id saved in shared preferences. Each picture not
 * yet on disk is fetched over HTTP with a bearer header and written as "<id>.jpg". A 401 or 400
 * reply becomes an authentication error, and any other non-200 status a network error. After the
 * loop the first picture's id is saved for the next run, and errors are only logged.
 */
package de.fenneza.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.io.ByteStreams;

import de.fenneza.FenneZa;
import de.fenneza.api.model.Picture;
import de.fenneza.client.AuthenticationTask;
import de.fenneza.client.GetHomeTimelineTask;
import de.fenneza.client.GetUserTimelineTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Sync adapter whose whole work happens in onPerformSync, which the framework runs on its own
 * thread.
 */
public class FenneZaSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = FenneZaSyncAdapter.class.getSimpleName();

	public FenneZaSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/* (non-Javadoc)
	 * @see android.content.AbstractThreadedSyncAdapter#onPerformSync(android.accounts.Account, android.os.Bundle, java.lang.String, android.content.ContentProviderClient, android.content.SyncResult)
	 */
	@SuppressWarnings("serial")
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Context context = super.getContext();
		AccountManager am = AccountManager.get(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The level is kept as a string in the account's user data and decides below which
		// timeline is fetched.
		Integer level = Integer.parseInt(am.getUserData(account, FenneZa.ACCOUNT_USER_DATA_LEVEL));

		Log.d(TAG, String.format("Synching FenneZa account '%s'...", account.name));
		String accessToken = null;
		try {
			// On any failure the exception is printed and accessToken stays null.
			accessToken = am.blockingGetAuthToken(account, FenneZa.AUTH_TOKEN_TYPE, false);
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Without a token the server can only refuse the requests, so the sync stops here.
		if (accessToken == null)
			return;

		try {
			String preferencekey;
			List<Picture> pictures = new ArrayList<Picture>();
			// -1 is the value used when no id has been stored yet for this account and timeline,
			// as on the very first sync.
			int sinceId = -1;

			if (level <= 0) {
				// The key holds the account name and the timeline kind, so each pair keeps its own
				// saved id, e.g. "sync.<name>.home_timeline_max_id".
				preferencekey = String.format("sync.%s.home_timeline_max_id", account.name);
				sinceId = prefs.getInt(preferencekey, sinceId);
				GetHomeTimelineTask getTimelineTask = new GetHomeTimelineTask(accessToken);
				pictures = getTimelineTask.getHomeTimeline(sinceId);
			}
			else {
				preferencekey = String.format("sync.%s.user_timeline_max_id", account.name);
				sinceId = prefs.getInt(preferencekey, sinceId);
				GetUserTimelineTask getTimelineTask = new GetUserTimelineTask(accessToken);
				pictures = getTimelineTask.execute(account.name, sinceId);
			}

			String state = Environment.getExternalStorageState();
			Log.d(TAG, String.format("Got %d pictures and storage state is %s.", pictures.size(), state));
			// With no pictures or unmounted storage nothing is written, and the saved id stays
			// unchanged.
			if (pictures.size() > 0 && Environment.MEDIA_MOUNTED.equals(state)) {
				File dirImages = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				dirImages.mkdirs();
				// ensure that media scanners don't index this path
				boolean nomediaCreated = false;
				try
				{
					File nomedia = new File(dirImages, ".nomedia");
					// An existing .nomedia file counts as success, so the warning appears only
					// when the file is absent and could not be made.
					nomediaCreated = nomedia.isFile() || nomedia.createNewFile();
				}catch (IOException e) {
				} finally {
					if (!nomediaCreated)
						Log.w(TAG, String.format("Could not create .nomedia file inside '%s'", dirImages.getAbsolutePath()));
				}
				try {
					for (Picture picture : pictures) {
						// Naming files by picture id lets later syncs skip pictures already on
						// disk, and the ".jpg" suffix matches what the dream service lists.
						File outfile = new File(dirImages, String.format("%d.jpg", picture.id));
						// The large image URL is used only when the picture reports one is
						// available.
						String url = picture.largeImageAvailable ? picture.getLargeImageUrl() : picture.getImageUrl();
						if (outfile.exists()) {
							Log.d(TAG, String.format("Skipping %s, file exists...", url));
						}
						else {
							Log.d(TAG, String.format("Retrieving %s and storing as %s", url, outfile.getAbsolutePath()));
							HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
							// The same token that authorized the timeline request is sent as a
							// bearer header for the image request.
							connection.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
							int status = connection.getResponseCode();
							if (status == HttpURLConnection.HTTP_OK) {
								// The output file is opened only after a 200 reply, so error
								// replies create no file.
								OutputStream out = new BufferedOutputStream(new FileOutputStream(outfile));
								InputStream in = null;
								boolean copied = false;
								try {
									in = connection.getInputStream();
									ByteStreams.copy(in, out);
									out.flush();
									copied = true;
								}
								finally {
									// These steps sit in finally, so the streams and the
									// connection are released even when the copy throws. The
									// exception still reaches the IOException handler below.
									if (in != null)
										in.close();
									out.close();
									connection.disconnect();
									// A partial file would be skipped as present by every later sync.
									if (!copied)
										outfile.delete();
								}
							}
							else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_BAD_REQUEST) {
								// The error body is read as a JSON map, and its
								// "error_description" entry becomes the exception message.
								@SuppressWarnings("unchecked")
								Map<String, Object> result = FenneZa.objectMapper.readValue(connection.getErrorStream(), new TypeReference<Map<String,Object>>(){});
								// Throwing ends the loop, so the rest of the pictures and the
								// saved id wait for a later sync. Files already written stay on
								// disk.
								throw new AuthenticationTask.AuthenticationException((String)result.get("error_description"));
							}
							else {
								throw new NetworkErrorException(String.format("Unexpected status: %s", status));
							}
						}
					}

					// update shared preferences for retrieval workflow not to reload the same items again.
					SharedPreferences.Editor editor = prefs.edit();
					// Saving the first picture's id is reached only when every picture in the list
					// was skipped or downloaded without an exception.
					editor.putInt(preferencekey, pictures.get(0).id);
					editor.commit();
				} catch (MalformedURLException e) {
				} catch (IOException e) {
					// IO failures are wrapped so that the outer handler logs them the same way as
					// other network errors.
					throw new NetworkErrorException(e);
				}
			}

		} catch (NetworkErrorException | AuthenticationTask.AuthenticationException e) {
			// Errors are only logged here, and syncResult is left unchanged.
			Log.e(TAG, String.format("Could not sync account %s: %s", account.name, e.getMessage()));
		}
	}

}
