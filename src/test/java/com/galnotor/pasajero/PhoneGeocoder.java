/*
 * Answers the app's Geocoder calls from a static list of addresses that tests fill with add and
 * empty directly. A reverse lookup returns the single nearest address. A name lookup returns every
 * address whose first line contains the query's text before its first comma.
 */
package com.galnotor.pasajero;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder for the tests: it knows the places added to it; a point gives the nearest one and a
 * name the ones whose address holds it.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    static final List<Address> places = new ArrayList<>();

    /**
     * The feature name is also set to the number, and the first address line joins street and
     * number with a space.
     */
    static void add(String street, String number, double lat, double lng) {
        Address a = new Address(new Locale("es", "UY"));
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setFeatureName(number);
        a.setLocality("Montevideo");
        a.setCountryName("Uruguay");
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, street + " " + number + ", Montevideo");
        places.add(a);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            if (found.isEmpty() || distance(a, lat, lng) < distance(found.get(0), lat, lng)) {
                found.clear();
                found.add(a);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            // Compares case-insensitively. For example, the query "Italia" or "Avenida Italia
            // 3000, Montevideo" both match the line "Avenida Italia 3000, Montevideo", because
            // only the part before the first comma is searched for.
            if (a.getAddressLine(0).toLowerCase().contains(name.split(",")[0].toLowerCase())) {
                found.add(a);
            }
        }
        return found;
    }

    private static double distance(Address a, double lat, double lng) {
        // A straight-line distance in degrees, not metres; it serves only to rank places near one
        // another.
        return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
    }
}
