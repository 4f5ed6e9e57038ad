// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
