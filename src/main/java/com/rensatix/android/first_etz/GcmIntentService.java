/*
 * Handles push messages delivered through Google Cloud Messaging. For a non-empty data message it
 * reads the stop, route, audible flag and message text from the extras, then posts a notification
 * that opens MapActivity with those values. Every non-null intent is afterwards handed to
 * GcmBroadcastReceiver.completeWakefulIntent, whether or not it produced a notification. Sound and
 * vibration for the notification follow the app's default shared preferences.
 */
package com.rensatix.android.first_etz;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String stopID = null;
			String routeID = null;
			String audible = null;
			String message = null;
			
			Bundle extras = intent.getExtras();
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			
			String messageType = gcm.getMessageType(intent);
			
			// see if we really have something important on our hands !!
			if (extras != null && !extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// A value stays -1 when its field is missing or not an integer, because parse
				// failures are swallowed. For example, a stopID of "abc" leaves -1.
				int iStopID = -1;
				int iRouteID = -1;
				
				try
				{
					stopID = extras.getString("stopID");
					iStopID = Integer.parseInt(stopID);
				} catch (Exception e)
				{
					
				}
				
				try
				{
					routeID = extras.getString("routeID");
					iRouteID = Integer.parseInt(routeID);
				} catch (Exception e)
				{
					
				}
				
				// Speech is on only when the audible field parses to exactly 1; a missing or
				// non-numeric value leaves it off.
				boolean speak = false;
				try
				{
					audible = extras.getString("audible");
					speak = Integer.parseInt(audible) == 1;
				} catch (Exception e)
				{
					
				}
				
				message = extras.getString("message");
				
				showNotification(iStopID, iRouteID, speak, message);
			}
			
			// this just sends the completed intent to the receiver
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	
	private void showNotification(int stopID, int routeID, boolean shouldSpeak, String message)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("stopID", stopID);
		intent.putExtra("routeID", routeID);
		intent.putExtra("message", message);
		// SINGLE_TOP together with CLEAR_TOP reuses a MapActivity already in the task, dropping
		// the activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The stop id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras. Different
		// stops therefore keep separate pending intents, while a repeat message for the same stop
		// replaces the old extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, stopID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// make a notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_notification)
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setContentTitle("Bus Arriving").setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message);
		
		// check if we've set a custom sound and use that
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Defaults: sound on, the bundled sound rather than the system default, and vibration on.
		boolean soundsOn = prefs.getBoolean("soundsOn", true);
		boolean defaultSound = prefs.getBoolean("useDefaultSound", false);
		boolean vibrate = prefs.getBoolean("vibrate", true);
		
		if (soundsOn)
		{
			if (!defaultSound)
			{
				// The bundled sound is the raw resource honkhonk in this package, addressed by an
				// android.resource URI.
				mBuilder.setSound(Uri.parse("android.resource://" + getPackageName()
						+ "/raw/honkhonk"));
			}
			else
			{
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
		}
		
		if (vibrate)
		{
			// The pattern is a 1-second delay, then 1 second of vibration, then 1 second of pause.
			mBuilder.setVibrate(new long[]
			{ 1000L, 1000L, 1000L });
		}
		
		mBuilder.setContentIntent(contentIntent);
		
		// The tag plus the stop id identify the notification, so a new message for the same stop
		// replaces the one already shown.
		mNotificationManager.notify("StopNotification", stopID, mBuilder.build());
	}
}
