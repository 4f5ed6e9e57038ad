// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

/** What a new marker starts with. */
public final class MarkerOptions {
    /**
     * Unlike Google's MarkerOptions, this stub keeps its settings in package-private fields and
     * offers no getters such as getPosition or getTitle.
     */
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
