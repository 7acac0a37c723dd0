/*
 * Keeps the locations waiting for sync as JSON rows in the locations table, whose rising id
 * records insertion order. Sync reads all rows, posts them, and then deletes exactly those rows by
 * id.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations waiting to be synced, kept in the app's database.
 */
public class LocationStore {
    private final SQLiteDatabase db;

    private LocationStore(SQLiteDatabase db) {
        this.db = db;
    }

    public static LocationStore getInstance(Context context) {
        return new LocationStore(TSDatabase.get(context));
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 when the row was not written.
        return db.insert(TSDatabase.LOCATIONS, null, values) != -1;
    }

    /**
     * @return every stored location, oldest first
     */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ordering by the autoincrement id makes the list oldest first.
        try (Cursor cursor = db.query(TSDatabase.LOCATIONS, new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                try {
                    records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // A row with unparseable JSON is logged and left out of the list. Because sync
                    // deletes only listed rows, that row stays in the table.
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        // All deletes run in one transaction. Either every listed row is removed, or, if an
        // exception is thrown, none is.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                db.delete(TSDatabase.LOCATIONS, "id = ?", new String[] {String.valueOf(record.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
