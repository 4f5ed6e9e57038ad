// Stand-in for Google Play services (client callbacks), written for this project.
package com.google.android.gms.common;

import android.os.Bundle;

/** A client of Play services; its owner hears of the connection through these callbacks. */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
