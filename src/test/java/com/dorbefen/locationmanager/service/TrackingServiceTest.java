/*
 * Drives TrackingService through Robolectric's shadow location manager. Simulated GPS fixes reach
 * the registered listener on the main looper, and the test checks the start callback, the stored
 * locations, the odometer and the enabled flag, plus the error when no provider is enabled.
 */
package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Holds both kinds of answer, a TSLocation or the Integer error code, in the order received.
     */
    private final List<Object> answers = new ArrayList<>();
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override public void onLocation(TSLocation location) { answers.add(location); }
        @Override public void onError(Integer error) { answers.add(error); }
    };

    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(50.6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void trackedLocationsAnswerTheStartAndAreStored() {
        // With GPS enabled, start can find a provider and register the listener.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingService.start(context, callback);

        locationManager.simulateLocation(location(26.20));
        // Advances the main looper's clock two seconds so the two fixes arrive at different times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        locationManager.simulateLocation(location(26.21));
        shadowOf(Looper.getMainLooper()).idle();

        // Both fixes were tracked, but only the first answered the start callback.
        assertEquals(1, answers.size());
        assertEquals(26.20, ((TSLocation) answers.get(0)).getLocation().getLatitude(), 0);
        assertEquals(2, LocationStore.getInstance(context).all().size());
        // 0.01° of latitude is about 1112 m (about 111.2 km per degree). The 10 m tolerance allows
        // for the Earth model distanceTo uses.
        assertEquals(1112, TSConfig.getInstance(context).getOdometer(), 10);
        assertTrue(TSConfig.getInstance(context).getEnabled());
        // Stopping removes the static listener so that it does not carry over into other tests.
        TrackingService.stop(context);
    }

    @Test
    public void startWithoutAProviderAnswersAnError() {
        // With both GPS and network off, start is expected to find no provider and answer at once
        // with the unavailable code.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TrackingService.start(context, callback);
        assertEquals(TrackingService.LOCATION_ERROR_UNAVAILABLE, answers.get(0));
    }
}
