/*
 * Keeps a process-wide cached device location and refreshes it on demand through the Google Play
 * Services fused location API. refreshLocation blocks its thread: it connects a GoogleApiClient
 * for up to 10 s, requests high-accuracy updates delivered on its own HandlerThread, and waits up
 * to 10 s on a lock that the listener notifies after storing the first fix. A refresh is skipped
 * when the cached fix is under two minutes old, when Play Services or fine-location permission is
 * missing, or while another refresh runs. getLastLocation returns whatever is cached, possibly
 * null.
 */
package com.privador.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class LocationUpdater {

    Logger logger = new Logger(LocationUpdater.class);

    private static LocationUpdater instance;

    /**
     * Set while a refresh is running so that concurrent callers skip rather than start a second
     * request; it is released in the finally block.
     */
    private AtomicBoolean locationRequestInFlight = new AtomicBoolean();

    private Location lastLocation;
    /**
     * Epoch millis of the last fix; 0 means none, which makes the next age check pass.
     */
    private long lastLocationTime;

    private LocationUpdater() {
    }

    static LocationUpdater getInstance() {
        if (instance == null) {
            instance = new LocationUpdater();
        }
        return instance;
    }

    void refreshLocation(Context context) {
        if (!isLocationEnabled(context)) {
            // With location turned off the cache is cleared and the time reset, so the first call
            // after location is enabled refreshes at once.
            lastLocation = null;
            lastLocationTime = 0L;
            return;
        }


        // compareAndSet comes last in the chain, so the in-flight flag is claimed only when every
        // other check has passed. With lastLocationTime 0 the age test passes, since any current
        // time is more than 120000 ms later.
        if (TimeUnit.MINUTES.toMillis(2) < System.currentTimeMillis() - lastLocationTime &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
                hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                locationRequestInFlight.compareAndSet(false, true)) {
            try {
                // Cleared first so that a failed attempt leaves null rather than the stale fix.
                lastLocation = null;
                final GoogleApiClient client = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .build();
                // GoogleApiClient.blockingConnect must not be called on the main thread, so
                // refreshLocation has to run off it.
                final ConnectionResult connectionResult = client.blockingConnect(10, TimeUnit.SECONDS);
                if (connectionResult.isSuccess()) {

                    final LocationRequest locationRequest = LocationRequest.create();
                    // The 100 ms intervals ask for a fix quickly; only the first one is used,
                    // because the listener then removes the updates.
                    locationRequest.setInterval(100);
                    locationRequest.setFastestInterval(100);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    final Object lock = new Object();

                    // A dedicated looper delivers the callback while the calling thread is blocked
                    // in wait.
                    HandlerThread handlerThread = new HandlerThread("Thread for updating location");
                    handlerThread.start();
                    final LocationListener listener = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            logger.logDebug("Successfully get location");
                            lastLocation = location;
                            lastLocationTime = System.currentTimeMillis();
                            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                            client.disconnect();

                            synchronized (lock) {
                                // Wakes the waiting thread before its 10 s timeout.
                                lock.notifyAll();
                            }
                        }
                    };
                    LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener, handlerThread.getLooper());

                    try {
                        synchronized (lock) {
                            lock.wait(TimeUnit.SECONDS.toMillis(10));
                        }
                    } catch (InterruptedException e) {
                        logger.logDebugWithError("Can not get location", e);
                    } finally {
                        // Without a location the updates and the connection are ended here.
                        if (client.isConnected()) {
                            // The listener may already have disconnected the client, so updates
                            // are removed only while it is still connected.
                            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
                        }
                        client.disconnect();
                        handlerThread.quitSafely();
                    }
                } else {
                    logger.logDebug("GoogleApiClient can not connect");
                    client.disconnect();
                }
            } finally {
                locationRequestInFlight.set(false);
            }
        }
    }

    Location getLastLocation() {
        return lastLocation;
    }

    Boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static Integer getLocationMode(Context context) throws Settings.SettingNotFoundException {
        Integer locationMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the LOCATION_MODE setting is read directly, and this throws
            // SettingNotFoundException if it is missing.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } else {
            // Older releases get a mode derived from the allowed-provider list; for example
            // "gps,network" maps to high accuracy and "network" to battery saving.
            final String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            } else {
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
        }
        return locationMode;
    }

    boolean isLocationEnabled(Context context) {
        // A missing setting leaves the default, so it counts as location disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = getLocationMode(context);
        } catch (Settings.SettingNotFoundException e) {
        }
        return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    }
}
