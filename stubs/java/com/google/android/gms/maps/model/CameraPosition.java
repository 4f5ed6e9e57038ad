// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

/** Where the camera looks: the point at the centre of the map and the zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * There is no equals here, unlike the library, so two positions with the same values compare
     * unequal.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
