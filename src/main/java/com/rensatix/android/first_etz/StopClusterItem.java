/*
 * Wraps a Stop for the marker-clustering library, which places it by getPosition. It also adds one
 * hidden map marker per stop, titled with the stop name, whose snippet carries the next ETA.
 * refreshInfoWindow rewrites that snippet when arrival times change, and hideMarker and
 * removeMarker hide the marker again or take it off the map. The icon is static, so it must be set
 * before items are built for them to use it.
 */
package com.rensatix.android.first_etz;

import android.graphics.Bitmap;

import com.rensatix.android.first_etz.route.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A stop on the map. The cluster manager draws it (or the cluster it falls in); the item also
 * keeps its own marker on the map, added hidden, which a selection makes visible and whose
 * snippet carries the stop's next arrival.
 */
public class StopClusterItem implements ClusterItem {
    /** The stop icon shared by every stop marker; the splash screen sets it. */
    private static Bitmap markerIcon;

    private final Stop stop;
    private final Marker marker;

    public StopClusterItem(Stop stop, GoogleMap map) {
        this.stop = stop;

        MarkerOptions options = new MarkerOptions()
                .position(stop.getLocation())
                .title(getMarkerTitle())
                .snippet(etaSnippet())
                .visible(false);
        // With no icon set, the map's standard marker is used.
        if (markerIcon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
        }
        marker = map.addMarker(options);
    }

    public static void setMarkerIcon(Bitmap icon) {
        markerIcon = icon;
    }

    public static Bitmap getMarkerIcon() {
        return markerIcon;
    }

    /**
     * The clustering library places the item by this value, which always reads the stop's current
     * location.
     */
    @Override
    public LatLng getPosition() {
        return stop.getLocation();
    }

    public Stop getStop() {
        return stop;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getMarkerTitle() {
        return stop.getStopName();
    }

    public void hideMarker() {
        marker.hideInfoWindow();
        marker.setVisible(false);
    }

    public void removeMarker() {
        marker.remove();
    }

    /**
     * Puts the stop's current ETA in the marker's snippet. An open info window does not pick up a
     * new snippet by itself, so it is shown again.
     */
    public void refreshInfoWindow() {
        marker.setSnippet(etaSnippet());
        if (marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
    }

    private String etaSnippet() {
        return "Next bus: " + stop.getEtaText(true);
    }
}
