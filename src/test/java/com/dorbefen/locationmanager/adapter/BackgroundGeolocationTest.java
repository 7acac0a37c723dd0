/*
 * Checks the bridge's geofence storage and changePace against the config. Callback outcomes are
 * collected in order in results, so every call's success or failure can be compared as one list.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(String error) { results.add("failure"); }
    };

    /**
     * One valid geofence at a fixed point with a 200 m radius and entry notice.
     * GeofenceEventHandlerTest reuses it and places its locations at the same point.
     */
    public static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(26.2).setLongitude(50.6)
                .setRadius(200f).setNotifyOnEntry(true).build();
    }

    @Test
    public void geofencesAreStoredAndRemoved() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        bgGeo.addGeofences(Arrays.asList(geofence("home"), geofence("work")), callback);
        // Added without a callback, so it adds nothing to results.
        bgGeo.addGeofence(geofence("shop"));
        assertEquals(200f, dao.find("home").getRadius(), 0f);

        bgGeo.removeGeofence("home", callback);
        // Removing the same identifier a second time reports failure, the third entry in the
        // expected list.
        bgGeo.removeGeofence("home", callback);
        assertNull(dao.find("home"));
        assertNotNull(dao.find("work"));

        // An empty list removes every stored geofence, as both finds below show.
        bgGeo.removeGeofences(Collections.emptyList(), callback);
        assertNull(dao.find("work"));
        assertNull(dao.find("shop"));
        // In order: addGeofences, the first remove, the repeated remove, and the empty-list
        // remove.
        assertEquals(Arrays.asList("success", "success", "failure", "success"), results);
    }

    @Test
    public void builderRefusesAGeofenceWithoutIdentifierOrRadius() {
        // Each builder lacks one required field, so build must throw TSGeofence.Exception.
        assertThrows(new TSGeofence.Builder().setRadius(100f));
        assertThrows(new TSGeofence.Builder().setIdentifier("home"));
    }

    private static void assertThrows(TSGeofence.Builder builder) {
        try {
            builder.build();
            // AssertionError is not caught by the catch below, so a build that succeeds fails the
            // test.
            throw new AssertionError("built");
        } catch (TSGeofence.Exception expected) {
        }
    }

    @Test
    public void changePaceFailsUnlessTrackingIsEnabled() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // Tracking has not been enabled, so this call fails and leaves isMoving false.
        bgGeo.changePace(true, callback);
        assertFalse(config.getIsMoving());

        config.setEnabled(true);
        bgGeo.changePace(true, callback);
        assertTrue(config.getIsMoving());
        assertEquals(Arrays.asList("failure", "success"), results);
    }
}
