// Stand-in for the Google Maps API: a marker's image (a drawable resource, or 0 for the default pin).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
