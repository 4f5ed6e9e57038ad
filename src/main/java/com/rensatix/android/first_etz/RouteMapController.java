package com.rensatix.android.first_etz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatix.android.first_etz.adapter.StopListAdapter;
import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Controls the main map activity.
 * <p/>
 * This class starts and stops timed background
 * services to refresh the active bus routes and
 * user-selected stop list. It also sets listeners
 * for various bus/stop selection events.
 * </p>
 */
class RouteMapController implements MapListener, BusMarkerListener, NotificationListener, SavedStopsListener {
    /** Reference to the main activity this class is controlling. */
    final MapActivity activity;

    /** The adapter controlling the selectable routes and saved/nearby stops. */
    private AccordionAdapter accordionAdapter;
    /** Storage for the Stops on the currently displayed Route. */
    private final ArrayList<StopClusterItem> stopMarkers;
    /** Storage for the current position of every active bus. */
    private final ArrayList<BusMarker> busMarkers;

    /** Storage for the user's saved stops and notifications. */
    final ArrayList<StopNotification> savedStops;
    /** Storage for nearby stops. */
    final ArrayList<Stop> nearbyStops;
    /** Storage for the polylines on the current Route. */
    private final ArrayList<Polyline> routePolylines;
    
    /** Adapters for the saved and nearby stop lists. */
    StopListAdapter savedStopsAdapter, nearbyStopsAdapter, savedStopStoreAdapter;
    /** The list of routes in the left drawer. */
    final ListView routeList;
    /** Button that controls toggling multiple routes */
    CheckedTextView multiRouteButton;
    /** Manages and creates notifications. */
    final StopNotificationManager notificationManager;
    /** Manages saving stops */
    final SavedStopStore savedStopStore;
    /** Receives the location client's connection callbacks. */
    private final LocationConnectionHandler connectionCallbacks;
    /** The client used to access the device's Location. */
    final LocationClient locationClient;
    /**
     * The currently selected route and its index in the route list.
     */
    Route selectedRoute;
    /**
     * The position of selectedRoute in the agency's route list. It is also the index into
     * selectedRoutes and the per-route lists.
     */
    int selectedRouteIndex;
    /** The routes that are selected in multi-route mode **/
    Route[] selectedRoutes;
    /** The polylines and stop markers of each route in multi-route mode **/
    ArrayList<Polyline>[] multiRoutePolylines;
    ArrayList<StopClusterItem>[] multiRouteStopMarkers;
    /**
     * Timer that refreshes the stop list and list of bus markers on the map.
     */
    private Timer refreshTimer;

    /**
     * The elapsedRealtime of the last successful load or reset, used by the 3000 ms stale check.
     */
    private long lastRefreshMillis;
    /**
     * routesLock guards routesLoaded, and timerLock guards refreshTimer.
     */
    private final Object routesLock, timerLock;
    /**
     * Guards stopMarkers, routePolylines and the per-route lists during route selection,
     * deselection and marker lookup.
     */
    private Object stopMarkersLock;
    private boolean busDataLoaded, routesLoaded, busUnavailableShown, refreshPending;
    boolean errorDialogShown;
    boolean multiRouteMode;

    public RouteMapController(MapActivity executingContext) {
        activity = executingContext;

        routesLock = new Object();
        stopMarkersLock = new Object();
        timerLock = new Object();

        routesLoaded = false;
        multiRouteMode = false;
        notificationManager = new StopNotificationManager(executingContext);
        notificationManager.addListener(this);
        savedStopStore = new SavedStopStore(activity.agencyCache, activity.agency);
        SavedStopStore.setListener(this);

        connectionCallbacks = new LocationConnectionHandler(this);

        locationClient = new LocationClient(executingContext, connectionCallbacks,
                connectionCallbacks);

        accordionAdapter = new AccordionAdapter(this);

        stopMarkers = new ArrayList<StopClusterItem>();
        busMarkers = new ArrayList<BusMarker>();
        savedStops = new ArrayList<StopNotification>();
        nearbyStops = new ArrayList<Stop>();
        routePolylines = new ArrayList<Polyline>();
        routeList = (ListView) activity.findViewById(R.id.route_list);

        activity.rightDrawerAccordion.setAccordionAdapter(accordionAdapter);
        activity.rightDrawerAccordion.setListener(accordionAdapter);
        activity.rightDrawerAccordion.setAnimDuration(300);

        // Starting the clock here gives the first load the same 3000 ms grace period before errors
        // clear markers.
        resetRefreshClock();
        notificationManager.register();
    }

