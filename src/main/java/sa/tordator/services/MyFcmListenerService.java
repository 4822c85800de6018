/*
 * Receives Firebase Cloud Messaging traffic for the device and turns server-pushed setting changes
 * into local preferences. In onMessageReceived, the first value of the data map is parsed as a
 * JSON list of PropertyUpdate entries. Each recognised id writes one key in the default
 * SharedPreferences and then sends a matching action to MonitorService through
 * ContextCompat.startForegroundService, so that the service can reload the setting. A notification
 * part, if present, is shown as a local notification. When FCM issues a new token, onNewToken
 * stores it and queues a registration-id worker through the scheduling manager created in the
 * constructor.
 */
package sa.tordator.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sa.tordator.SettingsActivity;
import sa.tordator.objects.PropertyUpdate;
import sa.tordator.scheduling.AppSchedulingManager;
import sa.tordator.scheduling.DefaultAppSchedulingManager;
import sa.tordator.scheduling.workers.DefaultRegistrationIdWorker;
import sa.tordator.scheduling.workers.RegistrationIdWorker;
import sa.tordator.servercom.ServerCom;
import sa.tordator.servercom.TrackerPalServerCom;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

/**
 * MyFcmListenerService class
 * Used for getting notifications from Google services
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    // working objects
    private AppSchedulingManager mAppSchedulingManager;

    // constructor

    public MyFcmListenerService() {
        // The manager gets this service as its context, and only onNewToken uses it.
        this.mAppSchedulingManager = new DefaultAppSchedulingManager(this);

    }


    @Override
    public void onMessageReceived(RemoteMessage message) {

        // The preferences are read once, to compare the old interval with the new one; every write
        // goes through the single editor created below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String from = message.getFrom();
        Log.d(TAG, "From Server: " + from);

        Map<String, String> data = message.getData();
        if (data != null) {
            Log.d(TAG, "FCM payload arrived - " + data.toString());
            Utils.writeLogFile(this, "FCM payload arrived - " + data.toString());

            // Each update is applied before its refresh command is sent, so MonitorService reads
            // the new value.
            SharedPreferences.Editor editor = prefs.edit();

            // only the first payload value is processed
            Iterator<String> iterator = data.values().iterator();
            // If the map holds more than one entry, which value counts as first depends on the
            // map's iteration order, and every other entry is ignored.
            if (iterator.hasNext()) {
                String payload = iterator.next();
                // The anonymous TypeToken subclass keeps the generic type List<PropertyUpdate> at
                // runtime, which Gson needs in order to build PropertyUpdate elements instead of
                // generic maps.
                Type type = new TypeToken<List<PropertyUpdate>>(){}.getType();
                List<PropertyUpdate> propertyUpdates;
                try {
                    // Gson can also return null here, for example for an empty payload string,
                    // which is why the null check below covers more than the parse failure.
                    propertyUpdates = new Gson().fromJson(payload,type);
                } catch (JsonParseException e) {
                    Log.e(TAG, "Could not parse FCM payload", e);
                    propertyUpdates = null;
                }
                // Both malformed JSON and a null result end up as an empty list, so the loop
                // simply does nothing and no refresh is sent.
                if (propertyUpdates == null) {
                    propertyUpdates = Collections.emptyList();
                }

                for (PropertyUpdate item : propertyUpdates) {

                    // A JSON null inside the array becomes a null element, and it is skipped.
                    if (item == null) {
                        continue;
                    }

                    String id = item.getID();
                    String value = item.getValue();

                    // An update is ignored without any log unless it has both an id and a value,
                    // and an id that matches no branch below is ignored too.
                    if ((id != null) && (value != null)) {
                        if (id.equals(ServerCom.PARAM_REPORTING_INTERVAL)) {  // V03
                            try {
                                Integer newInterval = Integer.parseInt(value);
                                // The requested interval is rounded up into one of three buckets:
                                // 30 or less becomes 30, 31 to 60 becomes 60, and anything above
                                // 60 becomes 120. For example "45" gives 60, "-5" gives 30 and
                                // "500" gives 120.
                                if (newInterval <= 30) {
                                    newInterval = 30;
                                } else if (newInterval <= 60){
                                    newInterval = 60;
                                } else {
                                    newInterval = 120;
                                }

                                // The old and new values must be compared before the write. The
                                // stored default "" never equals a number, so the first interval
                                // ever received always counts as changed.
                                boolean locFreqNotChanged = prefs.getString(SettingsActivity.KEY_PREF_INTERVAL, "").equals(String.valueOf(newInterval));
                                // apply() makes the change visible in memory at once and writes it
                                // to disk later, so MonitorService sees the new value when it
                                // handles the intent sent below.
                                editor.putString(SettingsActivity.KEY_PREF_INTERVAL, String.valueOf(newInterval)).apply();

                                Intent i = new Intent(this, MonitorService.class);
                                // An unchanged interval still sends a refresh, but with a
                                // different action, so the service can skip the location-interval
                                // propagation.
                                if (locFreqNotChanged) {
                                    i.setAction(MonitorService.ACTION_PULSE_REFRESH_LOCATION_INTERVAL_NOT_CHANGED);
                                } else {
                                    i.setAction(MonitorService.ACTION_PULSE_REFRESH_LOCATION_INTERVAL_INTELLITRACK_PROPAGATION);
                                }

                                // On Android 8 and later, a service started this way must call
                                // startForeground soon after it starts, or the system stops the
                                // app.
                                ContextCompat.startForegroundService(this, i);

                            } catch (NumberFormatException e) {
                                // A value that is not a number writes nothing and sends no intent.
                                e.printStackTrace();
                            }

                        }else if (id.equals(ServerCom.PARAM_SERVER)) { // V04
                            // The gateway address is stored exactly as received, with no format
                            // check.
                            editor.putString(SettingsActivity.KEY_PREF_GATEWAY_IP, value).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_IP);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_PRIMARY_PANIC_PHONE)) { // V05
                            editor.putString(SettingsActivity.KEY_PREF_PANIC_PHONE, value).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_PRIMARY_DISPATCH_PHONE)) { // V06
                            editor.putString(SettingsActivity.KEY_PREF_DISPATCH_PHONE, value).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_PRIMARY_DISPATCH_PHONE);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_SECONDARY_PANIC_PHONE)) { // V07
                            editor.putString(SettingsActivity.KEY_PREF_SECONDARY_PANIC_PHONE, value).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_SECONDARY_PANIC_PHONE);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_SECONDARY_DISPATCH_PHONE)) { // V08
                            editor.putString(SettingsActivity.KEY_PREF_SECONDARY_DISPATCH_PHONE, value).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_SECONDARY_DISPATCH_PHONE);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_DISPLAY_SECONDARY_BUTTONS)) { // V09
                            // Boolean.parseBoolean returns true only for "true" in any letter
                            // case, so every other value, including "1" or "yes", turns the toggle
                            // off.
                            Boolean boolValue = Boolean.parseBoolean(value);
                            editor.putBoolean(SettingsActivity.KEY_PREF_SECONDARY_PHONE_TOGGLE, boolValue).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_DISPLAY_SECONDARY_BUTTONS);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_NO_GPS_THRESHOLD)) { // V10
                            try {
                                // The value is parsed only to check it. The stored string is the
                                // normalised number, so "007" is saved as "7", and the size of the
                                // number is not checked.
                                Integer numSec = Integer.parseInt(value);
                                editor.putString(SettingsActivity.KEY_PREF_NO_GPS, String.valueOf(numSec)).apply();

                                Intent i = new Intent(this, MonitorService.class);
                                i.setAction(MonitorService.ACTION_PULSE_REFRESH_GPS_THRESHOLD);
                                ContextCompat.startForegroundService(this, i);

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (id.equals(ServerCom.PARAM_VICTIM_SERVICE_ON)) { // V11
                            Boolean boolValue = Boolean.parseBoolean(value);
                            editor.putBoolean(SettingsActivity.KEY_PREF_SERVICE, boolValue).apply();

                            Intent intent = new Intent(this, MonitorService.class);
                            // The status refresh is always sent first, and then a start or stop
                            // command follows according to the new flag.
                            intent.setAction(MonitorService.ACTION_PULSE_REFRESH_SERVICE_STATUS);
                            ContextCompat.startForegroundService(this, intent);

                            if (boolValue) {
                                // start the service
                                Intent i = new Intent(this, MonitorService.class);
                                i.setAction(MonitorService.ACTION_START_SERVICE);
                                ContextCompat.startForegroundService(this, i);

                            } else {
                                // stop the service
                                Intent i = new Intent(this, MonitorService.class);
                                i.setAction(MonitorService.ACTION_STOP_SERVICE);
                                ContextCompat.startForegroundService(this, i);
                            }

                        } else if (id.equals(ServerCom.PARAM_PORT)) { // V13
                            Integer port;
                            try {
                                // Unlike the other numeric settings, an unparsable port is not
                                // dropped: it falls back to TrackerPalServerCom.HTTP_PORT, which
                                // is still written and refreshed.
                                port = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                port = TrackerPalServerCom.HTTP_PORT;
                            }
                            editor.putString(SettingsActivity.KEY_PREF_GATEWAY_PORT, String.valueOf(port)).apply();

                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_PORT);
                            ContextCompat.startForegroundService(this, i);

                        } else if (id.equals(ServerCom.PARAM_LOGGING_ENABLED)) { // V16
                            Boolean boolValue = Boolean.parseBoolean(value);
                            editor.putBoolean(SettingsActivity.KEY_PREF_LOG, boolValue).apply();

                            Intent intent = new Intent(this, MonitorService.class);
                            intent.setAction(MonitorService.ACTION_PULSE_REFRESH_LOGGING_STATUS);
                            ContextCompat.startForegroundService(this, intent);

                        } else if (id.equals(ServerCom.PARAM_SERVER_TYPE)) { // V17
                            editor.putString(SettingsActivity.KEY_PREF_SERVER_TYPE, value.toLowerCase(Locale.US)).apply();
                            Intent i = new Intent(this, MonitorService.class);
                            i.setAction(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_IP);
                            ContextCompat.startForegroundService(this, i);
                        }
                    }
                }
            }
        }

        // The notification part is handled separately from the data map, so one message can both
        // update settings and show a notification.
        RemoteMessage.Notification notification = message.getNotification();
        if(notification != null) {
            Log.d(TAG, "Message Is: " + notification.getBody());
            Utils.sendNotification(notification.getTitle(), notification.getBody(), 1000, getApplicationContext(), true);
        }


    }


    /**
     * FCM - Called when new token is generated.
     *
     * @param refreshedToken The new token.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The token is saved locally before the registration work is queued, so it is kept even if
        // that work fails later.
        Utils.setPreference(getApplicationContext(), Constants.DEVICE_ID, refreshedToken);

        Bundle bundleData = new Bundle();
        bundleData.putString(ServerCom.PARAM_FCM_REGISTRATION_ID, refreshedToken);

        // The token goes into the worker's input bundle under the FCM registration-id parameter,
        // and the scheduling manager then runs DefaultRegistrationIdWorker under the
        // RegistrationIdWorker.JOB name.
        this.mAppSchedulingManager.enqueueWork(DefaultRegistrationIdWorker.class, RegistrationIdWorker.JOB, true, 0, bundleData);
    }


    /**
     * onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }


    /**
     * onUnbind()
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // These lifecycle overrides only log and then pass control to the FirebaseMessagingService
        // behaviour, so removing the log lines changes nothing else.
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }


    /**
     * OnTaskRemoved
     * Called if the task (service) is removed from the application list
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved()");
    }


}
