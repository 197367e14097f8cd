package com.dravatec.networking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot location request. getLocation asks every enabled provider (GPS and network) for
 * updates; the first fix that arrives is handed to the LocationResult and the request ends. If no
 * fix arrives within TIMEOUT_MILLIS, timer1 ends the request and hands over the newest last known
 * location of those providers instead, or null when there is none. The result is always delivered
 * on the UI thread, exactly once per request, unless cancelTimer ends the request first.
 */
public class MyLocation {

    /**
     * How long to wait for a fresh fix before falling back to the last known location.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    /**
     * Null until getLocation starts a request.
     */
    public Timer timer1;

    private LocationManager lm;
    private LocationResult locationResult;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * True from the start of a request until its result is delivered or it is cancelled. Read and
     * written on the UI thread only.
     */
    private boolean mWaiting = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the result of getLocation; the location may be null.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Starts a request, replacing any request still running. Returns false, and starts nothing,
     * when neither the GPS nor the network provider is enabled.
     */
    public boolean getLocation(Context context, LocationResult result) {
        cancelTimer();
        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            return false;
        }

        // Updates are delivered through the main looper, so gotLocation runs on the UI thread.
        if (gps_enabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        if (network_enabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        mWaiting = true;
        timer1 = new Timer();
        timer1.schedule(new GetLastLocation(), TIMEOUT_MILLIS);
        return true;
    }

    /**
     * Ends the running request: the timer is cancelled and the providers stop sending updates, so
     * gotLocation is not called for it any more.
     */
    public void cancelTimer() {
        mWaiting = false;
        if (timer1 != null) {
            timer1.cancel();
        }
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
    }

    /**
     * Offers to open the system's location settings, for when getLocation returned false.
     */
    public void showSettingsAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Location settings")
                .setMessage("Location services are not enabled. Do you want to open the settings to enable them?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Shared by both providers: the first fix from either one ends the request.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (mWaiting) {
                cancelTimer();
                locationResult.gotLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Runs on the timer's thread when no fix came in time; the result is posted to the UI thread.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                public void run() {
                    // The request may have been answered or cancelled after the timer fired.
                    if (!mWaiting) {
                        return;
                    }
                    cancelTimer();

                    Location gpsLocation = gps_enabled ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                    Location netLocation = network_enabled ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

                    // The newer of the two fixes is the better one.
                    Location best = gpsLocation;
                    if (best == null || (netLocation != null && netLocation.getTime() > best.getTime())) {
                        best = netLocation;
                    }
                    locationResult.gotLocation(best);
                }
            });
        }
    }
}