    /**
     * Displays the given list of Routes in the left drawer Route list.
     * 
     * @param agency the Agency with the Routes
     */
    public void showRoutes(final Agency agency) {
        // Bus line selection list
        routeList.setAdapter(new ArrayAdapter<Route>(activity, R.layout.route_list_item, agency
                .getRoutes()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = convertView;
                // A recycled row is reused; a row is inflated only when none is passed in.
                if (result == null) {
                    result = activity.getLayoutInflater().inflate(R.layout.route_list_item, parent,
                            false);
                    if (result == null)
                        return null;
                }

                TextView titleView = (TextView) result.findViewById(R.id.route_text);
                ImageView backgroundView = (ImageView) result.findViewById(R.id.route_image);
                // The route is looked up by position on each call, so the row always matches the
                // agency's current list.
                Route line = agency.getRoutes().get(position);

                titleView.setText(line.getLongName());
                AppUtils.tintIcon(line, backgroundView);
                return result;
            }
        });

        routeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        routeList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-route mode a click toggles the route, and the drawer stays open so
                // several routes can be picked.
                if (multiRouteMode == true) {
                    if (selectedRoutes[position] != null) {
                        activity.agency.deselectRoute(position);
                    } else {
                        activity.agency.selectRoute(position);
                    }
                } else {
                    activity.drawerLayout.closeDrawer(activity.leftDrawer);
                    activity.agency.selectRoute(position);
                }
            }
        });

        // These three arrays are indexed by position in the agency's route list, the same index
        // the list clicks and onRouteSelected use. A null slot in selectedRoutes means that route
        // is not selected.
        multiRoutePolylines = new ArrayList[agency.getRoutes().size()];
        multiRouteStopMarkers = new ArrayList[agency.getRoutes().size()];
        selectedRoutes = new Route[agency.getRoutes().size()];

        for (int i = 0; i < multiRoutePolylines.length; i++) {
            multiRoutePolylines[i] = new ArrayList<Polyline>();
        }

        for (int i = 0; i < multiRouteStopMarkers.length; i++) {
            multiRouteStopMarkers[i] = new ArrayList<StopClusterItem>();
        }

        // The timer is started here only on the first load of routes. After that, onResume
        // restarts it because routesLoaded is already true.
        synchronized (routesLock) {
            if (!routesLoaded) {
                startRefreshTimer();
            }
            routesLoaded = true;
        }

        /**
         * A pending stop and route (both -1 when there is none) are selected first.
         */
        if (activity.stopId != -1 && activity.routeId != -1) {
            // Resetting both ids to -1 makes the pending selection take effect once.
            activity.agency.selectStop(activity.stopId, activity.routeId);
            activity.stopId = -1;
            activity.routeId = -1;
        } else { // Otherwise the last selected route is restored
            int lastRoute = activity.agencyCache.getInt("lastSelectedRoute", -1);
            // A saved index outside the current route list falls back to 0. For example, a saved 7
            // with 5 routes selects route 0.
            if (lastRoute < 0 || lastRoute >= agency.getRoutes().size()) {
                lastRoute = 0;
            }
            // With no routes, nothing is selected, and the map and subtitle are left unchanged.
            if (agency.getRoutes().size() > 0) {
                activity.agency.selectRoute(lastRoute);
            }

        }

        multiRouteButton = (CheckedTextView) activity.findViewById(R.id.multi_route_button);
        multiRouteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (multiRouteMode == true) {
                    // multiRouteMode is cleared before selectRoute, so onRouteSelected takes the
                    // single-route path and unchecks the other rows.
                    multiRouteMode = false;
                    activity.agency.setMultiSelect(multiRouteMode);
                    multiRouteButton.setChecked(false);

                    // Clears out the selected routes.
                    for (int i = 0; i < selectedRoutes.length; i++) {
                        selectedRoutes[i] = null;
                    }

                    // For every bus line
                    for (ArrayList<Polyline> a : multiRoutePolylines) {
                        // For every polyline in the route
                        for (Polyline poly : a) {
                            poly.remove();
                        }
                        a.clear();
                    }

                    for (ArrayList<StopClusterItem> a : multiRouteStopMarkers) {
                        for (StopClusterItem s : a) {
                            s.removeMarker();
                        }
                        a.clear();
                    }
                    routeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    activity.agency.selectRoute(selectedRouteIndex);
                } else {
                    // The mode is set before reselecting, so the current route is stored in
                    // selectedRoutes and drawn into the per-route lists.
                    multiRouteMode = true;
                    activity.agency.setMultiSelect(multiRouteMode);
                    multiRouteButton.setChecked(true);
                    activity.agency.selectRoute(selectedRouteIndex);
                    routeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
            }
        });
    }

    /**
     * Resumes the refresh timer for updating bus Route schedules and Stop ETA's. Also selects
     * a pending stop, if there is one.
     */
    public void onResume() {
        // Resetting the clock lets errors within 3000 ms of resuming pass without clearing the bus
        // markers.
        resetRefreshClock();
        connectLocation();
        synchronized (routesLock) {
            // Before the first showRoutes, resuming neither starts the timer nor consumes a
            // pending stop; showRoutes handles both later.
            if (routesLoaded) {
                startRefreshTimer();

                /**
                 * A pending stop and route (both -1 when there is none) are selected.
                 */
                if (activity.stopId != -1 && activity.routeId != -1) {
                    activity.agency.selectStop(activity.stopId, activity.routeId);
                    activity.stopId = -1;
                    activity.routeId = -1;
                }
            }
        }
    }

    /**
     * Suspends the refresh timer when the app is no longer in the foreground. Also saves the
     * index of the selected route.
     */
    public void onPause() {
        stopRefreshTimer();
        disconnectLocation();
        // The index is saved only when a route was selected and it differs from the stored value,
        // which avoids a commit on every pause.
        if (selectedRoute != null) {
            // -1 is returned when no route has been saved yet.
            int lastRoute = activity.agencyCache.getInt("lastSelectedRoute", -1);
            if (selectedRouteIndex != lastRoute) {
                activity.agencyCache.putInt("lastSelectedRoute", selectedRouteIndex);
                activity.agencyCache.commit();
            }
        }
    }

    private void startRefreshTimer() {
        // Stopping first means at most one Timer exists, even when this is called both from
        // showRoutes and from onResume.
        stopRefreshTimer();
        activity.agency.addListener(this);
        synchronized (timerLock) {
            refreshTimer = new Timer();
            // Runs on the Timer's own thread, not the UI thread. The first run is immediate and
            // later runs follow every 5000 ms.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.agency.refresh();
                    // The selected stop's ETA is refreshed only while no selection is pending;
                    // onStopSelected clears pendingSelection.
                    if (activity.pendingSelection == null && activity.selectedItem != null) {
                        activity.selectedItem.getStop().refreshEta();
                    }
                    notificationManager.refreshNotifications();
                }
            }, 0, 5000);
        }
    }

    private void stopRefreshTimer() {
        activity.agency.removeListener(this);
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                // purge drops the cancelled task from the Timer's queue.
                refreshTimer.purge();
                refreshTimer = null;
            }
        }
    }

    /**
     * Resets the bus schedule refresh time.
     */
    public void resetRefreshClock() {
        refreshPending = false;
        lastRefreshMillis = SystemClock.elapsedRealtime();
    }

    /** Connects to Google PlayServices to access user Location. */
    public void connectLocation() {
        locationClient.connect();
    }

    /** Disconnects from Google PlayServices and stops tracking user Location. */
    public void disconnectLocation() {
        // Location updates are removed only on a connected client. The nearby list is emptied
        // either way.
        if (locationClient.isConnected()) {
            locationClient.removeLocationUpdates(connectionCallbacks);
            locationClient.disconnect();
        }

        synchronized (nearbyStops) {
            nearbyStops.clear();
            // The adapter is used without a null check here, as in onEtasLoaded and
            // handleStaleBusData, so it must be assigned before these run.
            nearbyStopsAdapter.clear();
        }
    }

    /**
     * Gets the text for a Stop saved to receive notifications.
     *
     * @param request the StopNotification containing the requested Stop
     * @return the text for the body of an AlertDialog
     */
    String notificationText(StopNotification request) {
        Stop stop = activity.agency.findStop(request.stopId, request.routeId);
        Route route = activity.agency.findRoute(request.routeId);

        // The comparison of the alert lead time with the stop's ETA decides which ETA text form is
        // used.
        boolean arrivalSoon = request.alertSeconds < stop
                .getEtaTimestamp(true);
        return route.getLongName() + " arriving in " + stop.getEtaText(arrivalSoon) +
                " at " + stop.getStopName() + ".\n\n" +
                "Notification set for " + request.minutesBefore +
                " minutes before arrival.";
    }

    /** Closes the route drawer. */
    public void hideRouteOverlay() {
        activity.drawerLayout.closeDrawer(activity.leftDrawer);
    }

    /**
     * Shows the selected Stop's name and ETA in the bottom panel and expands it.
     *
     * @param marker the selected Marker
     */
    public void onStopMarkerSelected(Marker marker) {
        if (activity.selectedItem != null) {
            Log.d("StopMarker", "Selected Stop: " +
                    activity.selectedItem.getStop().getStopName());
            activity.slidingPanel.bindStop(activity.selectedItem.getStop());

            bindStopActions();

            activity.slidingPanel.expandPanel();
        }
    }

    /**
     * Makes the panel's bus views open the notification dialog
     * for the selected Stop.
     */
    public void bindStopActions() {
        activity.slidingPanel.getNextBusView().setOnClickListener(
                new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedItem is read at click time, not when the listener is bound.
                            // The next-bus view passes true and the second-bus view passes false.
                            activity.dialogs.showNotificationDialog(activity.selectedItem.getStop(), 
                                    activity.agency, notificationManager, false, true);
                        }
                });
        
        activity.slidingPanel.getSecondBusView().setOnClickListener(
                new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.dialogs.showNotificationDialog(activity.selectedItem.getStop(), 
                                    activity.agency,
                                    notificationManager, false, false);
                        }
                });
    }

    /**
     * Places map bus markers at the current bus locations for the selected bus Route. If there are
     * markers shown for other buses they are hidden from view.
     */
    private void refreshBusMarkers() {
        
        if (selectedRoute != null || multiRouteMode == true) {
            boolean busesShown = false;
    
            /**
             * Synchronize access to the bus markers
             */
            synchronized (busMarkers) {
                if (multiRouteMode == true) {
                    // A bus is shown when its route id matches any selected route, and hidden when
                    // it matches none. Null slots are routes that are not selected.
                    List<BusMarker> unmatched = new ArrayList<BusMarker>(busMarkers);
                    for (Route route: selectedRoutes) {
                        for (BusMarker marker : busMarkers) {
                            if (route != null) {
                                Log.d("BusMarker", "Route showing: " + route.getLongName());
                                if (marker.getPrediction().getRouteId() == route.getRouteId()) {
                                    marker.showMarker();
                                    unmatched.remove(marker);
                                    Log.d("BusMarker", "BusMarker shown: " + marker.getPrediction().getId());
                                    busesShown = true;
                                }
                            }
                        }
                    }
                    for (BusMarker marker : unmatched) {
                        marker.hideMarker();
                    }
                } else {
                    // In single mode every marker is either shown or hidden, depending on whether
                    // its route id matches the selected route.
                    for (BusMarker marker : busMarkers) {
                        if (marker.getPrediction().getRouteId() == selectedRoute.getRouteId()) {
                            marker.showMarker();
                            busesShown = true;
                        } else {
                            marker.hideMarker();
                        }
                    }
                }
            }
    
            if (!busesShown && busDataLoaded && !busUnavailableShown) {
            }
        }
    }

    /**
     * Displays a message that the selected route is not available.
     */
    private void showBusUnavailable() {
        if (selectedRoute != null) {
            // The flag limits the toast to once per route selection; onRouteSelected clears it.
            busUnavailableShown = true;
            Toast.makeText(activity,
                    "Bus locations unavailable for " + selectedRoute.getLongName() + ".\n" +
                            "Check the Schedule.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the nearest transit stops to the given Location and places them in the nearby stops
     * list.
     *
     * @param location a Location to find stops around
     */
    void loadNearbyStops(final Location location) {
        AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, List<Stop>>() {
            @Override
            protected List<Stop> doInBackground(Void... args) {
                return activity.agency.nearestStops(
                        new LatLng(location.getLatitude(), location.getLongitude()), 10);
            }

            @Override
            protected void onPostExecute(List<Stop> stops) {
                // onPostExecute runs on the UI thread. A null result leaves the nearby list empty.
                synchronized (nearbyStops) {
                    nearbyStops.clear();
                    if (stops != null) {
                        nearbyStops.addAll(stops);
                    }
                }
                nearbyStopsAdapter.setStops(stops);
            }
        }, new Void[0]);
    }

    /**
     * Resets the map markers and displays an error message for a lack of bus data.
     */
    private void handleStaleBusData() {
        // Stale handling runs only when no earlier error is still pending and more than 3000 ms
        // have passed since the last successful load or clock reset. For example, with a reset at
        // 10000 ms, an error at 12500 is ignored and one at 13500 is handled. Setting
        // refreshPending then blocks repeats until onPredictionsLoaded, onEtasLoaded or
        // resetRefreshClock clears it.
        if (!refreshPending && SystemClock.elapsedRealtime() - lastRefreshMillis > 3000) {
            refreshPending = true;
            busDataLoaded = false;

            // Stale bus positions are removed from the map, and busDataLoaded stays false until
            // new predictions arrive.
            synchronized (busMarkers) {
                for (BusMarker busMarker : busMarkers) {
                    busMarker.removeMarker();
                }
                busMarkers.clear();
            }
            synchronized (stopMarkers) {
                for (StopClusterItem stop : stopMarkers) {
                    stop.refreshInfoWindow();
                }

                // An info window that is already open does not pick up a new snippet by itself;
                // hiding and reshowing it redraws the text.
                for (Marker marker : activity.clusterManager.getMarkerCollection().getMarkers()) {
                    if (marker.isInfoWindowShown() && activity.selectedItem != null) {
                        marker.setSnippet(activity.selectedItem.getMarker().getSnippet());
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }

            savedStopsAdapter.notifyDataSetChanged();
            nearbyStopsAdapter.notifyDataSetChanged();
            // The flag keeps repeated failures from stacking dialogs. Dismissing clears it, so a
            // later failure can show the dialog again.
            if (!errorDialogShown) {
                errorDialogShown = true;
                new AlertDialog.Builder(activity.createThemedContext()).setTitle("Error Loading Buses")
                        .setIcon(R.drawable.ic_action_alerts_and_states_error)
                        .setMessage(
                                "Unfortunately, the bus information was unable to " +
                                        "be loaded; please check your Internet connection.\n\n" +
                                        "In the meantime, I'll keep trying!")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        errorDialogShown = false;
                    }
                });
            }
        }
    }

    /**
     * Looks up the index of the given predicted bus arrival within the given list of bus markers.
     *
     * @param bus         the bus prediction to look for
     * @param busMarkers  the bus markers to search
     * @return the index of the given bus, or -1 if it isn't in the list
     */
    private int findBusIndex(BusPrediction bus,
                             ArrayList<BusMarker> busMarkers) {
        for (int i = 0; i < busMarkers.size(); ++i) {
            if (busMarkers.get(i).getPrediction().equals(bus)) {
                return i;
            }
        }
        return -1;
    }

    /** Obtains all of the saved Stops currently in the Route Panel savedStops drawer set. */
    final List<Stop> getSavedStopList() {
        List<Stop> result = new ArrayList<Stop>();
        // Requests whose stop the agency cannot find are skipped, so the result can be shorter
        // than savedStops.
        for (StopNotification request : savedStops) {
            Stop stop = activity.agency.findStop(request.stopId, request.routeId);
            if (stop != null) {
                result.add(stop);
            }
        }
        return result;
    }

    /**
     * Moves the Google Map so the given Stop appears centered. The map is zoomed in to at least
     * level 15; a closer current zoom is kept. Also closes the navigation drawers if they are
     * open.
     *
     * @param stop the stop marker to focus the map on
     */
    public void focusStopMarker(StopClusterItem stop) {
        float zoom = activity.map.getCameraPosition().zoom;
        /** Zoom cannot be less than 15 */
        if (zoom < 15) {
            zoom = 15;
        }
        activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(stop.getMarker().getPosition(),
                zoom));

        if (activity.drawerLayout.isDrawerOpen(activity.leftDrawer)) {
            activity.drawerLayout.closeDrawer(activity.leftDrawer);
        }
        if (activity.drawerLayout.isDrawerOpen(activity.rightDrawer)) {
            activity.drawerLayout.closeDrawer(activity.rightDrawer);
        }
    }

    /**
     * Obtains the map marker for the given Stop, if it is currently shown. If multiple Routes are
     * shown and more than one contains the Stop, the first marker found is returned.
     *
     * @param stop the Stop to look for
     * @return the Stop's currently displayed marker, or null if it is not shown
     */
    public StopClusterItem findStopMarker(Stop stop) {
        // In multi-route mode the routes are searched in list order, and the first marker whose
        // Stop is equal is returned.
        if (multiRouteMode == false) {
            synchronized (stopMarkersLock) {
                for (StopClusterItem target : stopMarkers) {
                    if (target.getStop().equals(stop)) {
                        return target;
                    }
                }
            }
        } else {
            synchronized (stopMarkersLock){
                for (ArrayList<StopClusterItem> a: multiRouteStopMarkers) {
                    for (StopClusterItem target: a) {
                        if (target.getStop().equals(stop)) {
                            return target;
                        }
                    }
                }
            }
            
        }
        return null;
    }

    @Override
    public void onEtasLoaded() {
        synchronized (stopMarkers) {
            if (activity.selectedItem != null) {
                activity.selectedItem.refreshInfoWindow();
                activity.refreshMarkers();
            }
            activity.slidingPanel.refreshEta();
            for (Marker marker : activity.clusterManager.getMarkerCollection().getMarkers()) {
                if (marker.isInfoWindowShown() && activity.selectedItem != null) {
                    marker.setSnippet(activity.selectedItem.getMarker().getSnippet());
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }
        // This resets the stale-data clock the same way resetRefreshClock does.
        refreshPending = false;
        lastRefreshMillis = SystemClock.elapsedRealtime();

        savedStopsAdapter.notifyDataSetChanged();
        nearbyStopsAdapter.notifyDataSetChanged();

    }

    @Override
    public void onEtaError(EtaResult e) {
        handleStaleBusData();
    }

    @Override
    public void onPredictionsLoaded(List<BusPrediction> result) {
        // A null or empty result changes nothing: old markers stay and the stale clock is not
        // reset, so a later error can still clear them.
        if (result != null && result.size() >= 1) {
            synchronized (busMarkers) {
                /* Removes all old marker and their corresponding 
                 * BusPrediction object that is not in result 
                 */
                for (int i = busMarkers.size() - 1; i >= 0; i--) {
                    if (!result.contains(busMarkers.get(i).getPrediction())) {
                        busMarkers.get(i).removeMarker();
                        busMarkers.remove(i);
                    }
                }

                for (BusPrediction r : result) {
                    Log.d("BusMarker", "Bus returned from loadBuses: " + r.getRouteId());
                    Route busRoute = activity.agency.findRoute(r.getRouteId());
                    String snippet = r.getHeadsign() + " " + r.getArrivalText();
                    // In multi-route mode the route name is prefixed so that buses from different
                    // routes can be told apart.
                    if (multiRouteMode == true && busRoute != null) {
                        snippet = busRoute.getLongName() + " " + snippet;
                    }
                    boolean isETACalculated = false;
                    if (busRoute != null && busRoute.isEtaCalculated()) {
                        isETACalculated = true;
                    }
                
                    // An existing marker for the same BusPrediction is updated in place; otherwise
                    // a new marker is created with this controller as its listener.
                    int busIndex = findBusIndex(r, busMarkers);
                    if (busIndex != -1) {
                        busMarkers.get(busIndex).update(r, snippet, isETACalculated, multiRouteMode);
                    } else {
                        BusMarker m = new BusMarker(activity, r, activity.map, snippet,
                                isETACalculated, multiRouteMode);
                        m.addListener(this);
                        busMarkers.add(m);
                    }
                }
            }
            busDataLoaded = true;
            refreshBusMarkers();

            // A non-empty load restarts the 3000 ms grace period used by handleStaleBusData.
            refreshPending = false;
            lastRefreshMillis = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onBusError(EtaResult e) {
        handleStaleBusData();
    }

    @Override
    public void onNoBuses() {
        busDataLoaded = true;
        if (!busUnavailableShown) {
            showBusUnavailable();
        }
    }

    @Override
    public void onRouteSelected(Route line, int index) {
        Log.d("busapp", line.getLongName() + " selected");
        if (multiRouteMode == true) {
            selectedRoutes[index] = line;
        }
        
        selectedRoute = line;
        selectedRouteIndex = index;
        busUnavailableShown = false;
        
        for (Route s: selectedRoutes) {
            if (s!= null){
                Log.d("busapp", s.getLongName());
            }
        }
        
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (multiRouteMode == true) {
                actionBar.setSubtitle("Selecting Multiple Routes");
            } else {
                actionBar.setSubtitle(line.getLongName());
            }
        }

        /** Deselects all the rows in the listview */
        if (multiRouteMode == false) {
            for (int i = 0; i < selectedRoutes.length; i++) {
                routeList.setItemChecked(i, false);
            }
        }
         
        /* Checks a row in the listview if it is not checked already */
        if (index >= 0) {
            if (!routeList.isItemChecked(index)) {
                routeList.setItemChecked(index, true);
            }
        }
        
        LatLngBounds.Builder boundBuilder = LatLngBounds.builder();

        synchronized (stopMarkersLock) {
            // Single-route polylines are removed in both modes, so entering multi-route mode
            // leaves no duplicate line for the current route.
            for (Polyline polyline : routePolylines) {
                polyline.remove();
            }
            routePolylines.clear();
            
            if (multiRouteMode == true) {
                // Reselecting a route in multi-route mode replaces its lines instead of adding a
                // second copy.
                if (!multiRoutePolylines[index].isEmpty()) {
                    for (Polyline polyline : multiRoutePolylines[index]) {
                        polyline.remove();
                    }
                    multiRoutePolylines[index].clear();
                }
            }
             
            // Each point list becomes one polyline. Every point also goes into the camera bounds,
            // so the route needs at least one point or build() below throws.
            for (ArrayList<LatLng> points : line.getPoints()) {
                // Creates a polyline.
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.addAll(points);
                lineOptions.color(line.getColor());
                lineOptions.geodesic(true);
                
                if (multiRouteMode == true) {
                    multiRoutePolylines[index].add(activity.map.addPolyline(lineOptions));
                } else {
                    routePolylines.add(activity.map.addPolyline(lineOptions));
                }
                 
                // Adds all points in the list to the bounds builder
                for (LatLng point : points)
                    boundBuilder.include(point);
            }
        }
        
        if (multiRouteMode == true) {
            if (!multiRouteStopMarkers[index].isEmpty()) {
                for (StopClusterItem s: multiRouteStopMarkers[index]) {
                    s.removeMarker();
                }
                multiRouteStopMarkers[index].clear();
            }
        }
        synchronized (stopMarkersLock) {
            // The cluster manager is emptied every time. In multi-route mode the items of all
            // selected routes are added back below.
            for (StopClusterItem stopMarker : stopMarkers){
                stopMarker.removeMarker();
            }
            activity.clusterManager.clearItems();
            stopMarkers.clear();
            for (Stop stop : line.getStops()) {
                StopClusterItem marker = new StopClusterItem(stop, activity.map);
                // New stop markers start hidden; onStopSelected makes the chosen one visible.
                marker.hideMarker();
                if (multiRouteMode == true) {
                    multiRouteStopMarkers[index].add(marker);
                } else {
                    stopMarkers.add(marker);
                    activity.clusterManager.addItem(marker);
                }
            }
            
            if (multiRouteMode == true) {
                for (int i = 0; i < multiRouteStopMarkers.length; i++) {
                    for (StopClusterItem s: multiRouteStopMarkers[i]) {
                        activity.clusterManager.addItem(s);
                    }
                }
            }            
        }
        activity.clusterManager.cluster();
        Log.d("busapp", "Done loading stopMarkers!");
        refreshBusMarkers();

        // The 50 is padding in pixels around the route's bounds.
        activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                boundBuilder.build(), 50));
        // selectedRoute was just set to line, so this loads the schedule of the route being
        // selected.
        selectedRoute.loadSchedule();
    }

    @Override
    public void onRouteDeselected(Route line, int index) {
        Log.d("busapp", line.getLongName() + " deselected");
        for (Route s: selectedRoutes) {
            if (s!= null){
                Log.d("busapp", s.getLongName());
            }
        }

        synchronized (stopMarkersLock) {
            // For every polyline in the route
            for (Polyline poly : multiRoutePolylines[index]) {
                poly.remove();
            }
            multiRoutePolylines[index].clear();
            
            for (StopClusterItem clusterItem : multiRouteStopMarkers[index]) {
                clusterItem.removeMarker();
            }
            multiRouteStopMarkers[index].clear();
            
            // After this route's items are removed, the cluster manager is rebuilt from the routes
            // that remain selected.
            activity.clusterManager.clearItems();
            for (int i = 0; i < multiRouteStopMarkers.length; i++) {
                for (StopClusterItem s: multiRouteStopMarkers[i]) {
                    activity.clusterManager.addItem(s);
                }
            }
        }
        activity.clusterManager.cluster();

        // The slot is cleared before refreshBusMarkers, so this route no longer counts as selected
        // there.
        selectedRoutes[index] = null;
        refreshBusMarkers();
    }

    @Override
    public void onStopSelected(final Stop stop, boolean shouldPan) {
        Log.e("busapp", "!! MapActivity.onStopSelected()");
        Log.d("StopMarker","Stop Selected: " + stop.routeId + " " + stop.getStopName());
        // Clearing pendingSelection lets the refresh timer update the selected stop's ETA again.
        activity.pendingSelection = null;

        activity.slidingPanel.bindStop(stop);
        bindStopActions();
        stop.refreshEta();

        if (shouldPan) {
            // findStopMarker returns null when the stop has no displayed marker, and the lines
            // below use the result without a check.
            activity.selectedItem = findStopMarker(stop);
            focusStopMarker(activity.selectedItem);
            activity.selectedItem.getMarker().setVisible(true);
        }
        activity.routeOverlay.hideRouteOverlay();
    }

    @Override
    public void onCreated() {
        Toast.makeText(activity, "Notification Created", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onCreateError(NotificationResult result) {
        activity.dialogs.showNotificationResult(result);
    }

    @Override
    public void onNotificationsLoaded(List<StopNotification> requests) {
        synchronized (savedStops) {
            savedStops.clear();
            savedStops.addAll(requests);
        }
        savedStopsAdapter.setStops(getSavedStopList());
    }
 
    @Override
    public void onDeleted(boolean cancelAll) {
        // A full cancel shows a toast. Any other cancel closes the open notification dialog.
        if (cancelAll) {
            Toast.makeText(activity, "Notification Canceled", Toast.LENGTH_SHORT).show();
        } else {
            activity.dialogs.dismissNotificationDialog();
        }
    }
    
    @Override
    public void onStopSaved(Stop stop) {
        Log.d("busapp","onStopSaved");
        Toast.makeText(activity, stop.getStopName() + " Saved!", Toast.LENGTH_SHORT).show();
        savedStopStoreAdapter.setStops(savedStopStore.getSavedStops());
    }
    
    @Override
    public void onStopAlreadySaved() {
        Toast.makeText(activity, "Stop Already Saved!", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onStopRemoved(Stop stop) {
        Toast.makeText(activity, stop.getStopName() + " Removed", Toast.LENGTH_SHORT).show();
        savedStopStoreAdapter.setStops(savedStopStore.getSavedStops());
    }

    /**
     * Reloads the saved stops shown in the drawer.
     */
    @Override
    public void onSavedStopsReloaded() {
        savedStopStoreAdapter.setStops(savedStopStore.getSavedStops());
        
    }

    @Override
    public void onStopsUnchanged() {
        
        
    }

}
