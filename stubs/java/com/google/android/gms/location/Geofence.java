/*
 * Stand-in for Google Play services' Geofence (Play services is a host program on the device, not
 * served here as a working library): a circular region kept by the stand-in GeofencingApi.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    long NEVER_EXPIRE = -1L;

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radiusMeters;
        private int transitionTypes;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        public Geofence build() {
            // A fence read back from a transition intent has only its request id.
            final String text = "Geofence[requestId=" + requestId + (radiusMeters <= 0 ? "]" : ", latitude=" + latitude
                    + ", longitude=" + longitude + ", radiusMeters=" + radiusMeters + ", transitionTypes=" + transitionTypes
                    + ", expirationDuration=" + expirationDuration + "]");
            return new Geofence() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
