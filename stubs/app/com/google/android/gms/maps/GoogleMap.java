// Stand-in for the Google Maps API (the real map renders only through Google Play services on a device):
// it keeps the camera, the markers and the circles, and a drag on its view pans the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** Width in dp of the whole world at zoom 0. */
    static final double TILE = 256;

    private final Context context;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options.getCenter(), options.getRadius());
        circles.add(circle);
        return circle;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** The device's last GPS fix while the my-location layer is on. */
    public final Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
    }

    /** Moves the camera dx pixels east and dy pixels south at the current zoom (a drag the other way). */
    void scrollBy(float dx, float dy) {
        if (!uiSettings.isScrollGesturesEnabled()) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        double degreesPerPixel = 360 / (TILE * Math.pow(2, cameraPosition.zoom) * density);
        LatLng target = cameraPosition.target;
        double latitude = target.latitude - dy * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
        double longitude = target.longitude + dx * degreesPerPixel;
        cameraPosition = new CameraPosition(new LatLng(latitude, longitude), cameraPosition.zoom);
    }
}
