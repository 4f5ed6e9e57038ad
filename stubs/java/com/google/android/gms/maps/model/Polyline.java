// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map, kept in the map's polyline list until removed. */
public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private final int color;

    /** Used by GoogleMap.addPolyline: adds the new line to the map's list. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        map.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        map.remove(this);
    }
}
