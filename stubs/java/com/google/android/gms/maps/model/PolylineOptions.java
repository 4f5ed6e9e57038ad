// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a new polyline starts with. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000;
    /**
     * The Polyline constructor copies only points and color, so this flag is dropped, whereas
     * Google's Polyline reports it through isGeodesic.
     */
    boolean geodesic;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
