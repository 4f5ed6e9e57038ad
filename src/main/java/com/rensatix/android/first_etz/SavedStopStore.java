/*
 * Loads saved stop entries from an AgencyCache into a list. saveStop and removeStop change that
 * list, rewrite it to the cache and tell the static listener the outcome. The store and listener
 * are static, so the most recently built store serves every static call, and calls made before any
 * store exists do nothing.
 */
package com.rensatix.android.first_etz;

import android.os.Handler;
import android.os.Looper;

import com.rensatix.android.first_etz.route.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's saved stops, as stop and route id pairs, in the agency's AgencyCache. The
 * newest store is the one the static calls use.
 */
class SavedStopStore
{
	private static SavedStopStore store;
	private static SavedStopsListener listener;

	private final AgencyCache cache;
	private final AgencyManager agency;
	/** Each entry is {stopId, routeId}, in the order the stops were saved. */
	private final List<int[]> saved;

	SavedStopStore(AgencyCache cache, AgencyManager agency)
	{
		this.cache = cache;
		this.agency = agency;
		saved = new ArrayList<int[]>();
		// Entries are stored as savedStopCount plus, for each index i, savedStopIDi and
		// savedStopRouteIDi. A missing key reads as -1.
		int count = cache.getInt("savedStopCount", 0);
		for (int i = 0; i < count; i++)
		{
			saved.add(new int[] {cache.getInt("savedStopID" + i, -1), cache.getInt("savedStopRouteID" + i, -1)});
		}
		store = this;
		// Posted, so the listener set right after construction hears of the loaded list.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onSavedStopsReloaded();
			}
		});
	}

	static void setListener(SavedStopsListener savedStopsListener)
	{
		listener = savedStopsListener;
	}

	/** The saved stops the agency still has; an empty list before any store exists. */
	static List<Stop> getSavedStops()
	{
		List<Stop> result = new ArrayList<Stop>();
		if (store == null)
			return result;
		for (int[] entry : store.saved)
		{
			// The route is checked first: an entry whose route the agency no longer has is skipped
			// here but stays in the stored list.
			Stop stop = store.agency.findRoute(entry[1]) == null ? null : store.agency.findStop(entry[0], entry[1]);
			if (stop != null)
				result.add(stop);
		}
		return result;
	}

	static void saveStop(Stop stop)
	{
		if (store == null)
			return;
		// Entries match on both the stop id and the route id, so the same stop saved for two
		// routes is two entries.
		if (store.indexOf(stop) != -1)
		{
			if (listener != null)
				listener.onStopAlreadySaved();
			return;
		}
		store.saved.add(new int[] {stop.getStopId(), stop.routeId});
		store.write();
		if (listener != null)
			listener.onStopSaved(stop);
	}

	static void removeStop(Stop stop)
	{
		if (store == null)
			return;
		int index = store.indexOf(stop);
		if (index == -1)
		{
			if (listener != null)
				listener.onStopsUnchanged();
			return;
		}
		store.saved.remove(index);
		store.write();
		if (listener != null)
			listener.onStopRemoved(stop);
	}

	private int indexOf(Stop stop)
	{
		for (int i = 0; i < saved.size(); i++)
		{
			if (saved.get(i)[0] == stop.getStopId() && saved.get(i)[1] == stop.routeId)
				return i;
		}
		return -1;
	}

	private void write()
	{
		cache.putInt("savedStopCount", saved.size());
		// Every entry is rewritten from index 0. After a removal the keys at the old last index
		// remain, but the smaller count keeps them from being read: 3 entries minus one leaves a
		// count of 2, and index 2 is ignored.
		for (int i = 0; i < saved.size(); i++)
		{
			cache.putInt("savedStopID" + i, saved.get(i)[0]);
			cache.putInt("savedStopRouteID" + i, saved.get(i)[1]);
		}
		cache.commit();
	}
}
