// Stand-in for the SmartLocation library (not served): how a fix is asked for.
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    private final LocationAccuracy accuracy;

    private LocationParams(LocationAccuracy accuracy) {
        this.accuracy = accuracy;
    }

    public static class Builder {
        private LocationAccuracy accuracy;

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(accuracy);
        }
    }
}
