/*
 * Runs every call to the notification server in a background task and reports back to the
 * listeners from onPostExecute, which AsyncTask runs on the main thread. Create and list requests
 * need the GCM id from getRegistrationId. That method reads the id from preferences, or, when the
 * id is missing or was stored under another version code, starts a registration thread and returns
 * null, so the request fails for now. The registration thread stores the new id and calls
 * register, which sends the device's install request. The notifications list filled by
 * fetchNotifications is the only thing createNotification checks for duplicates, so that check
 * depends on an earlier refresh.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rensatix.android.first_etz.route.Stop;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the stop notification server: creates, lists and deletes stop
 * notifications and informs registered {@link NotificationListener}s of the results.
 *
 * The GCM registration id is kept in the default shared preferences. Because
 * {@link GoogleCloudMessaging#register} blocks, registration runs on a separate thread.
 */
public class StopNotificationManager implements ScheduleCallback
{
    /**
     * Cached GCM id. Only the registration thread sets it, so until then every lookup reads
     * preferences.
     */
    String registrationId = null;
    
    /**
     * Listeners are told in the order they were added, and a listener added twice is told twice,
     * because addListener does no check.
     */
    final ArrayList<NotificationListener> listeners;
	/**
	 * Last list fetched from the server. Background tasks read and replace it, so access is
	 * synchronized on the list itself.
	 */
	final ArrayList<StopNotification> notifications;
	/**
	 * Supplies the package name sent as appID, the preferences, the version code and the GCM
	 * instance.
	 */
	final Context context;
	/**
	 * Loaded by the first getRegistrationId call and reused after that. storeRegistrationId
	 * depends on it already being set.
	 */
	private SharedPreferences preferences = null;
    /**
     * Created once on the registration thread and reused by any later registration.
     */
    GoogleCloudMessaging gcm = null;
	
	/**
	 * Nothing is loaded here. Both lists start empty, so createNotification finds no duplicates
	 * until refreshNotifications has completed once.
	 */
	public StopNotificationManager(Context context)
	{
		this.context = context;
		listeners = new ArrayList<NotificationListener>();
		notifications = new ArrayList<StopNotification>();
	}
	
	public void addListener(NotificationListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Creates new notification request.
	 * 
	 * If a loaded notification already exists for the stop, nothing is sent and
	 * {@link NotificationResult#ALREADY_EXISTS} is reported. If create is successful,
	 * {@code refreshNotifications} is called and the listeners' {@code onCreated} event
	 * is triggered; otherwise the listeners' {@code onCreateError} event gets the result.
	 * 
	 * @param stop Stop to be notified about.
	 * @param warning Warning time sent to the server.
	 * @param skipEta If false, a time offset halfway between the stop's two ETAs is sent; if true, zero.
	 */
	public void createNotification(final Stop stop, final int warning, final boolean skipEta)
	{
		// The duplicate check and the request both run in doInBackground, so neither blocks the
		// caller.
		AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, NotificationResult> () {

			@Override
			protected NotificationResult doInBackground(Void... params) 
			{
				// Only the stop id is compared, not the route id. Notifications created since the
				// last fetch are not in this list.
				synchronized (notifications)
				{
					for (StopNotification notif : notifications)
					{
						if (stop.getStopId() == notif.stopId)
							return NotificationResult.ALREADY_EXISTS;
					}
				}
				
				return sendCreateRequest(stop, warning, skipEta) ? NotificationResult.SUCCESS
						: NotificationResult.CREATION_ERROR;
			}

			@Override
			protected void onPostExecute(NotificationResult result)
			{
				// ALREADY_EXISTS and CREATION_ERROR both take the error branch. Listeners tell
				// them apart by the result passed to onCreateError.
				if (NotificationResult.SUCCESS == result)
				{
					// The refresh is asynchronous, so onNotificationsLoaded arrives after
					// onCreated.
					refreshNotifications();
					
					synchronized (listeners) 
					{
						for (NotificationListener listener : listeners)
							listener.onCreated();
					}
				}
				else
				{
					synchronized (listeners) 
					{
						for (NotificationListener listener : listeners)
							listener.onCreateError(result);
					}
				}
			}
			
		});
	}

	/**
	 * Gets latest list of notifications from the server. If the list was loaded,
	 * the listeners' {@code onNotificationsLoaded} event is triggered. 
	 */
	public void refreshNotifications()
	{
		AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, List<StopNotification>>() {

			@Override
			protected List<StopNotification> doInBackground(Void... params) {
				// Besides returning the list, this also replaces the cached notifications, still
				// on the background thread.
				return fetchNotifications();
			}
			
			@Override
			protected void onPostExecute(List<StopNotification> result)
			{
				// A null result means there was no id yet or the request failed. A non-null list,
				// even an empty one, is passed to the listeners.
				if (result != null)
				{
					synchronized (listeners)
					{
						for (NotificationListener listener : listeners)
							listener.onNotificationsLoaded(result);
					}
				}
			}
		});
	}

