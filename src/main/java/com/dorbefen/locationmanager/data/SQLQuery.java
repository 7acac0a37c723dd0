/*
 * Has no selection criteria: select returns every entry, keeping the order of the list it is
 * given.
 */
package com.dorbefen.locationmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection of log entries for TSLog.uploadLog: all of them, oldest first.
 */
public class SQLQuery {
    private SQLQuery() {}

    public static SQLQuery create() {
        return new SQLQuery();
    }

    /**
     * @param entries the entries in the order they were logged
     * @return the selected entries
     */
    public <T> List<T> select(List<T> entries) {
        // Returns a new list, so changing the result leaves the caller's list untouched.
        return new ArrayList<>(entries);
    }
}
