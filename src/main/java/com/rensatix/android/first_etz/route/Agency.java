/*
 * fromJson parses an agency document once. It builds every stop, keyed by stop id, hands that map
 * to each route, parses the two colours and the centre, and keeps the raw JSONObject. Required
 * fields are read with get methods, which throw JSONException when the field is missing. The other
 * getters read the raw object with opt methods on each call, so a missing string gives the empty
 * string and a missing number gives 0.
 */
package com.rensatix.android.first_etz.route;

import android.content.Context;
import android.graphics.Color;

import com.rensatix.android.first_etz.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transit agency parsed from the agency/data document: its details, colours, marker icons,
 * links, fares, stops and routes.
 */
public class Agency {

    /**
     * Kept so the optional getters can read their fields on demand.
     */
    private final JSONObject data;
    private final int id;
    private final int primaryColor;
    private final int secondaryColor;
    private final LatLng center;
    /**
     * getRoutes returns this same list, so callers share it with getRoute.
     */
    private final List<Route> routes;

    /**
     * Missing required keys throw JSONException. Each route gets its stops from the agency's stop
     * list by id.
     */
    public static Agency fromJson(JSONObject data) throws JSONException {
        // The agency id is also passed to every Stop.fromJson.
        int id = data.getInt("agencyID");
        HashMap<Integer, Stop> stopLookup = new HashMap<Integer, Stop>();
        JSONArray stops = data.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            Stop stop = Stop.fromJson(stops.getJSONObject(i), id);
            // If two stops share an id, the later one replaces the earlier in the map.
            stopLookup.put(stop.getStopId(), stop);
        }
        List<Route> routes = new ArrayList<Route>();
        JSONArray routeData = data.getJSONArray("routes");
        for (int i = 0; i < routeData.length(); i++) {
            // Routes keep the order they have in the document and take their stops from the map.
            routes.add(Route.fromJson(routeData.getJSONObject(i), stopLookup));
        }
        return new Agency(data, id, parseColor(data.getString("primaryColor")),
                parseColor(data.getString("secondaryColor")),
                new LatLng(data.getDouble("lat"), data.getDouble("lng")), routes);
    }

    /**
     * A bad colour is a JSONException, like Route's points.
     */
    private static int parseColor(String color) throws JSONException {
        try {
            // A colour without the leading hash gets one: "1E90FF" becomes "#1E90FF", while
            // "#1E90FF" is passed on unchanged.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException is turned into a JSONException, so callers of fromJson
            // handle a single exception type.
            throw new JSONException("Invalid color " + color);
        }
    }

    private Agency(JSONObject data, int id, int primaryColor, int secondaryColor, LatLng center,
                   List<Route> routes) {
        this.data = data;
        this.id = id;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.center = center;
        this.routes = routes;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return data.optString("name");
    }

    public String getUrl() {
        return data.optString("url");
    }

    public String getPhone() {
        return data.optString("phone");
    }

    public String getTimezone() {
        return data.optString("timezone");
    }

    public String getEmail() {
        return data.optString("email");
    }

    public String getLang() {
        return data.optString("lang");
    }

    public String getFareUrl() {
        return data.optString("fareURL");
    }

    public String getRegion() {
        return data.optString("region");
    }

    public boolean isActive() {
        // Any positive value counts as active. A missing value or 0 means inactive.
        return data.optInt("active") > 0;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Returns the route with this id, or null.
     */
    public Route getRoute(int routeId) {
        // A linear scan that returns the first route with a matching id.
        for (Route route : routes) {
            if (route.getRouteId() == routeId) {
                return route;
            }
        }
        return null;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * The agency can be used only by app versions at or above its minVersion.
     */
    public boolean isAvailable(Context context) {
        // A missing minVersion reads as 0, so every version passes. With minVersion 50 and a
        // version code of 40, this returns false.
        return AppUtils.getVersionCode(context) >= data.optInt("minVersion");
    }

    public String getUnavailableMessage(Context context) {
        return data.optString("unavailableMessage");
    }

    public URL getDefaultIconUrl() {
        return optUrl("defaultIcon");
    }

    public URL getIconOneUrl() {
        return optUrl("icon1");
    }

    public URL getIconTwoUrl() {
        return optUrl("icon2");
    }

    public URL getIconThreeUrl() {
        return optUrl("icon3");
    }

    /**
     * A missing or malformed URL gives null.
     */
    private URL optUrl(String key) {
        try {
            // A missing key gives the empty string, which new URL rejects as malformed, so this
            // returns null.
            return new URL(data.optString(key));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String[] getExtraTrackingIds(Context context) {
        JSONArray ids = data.optJSONArray("trackingIDs");
        // A missing array gives an empty result rather than null.
        String[] result = new String[ids == null ? 0 : ids.length()];
        for (int i = 0; i < result.length; i++) {
            // optString turns entries that are not strings into their text form.
            result[i] = ids.optString(i);
        }
        return result;
    }

    public String getNewsUser() {
        return data.optString("newsUser");
    }

    public String getFaqUrl() {
        return data.optString("faqURL");
    }

    public String getRidingUrl() {
        return data.optString("ridingURL");
    }

    public String getCodeUrl() {
        return data.optString("codeURL");
    }

    /**
     * The fares array as JSON text, or "" when the agency lists none.
     */
    public String getFaresJson() {
        JSONArray fares = data.optJSONArray("fares");
        return fares == null ? "" : fares.toString();
    }

    public String getFareText() {
        return data.optString("fareText");
    }
}
