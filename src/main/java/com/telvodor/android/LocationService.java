package com.telvodor.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Background GPS tracking while a work order is open. START_SERVICE sets Globals.locListener and
 * Globals.locMan and asks for updates; stopping the service removes them. Every "S" trans then
 * takes its latitude and longitude from the listener (Globals.getGPSCoordinates).
 */
public class LocationService extends Service {
	/**
	 * Minimum time in milliseconds between updates.
	 */
	private static final long MIN_TIME = 60000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && "START_SERVICE".equals(intent.getAction())) {
				// The listener is set before locMan: getGPSCoordinates checks only locMan, then
				// reads the listener.
				if (Globals.locListener == null) {
					Globals.locListener = new HSLocationListener();
				}
				Globals.locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Asked again on every start, since Crew, WorkCats and WorkOrderStatus remove the
				// updates in onPause.
				Globals.locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, Globals.locListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			if (Globals.locMan != null) {
				Globals.locMan.removeUpdates(Globals.locListener);
				Globals.locMan = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
