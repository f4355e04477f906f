package com.telvodor.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last GPS fix for Globals.getGPSCoordinates and copies every fix into Globals as
 * strings. LocationService registers it as Globals.locListener; TrackLocation uses one for its
 * one-shot fix.
 */
public class HSLocationListener implements LocationListener {
	public volatile double latitude = 0.0;
	public volatile double longitude = 0.0;

	@Override
	public void onLocationChanged(Location location) {
		try {
			latitude = location.getLatitude();
			Globals.gGPSLat = String.valueOf(latitude);
			longitude = location.getLongitude();
			Globals.gGPSLon = String.valueOf(longitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
