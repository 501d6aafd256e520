/*
 * Checks that toggling the periodic sync preference adds or removes the hourly sync on every
 * FenneZa account, not only on one. Two accounts are registered before the screen opens to show
 * this.
 */
package de.fenneza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.widget.ListView;

import de.fenneza.FenneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void theCheckboxTurnsEveryAccountsHourlySyncOnAndOff() {
		FenneZa app = (FenneZa) RuntimeEnvironment.getApplication();
		AccountManager.get(app).addAccountExplicitly(new Account("anna", FenneZa.ACCOUNT_TYPE), null, null);
		AccountManager.get(app).addAccountExplicitly(new Account("ben", FenneZa.ACCOUNT_TYPE), null, null);
		ListView preferences = Robolectric.setupActivity(SettingsActivity.class).getListView();

		// The preference is the first list item. Clicking it toggles the checkbox, which fires the
		// change listener.
		preferences.performItemClick(null, 0, 0);
		assertTrue(app.isPeriodicSyncEnabled());
		for (Account account : app.getFenneZaAccounts()) {
			// The period is in seconds, and get(0) expects exactly the one hourly entry.
			assertEquals(3600, ContentResolver.getPeriodicSyncs(account, FenneZa.SYNC_AUTHORITY).get(0).period);
		}

		// A second click toggles the preference back off, which must remove the sync from each
		// account.
		preferences.performItemClick(null, 0, 0);
		assertFalse(app.isPeriodicSyncEnabled());
		for (Account account : app.getFenneZaAccounts()) {
			assertTrue(ContentResolver.getPeriodicSyncs(account, FenneZa.SYNC_AUTHORITY).isEmpty());
		}
	}

}
