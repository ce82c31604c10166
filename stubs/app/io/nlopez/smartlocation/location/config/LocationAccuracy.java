// Stand-in for the SmartLocation library (not served): the accuracy asked for (the fix comes from GPS).
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    HIGH
}
