// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

/** The part of the globe that the map view shows. */
public final class VisibleRegion {
    /**
     * Google's VisibleRegion also carries the four corner points, nearLeft, nearRight, farLeft and
     * farRight.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
