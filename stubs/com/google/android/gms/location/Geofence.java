/*
 * Stand-in for Google Play services (play-services-location), which only talks to the Play services
 * app on a device: a plain replacement of the members that the app calls, nothing more.
 */
package com.google.android.gms.location;

/** A circular region around a centre; the stand-in keeps what the builder was given. */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    public final int transitionTypes;
    public final double latitude;
    public final double longitude;
    public final float radius;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        transitionTypes = builder.transitionTypes;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return requestId + " at " + latitude + "," + longitude + " radius " + radius + " m";
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            // The duration is ignored, so a geofence here never expires.
            return this;
        }

        public Geofence build() {
            // Nothing is checked here. In Play services, build() throws IllegalArgumentException
            // when the request id, transition types, region or expiration duration is not set.
            return new Geofence(this);
        }
    }
}
