/*
 * Stand-in for Play Services location's Geofence, which no registry here serves: the members the
 * app calls, in the real API's shapes. A built geofence keeps its request id; the stand-in's
 * geofencing service detects nothing, so the region and transitions are not kept.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        /**
         * Nothing is checked here, unlike Play Services, which throws when the request id, region
         * or transitions are unset.
         */
        public Geofence build() {
            final String id = requestId;
            return () -> id;
        }
    }
}
