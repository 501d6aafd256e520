/*
 * Shows the sync settings screen and hands each change of the hourly sync preference to the
 * application, which turns periodic sync on or off.
 */
package de.fenneza.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.fenneza.FenneZa;
import de.fenneza.R;

/**
 * The preference sync.enable_periodic_sync, which decides whether FenneZa accounts sync every
 * hour.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference looked up next must be declared in this resource, or findPreference
		// returns null and the listener call throws.
		addPreferencesFromResource(R.xml.pref_settings_data_sync);
		// The preference itself is stored by the framework once the listener accepts the change.
		findPreference("sync.enable_periodic_sync").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((FenneZa) getApplication()).setPeriodicSyncEnabled((Boolean) newValue);
				return true;
			}
		});
	}

}
