package com.telvodor.android;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Starts GPS updates, waits off the UI thread until a latitude arrives, then stops the updates and
 * shows the position in a toast. Every fix is also copied into Globals as strings.
 */
public class TrackLocation extends AsyncTask<Void, Void, Void> {
    private Activity        activity        = null;
    private LocationManager mLocationManager;

    // Define a listener that responds to location updates
    private final HSLocationListener locationListener = new HSLocationListener();

    
    public TrackLocation(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * The wait ends only when the listener's latitude is non-zero, so a fix with latitude exactly
     * 0.0 does not end it.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Wait until the listener has received a latitude
        while (locationListener.latitude == 0) {}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // From here on Globals no longer change with later fixes.
        mLocationManager.removeUpdates(locationListener);
        Toast.makeText(activity, "Lat: " + locationListener.latitude + "\nLon: " + locationListener.longitude, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPreExecute() {
        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Runs on the UI thread before doInBackground. A minimum time and distance of 0 ask for
        // every fix the provider reports.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);     
    }
}
