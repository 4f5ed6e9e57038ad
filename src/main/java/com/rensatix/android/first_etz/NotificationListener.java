package com.rensatix.android.first_etz;

import java.util.List;

/**
 * StopNotificationManager calls these from onPostExecute, so they run on the main thread.
 */
public interface NotificationListener 
{
	public void onCreated();
	public void onCreateError(NotificationResult result);
	public void onNotificationsLoaded(List<StopNotification> notifications);
	public void onDeleted(boolean success);
}
