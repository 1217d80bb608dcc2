package com.pelnevex.hypertubefree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The six settings of the tunnel, saved to the default shared preferences. */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
