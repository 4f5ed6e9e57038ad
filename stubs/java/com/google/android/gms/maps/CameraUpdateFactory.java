// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {
    /**
     * The zoom limits are fixed here, while on a real map the range depends on the map type and
     * the location.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, clampZoom(zoom));
            }
        };
    }

    /** Centres the bounds and zooms in as far as they still fit inside the view less the padding (px). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet.");
                }
                // In world units at zoom 0 (the world is 1 wide), then the zoom at which they fit.
                double west = bounds.southwest.longitude / 360.0;
                double east = bounds.northeast.longitude / 360.0;
                if (east < west) {
                    east += 1.0;
                }
                double south = Projection.mercatorY(bounds.southwest.latitude);
                double north = Projection.mercatorY(bounds.northeast.latitude);
                double worldDp = 256.0 * density;
                double fitX = Math.max(1, width - 2 * padding) / ((east - west) * worldDp);
                double fitY = Math.max(1, height - 2 * padding) / ((south - north) * worldDp);
                float zoom = clampZoom((float) (Math.log(Math.min(fitX, fitY)) / Math.log(2.0)));
                return new CameraPosition(new LatLng(Projection.latitudeOf((south + north) / 2.0),
                        (west + east) * 180.0), zoom);
            }
        };
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
