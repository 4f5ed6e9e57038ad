/*
 * Holds one agency's routes and stops plus the user's route selection, and turns them into
 * background fetches whose outcomes are broadcast to MapListener objects. Each selection call and
 * each refresh queues an AsyncTask: network work runs in doInBackground, and listener callbacks
 * run in onPostExecute. Bus positions are fetched per selected route, using either the single
 * selectedRoute or, when multiSelect is on, every non-null slot of selectedRoutes. Arrival times
 * are fetched for the whole agency and written straight into the Stop objects. The static
 * listeners list is shared by every instance, and every read or change of it is made while
 * synchronized on the list itself.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the operations to maintain an Agency and route state
 */
public class AgencyManager {
    /**
     * Held for the whole of a bus fetch; a second fetch that finds it taken ends at once with
     * LOCKED, which no listener hears.
     */
    final ReentrantLock busLock;
    /**
     * The same guard for arrival-time fetches in refreshEtas.
     */
    final ReentrantLock etaLock;
    /**
     * Static, so every AgencyManager instance notifies the same listeners.
     */
    static List<MapListener> listeners = new LinkedList<>();
    Route selectedRoute;
    /**
     * Indexed by a route's position in agency.getRoutes(); a null slot means that route is not
     * selected. Read only when multiSelect is true.
     */
    Route[] selectedRoutes;
    boolean multiSelect;
    final Agency agency;
    /**
     * Every route's stop list concatenated, so a stop listed on two routes appears once per route;
     * nearestStops reorders it in place.
     */
    private final List<Stop> allStops;

    public AgencyManager(Agency agency) {
        selectedRoute = null;
        multiSelect = false;
        this.agency = agency;
        allStops = new ArrayList<Stop>();
        for (Route r : agency.getRoutes()) {
            this.allStops.addAll(r.getStops());
        }
        busLock = new ReentrantLock();
        etaLock = new ReentrantLock();
        // Sized to the route count, so any index that agency.getRoutes().get accepts in
        // selectRoute also fits this array.
        selectedRoutes = new Route[agency.getRoutes().size()];
    }

