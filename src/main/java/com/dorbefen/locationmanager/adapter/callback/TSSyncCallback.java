package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Reports a sync's outcome: the records that were posted and deleted, or the failure message.
 */
public interface TSSyncCallback {
    void onSuccess(List<LocationModel> records);
    void onFailure(String error);
}
