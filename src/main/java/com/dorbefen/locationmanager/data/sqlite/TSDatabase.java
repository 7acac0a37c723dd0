/*
 * Opens the single database file that holds the geofences and locations tables. get returns the
 * writable database of one helper per application context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database, shared by GeofenceDAO and LocationStore.
 */
class TSDatabase extends SQLiteOpenHelper {
    static final String GEOFENCES = "geofences";
    static final String LOCATIONS = "locations";

    private static TSDatabase instance;

    private final Context context;

    private TSDatabase(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    static synchronized SQLiteDatabase get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSDatabase(application);
        }
        // The first open creates the tables through onCreate.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
        // AUTOINCREMENT keeps ids rising and never reuses them, which gives LocationStore its
        // oldest-first order.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
