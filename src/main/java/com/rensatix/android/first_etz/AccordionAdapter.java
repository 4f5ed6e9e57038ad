/*
 * Builds the header and body views for an accordion of three stop lists, reading and replacing
 * shared state on the RouteMapController it is given. Each content view stores its new
 * StopListAdapter back on the host, so the host's adapter fields are only set once getContentView
 * has run for that position, and a second call replaces them. A tap on a row fetches the item by
 * group and child index, ignores anything that is not a Stop, then either selects the stop on the
 * map or opens a dialog whose buttons act through the host. Both accordion state callbacks are
 * no-ops.
 */
package com.rensatix.android.first_etz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.adapter.StopListAdapter;
import com.rensatix.android.first_etz.roboaccordion.AccordionListener;
import com.rensatix.android.first_etz.route.Stop;

/**
 * Supplies the three accordion panels in order: stop notifications, nearby stops and saved stops.
 * Header and content positions must stay in step with getSectionCount.
 */
class AccordionAdapter implements com.rensatix.android.first_etz.roboaccordion.AccordionAdapter, AccordionListener
{
	/**
	 * The controller whose activity, agency, notification manager, stop lists and adapter fields
	 * every view and click handler below reads or replaces.
	 */
	final RouteMapController host;
	
	AccordionAdapter(RouteMapController host)
	{
		this.host = host;
	}
	
	@Override
	public int getSectionCount() {
		// Must match the cases in getHeaderView and getContentView. Any other position gets an
		// untitled header and an empty frame.
		return 3;
	}
	
	@Override
	public View getHeaderView(int position)
	{
		LayoutInflater inflater = LayoutInflater.from(host.activity);
		// Inflated without a parent, so layout_ attributes on the root of accordion_header are not
		// applied here.
		View accordionHeader = inflater.inflate(R.layout.accordion_header, null);
    	
    	TextView headerText = (TextView)accordionHeader.findViewById(R.id.header_text);
    	
    	// Header size is 20dp, in density-independent pixels, whereas the empty-text size further
    	// down uses scaled pixels.
    	headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		
    	switch (position)
    	{
    	case 0:
    		headerText.setText("Stop Notifications");
    		return accordionHeader;
    		
    	case 1:
    		headerText.setText("Nearby Stops");
    		return accordionHeader;
    		
    	case 2:
    		headerText.setText("Saved Stops");
    		return accordionHeader;
    		
    	// The header text is left as the layout defines it.
    	default:
    		
    		return accordionHeader;
    		
    	}
	}
	
	@Override
	public View getContentView(int position)
	{
    	// The frame stacks each list with its empty-state text; once setEmptyView is called, the
    	// ListView shows one or the other depending on whether its adapter is empty.
    	FrameLayout view = new FrameLayout(host.activity);
    	
    	TextView empty = new TextView(host.activity);
    	empty.setTextSize(16);
    	empty.setGravity(Gravity.CENTER_HORIZONTAL);
    	// Padding is 5 raw pixels on each side, not scaled by screen density.
    	empty.setPadding(5, 5, 5, 5);
    	
    	Resources resources = host.activity.getResources();
    	ListView list;
    	
    	switch (position)
    	{
    	case 0:
    		{
    			// Built from host.getSavedStopList(), and the adapter is stored on
    			// host.savedStopsAdapter so the host can reach it later.
    			host.savedStopsAdapter = new StopListAdapter(host.activity, host.activity.agency, host.getSavedStopList());
    			list = new ListView(host.activity);
    			list.setAdapter(host.savedStopsAdapter);
    			list.setOnItemClickListener(new a.a.a.a.b() {

					@Override
					public void a(AdapterView<?> parent, View view, int group,
							int child, long id) {
						
						// Rows are addressed by group and child; a null or non-Stop item ends the
						// tap with no effect.
						Object item = host.savedStopsAdapter.getItem(group, child);
						if (item == null || !(item instanceof Stop))
							return;
						
						final Stop stop = (Stop)item;
						
						StopNotification foundNotif = null;
						// Takes the first notification in host.savedStops whose stopId and routeId
						// both match the tapped stop; if none match, no dialog appears.
						for (StopNotification notif : host.savedStops)
						{
							if (notif.stopId == stop.getStopId() && notif.routeId == stop.routeId)
							{
								foundNotif = notif;
								break;
							}
						}
						if (foundNotif != null)
						{
							// A final copy is needed so the anonymous button listeners below can
							// capture it.
							final StopNotification fNotif = foundNotif;
							
							new AlertDialog.Builder(host.activity.createThemedContext())
							.setTitle("Stop Notification")
							.setIcon(R.drawable.ic_action_device_access_alarms)
							.setMessage(host.notificationText(foundNotif))
							.setNegativeButton("Cancel Notification", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// The matched notification itself is passed to the manager for
									// deletion.
									host.notificationManager.deleteNotification(fNotif);
								}
							})
							.setNeutralButton("Close", new DialogInterface.OnClickListener() {
								
								// No action; any dialog button closes the dialog.
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
								}
							})
							.setPositiveButton("View on Map", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									host.activity.agency.selectStop(fNotif.stopId, fNotif.routeId);
								}
							})
							.show();
						}
					}

