// Stand-in for Google Play services (location client), written for this project.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands location requests on to the platform LocationManager. connect() answers on the main
 * thread: onConnected when Play services are installed, else onConnectionFailed.
 */
public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final LocationManager manager;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(status, null));
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (android.location.LocationListener l : requests.values()) {
            manager.removeUpdates(l);
        }
        requests.clear();
    }

    /** The last fix of the best enabled provider, or null when there is none. */
    public Location getLastLocation() {
        checkConnected();
        // Reads the platform's last fix from the best enabled provider, unlike Play services,
        // which gives the fused provider's last location.
        String provider = manager.getBestProvider(new Criteria(), true);
        return provider == null ? null : manager.getLastKnownLocation(provider);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        Criteria criteria = new Criteria();
        // Every priority but balanced asks for fine accuracy here, so Play services' low-power and
        // no-power priorities are not honoured.
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            // With no enabled provider the request falls back to the passive provider, which only
            // passes on fixes that other apps cause.
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        requests.put(listener, platformListener);
        manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = requests.remove(listener);
        if (platformListener != null) {
            manager.removeUpdates(platformListener);
        }
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
    }
}
