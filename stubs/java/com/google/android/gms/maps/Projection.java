// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Ties the map view's pixels to points for one camera position and view size (Mercator, the whole
 * world 256 dp wide at zoom 0, the camera target at the view's centre).
 */
public final class Projection {
    final int width;
    final int height;
    final float density;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerX = worldX(camera.target);
        centerY = worldY(camera.target);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = latLngAt(0, 0);
        LatLng bottomRight = latLngAt(width, height);
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude),
                new LatLng(topLeft.latitude, bottomRight.longitude)));
    }

    /** The point under screen pixel (px, py). */
    private LatLng latLngAt(int px, int py) {
        double x = (centerX + px - width / 2.0) / worldSize;
        double y = (centerY + py - height / 2.0) / worldSize;
        return new LatLng(latitudeOf(y), x * 360.0 - 180.0);
    }

    private double worldX(LatLng point) {
        return (point.longitude / 360.0 + 0.5) * worldSize;
    }

    private double worldY(LatLng point) {
        return mercatorY(point.latitude) * worldSize;
    }

    /** The Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp(Math.PI * (1.0 - 2.0 * mercatorY))) - Math.PI / 2.0);
    }
}
