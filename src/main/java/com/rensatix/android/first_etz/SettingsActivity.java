/*
 * Shows the preference screen defined in the settings XML resource.
 */
package com.rensatix.android.first_etz;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings GcmIntentService reads: soundsOn, useDefaultSound and vibrate.
 */
public class SettingsActivity extends PreferenceActivity
{
	/**
	 * addPreferencesFromResource on PreferenceActivity is deprecated, so that warning is
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
