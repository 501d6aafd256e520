/*
 * Checks that MainActivity starts LoginActivity on launch when no FenneZa account is registered,
 * and that its settings menu item opens SettingsActivity. With one account added it starts
 * nothing.
 */
package de.fenneza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import de.fenneza.FenneZa;
import de.fenneza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withoutAnAccountItOpensTheLoginAndItsSettingsItemOpensTheSettings() {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(activity.findViewById(R.id.textView1));
		// getNextStartedActivity takes the intent off Robolectric's queue, so the next call sees
		// only what the menu click starts.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void withAnAccountItStays() {
		// The account is added directly, with no password or user data, because only its existence
		// and its type matter here.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("anna", FenneZa.ACCOUNT_TYPE), null, null);
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

}
