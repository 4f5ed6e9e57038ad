// Stand-in for Google Play services (location listener), written for this project.
package com.google.android.gms.location;

import android.location.Location;

/** Receives the fixes that a LocationClient's update request delivers. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