    /**
     * Builds the agency data URL for agencyId, passes it with the name agency.json to AgencyCache,
     * and returns the text of the file it hands back. Any IOException from these steps reaches the
     * caller.
     */
    public static String fetchAgencyJson(Context ctx, int agencyId) throws IOException {
        AgencyCache cache = new AgencyCache(ctx, agencyId);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("agencyID", String.valueOf(agencyId)));
        URL url = AppUtils.buildApiUrl("agency", "data", params);
        File cachedFile = cache.getCachedFile(url, "agency.json");
        return NetUtils.readText(cachedFile);
    }

    /**
     * Queues one bus fetch whose result reaches listeners on the UI thread. Each call creates a
     * fresh task with its own buses list, so results never pile up across refreshes.
     */
    public void refreshBuses() {
        // Create a new task that will load the actual data. The task will
        // handle exceptions and notifying the listener if the task succeeded or not.
        AsyncTask<Void, Void, EtaResult> task = new AsyncTask<Void, Void, EtaResult>() {
            // This field is set by a background worker thread and read only after the worker task completes.
            private volatile List<BusPrediction> buses = new ArrayList<>();

            @Override
            protected EtaResult doInBackground(Void... params) {
                // Check if the lock is already held by another task.  tryLock() returns
                // false if the lock can't be aquired, in which case the background
                // task is aborted.
                if (busLock.tryLock()) {
                    try {
                        // In multi-select, one request is made per non-null slot and each route's
                        // buses are appended. The first route that fails ends the whole task with
                        // its error, and showStatus then drops the buses already gathered. If
                        // every slot is null the list stays empty and the result is NO_BUSES.
                        if (multiSelect) {
                            for (Route route : selectedRoutes) {
                                if (route == null) {
                                    continue;
                                }
                                // Build URL and read JSON data from the server.
                                String json = null;
                                try {
                                    List<NameValuePair> reqParameters = new ArrayList<>();
                                    reqParameters.add(new BasicNameValuePair("agencyID", String.valueOf(agency.getId())));
                                    reqParameters.add(new BasicNameValuePair("routeID", String.valueOf(route.getRouteId())));
                                    URL apiUrl = AppUtils.buildApiUrl("vehicle", "list", reqParameters);
                                    json = NetUtils.fetchText(apiUrl);
                                } catch (SocketTimeoutException e) {
                                    return EtaResult.TIMEOUT;
                                } catch (IOException e) {
                                    return EtaResult.IO;
                                }

                                try {
                                    buses.addAll(BusPrediction.fromJsonList(new JSONObject(json)));
                                } catch (JSONException e) {
                                    return EtaResult.FORMAT;
                                }
                            }
                            if (buses.size() == 0) {
                                return EtaResult.NO_BUSES;
                            } else {
                                return EtaResult.NONE;
                            }
                        } else {
                            String json = null;
                            try {
                                List<NameValuePair> reqParameters = new ArrayList<>();
                                reqParameters.add(new BasicNameValuePair("agencyID", String.valueOf(agency.getId())));
                                // With no selected route the task returns NONE with the empty
                                // list, so listeners get onPredictionsLoaded with no buses rather
                                // than onNoBuses.
                                if (selectedRoute == null) {
                                    Log.d("busapp", "selected route is null");
                                    return EtaResult.NONE;
                                }
                                reqParameters.add(new BasicNameValuePair("routeID", String.valueOf(selectedRoute.getRouteId())));
                                //Build URL and read JSON data from the server.
                                URL apiUrl = AppUtils.buildApiUrl("vehicle", "list", reqParameters);
                                json = NetUtils.fetchText(apiUrl);
                            } catch (SocketTimeoutException e) {
                                return EtaResult.TIMEOUT;
                            } catch (IOException e) {
                                return EtaResult.IO;
                            }

                            try {
                                // Replaces the list rather than appending, since only one route is
                                // fetched on this path.
                                buses = BusPrediction.fromJsonList(new JSONObject(json));
                            } catch (JSONException e) {
                                return EtaResult.FORMAT;
                            }

                            if (buses.size() == 0) {
                                return EtaResult.NO_BUSES;
                            } else {
                                return EtaResult.NONE;
                            }
                        }
                    } finally {
                        // Released in finally, so every return above, including an early error,
                        // frees the lock for the next refresh.
                        busLock.unlock();
                    }
                } else {
                    return EtaResult.LOCKED;
                }
            }

            // NONE calls onPredictionsLoaded and NO_BUSES calls onNoBuses. Every other result
            // except LOCKED calls onBusError. This runs on the UI thread after doInBackground has
            // finished writing buses.
            protected void showStatus(EtaResult err) {
                synchronized (listeners) {
                    if (err == EtaResult.NONE) {
                        for (MapListener listener : listeners) {
                            listener.onPredictionsLoaded(buses);
                        }
                    } else if (err == EtaResult.NO_BUSES) {
                        for (MapListener listener : listeners) {
                            listener.onNoBuses();
                        }
                    } else if (err != EtaResult.LOCKED) {
                        for (MapListener listener : listeners) {
                            listener.onBusError(err);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(EtaResult errorType) {
                showStatus(errorType);
            }
        };
        AsyncTaskHelper.executeCompat(task, new Void[0]);
    }

    /**
     * The refresh timer's call: buses, then arrival times.
     */
    public void refresh() {
        // Each call only queues its own task and returns, so this method does not wait for either
        // fetch.
        refreshBuses();
        refreshEtas();
    }

    /**
     * Fetches arrival times for the whole agency in one request and writes each entry into the
     * copy of its stop on its route.
     */
    public void refreshEtas() {
        AsyncTask<Void, Void, EtaResult> task = new AsyncTask<Void, Void, EtaResult>() {
            @Override
            protected EtaResult doInBackground(Void... params) {
                // A fetch that finds etaLock taken returns LOCKED straight away. Because the
                // finally block belongs to this branch, that fetch also leaves the stored ETAs
                // untouched.
                if (etaLock.tryLock()) {
                    boolean success = false;
                    try {
                        String json = null;
                        try {
                            List<NameValuePair> reqParameters = new ArrayList<>();
                            reqParameters.add(new BasicNameValuePair("agencyID", String.valueOf(agency.getId())));
                            //Build URL and read JSON data from the server.
                            URL apiUrl = AppUtils.buildApiUrl("eta", "arrivaltimes", reqParameters);
                            json = NetUtils.fetchText(apiUrl);
                        } catch (SocketTimeoutException e) {
                            return EtaResult.TIMEOUT;
                        } catch (IOException e) {
                            return EtaResult.IO;
                        }

                        SparseArray<SparseArray<Pair<Integer, Integer>>> etaData;
                        try {
                            // The result maps each routeID to a map of stopID to the pair (ETA1,
                            // ETA2).
                            etaData = parseEtas(json);
                        } catch (JSONException e) {
                            return EtaResult.FORMAT;
                        }

                        for (Route route : agency.getRoutes()) {
                            // A route missing from the response yields an empty map, so its stops
                            // keep whatever ETAs they held before this fetch.
                            SparseArray<Pair<Integer, Integer>> routeEtas = etaData.get(route.getRouteId(),
                                    new SparseArray<Pair<Integer, Integer>>());
                            for (Stop stop : route.getStops()) {
                                Pair<Integer, Integer> etas = routeEtas.get(stop.getStopId());
                                if (etas != null) {
                                    // ETA1 is stored with true and ETA2 with false. A missing ETA2
                                    // arrives here as Integer.MIN_VALUE, the same value the
                                    // failure path below writes.
                                    stop.setEtaSeconds(etas.first, true);
                                    stop.setEtaSeconds(etas.second, false);
                                }
                            }
                        }
                        // Set only after every route is written; any earlier return leaves it
                        // false, and the finally block then wipes all ETAs.
                        success = true;
                        return EtaResult.NONE;
                    } finally {
                        // If we did't succeed, clear the etas so we don't use old data.
                        if (!success) {
                            for (Route route : agency.getRoutes()) {
                                for (Stop stop : route.getStops()) {
                                    stop.setEtaSeconds(Integer.MIN_VALUE, true);
                                    stop.setEtaSeconds(Integer.MIN_VALUE, false);
                                }
                            }
                        }
                        etaLock.unlock();
                    }
                } else {
                    return EtaResult.LOCKED;
                }
            }

            // NONE calls onEtasLoaded. Every other result except LOCKED calls onEtaError.
            protected void showEtaStatus(EtaResult err) {
                synchronized (listeners) {
                    if (err == EtaResult.NONE) {
                        for (MapListener listener : listeners) {
                            listener.onEtasLoaded();
                        }
                    } else if (err != EtaResult.LOCKED) {
                        for (MapListener listener : listeners) {
                            listener.onEtaError(err);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(EtaResult errorType) {
                showEtaStatus(errorType);
            }
        };
        AsyncTaskHelper.executeCompat(task, new Void[0]);
    }

    /**
     * Static counterpart of showEtaStatus that applies the same result mapping to the shared
     * listeners, so callers without a running task can report an ETA outcome.
     */
    public static void notifyStatus(EtaResult err) {
        synchronized (listeners) {
            if (err == EtaResult.NONE) {
                for (MapListener listener : listeners) {
                    listener.onEtasLoaded();
                }
            } else if (err != EtaResult.LOCKED) {
                for (MapListener listener : listeners) {
                    listener.onEtaError(err);
                }
            }
        }
    }

    /**
     * Turning multi-select off empties every slot of selectedRoutes but leaves selectedRoute as it
     * was. Turning it on keeps no earlier choices, since slots are filled only by later
     * selectRoute calls.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        if (!this.multiSelect) {
            for (int i = 0; i < selectedRoutes.length; i++) {
                selectedRoutes[i] = null;
            }
        }
    }

    public void selectRoute(final int index) {
        // doInBackground does nothing; the task only defers the work to onPostExecute, so the
        // selection changes on the UI thread and not during this call.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void _ignored) {
                final Route route;
                try{
                    // An index outside the route list is logged and ignored, and no listener is
                    // told.
                    route = agency.getRoutes().get(index);
                }
                catch (IndexOutOfBoundsException e)
                {
                    Log.d("AgencyManager", "Failed to select Route");
                    return;
                }
                selectedRoute = route;
                if (multiSelect) {
                    // In multi-select the route also takes its slot, so the refreshBuses call
                    // below fetches it along with the others.
                    selectedRoutes[index] = route;
                }
                // refreshBuses only queues a fetch, so listeners hear onRouteSelected before the
                // bus results arrive.
                refreshBuses();
                synchronized (listeners) {
                    for (MapListener listener : listeners) {
                        listener.onRouteSelected(route, index);
                    }
                }
            }
        };
        AsyncTaskHelper.executeCompat(task, new Void[0]);

    }

    public void deselectRoute(final int index) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void _ignored) {
                final Route route;
                try{
                    // A bad index is ignored here without any log.
                    route = agency.getRoutes().get(index);
                }
                catch (IndexOutOfBoundsException e)
                {
                    return;
                }
                // Clears the single selection whatever route it held, not only the route at index.
                selectedRoute = null;
                if (multiSelect) {
                    selectedRoutes[index] = null;
                }
                // Refetches so the deselected route's buses drop out of the next result.
                refreshBuses();
                synchronized (listeners) {
                    for (MapListener listener : listeners) {
                        listener.onRouteDeselected(route, index);
                    }
                }
            }
        };
        AsyncTaskHelper.executeCompat(task, new Void[0]);
    }

    /**
     * Tells listeners about the stop with false as the second argument, where selectStop passes
     * true; a null stop is ignored.
     */
    public void notifyStopChanged(final Stop stop) {
        if (stop != null) {
            synchronized (listeners) {
                for (MapListener listener : listeners) {
                    listener.onStopSelected(stop, false);
                }
            }
        }
    }

    public void selectStop(final int stopId, final int routeId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Stop stop;
            private Route route;

            @Override
            protected Void doInBackground(Void... params) {
                // Both lookups are linear scans of the route list and run off the UI thread;
                // findStop repeats the route search.
                route = findRoute(routeId);
                stop = findStop(stopId, routeId);
                return null;
            }

            @Override
            protected void onPostExecute(Void _ignored) {
                // Only a change of route triggers a new bus fetch, and selectedRoutes is not
                // touched, even in multi-select.
                if (route != null && !route.equals(selectedRoute)) {
                    selectedRoute = route;
                    refreshBuses();
                }
                // If either lookup failed, listeners hear nothing, though a found route may
                // already have become selectedRoute above.
                if ((route != null) && (stop != null)) {
                    // Listeners get the route's list position, the same index that selectRoute
                    // uses.
                    int index = agency.getRoutes().indexOf(route);
                    synchronized (listeners) {
                        for (MapListener listener : listeners) {
                            listener.onRouteSelected(route, index);
                            listener.onStopSelected(stop, true);
                        }
                    }
                }
            }
        };
        AsyncTaskHelper.executeCompat(task, new Void[0]);
    }

    /**
     * Sorts allStops by distance from loc and returns the first count entries. A count above the
     * stop total is cut to it, so 20 with 12 stops gives 12, and zero or a negative count gives an
     * empty list. The sort reorders the shared allStops list, so its order changes with each call.
     */
    public List<Stop> nearestStops(final LatLng loc, int count) {
        if (count >= allStops.size()) {
            count = allStops.size();
        }
        // Each comparison computes two distances from scratch; nothing is cached between
        // comparisons.
        Collections.sort(allStops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                double d1 = distanceMeters(loc, lhs.getLocation());
                double d2 = distanceMeters(loc, rhs.getLocation());
                if (d1 < d2) {
                    return -1;
                } else if (d1 > d2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        List<Stop> nearest = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            nearest.add(allStops.get(i));
        }
        return nearest;
    }

    /**
     * Expects a "stop" array, and returns its ETAs by routeID, then by stopID. A missing stopID,
     * routeID or ETA1 throws JSONException, which becomes FORMAT. A missing ETA2 becomes
     * Integer.MIN_VALUE. If a stopID repeats on one route, the later entry replaces the earlier one.
     */
    private SparseArray<SparseArray<Pair<Integer, Integer>>> parseEtas(String json)
            throws JSONException {
        SparseArray<SparseArray<Pair<Integer, Integer>>> etaList = new SparseArray<>();
        JSONObject data = new JSONObject(json);
        JSONArray arr = data.getJSONArray("stop");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject curr = arr.getJSONObject(i);
            int id = curr.getInt("stopID");
            int eta1 = curr.getInt("ETA1");
            int eta2 = curr.optInt("ETA2", Integer.MIN_VALUE);
            int routeId = curr.getInt("routeID");
            // An inner map is created the first time a routeID appears, so the result has one
            // entry per route present in the array.
            if (etaList.get(routeId) == null) {
                etaList.put(routeId, new SparseArray<Pair<Integer, Integer>>());
            }
            etaList.get(routeId).put(id, new Pair<>(eta1, eta2));
        }
        return etaList;
    }

    /**
     * Linear search that returns the first route whose id matches, or null if none does.
     */
    public Route findRoute(int routeId) {
        Route r = null;
        for (Route route : agency.getRoutes()) {
            if (route.getRouteId() == routeId) {
                r = route;
                break;
            }
        }
        return r;
    }

    /**
     * Returns null when no route has routeId, or the route has no stop with stopId.
     */
    public Stop findStop(int stopId, int routeId) {
        Stop stop = null;
        Route route = findRoute(routeId);
        if (route == null) {
            return null;
        }
        for (Stop t:route.getStops())
        {
            if (t.getStopId() == stopId)
            {
                stop = t;
                break;
            }
        }
        return stop;
    }

    /**
     * Haversine formula: a is the squared half-chord and c the central angle in radians, which is
     * then scaled by 3958.75 * 1609 (about 6,369,629). Two points one degree of latitude apart on
     * the same meridian give c of about 0.017453 and a result of about 111,171.
     */
    private double distanceMeters(LatLng src, LatLng dest) {
        double latDiff = Math.toRadians(dest.latitude - src.latitude);
        double lngDiff = Math.toRadians(dest.longitude - src.longitude);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(src.latitude)) * Math.cos(Math.toRadians(dest.latitude)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return c * 3958.75 * 1609;
    }

    /**
     * The same id that is sent as agencyID in the API requests.
     */
    public int getAgencyId() {
        return agency.getId();
    }

    public String getAgencyName() {
        return agency.getName();
    }

    public String getAgencyUrl() {
        return agency.getUrl();
    }

    public String getAgencyPhone() {
        return agency.getPhone();
    }

    public String getAgencyTimezone() {
        return agency.getTimezone();
    }

    public String getAgencyEmail() {
        return agency.getEmail();
    }

    public String getAgencyLang() {
        return agency.getLang();
    }

    public String getAgencyFareUrl() {
        return agency.getFareUrl();
    }

    public String getAgencyRegion() {
        return agency.getRegion();
    }

    public boolean isAgencyActive() {
        return agency.isActive();
    }

    public String getNewsUser() {
        return agency.getNewsUser();
    }

    public String getFaqUrl() {
        return agency.getFaqUrl();
    }

    public String getRidingUrl() {
        return agency.getRidingUrl();
    }

    public String getCodeUrl() {
        return agency.getCodeUrl();
    }

    public String getFaresJson() {
        return agency.getFaresJson();
    }

    public String getFareText() {
        return agency.getFareText();
    }

    /**
     * Adds to the static list, so the listener hears events from every AgencyManager until it is
     * removed. Adding the same listener twice makes it hear each event twice.
     */
    public void addListener(MapListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a single occurrence of the listener.
     */
    public void removeListener(MapListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

}
