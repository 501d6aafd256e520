package de.fenneza.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's sync framework the one FenneZaSyncAdapter of the application.
 */
public class SyncService extends Service {

	private static final Object syncAdapterLock = new Object();
	private static FenneZaSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (syncAdapterLock) {
			if (syncAdapter == null) {
				syncAdapter = new FenneZaSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
