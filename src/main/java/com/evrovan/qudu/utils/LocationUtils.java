/*
 * Reads the newest last-known fix across enabled providers without asking for updates. The fix is
 * returned either directly, with every error turned into null, or through a listener. The listener
 * route tells a missing permission apart from a missing location service. LocationInfo is an
 * immutable pair stored longitude first.
 */
package com.evrovan.qudu.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * The device's last known location, from whichever enabled provider has the newest fix.
 */
public class LocationUtils {

    /**
     * Codes passed to onLocationError. ERROR_NO_SERVICE means no LocationManager was found;
     * ERROR_NO_PERMISSION means reading a provider was refused.
     */
    public static final int ERROR_NO_SERVICE = 1;
    public static final int ERROR_NO_PERMISSION = 2;

    public static class LocationInfo {
        private final double longitude;
        private final double latitude;

        public LocationInfo(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        /**
         * "longitude,latitude", as the servers take it.
         */
        public String getLocationParam() {
            // Example: longitude 116.4 and latitude 39.9 give "116.4,39.9".
            return longitude + "," + latitude;
        }

        @Override
        public String toString() {
            return getLocationParam();
        }
    }

    public interface LocationListener {
        void onLocationError(int errorCode, String errorMessage);

        void onLocation(LocationInfo location);
    }

    /**
     * The last known location, or null when there is none or it may not be read.
     */
    public static LocationInfo getLocation(Context context) {
        try {
            // Every failure, a refused permission included, gives null, so null does not tell "no
            // fix" apart from "not allowed".
            return lastKnown(context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands the last known location (null when the device has no fix yet) to the listener; an error when
     * the location service can't be used.
     */
    public static void getLocation(Context context, LocationListener listener) {
        LocationInfo info;
        try {
            info = lastKnown(context);
        } catch (SecurityException e) {
            listener.onLocationError(ERROR_NO_PERMISSION, e.getMessage());
            return;
        } catch (IllegalStateException e) {
            listener.onLocationError(ERROR_NO_SERVICE, e.getMessage());
            return;
        }
        // info is null when no provider has a fix, and the listener must handle that.
        listener.onLocation(info);
    }

    private static LocationInfo lastKnown(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            throw new IllegalStateException("no location service");
        }
        Location best = null;
        // true limits the list to enabled providers, so a disabled provider is never asked.
        List<String> providers = lm.getProviders(true);
        for (String provider : providers) {
            Location location = lm.getLastKnownLocation(provider);
            // The newest fix by time wins, not the most accurate one; on a tie the earlier
            // provider is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : new LocationInfo(best.getLongitude(), best.getLatitude());
    }
}
