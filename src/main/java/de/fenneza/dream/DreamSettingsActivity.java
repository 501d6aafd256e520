/*
 * Builds the dream's settings screen wholly from a preference resource; the framework stores the
 * chosen interval in the default shared preferences.
 */
package de.fenneza.dream;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.fenneza.R;

/**
 * The dream's settings: how many seconds each picture is shown.
 */
public class DreamSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_dream_settings_general);
	}

}