	/**
	 * Deletes notification request from server. If delete is successful,
	 * {@code refreshNotifications} is called.
	 * 
	 * Regardless of success or failure, the listeners' {@code onDeleted} event is 
	 * triggered.
	 * 
	 * @param notification Notification to delete.
	 */
	public void deleteNotification(final StopNotification notification)
	{
		AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// A delete sends only the notification id, so it does not wait for a GCM
				// registration.
				return sendDeleteRequest(notification);
			}

			@Override
			protected void onPostExecute(Boolean deleted) {
				// onDeleted fires right away with the result. The refreshed list follows later
				// through onNotificationsLoaded.
				if (deleted)
					refreshNotifications();
				
				synchronized (listeners)
				{
					for (NotificationListener listener : listeners)
						listener.onDeleted(deleted);
				}
			}
			
		});
	}
	
	/**
	 * Blocking; createNotification calls it from its background task. It returns true only when
	 * the create call answers with statusCode 1. A missing id, an I/O error or bad JSON all give
	 * false.
	 */
	final boolean sendCreateRequest(Stop stop, int warning, boolean skipEta)
	{
		String regId = getRegistrationId();
		// With no id yet the request counts as failed. The lookup may have just started
		// registration, so a later call can succeed.
		if (regId == null)
			return false;
		
		long timeDiff = 0;
		if (!skipEta)
		{
			int eta = stop.getEtaSeconds(true);
				// Non-positive ETAs are clamped: the near one to 0, the far one to 15 minutes (900
				// s).
				if (eta <= 0) eta = 0;
			
			int maxEta = stop.getEtaSeconds(false);
				if (maxEta <= 0) maxEta = 15 * 60;
				
			// Midpoint of the two ETAs in seconds, e.g. 120 and 600 give 120 + 240 = 360. With no
			// far ETA, 0 and 900 give 450. Integer division rounds down.
			timeDiff = eta + (maxEta - eta)/2;
		}
		
		// These are the names the create call reads. audible is always sent as 1.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regID", regId));
		params.add(new BasicNameValuePair("appID", context.getPackageName()));
		params.add(new BasicNameValuePair("stopID", String.valueOf(stop.getStopId())));
		params.add(new BasicNameValuePair("routeID", String.valueOf(stop.routeId)));
		params.add(new BasicNameValuePair("timediff", String.valueOf(timeDiff)));
		params.add(new BasicNameValuePair("warning", String.valueOf(warning)));
		params.add(new BasicNameValuePair("audible", "1"));
		
		// Requests from debug-signed builds carry dev=1.
		if (AppUtils.isDebugSigned(context))
			params.add(new BasicNameValuePair("dev", "1"));
		
		try
		{			
			JSONObject json = new JSONObject(NetUtils.fetchText(AppUtils.buildApiUrl("notification", "create", params)));
			// Success only when statusCode is 1. A missing key throws JSONException, which also
			// ends in false.
			return (json.getInt("statusCode") == 1);
		} 
		catch (IOException e)
		{
		} 
		catch (JSONException e)
		{
		}
		
		return false;
	}
	
	/**
	 * Blocking. It returns true only when the server reports exactly one affected row, so deleting
	 * an id the server no longer holds gives false.
	 */
	final boolean sendDeleteRequest(StopNotification notification)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notificationID", String.valueOf(notification.id)));
		
		try
		{			
			JSONObject json = new JSONObject(NetUtils.fetchText(AppUtils.buildApiUrl("notification", "delete", params)));
			// Success means the server reports exactly one affected row.
			return (json.getInt("affectedRows") == 1);
		} 
		catch (IOException e)
		{
		} 
		catch (JSONException e)
		{
		}
		
		return false;
	}
	
	/**
	 * Blocking; refreshNotifications runs it in a background task. The cached list gets the same
	 * elements as the returned list but is a separate list.
	 */
	public List<StopNotification> fetchNotifications()
	{
		List<StopNotification> notifs = null;
		String regId = getRegistrationId();
		// Returns null, not an empty list, when there is no id or the request fails.
		// refreshNotifications then notifies no one.
		if (regId == null)
			return notifs;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    
		params.add(new BasicNameValuePair("regID", regId));
		params.add(new BasicNameValuePair("appID", context.getPackageName()));

		try
		{
			JSONObject json = new JSONObject(NetUtils.fetchText(AppUtils.buildApiUrl("notification", "list", params)));
			notifs = StopNotification.parseList(json);
		}
		catch (IOException e)
		{
			return notifs;
		}
		catch (JSONException e)
		{
			return notifs;
		}
		
		// The cached list is replaced only after a successful parse, so failed fetches keep the
		// previous contents.
		synchronized (notifications)
		{
			notifications.clear();
			notifications.addAll(notifs);
		}
		return notifs;
	}
	
	private boolean hasRegistrationId()
	{
		return registrationId != null;
	}
	
    /**
     * The lookup goes in this order: the cached field, then the stored preference checked against
     * the current version code, then a new registration.
     */
    private String getRegistrationId() 
    {
		if (hasRegistrationId())
            return registrationId;

        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // This local shadows the field, so the stored id is never cached here. An id saved under
        // another version code is discarded.
        String registrationId = preferences.getString("registration_id", null);
        // The MIN_VALUE default makes a missing stored version differ from the current version
        // code.
        int storedVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = AppUtils.getVersionCode(context);
        
        // a missing id or one stored by another app version needs a new registration
        if (registrationId == null || storedVersion != currentVersion)
        {
            // Returns null at once while registration runs on its own thread. Each call made
            // before it finishes starts another thread.
            startRegistration();
            return null;
        }

        return registrationId;
    }
	
    /**
     * Registers the device with the notification server, if a GCM registration id is available.
     */
	public void register()
	{
		// Without an id this does nothing. A registration started by the lookup calls register again
		// once it has stored the new id.
		final String regId = getRegistrationId();
		if (regId == null)
			return;
		
		// The id is read on the calling thread and captured as final, so the task sends the id
		// that was current when register was called.
		AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... args) {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("regID", regId));
		        params.add(new BasicNameValuePair("appID", context.getPackageName()));
		        params.add(new BasicNameValuePair("version", Integer.toString(43)));
		        params.add(new BasicNameValuePair("agencyID", Integer.toString(AppUtils.getAgency().getId())));
		        
		        if (AppUtils.isDebugSigned(context))
		        	params.add(new BasicNameValuePair("dev", "1"));
		        
		        try 
		        {
		        	JSONObject json = new JSONObject(NetUtils.fetchText(AppUtils.buildApiUrl("App", "installAndroid", params)));
		        	// A missing success key throws JSONException and the task returns false.
		        	boolean success = json.getBoolean("success");
		        	Log.d("NotificationMnagaer", "Device Registered. Success = " + success);
		        	
		        	return success;
		        
				} catch (IOException e) {
				} catch (JSONException e) {
				}
		        
		        return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
			}
		});
	}
	
    /**
     * Relies on preferences having been set by getRegistrationId, which always happens before
     * startRegistration.
     */
    private void storeRegistrationId(String registrationId) {
        // The version code stored here is the one getRegistrationId compares against on later
        // lookups.
        int appVersion = AppUtils.getVersionCode(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously on the registration thread, so the id is saved before
        // register runs on the next line.
        editor.commit();
    }
    
    private void startRegistration()
    {
    	// GoogleCloudMessaging.register blocks, so it runs off the calling thread. An IOException
    	// leaves the id unset, and the next lookup retries.
    	new Thread(new Runnable() {            

            @Override
            public void run() {
	            try 
	            {
		            if (gcm == null)
		            	gcm = GoogleCloudMessaging.getInstance(context);
		            	
		            // The field is set before anything is stored, so later lookups return it
		            // without reading preferences.
		            registrationId = gcm.register("YOUR_GCM_SENDER_ID");
		            // Saved with the current version code, so the id is accepted until the app
		            // version changes.
		            storeRegistrationId(registrationId);
		            // getRegistrationId now returns the cached field, so this call really sends
		            // the install request.
		            register();
	                
	            } catch (IOException ex) {
	            }
            }
	    }, "GCM Registration Thread").start();    	
    }
}
