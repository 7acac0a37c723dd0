/*
 * Pairs a stored row id with its parsed JSON. Sync posts the JSON, and LocationStore.destroy
 * deletes the row by its id.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A location as stored by LocationStore: its row id and its JSON.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
