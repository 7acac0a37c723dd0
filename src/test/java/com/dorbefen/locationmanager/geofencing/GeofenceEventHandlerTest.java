/*
 * Sends geofence-enter broadcasts to GeofenceBroadcastReceiver and checks what follows: the
 * GeofenceEvent on EventBus, the stored location with its geofence JSON, the upload to the
 * configured url, and the release of the wake lock. Each test starts with the home geofence, sends
 * one transition through enter, and waits with AppLauncher.runUntilIdle for the main looper and
 * the pool before asserting.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import bh.bahrain.corona.tracker.AppLauncher;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.RecordingServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocationTest;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the first test registers it, and it is unregistered after every test.
     */
    private final Subscriber subscriber = new Subscriber();

    public static class Subscriber {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }
    }

    /**
     * Subscribes to PersistEvent as well as the inherited GeofenceEvent, so its list shows which
     * of the two arrives.
     */
    public static class PersistSubscriber extends Subscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Before
    public void addGeofence() throws Exception {
        // Every test starts with the home geofence, centred where enter places its location.
        BackgroundGeolocation.getInstance(context).addGeofence(BackgroundGeolocationTest.geofence("home"));
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    private void enter(String identifier) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(26.2);
        location.setLongitude(50.6);
        // The receiver gets the transition, the ids that fired and the location as extras.
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("requestIds", new String[] {identifier})
                .putExtra("location", location));
        // The receiver's work continues on the pool and the main looper, so the test waits for
        // both.
        AppLauncher.runUntilIdle();
    }

    private List<LocationModel> stored() {
        return LocationStore.getInstance(context).all();
    }

    @Test
    public void enterIsPostedStoredAndEndsTheTask() throws Exception {
        EventBus.getDefault().register(subscriber);
        enter("home");

        // One enter gives exactly one GeofenceEvent.
        assertEquals(1, subscriber.events.size());
        JSONObject geofence = stored().get(0).getJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        // The latest wake lock must no longer be held, which shows that the task started for this
        // transition was ended.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceStoresNothingAndEndsTheTask() throws Exception {
        // An id with no stored geofence stores nothing, and the wake lock must still be released.
        enter("elsewhere");
        assertTrue(stored().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void storedWithoutAutoSyncEndsTheTask() throws Exception {
        // With autoSync off the location is only stored, and the task still ends.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        enter("home");
        assertEquals(1, stored().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void autoSyncPostsAndEmptiesTheStoreOnlyOnSuccess() throws Exception {
        try (RecordingServer failing = new RecordingServer(500)) {
            // The server answers 500. One body arrives, but the location stays stored.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", failing.url()));
            enter("home");
            assertEquals(1, failing.bodies.size());
            // Because the failed upload left the location stored, it is sent again on the next
            // sync.
            assertEquals(1, stored().size());
        }
        try (RecordingServer server = new RecordingServer(200)) {
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url())
                    .put("params", new JSONObject().put("device", "test")));
            enter("home");
            JSONObject body = new JSONObject(server.bodies.get(0));
            // Two locations: the one kept from the failed attempt plus this new enter. The params
            // appear as top-level fields beside the location array.
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals("test", body.getString("device"));
            // A 2xx answer empties the store.
            assertTrue(stored().isEmpty());
        }
    }

    @Test
    public void persistSubscriberGetsNothingWithoutPermission() throws Exception {
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        EventBus.getDefault().register(persistSubscriber);
        try {
            enter("home");
        } finally {
            EventBus.getDefault().unregister(persistSubscriber);
        }
        // Only the GeofenceEvent arrives and nothing is stored, so no PersistEvent reaches the
        // subscriber.
        assertEquals(1, persistSubscriber.events.size());
        assertTrue(persistSubscriber.events.get(0) instanceof GeofenceEvent);
        assertTrue(stored().isEmpty());
    }
}
