// Stand-in for the Google Maps API: camera moves to a point or to fit a box on the screen.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /** The centre of the box, at the largest zoom where the box fits in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        double zoomLng = GoogleMap.log2((width - 2 * padding) * 360 / (GoogleMap.TILE * lngSpan));
        double zoomLat = GoogleMap.log2((height - 2 * padding) * 180 / (GoogleMap.TILE * latSpan));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) Math.min(zoomLng, zoomLat)));
    }
}
