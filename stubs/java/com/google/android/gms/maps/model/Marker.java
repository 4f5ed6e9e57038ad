// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. The map creates it into its own marker list, which also lets one info
 * window show at a time.
 */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;

    /** Used by GoogleMap.addMarker: adds the new marker to the map's list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        visible = options.visible;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A hidden marker's info window closes. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    /** Shows this marker's info window, closing any other, if the marker is on the map and visible. */
    public void showInfoWindow() {
        if (!visible || !map.contains(this)) {
            return;
        }
        for (Marker other : map) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + (visible ? "" : ", hidden") + "}";
    }
}
