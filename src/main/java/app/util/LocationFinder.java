/*
 * Obtains a single location fix from whichever of the GPS and network providers are enabled,
 * giving up after a timeout. startLocating registers a listener for each enabled provider and
 * starts a Timer. The first fix from either listener cancels the timer, reaches the callback and
 * unregisters both listeners. If the timer fires first, the newer of the providers' last known
 * locations, or null, is delivered instead. Each path that touches LocationManager first checks
 * that fine or coarse location permission is held.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
    private Context context;
    private LocationManager locationManager;
    /**
     * Recorded by startLocating so the timeout task queries last known locations only from
     * providers that were listened to.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private long timeoutMillis;

    private LocationCallback callback;
    private Timer timeoutTimer;

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Without either permission the fix is dropped and the timer keeps running, so the
            // timeout task still answers.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Cancelling the timer before delivering keeps a timeout that has not yet started from
            // running after this fix.
            timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    public LocationFinder(Context context, long timeout) {
        this.timeoutMillis = timeout;
        this.context = context;
    }

    /**
     * Cancels the pending timeout and unregisters both listeners so no further callback arrives
     * from them.
     */
    public void stopLocating() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    /**
     * Returns false when neither permission is held, no LocationManager is available or both
     * providers are disabled; in those cases this start never calls the callback.
     */
    public boolean startLocating(LocationCallback callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        this.callback = callback;

        // The manager is fetched once and reused by later starts and by stopLocating.
        if (null == locationManager)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager) {
            gpsEnabled = AppHelper.isGpsEnabled(locationManager);
            networkEnabled = AppHelper.isNetworkProviderEnabled(locationManager);
            if (gpsEnabled || networkEnabled) {
                if (gpsEnabled)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                if (networkEnabled)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                timeoutTimer = new Timer();
                // A new Timer for each start, since a cancelled Timer cannot schedule again.
                timeoutTimer.schedule(new LocationTimeoutTask(), timeoutMillis);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the Timer's own background thread, so on this path the callback may be invoked off
     * the main thread.
     */
    private class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without permission the caller still gets an answer, a null location.
                callback.onLocationFound(null);
                return;
            }

            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

            Location lastKnownGPSLocation = null;
            Location lastKnownNetworkLocation = null;

            if (gpsEnabled) {
                lastKnownGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (networkEnabled) {
                lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Prefer the most recent of the last known locations
            if (null != lastKnownGPSLocation && null != lastKnownNetworkLocation) {
                // Compares fix times; on a tie the network location wins, for example both at 1000
                // ms yields the network fix.
                if (lastKnownGPSLocation.getTime() > lastKnownNetworkLocation.getTime()) {
                    callback.onLocationFound(lastKnownGPSLocation);
                } else {
                    callback.onLocationFound(lastKnownNetworkLocation);
                }
            } else if (null != lastKnownGPSLocation) {
                callback.onLocationFound(lastKnownGPSLocation);
            } else if (null != lastKnownNetworkLocation) {
                callback.onLocationFound(lastKnownNetworkLocation);
            } else {
                callback.onLocationFound(null);
            }
        }
    }

    /**
     * Receives one location, or null when the timeout found none.
     */
    public abstract static class LocationCallback {
        public abstract void onLocationFound(Location location);
    }
}
