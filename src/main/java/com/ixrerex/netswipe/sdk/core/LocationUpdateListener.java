/*
 * Receives location fixes for the controller and keeps the most accurate one in its lastLocation
 * field, which the scan event receiver later sends with the OCR scan request. Provider status
 * changes are ignored. Once a fix is accurate enough, the controller's shared listener is
 * unregistered.
 */
package com.ixrerex.netswipe.sdk.core;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixrerex.netswipe.sdk.log.Logger;

class LocationUpdateListener implements LocationListener {

	final NetswipeScanSDKController controller;

	LocationUpdateListener(NetswipeScanSDKController controller) {
		this.controller = controller;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onLocationChanged(Location location) {
		if (controller.lastLocation == null) {
			Logger.debug("NetswipeScanSDKController", "new location: " + location.getProvider() + ", accuracy: " + location.getAccuracy());
		}
		else {
			Logger.debug("NetswipeScanSDKController", "new location: " + location.getProvider() + ", accuracy: " + location.getAccuracy() + ", best accuracy so far: " + controller.lastLocation.getAccuracy());
		}
		// keep the most accurate location; stop listening once it is accurate enough
		if (controller.lastLocation == null || location.getAccuracy() <= controller.lastLocation.getAccuracy()) {
			// Using <= means a fix with equal accuracy also replaces the held one, so the newer
			// fix wins a tie.
			controller.lastLocation = location;
			// Example: holding 60, a fix of 40 replaces it and stops updates, while a fix of 55
			// only replaces it.
			if (location.getAccuracy() <= 50.0F) {
				// controller.locationListener is this same listener instance, so this drops the
				// network and GPS registrations together.
				controller.locationManager.removeUpdates(controller.locationListener);
			}
		}
	}
}
