/*
 * Creates the sync adapter once when the service starts and returns that adapter's binder to every
 * bind request.
 */
package de.fenneza.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android's sync framework the FenneZaSyncAdapter of the application; Android keeps one
 * instance of this service.
 */
public class SyncService extends Service {

	private FenneZaSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		syncAdapter = new FenneZaSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Android always calls onCreate before onBind, so the adapter has been created by the time
		// this runs.
		return syncAdapter.getSyncAdapterBinder();
	}

}
