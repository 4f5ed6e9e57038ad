/*
 * Wraps one map marker for a bus prediction. The constructor adds the marker hidden with a title,
 * snippet and icon; update moves it and swaps those for a newer prediction; show, hide and remove
 * change its state on the map. Icons are static and shared by all buses, so setIcons must run
 * before markers are built for them to get custom icons. The title is the route's long name from
 * the activity's agency, or the prediction's headsign when the route is unknown.
 */
package com.rensatix.android.first_etz;

import android.graphics.Bitmap;

import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A bus on the map at its last reported position. The marker starts hidden; RouteMapController
 * shows the buses of the selected routes.
 */
public class BusMarker {
    /**
     * The bus icons the splash screen loads for the agency. The default one is always set; the
     * others are null when the agency has none, and the default is used in their place. A bus
     * marker has no pressed state, so the pressed icon is not kept.
     */
    private static Bitmap defaultIcon, noEtaIcon, multiRouteIcon;

    private final MapActivity activity;
    private final Marker marker;
    private final List<BusMarkerListener> listeners = new ArrayList<BusMarkerListener>();
    /**
     * Replaced on every update, so getPrediction gives the latest one.
     */
    private BusPrediction prediction;

    public BusMarker(MapActivity activity, BusPrediction prediction, GoogleMap map, String snippet,
                     boolean etaCalculated, boolean multiRoute) {
        this.activity = activity;
        this.prediction = prediction;

        MarkerOptions options = new MarkerOptions()
                .position(prediction.getPosition())
                .title(routeName(prediction))
                .snippet(snippet)
                .visible(false);
        Bitmap icon = pickIcon(etaCalculated, multiRoute);
        // The icon is null only when setIcons has supplied no default, and the map's standard
        // marker is then used.
        if (icon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        marker = map.addMarker(options);
    }

    public static void setIcons(Bitmap markerDefault, Bitmap markerPressed, Bitmap markerIcon2,
                                Bitmap markerIcon3) {
        defaultIcon = markerDefault;
        noEtaIcon = markerIcon2;
        multiRouteIcon = markerIcon3;
    }

    /**
     * Moves the marker to the bus's new position and shows the new snippet and icon. An open info
     * window is shown again so that it picks up the new text.
     */
    public void update(BusPrediction prediction, String snippet, boolean etaCalculated,
                       boolean multiRoute) {
        this.prediction = prediction;
        marker.setPosition(prediction.getPosition());
        marker.setTitle(routeName(prediction));
        marker.setSnippet(snippet);
        Bitmap icon = pickIcon(etaCalculated, multiRoute);
        if (icon != null) {
            // When no icon is picked, the marker keeps the icon it already has.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        if (marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
    }

    public void showMarker() {
        marker.setVisible(true);
    }

    public void hideMarker() {
        marker.hideInfoWindow();
        marker.setVisible(false);
    }

    public void removeMarker() {
        marker.remove();
    }

    public BusPrediction getPrediction() {
        return prediction;
    }

    public void addListener(BusMarkerListener listener) {
        listeners.add(listener);
    }

    /**
     * Buses shown with several routes use the third icon, buses of a route without calculated
     * ETAs the second, and all others the default. A missing icon falls back to the default.
     */
    private static Bitmap pickIcon(boolean etaCalculated, boolean multiRoute) {
        // multiRoute wins over etaCalculated. A multi-route bus with no third icon gets the
        // default, not the second icon. A single-route bus without calculated ETAs gets the second
        // icon when it is set.
        Bitmap icon = null;
        if (multiRoute) {
            icon = multiRouteIcon;
        } else if (!etaCalculated) {
            icon = noEtaIcon;
        }
        return icon != null ? icon : defaultIcon;
    }

    private String routeName(BusPrediction prediction) {
        Route route = activity.agency.findRoute(prediction.getRouteId());
        // A prediction whose route id the agency does not know shows its headsign as the title.
        return route != null ? route.getLongName() : prediction.getHeadsign();
    }
}
