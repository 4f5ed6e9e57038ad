/*
 * Turns the vehicle list in a JSON reply into immutable bus records, one per array entry in array
 * order, and formats each one's arrival at its next stop for display. Records are built only
 * through fromJsonList. Identity rests on the vehicle ID alone, so a later record for the same bus
 * equals and hashes like the earlier one, and adding it to a set that already holds that bus
 * leaves the set unchanged.
 */
package com.rensatix.android.first_etz.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bus from vehicle/list: where it is, where it is headed and when it reaches its next stop.
 * Two are equal when they are the same bus.
 */
public class BusPrediction {

    private final int id;
    private final int routeId;
    private final String headsign;
    private final LatLng position;
    private final String nextStopName;
    private final int etaSeconds;

    /**
     * Reads the "vehicles" array. A missing key throws JSONException.
     */
    public static List<BusPrediction> fromJsonList(JSONObject data) throws JSONException {
        // An empty vehicles array gives an empty list; if any one entry lacks a key, the whole
        // call throws and the caller gets no partial list.
        List<BusPrediction> buses = new ArrayList<BusPrediction>();
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject bus = vehicles.getJSONObject(i);
            buses.add(new BusPrediction(bus.getInt("vehicleID"), bus.getInt("routeID"),
                    bus.getString("headsign"), new LatLng(bus.getDouble("lat"), bus.getDouble("lng")),
                    bus.getString("nextStopName"), bus.getInt("etaSeconds")));
        }
        return buses;
    }

    private BusPrediction(int id, int routeId, String headsign, LatLng position,
                          String nextStopName, int etaSeconds) {
        this.id = id;
        this.routeId = routeId;
        this.headsign = headsign;
        this.position = position;
        this.nextStopName = nextStopName;
        this.etaSeconds = etaSeconds;
    }

    public int getId() {
        return id;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getHeadsign() {
        return headsign;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * 120 s to "Main St" gives "Main St in 2 minutes"; 60 s or less gives "Main St in <1 minute".
     */
    public String getArrivalText() {
        // Integer division rounds down: 150 s gives 2 minutes, and anything from 61 to 119 s gives
        // 1, which is worded in the singular.
        int minutes = etaSeconds / 60;
        // Zero and negative values also take this branch.
        if (etaSeconds <= 60) {
            return nextStopName + " in <1 minute";
        }
        return nextStopName + " in " + minutes + " minute" + (minutes != 1 ? "s" : "");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BusPrediction && ((BusPrediction) other).id == id;
    }

    @Override
    public int hashCode() {
        // Using the ID as the hash keeps hashCode consistent with equals.
        return id;
    }
}
