/*
 * Gives callers one object per application context for stopping tracking, changing pace, adding
 * and removing geofences, clearing the log and syncing stored locations. Geofences are written to
 * GeofenceDAO first and then registered with the Play Services geofencing client, always through
 * the same broadcast PendingIntent, so GeofenceBroadcastReceiver gets every transition. Pace and
 * the enabled flag live in TSConfig. Sync reads LocationStore, posts the rows, and deletes exactly
 * the rows it sent. Syncs run on a single-thread pool, so they run one after another in submission
 * order, and their callbacks fire on that worker thread, not the main thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.HttpPost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking, geofences, sync and the log, for the command bridge and its callers.
 */
public class BackgroundGeolocation {
    /**
     * With one worker thread, queued syncs never overlap. Each sync reads, posts and deletes
     * before the next one starts.
     */
    private static final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Keyed on the application context, so a call from any Activity or Service of the app gets the
     * same instance. A new instance is made only when the application context differs from the
     * cached one.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new BackgroundGeolocation(application);
        }
        return instance;
    }

    public static ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        // Success is reported as soon as TrackingService.stop returns, and nothing about the
        // outcome of stopping is checked.
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Fails without touching the config when "enabled" is false. Otherwise only "isMoving" is
        // written and saved.
        if (!config.getEnabled()) {
            callback.onFailure("Cannot change pace while tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Same as addGeofences but without a callback, so the caller learns nothing about the outcome.
     */
    public void addGeofence(TSGeofence geofence) {
        register(Collections.singletonList(geofence));
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        register(geofences);
        // Success is reported once the request has been handed to the client. The client's own
        // result is not awaited.
        callback.onSuccess();
    }

    private void register(List<TSGeofence> geofences) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<Geofence> requested = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            // Each geofence is stored before it is registered, and a row with the same identifier
            // is replaced. The database keeps the geofence even if the client request later fails.
            dao.persist(geofence);
            // Bit mask of the wanted transitions. For example, entry and dwell give ENTER | DWELL,
            // and with all three flags false the mask is 0.
            int transitions = (geofence.getNotifyOnEntry() ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                    | (geofence.getNotifyOnExit() ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                    | (geofence.getNotifyOnDwell() ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
            requested.add(new Geofence.Builder()
                    .setRequestId(geofence.getIdentifier())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitions)
                    .setLoiteringDelay(geofence.getLoiteringDelay())
                    .build());
        }
        // The whole list goes into one request, which delivers to the shared PendingIntent. The
        // returned task is not checked.
        getGeofencingClient().addGeofences(new GeofencingRequest.Builder().addGeofences(requested).build(), getGeofencePendingIntent());
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // The database row decides: an identifier that is not stored fails before the client is
        // touched.
        if (!GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onFailure("Unknown geofence: " + identifier);
            return;
        }
        getGeofencingClient().removeGeofences(Collections.singletonList(identifier));
        callback.onSuccess();
    }

    /**
     * Removes the given geofences; an empty list removes every geofence.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list means remove everything. Every row is deleted, and every geofence
        // registered with this PendingIntent is unregistered.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
            getGeofencingClient().removeGeofences(getGeofencePendingIntent());
        } else {
            for (String identifier : identifiers) {
                // Unknown identifiers are skipped silently here, unlike in removeGeofence.
                dao.destroy(identifier);
            }
            getGeofencingClient().removeGeofences(identifiers);
        }
        callback.onSuccess();
    }

    private GeofencingClient getGeofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 and an identical intent give the same PendingIntent every time, so
        // removal by PendingIntent matches what register added. FLAG_MUTABLE lets the geofencing
        // client add the transition extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, as JSON to the config's url, off the main thread;
     * after a 2xx answer deletes them and hands them to the callback.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // When no url is set, nothing is read or sent.
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                LocationStore store = LocationStore.getInstance(context);
                // The records are read before posting. Locations stored while the post runs are
                // not in this list, so the delete below leaves them in place.
                List<LocationModel> records = store.all();
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.getJson());
                    }
                    // With params {"user":"x"} the body is {"location":[...],"user":"x"}. Params
                    // are put after the array, so a param named "location" would replace it.
                    JSONObject body = new JSONObject().put("location", locations);
                    JSONObject params = config.getParams();
                    for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
                    HttpPost.send(url, "application/json", body.toString());
                } catch (IOException | JSONException e) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: " + e.getMessage()));
                    callback.onFailure(e.getMessage());
                    return;
                }
                // Rows are deleted only after the post returned without an exception, so a failed
                // sync leaves every record for the next attempt.
                store.destroy(records);
                callback.onSuccess(records);
            }
        });
    }
}
