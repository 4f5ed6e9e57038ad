/*
 * Adapts a private copy of a stop list for a list view. setStops replaces the copy and calls
 * notifyDataSetChanged. getView fills a stop_list_item row, reusing convertView when one is given.
 * The route name comes from AgencyManager.findRoute by the stop's route id and is blank when no
 * route is found. Item ids are positions, so they shift whenever the list changes.
 */
package com.rensatix.android.first_etz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatix.android.first_etz.AgencyManager;
import com.rensatix.android.first_etz.R;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of stops, one row each: the stop's name, its route's long name and the next arrival.
 * The list is one section, section 0.
 */
public class StopListAdapter extends BaseAdapter
{
	private final Context context;
	private final AgencyManager agency;
	private final List<Stop> stops;

	public StopListAdapter(Context context, AgencyManager agency, List<Stop> stops)
	{
		this.context = context;
		this.agency = agency;
		// The list passed in is copied, so later changes to the caller's list show only after
		// another setStops.
		this.stops = new ArrayList<Stop>();
		setStops(stops);
	}

	/** Replaces the rows; null leaves the list empty. */
	public void setStops(List<Stop> newStops)
	{
		stops.clear();
		if (newStops != null)
			stops.addAll(newStops);
		notifyDataSetChanged();
	}

	public void clear()
	{
		setStops(null);
	}

	@Override
	public int getCount()
	{
		return stops.size();
	}

	@Override
	public Object getItem(int position)
	{
		return stops.get(position);
	}

	/** The row at this position of the section; only section 0 has rows. */
	public Object getItem(int section, int position)
	{
		return section == 0 ? getItem(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position is the id, so ids are not tied to particular stops.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// The parent is passed for layout params, but the row is not attached; the list view adds
		// it itself.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.stop_list_item, parent, false);

		Stop stop = stops.get(position);
		// The route is looked up again every time a row is bound.
		Route route = agency.findRoute(stop.routeId);
		((TextView) row.findViewById(R.id.stop_list_name)).setText(stop.getStopName());
		((TextView) row.findViewById(R.id.stop_list_route)).setText(route == null ? "" : route.getLongName());
		((TextView) row.findViewById(R.id.stop_list_eta)).setText(stop.getEtaText(true));
		return row;
	}
}
