/*
 * Builds a bus route from one JSON object and keeps the schedule for the current day. fromJson
 * reads the fixed fields, parses the encoded polyline into segments, and turns stop ids into
 * per-route Stop copies taken from a shared lookup map. getArrivalTimes calls loadSchedule, which
 * queues a background fetch of today's schedule; the fetch refills arrivalTimes and, on success,
 * records the day of year. updateNextIndex then scans that same list and stores the position of
 * the next arrival in nextIndex. arrivalTimes, scheduleLoaded, loadedDay and nextIndex are shared
 * between the background tasks and the callers.
 */
package com.rensatix.android.first_etz.route;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.first_etz.AppUtils;
import com.rensatix.android.first_etz.AsyncTaskHelper;
import com.rensatix.android.first_etz.NetUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two routes are equal when their routeId matches, whatever their other fields hold.
 */
public class Route {
    
    /**
     * Package-private so the anonymous tasks can send it as the schedule query parameter; it is
     * also copied into every stop of this route.
     */
    final int routeId;
    private final String shortName;
    private final String longName;
    private final int onDemand;
    /**
     * One inner list per "/"-separated segment of routePoints, in the order the segments appear.
     */
    private final ArrayList<ArrayList<LatLng>> points;
    private final int color;
    /**
     * Null when scheduleURL is not a well-formed URL.
     */
    private final URL scheduleUrl;
    /**
     * Copies of the lookup's stops, never the shared instances, so each stop's routeId and ETAs
     * belong to this route.
     */
    private final ArrayList<Stop> stops;
    private final int calcEta;
    
    /**
     * Each pair's name is an arrival time such as "14:05", and its value is that entry's longName;
     * loadSchedule clears and refills it, and updateNextIndex reads it.
     */
    final ArrayList<NameValuePair> arrivalTimes;
    boolean scheduleLoaded;
    /**
     * Day of year of the last successful load, or -1 before any load has succeeded.
     */
    int loadedDay;
    /**
     * Position in arrivalTimes of the next arrival; -1 until updateNextIndex finds one.
     */
    int nextIndex;

    /**
     * routeID, shortName, longName, onDemand, routePoints, color, scheduleURL and calcETA are
     * required, and a missing one throws JSONException. stopsIDs is optional. A bad color falls
     * back to black, a bad URL falls back to null, and unknown or non-integer stop ids are
     * skipped.
     */
    public static Route fromJson(JSONObject data, HashMap<Integer, Stop> stopLookup) throws JSONException {
        int routeId, onDemand, calcEta, color;
        String shortName, longName, scheduleUrl;
        URL url;
        ArrayList<ArrayList<LatLng>> points;
        ArrayList<Stop> stops;
        
        routeId = data.getInt("routeID");
        shortName = data.getString("shortName");
        longName = data.getString("longName");
        onDemand = data.getInt("onDemand");
        String p = data.getString("routePoints");
        Log.e("busapp", "Loading route " + shortName);

        try {
            // A point that fails to parse surfaces as JSONException, so a caller handles a single
            // exception type for bad data.
            points = parseRoutePoints(p);
        } catch (NumberFormatException e) {
            throw new JSONException("Unable to parse points");
        }
        
        String cs = data.getString("color");
        if (!cs.startsWith("#")) {
            // "FF0000" becomes "#FF0000", the form that Color.parseColor accepts.
            cs = "#" + cs;
        }
        color = Color.BLACK;
        try {
            color = Color.parseColor(cs);
        } catch (IllegalArgumentException e) { }
        
        scheduleUrl = data.getString("scheduleURL");
        url = null;
        try {
            url = new URL(scheduleUrl);
        } catch (MalformedURLException e) { }
        
        stops = new ArrayList<Stop>();
        if (data.has("stopsIDs")) {
            JSONArray stopsIDs = data.getJSONArray("stopsIDs");

            for (int i = 0; i < stopsIDs.length(); i++) {
                try {
                    int sid = stopsIDs.getInt(i);
    
                    Stop stop = stopLookup.get(sid);
                    if (stop != null) {
                        // The copy gets its own routeId, so a stop shared by several routes keeps
                        // separate ETAs per route; setting routeId on the lookup's instance would
                        // overwrite it for every route.
                        stop = stop.copy();
                        stop.routeId = routeId;
                        stops.add(stop);
                    }
                } catch (JSONException e) { }
            }
        }
        
        calcEta = data.getInt("calcETA");

        return new Route(routeId, shortName, longName, onDemand, points, color, url, stops, calcEta);
    }
    
    /**
     * Segments are separated by "/", points by ";", and latitude and longitude by ",". For
     * "1.5,2.5;3,4/5,6" the result is [(1.5,2.5),(3,4)] and [(5,6)]. An empty string yields one
     * empty-text point, and parseDouble throws NumberFormatException on it.
     */
    private static ArrayList<ArrayList<LatLng>> parseRoutePoints(String points) {
        ArrayList<ArrayList<LatLng>> routePoints = new ArrayList<ArrayList<LatLng>>();
        
        String[] routes = points.split("/");

        for (String route : routes) {
            ArrayList<LatLng> route_p = new ArrayList<LatLng>();
            
            String[] sp = route.split(";");
            for (String s : sp) {
                String[] coord = s.split(",");
    
                Double lat = Double.parseDouble(coord[0]);
                Double lng = Double.parseDouble(coord[1]);
    
                // Values rejected by AppUtils.isFiniteNumber are raised as the same
                // NumberFormatException as unparsable text.
                if ((!AppUtils.isFiniteNumber(lat)) || (!AppUtils.isFiniteNumber(lng))) {
                    throw new NumberFormatException("Invalid coordinate");
                }

                route_p.add(new LatLng(lat, lng));
            }
            
            routePoints.add(route_p);
        }
        
        return routePoints;
    }
    
