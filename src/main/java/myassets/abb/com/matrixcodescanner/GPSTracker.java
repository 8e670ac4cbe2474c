/*
 * Reports the device position and whether a location provider is on, and offers the system
 * location settings when none is. canGetLocation asks whether the GPS or the network provider is
 * enabled. getLatitude and getLongitude each call getLocation, which prefers the last GPS fix and
 * falls back to the network one, so the two coordinates come from two separate lookups.
 * showSettingsAlert sends the user's answer back through the context, which is both the dialog's
 * owner and the Callbacks receiver.
 */
package myassets.abb.com.matrixcodescanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * Reads the last known fix from the platform's LocationManager. Only getLatitude and
 * getLongitude need the location permission.
 */
public class GPSTracker {

    /**
     * Told the answer of the settings alert.
     */
    public interface Callbacks {
        /**
         * Receives "settings" or "cancel", the only two values showSettingsAlert sends.
         */
        void updateClient(String data);
    }

    private final Context context;
    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * False only when both providers are off, which is the case ScanTest sets up to get the
     * settings alert.
     */
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private Location getLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Null only when neither provider has a stored fix.
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        Location location = getLocation();
        // With no fix from either provider the result is 0 rather than an error; getLongitude does
        // the same.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        Location location = getLocation();
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Offers the location settings; either answer is handed on to the context's Callbacks.
     */
    public void showSettingsAlert() {
        // The context must implement Callbacks, or either button throws ClassCastException at the
        // cast.
        new AlertDialog.Builder(context)
                .setTitle("GPS settings")
                .setMessage("GPS is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started before the callback runs, so the receiver
                        // is told only after the intent has gone out.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        ((Callbacks) context).updateClient("settings");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Callbacks) context).updateClient("cancel");
                    }
                })
                .show();
    }
}