					// The overload taking a single position does nothing, so only the group and
					// child callback reacts to taps.
					@Override
					public void a(AdapterView<?> parent, View view,
							int position, long id) {
					}}
    			);
    			
    			// Empty text is the title and description resources joined by a newline.
    			empty.setText(resources.getString(R.string.no_notifications_title) + "\n" 
    					+ resources.getString(R.string.no_notifications_description));
    			list.setEmptyView(empty);
    			
    			view.addView(list);
    			// Both views are added; their visibility is switched by the ListView rather than
    			// here.
    			view.addView(empty);
    			
    			return view;
    		}
    		
    	case 1:
    		{
    			// Uses host.nearbyStops, the list that loadNearbyStops works with when location
    			// updates arrive.
    			host.nearbyStopsAdapter = new StopListAdapter(host.activity, host.activity.agency, host.nearbyStops);
    			list = new ListView(host.activity);
    			list.setAdapter(host.nearbyStopsAdapter);
    			list.setOnItemClickListener(new a.a.a.a.b() {
    				
					@Override
					public void a(AdapterView<?> parent, View view, int group,
							int child, long id) {
						
						Object item = host.nearbyStopsAdapter.getItem(group, child);
						if (item == null || !(item instanceof Stop))
							return;
						
						Stop stop = (Stop)item;
						// Nearby stops skip the dialog and go straight to map selection.
						host.activity.agency.selectStop(stop.getStopId(), stop.routeId);
					}

					@Override
					public void a(AdapterView<?> parent, View view,
							int position, long id) {
					}}
    			);
	    		
	    		// This message shows whenever the nearby list is empty, including before any
	    		// location has been received.
	    		empty.setText(resources.getString(R.string.nearest_stops_not_loadable_title) + "\n"
	    				+ resources.getString(R.string.nearest_stops_not_loadable_description));
	    		list.setEmptyView(empty);
	    		
    			view.addView(list);
    			view.addView(empty);
    			
    			return view;
    			
    		}
    		
    	case 2:
    		{
    			// Saved stops come from the static SavedStopStore rather than from a list on the
    			// host.
    			host.savedStopStoreAdapter = new StopListAdapter(host.activity, host.activity.agency, SavedStopStore.getSavedStops());
    			list = new ListView(host.activity);
    			list.setAdapter(host.savedStopStoreAdapter);
    			list.setOnItemClickListener(new a.a.a.a.b() {

					@Override
					public void a(AdapterView<?> parent, View view, int group,
							int child, long id) {
						
						Object item = host.savedStopStoreAdapter.getItem(group, child);
						if (item == null || !(item instanceof Stop))
							return;
						
						final Stop stop = (Stop)item;
						
						new AlertDialog.Builder(host.activity.createThemedContext())
			            .setTitle("Saved Stop")
			            .setIcon(R.drawable.ic_action_device_access_alarms)
			            .setMessage(stop.getStopName())
			            .setNegativeButton("Remove Saved Stop", new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	// Removes the stop from SavedStopStore.
			                	SavedStopStore.removeStop(stop);
			                }
			            })
			            .setNeutralButton("Set Notification", new DialogInterface.OnClickListener() 
			            {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Opens the shared notification dialog for this stop, passing the
								// host's agency and notification manager.
								host.activity.dialogs.showNotificationDialog(stop, host.activity.agency, host.notificationManager, false, true);
							}
			            	
			            })
			            .setPositiveButton("View on Map", new DialogInterface.OnClickListener()
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	host.activity.agency.selectStop(stop.getStopId(), stop.routeId);
			                }
			            })
			            .show();
					}

					@Override
					public void a(AdapterView<?> parent, View view,
							int position, long id) {
					}}
    			);
    			
    			empty.setText(resources.getString(R.string.no_saved_stops_message_title) + "\n"
    					+ resources.getString(R.string.no_saved_stops_message_description));
	    		list.setEmptyView(empty);
	    		
    			view.addView(list);
    			view.addView(empty);
    			
    			return view;
    		}
    	}
    	return view;
	}
	
	
	/**
	 * Opening or collapsing a section triggers no reload or other work here.
	 */
	@Override
	public void onAccordionStateWillChange(int group, int child) {
		
	}
	
	@Override
	public void onAccordionStateChanged(int group, int child) {}
	
	
}
