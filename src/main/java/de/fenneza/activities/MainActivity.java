package de.fenneza.activities;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.fenneza.FenneZa;
import de.fenneza.R;

public class MainActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FenneZa fenneZa = (FenneZa) getApplication();
		final Account[] accounts = fenneZa.getFenneZaAccounts();
		setContentView(R.layout.main_activity);
		// Login is started on every creation while no account exists; this activity stays
		// underneath, so leaving the login screen returns here.
		if (accounts.length < 1) {
			// App isn't logged in, show login activity
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv;
		// Handle item selection
		int id = item.getItemId();
		// Only the settings item is handled here; any other item goes to the base class.
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			rv = true;
		} else {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
}
