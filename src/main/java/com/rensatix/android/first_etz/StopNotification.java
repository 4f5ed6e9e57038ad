/*
 * Holds one server-side stop notification as public fields and parses a list of them from a JSON
 * answer.
 */
package com.rensatix.android.first_etz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop notification kept by the notification server for this device.
 */
public class StopNotification
{
	public int id;
	public int stopId;
	public int routeId;
	/** When the alert fires, in epoch seconds. */
	public long alertSeconds;
	public int minutesBefore;

	/**
	 * Reads the "notifications" array of a notification/list answer.
	 */
	public static List<StopNotification> parseList(JSONObject json) throws JSONException
	{
		// getJSONArray throws when "notifications" is absent, and any item missing a field throws
		// as well, so the call returns either every notification or none.
		JSONArray array = json.getJSONArray("notifications");
		List<StopNotification> list = new ArrayList<StopNotification>();
		
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject item = array.getJSONObject(i);
			StopNotification notification = new StopNotification();
			// Some JSON keys differ from the field names: notificationID fills id and warning
			// fills minutesBefore.
			notification.id = item.getInt("notificationID");
			notification.stopId = item.getInt("stopID");
			notification.routeId = item.getInt("routeID");
			notification.alertSeconds = item.getLong("alertTime");
			notification.minutesBefore = item.getInt("warning");
			list.add(notification);
		}
		
		return list;
	}
}
