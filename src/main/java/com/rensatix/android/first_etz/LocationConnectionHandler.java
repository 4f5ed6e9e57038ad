/*
 * Feeds the device location into the host's nearby-stop lookup through the Play Services location
 * client. Once the client connects, the last known location, if there is one, is loaded at once
 * and periodic updates are requested with this object as listener, so each later fix also reaches
 * loadNearbyStops. Connection failures go to Play Services, either for a resolution activity or
 * for an error dialog.
 */
package com.rensatix.android.first_etz;

import android.app.Dialog;
import android.content.IntentSender.SendIntentException;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

class LocationConnectionHandler implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener 
{
	final RouteMapController host;
	
	LocationConnectionHandler(RouteMapController host)
	{
		this.host = host;
	}
	
	@Override
	public void onConnected(Bundle bundle) 
	{
		// getLastLocation returns null when no location is cached, in which case nearby stops wait
		// for the first update.
		Location currentLocation = host.locationClient.getLastLocation();
		if (currentLocation != null) 
			host.loadNearbyStops(currentLocation);
		
		// updates every 10 seconds, or after moving at least 20 metres
		LocationRequest request = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        		.setInterval(10000L)
        		.setSmallestDisplacement(20);
		// Requested only from onConnected because the location client must already be connected
		// before updates can be requested.
		host.locationClient.requestLocationUpdates(request, this);
	}

	@Override
	public void onDisconnected() 
	{		
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		host.loadNearbyStops(location);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		if (connectionResult.hasResolution()) { 
            try { 
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(host.activity, 0); 
            } catch (SendIntentException e) { } 
        } else { 
            // If no resolution is available, display a dialog
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), host.activity, 1);
        	// Guards the show call, since no dialog is available for some error codes.
        	if (errorDialog != null) 
        		errorDialog.show();
        }
	}

}
