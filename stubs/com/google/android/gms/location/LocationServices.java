/*
 * Stand-in for Play Services location's LocationServices: hands out the geofencing client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    /**
     * The context goes unused here.
     */
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
