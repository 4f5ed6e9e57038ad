/*
 * Holds one bus stop, parsed from JSON, with its agency and the arrival estimates for the next two
 * buses on the route set in routeId. Route copies each stop and sets routeId on the copy.
 * refreshEta fetches both estimates for that agency, stop and route in the background, falls back
 * to "unknown" on failure and reports the result to AgencyManager. getEtaText and getEtaTimestamp
 * read the stored seconds. Two sentinels mark the state: Integer.MIN_VALUE means unknown and
 * -Integer.MAX_VALUE means loading.
 */
package com.rensatix.android.first_etz.route;

import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.first_etz.AgencyManager;
import com.rensatix.android.first_etz.AppUtils;
import com.rensatix.android.first_etz.AsyncTaskHelper;
import com.rensatix.android.first_etz.NetUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop {

    final int stopId;
    final int agencyId;
    /**
     * Stays 0 until Route sets it; it is sent with the ETA request and compared in equals.
     */
    public int routeId;
    private final String stopCode;
    private final String stopName;
    private final LatLng location;
    /**
     * Seconds until the first and second bus arrive, or one of the two sentinels; both start
     * unknown.
     */
    private int eta1Seconds;
    private int eta2Seconds;
    
    public boolean flagged = false;
    
    /**
     * stopID, stopCode, stopName, lat and lng are all required, and a missing one throws
     * JSONException.
     */
    public static Stop fromJson(JSONObject data, int agencyId) throws JSONException {
        int stopId;
        String stopCode, stopName;
        LatLng loc;
        
        stopId = data.getInt("stopID");
        stopCode = data.getString("stopCode");
        stopName = data.getString("stopName");
        loc = new LatLng(data.getDouble("lat"), data.getDouble("lng"));
        
        return new Stop(stopId, stopCode, stopName, loc, agencyId);
    }
    
    private Stop(int stopId, String stopCode, String stopName, LatLng location, int agencyId) {
        this.stopId = stopId;
        this.agencyId = agencyId;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.location = location;
        
        this.eta1Seconds = Integer.MIN_VALUE;
        this.eta2Seconds = Integer.MIN_VALUE;
    }
    
    /**
     * Carries over id, code, name, location and agency. routeId, both ETAs and flagged start over
     * at 0, unknown and false.
     */
    public Stop copy() {
        return new Stop(stopId, stopCode, stopName, location, agencyId);
    }
    
    public int getStopId() {
        return stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public LatLng getLocation() {
        return location;
    }
    
    public int getEtaSeconds(boolean firstBus) {
        return firstBus ? eta1Seconds : eta2Seconds;
    }
    
    public long getEtaTimestamp(boolean firstBus) {
        // Current epoch seconds plus the chosen ETA, summed as a long so even sentinel values
        // cannot overflow.
        return Calendar.getInstance().getTimeInMillis() / 1000L + (firstBus ? eta1Seconds : eta2Seconds);
    }
    
    public void setEtaSeconds(int seconds, boolean firstBus) {
        if (firstBus) {
            eta1Seconds = seconds;
        } else {
            eta2Seconds = seconds;
        }
    }
    
    public void refreshEta() {
        // The loading sentinel is set before the fetch is queued, so getEtaText shows "Loading..."
        // while the request runs.
        eta1Seconds = eta2Seconds = -Integer.MAX_VALUE;
        // Uses execute rather than executeSerially, so refreshes of different stops are not queued
        // behind schedule loads.
        AsyncTaskHelper.execute(new AsyncTask<Void, Void, EtaResult>() {
            protected EtaResult doInBackground(Void... args) {
                String response;
                try {
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("agencyID", String.valueOf(agencyId)));
                    params.add(new BasicNameValuePair("stopID", String.valueOf(stopId)));
                    params.add(new BasicNameValuePair("routeID", String.valueOf(routeId)));

                    URL url = AppUtils.buildApiUrl("eta", "arrivaltimes", params);
                    Log.d("busapp", url.toString());
                    response = NetUtils.fetchText(url);
                } catch (SocketTimeoutException e) {
                    return EtaResult.TIMEOUT;
                } catch (IOException e) {
                    return EtaResult.IO;
                }
                
                try {
                    JSONObject json = new JSONObject(response);
                    
                    // Only the first element is read. An empty array throws JSONException, which
                    // returns FORMAT.
                    JSONArray stops = json.getJSONArray("stop");
                    
                    JSONObject stop = stops.getJSONObject(0);
                    
                    // ETA1 and ETA2 must both be integers, or JSONException returns FORMAT. ETA1
                    // is written before ETA2 is read, so a missing ETA2 leaves ETA1 set until
                    // onPostExecute resets both.
                    setEtaSeconds(stop.getInt("ETA1"), true);
                    setEtaSeconds(stop.getInt("ETA2"), false);
                    
                } catch (JSONException e) {
                    return EtaResult.FORMAT;
                }
                
                return EtaResult.NONE;
            }
            
            protected void onPostExecute(EtaResult result) {
                // A failed fetch reads "Unknown", as a failed agency-wide refresh leaves its stops,
                // and listeners are told the result.
                if (result != EtaResult.NONE) {
                    eta1Seconds = eta2Seconds = Integer.MIN_VALUE;
                }
                AgencyManager.notifyStatus(result);
            }
        });
    }
    
    /**
     * For 3725 seconds the result is "1 hour, 2 minutes". Exactly 3600 is not above 3600, so it
     * reads "60 minutes". 90 gives "1 minute". Values from -60 to 60 give "<1 minute", and
     * anything below -60 that is not the loading sentinel reads "Unknown".
     */
    public String getEtaText(boolean firstBus) {
        StringBuilder ret = new StringBuilder();
        
        int eta = firstBus ? eta1Seconds : eta2Seconds;
        
        if (eta > 60 * 60) {
            int hours = eta / 3600;
            ret.append(hours);
            ret.append(" hour");
            if (hours != 1) ret.append("s");
            ret.append(", ");
            
            // With 3725, 3725 % 3600 = 125 and 125 / 60 = 2.
            int minutes = (eta % 3600) / 60;
            ret.append(minutes);
            ret.append(" minute");
            if (minutes != 1) ret.append("s");
        } else if (eta > 60) {
            int minutes = eta / 60;
            ret.append(minutes);
            ret.append(" minute");
            if (minutes != 1) ret.append("s");
        } else if (eta == Integer.MIN_VALUE) {
            ret.append("Unknown");
        } else if (eta == -Integer.MAX_VALUE) {
            ret.append("Loading...");
        } else if (eta >= -60) {
            ret.append("<1 minute");
        } else {
            ret.append("Unknown");
        }
        
        return ret.toString();
    }
    
    /**
     * Copies of one stop on different routes are unequal because routeId differs; agencyId, name
     * and location are not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        
        Stop o = (Stop) other;
        
        if (stopId != o.stopId) return false;
        if (routeId != o.routeId) return false;
        
        return true;
    }
    
}
