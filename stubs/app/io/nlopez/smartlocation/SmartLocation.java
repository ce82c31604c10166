// Stand-in for the SmartLocation library (not served): one fix from Android's LocationManager,
// the GPS provider's last known fix at once, else its next update.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static class LocationControl {
        private final LocationManager manager;

        LocationControl(LocationManager manager) {
            this.manager = manager;
        }

        /**
         * Ignored here, as is config below: start always asks the GPS provider alone and stops
         * after one fix, whether or not this was called, unlike the real library.
         */
        public LocationControl oneFix() {
            return this;
        }

        public LocationControl config(LocationParams params) {
            return this;
        }

        public void start(final OnLocationUpdatedListener listener) {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                listener.onLocationUpdated(last);
                return;
            }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    listener.onLocationUpdated(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        }
    }
}
