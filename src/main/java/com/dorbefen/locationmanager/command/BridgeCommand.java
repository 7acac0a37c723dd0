package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A queued command, given as a JSON array of a name and an optional argument.
 * Implements Runnable so that commands run one at a time on the BackgroundGeolocation thread pool.
 */
public class BridgeCommand implements Runnable {
    public static final String TAG = Application.fI("");

    private static final String PREFIX = Application.fI("");

    static class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.fI("") + message;
        }
    }

    interface CommandCallback {
        void onSuccess();
        void onError(CommandException error);
    }

    private String command;
    private Object argument = null;
    private CommandCallback callback;
    private WeakReference<Context> contextRef;

    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    private BridgeCommand(JSONArray array) throws CommandException {
        try {
            command = array.getString(0);
            if (array.length() > 1) {
                argument = array.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.fI(""));
        }
    }

    private static TSGeofence buildGeofence(JSONObject jsonGeofence) throws TSGeofence.Exception, JSONException {

        TSGeofence.Builder gf = new TSGeofence.Builder();
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setIdentifier(jsonGeofence.getString(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setLatitude(jsonGeofence.getDouble(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setLongitude(jsonGeofence.getDouble(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setRadius((float) jsonGeofence.getDouble(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setNotifyOnEntry(jsonGeofence.getBoolean(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setNotifyOnExit(jsonGeofence.getBoolean(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setNotifyOnDwell(jsonGeofence.getBoolean(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setLoiteringDelay(jsonGeofence.getInt(Application.fI("")));
        }
        if (jsonGeofence.has(Application.fI(""))) {
            gf.setExtras(jsonGeofence.getJSONObject(Application.fI("")));
        }
        return gf.build();
    }

    private void destroyLog() throws CommandException {
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.destroyLog(new TSCallback() {
            @Override public void onSuccess()             { callback.onSuccess();                    }
            @Override public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }
    private void updateConfig() throws CommandException {
        checkPayloadType(JSONObject.class);
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void uploadLog() throws CommandException {
        checkPayloadType(String.class);
        final String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });

    }

    private void changePace() throws CommandException {
        checkPayloadType(Boolean.class);
        Context context = getContext();

        final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);
        final boolean willStartMoving = (Boolean) argument;

        if (config.getIsMoving() != willStartMoving) {
            bgGeo.changePace(willStartMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String ignored) {
                    // A failure still completes the command.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void stop() throws CommandException  {
        Context context = getContext();
        final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.stop(new TSCallback() {
            @Override public void onSuccess()             { callback.onSuccess();                       }
            @Override public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    private void addGeofence() throws CommandException {
        checkPayloadType(JSONObject.class);
        try {
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            bgGeo.addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkPayloadType(JSONArray.class);
        JSONArray jsonGeofences = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0; i < jsonGeofences.length(); i++) {
            try {
                geofences.add(buildGeofence(jsonGeofences.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    private void removeGeofence() throws CommandException {
        checkPayloadType(String.class);
        Context context = getContext();
        final String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            // A failure still completes the command.
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    private void removeGeofences() throws CommandException {
        // An empty payload is treated as an empty list of identifiers.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkPayloadType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonIdentifiers = (JSONArray) argument;
            for (int i = 0, len = jsonIdentifiers.length(); i < len; i++) {
                identifiers.add(jsonIdentifiers.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    private void setTrackingMode(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean modeChanged = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation tsLocation) { callback.onSuccess(); }
            @Override public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };
        if (!modeChanged || !enabled) {
            TrackingService.start(context, locationCallback);
        } else {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        }
    }
    private void executeCommand(Context context, CommandCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    public static void enqueue(Context context, JSONArray jsonCommand) {
        synchronized (pendingCommands) {
            try {
                if (jsonCommand.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, len = jsonCommand.length(); i < len; i++) {
                        enqueueCommand(jsonCommand.getJSONArray(i));
                    }
                } else {
                    enqueueCommand(jsonCommand);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.fI("") + e.getMessage()));
            }
        }
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private static void enqueueCommand(JSONArray jsonCommand) {
        try {
            pendingCommands.add(new BridgeCommand(jsonCommand));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                processing.set(false);
                return;
            }
            // pop the next command from the queue
            BridgeCommand nextCommand = pendingCommands.remove(0);
            nextCommand.executeCommand(context, new CommandCallback() {
                public void onSuccess() {
                    processNext(context);
                }

                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.fI("")), error);
                    processNext(context);
                }
            });
        }
    }

    private void checkPayloadType(Class<?> type) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.fI("") + type + Application.fI(""));
        }
        if (argument.getClass() != type) {
            throw new CommandException(command + Application.fI("") + type + Application.fI("") + argument.getClass().toString());
        }
    }

    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.fI(""));
        }
        return context;
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.fI("") + command + Application.fI("") + argument + Application.fI(""));
        try {
            if (command.equalsIgnoreCase(Application.fI(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                setTrackingMode(TSConfig.TRACKING_MODE_LOCATION);
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                setTrackingMode(TSConfig.TRACKING_MODE_GEOFENCES);
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.fI(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.fI("") + command));
            }
        } catch (CommandException error) {
            callback.onError(error);
        }
    }
}