    /**
     * Private, so routes come only from fromJson. The schedule state starts unloaded, with
     * loadedDay and nextIndex at -1.
     */
    private Route(int routeId, String shortName, String longName, int onDemand, ArrayList<ArrayList<LatLng>> points, int color, URL scheduleUrl, ArrayList<Stop> stops, int calcEta) {
        this.routeId = routeId;
        this.shortName = shortName;
        this.longName = longName;
        this.onDemand = onDemand;
        this.points = points;
        this.color = color;
        this.scheduleUrl = scheduleUrl;
        this.stops = stops;
        this.calcEta = calcEta;
        
        arrivalTimes = new ArrayList<NameValuePair>();
        scheduleLoaded = false;
        loadedDay = -1;
        nextIndex = -1;
    }
    
    public int getRouteId() {
        return routeId;
    }
    
    public String getLongName() {
        return longName;
    }
    
    public ArrayList<ArrayList<LatLng>> getPoints() {
        return points;
    }
    
    public int getColor() {
        return color;
    }
    
    public ArrayList<Stop> getStops() {
        return stops;
    }
    
    public URL getScheduleUrl() {
        return scheduleUrl;
    }
    
    public boolean isEtaCalculated() {
        // A calcETA value of 0 or below means false.
        return calcEta > 0;
    }
    
    /**
     * Returns the list at once without waiting for the fetch, so an unloaded route gives its empty
     * or earlier contents and is filled later by the background task.
     */
    public ArrayList<NameValuePair> getArrivalTimes() {
        loadSchedule();
        return arrivalTimes;
    }
    
    /**
     * Does nothing once a load has succeeded on the current day of year. Until then, every call
     * queues another fetch.
     */
    public void loadSchedule() {
        if (!isScheduleLoadedToday()) {
            AsyncTaskHelper.executeSerially(new AsyncTask<Void, Void, EtaResult>() {
                protected EtaResult doInBackground(Void ... args) {
                    String res;
                    try {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("routeID", String.valueOf(routeId)));
                        URL url = AppUtils.buildApiUrl("Schedule", "listfortoday", params);
                        res = NetUtils.fetchText(url);
                    } catch (SocketTimeoutException e) {
                        return EtaResult.TIMEOUT;
                    } catch (IOException e) {
                        return EtaResult.IO;
                    }

                    try {
                        JSONObject json = new JSONObject(res);
                        JSONArray schedule = json.getJSONArray("schedule");
                        // Loads run one after another, and each replaces the list, so loads
                        // started before an earlier one reported back still leave just the day's
                        // entries.
                        arrivalTimes.clear();
                        
                        for (int i = 0; i < schedule.length(); i++) {
                            JSONObject data = schedule.getJSONObject(i);
                            NameValuePair el = new BasicNameValuePair(data.getString("arrivalTime"), data.getString("longName"));
                            arrivalTimes.add(el);
                        }
                    } catch (JSONException e) { return EtaResult.FORMAT; }
                    
                    return EtaResult.NONE;
                }

                // Only a successful load sets the flags, so after a timeout, IO or format error
                // the next call fetches again.
                protected void onPostExecute(EtaResult code) {
                    if (code == EtaResult.NONE) {
                        scheduleLoaded = true;
                        Calendar calendar = Calendar.getInstance();
                        loadedDay = calendar.get(Calendar.DAY_OF_YEAR);
                    }
                }

            });
        }
    }
    
    private boolean isScheduleLoadedToday() {
        return scheduleLoaded && loadedDay == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }
    
    public int getNextIndex() {
        return nextIndex;
    }
    
    /**
     * Moves nextIndex to the first arrival at or after the current hour and minute. At 14:05,
     * "14:05" matches but "14:04" does not. The search starts at the first arrival, so a new day or
     * a reloaded list finds it again. If no later arrival exists, nextIndex keeps its old value.
     */
    public void updateNextIndex() {
        // Queued with the same serial helper as loadSchedule, so a scan queued after a load sees
        // that load's list. It returns no result and has no post-execute step.
        AsyncTaskHelper.executeSerially(new AsyncTask<Void, Void, EtaResult>() {

            @Override
            protected EtaResult doInBackground(Void... params) {
                GregorianCalendar now = new GregorianCalendar();
                int h = now.get(Calendar.HOUR_OF_DAY),
                        m = now.get(Calendar.MINUTE);
                // Find the first arrival time that is not earlier than now
                for (int i = 0; i < arrivalTimes.size(); i++) {
                    // Each name is split at ":", so it must be hour and minute in 24-hour form,
                    // for example "9:30" or "21:00".
                    String[] sa = arrivalTimes.get(i).getName().split(":");
                    int ssh = Integer.parseInt(sa[0]),
                            ssm = Integer.parseInt(sa[1]);
                    if (ssh > h || (ssh == h && ssm >= m)) {
                        nextIndex = i;
                        break;
                    }
                }
                
                return null;
            }
            
        });
    }
    
    @Override
    public boolean equals(Object other) {
        return other instanceof Route && ((Route) other).getRouteId() == this.routeId;
    }

}
