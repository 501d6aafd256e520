package de.fenneza.sync;

import static de.fenneza.TestSupport.await;
import static de.fenneza.TestSupport.signIn;
import static de.fenneza.TestSupport.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import de.fenneza.FenneZa;
import de.fenneza.R;
import de.fenneza.stubs.FenneZaApiServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private FenneZa app;
	private FenneZaApiServer server;
	private ISyncAdapter syncAdapter;
	private File pictures;

	/**
	 * Takes the result of a sync, as Android's sync manager does.
	 */
	private static class SyncContext extends ISyncContext.Stub {
		/**
		 * Set from the binder thread that ends the sync and polled by the test thread, so it needs
		 * to be volatile for the test to see the write.
		 */
		volatile SyncResult result;

		@Override
		public void sendHeartbeat() {
		}

		@Override
		public void onFinished(SyncResult result) {
			this.result = result;
		}
	}

	@Before
	public void signInAndBind() throws Exception {
		app = (FenneZa) RuntimeEnvironment.getApplication();
		// The server accepts the app's own client key with an empty secret. Anna is at level 0 and
		// Ben at level 1. Picture 1 has no large image, and picture 2 has one.
		server = startServer(app.getString(R.string.CLIENT_KEY), "");
		server.addUser("anna", "secret", "Schmidt", "Anna", 0);
		server.addUser("ben", "geheim", "Berg", "Ben", 1);
		server.addPicture("anna", 1, false, false);
		server.addPicture("ben", 2, true, false);
		signIn("anna", "secret");
		signIn("ben", "geheim");
		// The mounted state is set first, so that getExternalFilesDir below gives a usable folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		syncAdapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(null));
		// the sync manager, which starts syncs, runs as the system
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
	}

	@After
	public void stopTheApi() {
		server.stop();
	}

	/**
	 * Blocks until the adapter reports a SyncResult, whether the run succeeded or failed, so the
	 * asserts run only after the sync is over.
	 */
	private void sync(String login) throws Exception {
		SyncContext syncContext = new SyncContext();
		syncAdapter.startSync(syncContext, FenneZa.SYNC_AUTHORITY, app.getFenneZaAccount(login), new Bundle());
		await(() -> syncContext.result != null);
	}

	private int sinceId(String key) {
		// Returns -1 when no since-id has been stored for the key yet.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
	}

	private String[] files() {
		// File.list gives no fixed order, so the names are sorted to compare them with sorted
		// arrays.
		String[] names = pictures.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void levelZeroSyncsTheHomeTimelineAndThenOnlyWhatIsNew() throws Exception {
		sync("anna");
		assertArrayEquals(new String[] { ".nomedia", "1.jpg", "2.jpg" }, files());
		// Picture 1 has no large image, so the 64-pixel medium one is stored, while picture 2
		// comes at 128 pixels.
		assertEquals("medium", 64, ImageIO.read(new File(pictures, "1.jpg")).getWidth());
		assertEquals("large", 128, ImageIO.read(new File(pictures, "2.jpg")).getWidth());
		assertEquals(2, sinceId("sync.anna.home_timeline_max_id"));

		// Setting the time to 0 shows whether the second sync rewrites this file; it must fetch
		// only picture 3, which lies above since-id 2.
		new File(pictures, "1.jpg").setLastModified(0);
		server.addPicture("anna", 3, false, false);
		sync("anna");
		assertArrayEquals(new String[] { ".nomedia", "1.jpg", "2.jpg", "3.jpg" }, files());
		assertEquals(0, new File(pictures, "1.jpg").lastModified());
		assertEquals(3, sinceId("sync.anna.home_timeline_max_id"));
	}

	@Test
	public void aHigherLevelSyncsTheUsersOwnTimelineAndSkipsFilesThatExist() throws Exception {
		// Ben is at level 1, so only his own pictures 2 and 4 are synced, and Anna's 1 and 5 are
		// left out.
		server.addPicture("ben", 4, false, false);
		server.addPicture("anna", 5, false, false);
		new File(pictures, "2.jpg").createNewFile();
		sync("ben");
		assertArrayEquals(new String[] { ".nomedia", "2.jpg", "4.jpg" }, files());
		// A length of 0 shows that the empty file made above was kept and not downloaded again.
		assertEquals(0, new File(pictures, "2.jpg").length());
		assertEquals(4, sinceId("sync.ben.user_timeline_max_id"));
		assertEquals(-1, sinceId("sync.ben.home_timeline_max_id"));
	}

	@Test
	public void aFailingRequestStopsTheRunAndKeepsTheSinceId() throws Exception {
		sync("anna");
		server.addPicture("anna", 6, false, false);
		// the newest picture is gone from the server
		server.addPicture("anna", 7, false, true);
		sync("anna");
		// The timeline comes newest first, so the failing image of picture 7 stops the run before
		// picture 6 is fetched, and the since-id stays at 2.
		assertFalse(new File(pictures, "6.jpg").exists());
		assertEquals(2, sinceId("sync.anna.home_timeline_max_id"));

		// a restarted server knows none of the tokens it gave out
		server.stop();
		server = startServer(app.getString(R.string.CLIENT_KEY), "");
		sync("anna");
		assertEquals(2, sinceId("sync.anna.home_timeline_max_id"));
		List<LogItem> logs = ShadowLog.getLogsForTag(FenneZaSyncAdapter.class.getSimpleName());
		LogItem logged = logs.get(logs.size() - 1);
		assertEquals(Log.ERROR, logged.type);
		assertTrue(logged.msg, logged.msg.startsWith("Could not sync account anna: Invalid access token"));
	}

	@Test
	public void aDownloadThatBreaksOffLeavesNoFileAndIsFetchedNextTime() throws Exception {
		// Half of picture 2's image is sent and then the connection drops.
		server.dropNextImage(2);
		sync("anna");
		assertFalse(new File(pictures, "2.jpg").exists());
		// No since-id is stored after the failed run, so the next sync asks for the whole timeline
		// again and gets picture 2 back.
		assertEquals(-1, sinceId("sync.anna.home_timeline_max_id"));

		sync("anna");
		assertEquals("large", 128, ImageIO.read(new File(pictures, "2.jpg")).getWidth());
	}

}
