// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.services.params.Geocode).
package com.twitter.sdk.android.core.services.params;

/**
 * A search area, sent as "latitude,longitude,radius<unit>".
 */
public class Geocode {
    public final double latitude;
    public final double longitude;
    public final int radius;
    public final Distance distance;

    public Geocode(double latitude, double longitude, int radius, Distance distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.distance = distance;
    }

    public enum Distance {
        MILES("mi"), KILOMETERS("km");

        public final String identifier;

        Distance(String identifier) {
            this.identifier = identifier;
        }
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + radius + distance.identifier;
    }
}
