package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' LatLng (not served by Maven Central): a latitude and a longitude. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Unlike Maps, no range normalising.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
