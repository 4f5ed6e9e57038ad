/*
 * Implementers create a notification from the stop, warning and skipEta values they are given.
 */
package com.rensatix.android.first_etz;

import com.rensatix.android.first_etz.route.Stop;

/**
 * Receives the choice made in the notification dialog.
 */
public interface ScheduleCallback
{
	public void createNotification(Stop stop, int warning, boolean skipEta);
}
