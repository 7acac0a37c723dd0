/*
 * Stores geofences as JSON text in the geofences table, keyed by identifier, and reads them back
 * through TSGeofence.fromJson. Each getInstance call wraps the shared writable database, so
 * instances are cheap and hold no state of their own.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences that BackgroundGeolocation registers, kept in the app's database by identifier.
 */
public class GeofenceDAO {
    private final SQLiteDatabase db;

    private GeofenceDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(TSDatabase.get(context));
    }

    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        try {
            values.put("json", geofence.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
        // Replace on conflict: persisting an existing identifier overwrites its row, so each
        // identifier is stored at most once. A result of -1 means the insert failed.
        return db.insertWithOnConflict(TSDatabase.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = db.query(TSDatabase.GEOFENCES, new String[] {"json"}, "identifier = ?",
                new String[] {identifier}, null, null, null)) {
            // No row for the identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A stored row whose JSON no longer parses, or that fails the builder's checks, is
            // logged and also gives null. Callers cannot tell it apart from a missing geofence.
            return TSGeofence.fromJson(new JSONObject(cursor.getString(0)));
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    public boolean destroy(String identifier) {
        // True only when a row was actually deleted. removeGeofence relies on this to reject
        // unknown identifiers.
        return db.delete(TSDatabase.GEOFENCES, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        db.delete(TSDatabase.GEOFENCES, null, null);
    }
}
