// Stand-in for the Google Maps API: a circle kept by its map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private double radius;

    public Circle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
