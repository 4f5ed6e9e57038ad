/*
 * One callback for each outcome of a save or remove, plus onSavedStopsReloaded, which is posted to
 * the main thread after a store loads.
 */
package com.rensatix.android.first_etz;

import com.rensatix.android.first_etz.route.Stop;

/**
 * SavedStopStore answers its listener through these, on the thread that made the change.
 */
interface SavedStopsListener
{
	void onStopSaved(Stop stop);
	void onStopAlreadySaved();
	void onStopRemoved(Stop stop);
	void onSavedStopsReloaded();
	void onStopsUnchanged();
}
