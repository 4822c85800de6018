/*
 * Commands arrive as intent actions in onStartCommand, which posts the ongoing notification and
 * then dispatches. Start and stop control GPS updates, the panic actions send a report, and the
 * refresh actions send settings to the server as properties. Every server call goes through
 * mServerCom on one background executor, so calls run in submission order off the main thread. GPS
 * fixes arrive on the main looper, are kept in a bounded static list that getRecentLocations
 * copies, and each fix is also reported.
 */
package sa.tordator.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sa.tordator.R;
import sa.tordator.SettingsActivity;
import sa.tordator.servercom.HttpServerCom;
import sa.tordator.servercom.ServerCom;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

/**
 * MonitorService class
 * Runs in the foreground, reports the phone's location to the tracking server at the chosen
 * interval while tracking, sends panic alarms, and passes changed settings to the server.
 */
public class MonitorService extends Service {

    private static final String TAG = "MonitorService";
    /**
     * The same id on every start, so repeated startForeground calls update one notification
     * instead of adding more.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * onStartCommand matches on these strings. An action it does not match leaves only the
     * foreground notification posted.
     */
    public static final String ACTION_START_SERVICE = "sa.tordator.action.START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "sa.tordator.action.STOP_SERVICE";
    public static final String ACTION_PULSE_PANIC_ALARM = "sa.tordator.action.PULSE_PANIC_ALARM";
    public static final String ACTION_PULSE_SECONDARY_PANIC_ALARM = "sa.tordator.action.PULSE_SECONDARY_PANIC_ALARM";
    public static final String ACTION_PULSE_REFRESH_GATEWAY_IP = "sa.tordator.action.PULSE_REFRESH_GATEWAY_IP";
    public static final String ACTION_PULSE_REFRESH_GATEWAY_PORT = "sa.tordator.action.PULSE_REFRESH_GATEWAY_PORT";
    public static final String ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE = "sa.tordator.action.PULSE_REFRESH_PRIMARY_PANIC_PHONE";
    public static final String ACTION_PULSE_REFRESH_PRIMARY_DISPATCH_PHONE = "sa.tordator.action.PULSE_REFRESH_PRIMARY_DISPATCH_PHONE";
    public static final String ACTION_PULSE_REFRESH_SECONDARY_PANIC_PHONE = "sa.tordator.action.PULSE_REFRESH_SECONDARY_PANIC_PHONE";
    public static final String ACTION_PULSE_REFRESH_SECONDARY_DISPATCH_PHONE = "sa.tordator.action.PULSE_REFRESH_SECONDARY_DISPATCH_PHONE";
    public static final String ACTION_PULSE_REFRESH_DISPLAY_SECONDARY_BUTTONS = "sa.tordator.action.PULSE_REFRESH_DISPLAY_SECONDARY_BUTTONS";
    public static final String ACTION_PULSE_REFRESH_GPS_THRESHOLD = "sa.tordator.action.PULSE_REFRESH_GPS_THRESHOLD";
    public static final String ACTION_PULSE_REFRESH_SERVICE_STATUS = "sa.tordator.action.PULSE_REFRESH_SERVICE_STATUS";
    public static final String ACTION_PULSE_REFRESH_LOGGING_STATUS = "sa.tordator.action.PULSE_REFRESH_LOGGING_STATUS";
    public static final String ACTION_PULSE_REFRESH_LOCATION_INTERVAL = "sa.tordator.action.PULSE_REFRESH_LOCATION_INTERVAL";
    public static final String ACTION_PULSE_REFRESH_LOCATION_INTERVAL_NOT_CHANGED = "sa.tordator.action.PULSE_REFRESH_LOCATION_INTERVAL_NOT_CHANGED";
    public static final String ACTION_PULSE_REFRESH_LOCATION_INTERVAL_INTELLITRACK_PROPAGATION = "sa.tordator.action.PULSE_REFRESH_LOCATION_INTERVAL_INTELLITRACK_PROPAGATION";
    public static final String ACTION_PULSE_REFRESH_APP_VERSION_OR_OS_VERSION = "sa.tordator.action.PULSE_REFRESH_APP_VERSION_OR_OS_VERSION";

    /**
     * Set true only after GPS updates are registered, and false on stop and destroy.
     * restartLocationUpdates re-registers only while it is true.
     */
    public static boolean isTracking = false;

    /**
     * Locations reported since the app started, newest first; TraceMapActivity lists them.
     */
    private static final LinkedList<Location> recentLocations = new LinkedList<>();

    // Network work runs here, one request after the other, off the main thread
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate, so every command relies on onCreate having run first.
     */
    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;
    /**
     * volatile because the gateway refresh replaces it on the main thread while queued tasks read
     * it on the executor thread. A queued task uses whichever instance is current when it runs.
     */
    private volatile ServerCom mServerCom;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Locked because getRecentLocations may copy the list from another thread. The newest
            // fix goes at the head, and once the size passes LOCATIONS_CACHE_LIMIT the oldest is
            // dropped, so the list never exceeds that limit.
            synchronized (recentLocations) {
                recentLocations.addFirst(location);
                if (recentLocations.size() > Constants.LOCATIONS_CACHE_LIMIT) {
                    recentLocations.removeLast();
                }
            }
            // Every delivered fix is reported. How often fixes arrive depends on the time and
            // distance given to requestLocationUpdates.
            sendReport(Constants.LOCATION_UPDATE_EVENT_ID, location, false);
        }

        // Status and provider changes are not acted on; reporting follows only actual fixes.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static List<Location> getRecentLocations() {
        synchronized (recentLocations) {
            // Returns a copy taken under the lock, so callers can iterate it while new fixes
            // arrive.
            return new ArrayList<>(recentLocations);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Picked once here from the stored server type; only the gateway refresh actions pick it
        // again.
        mServerCom = HttpServerCom.forServerType(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on every command before anything else, including commands that only send a
        // property. A service started with startForegroundService must call startForeground
        // promptly.
        startForeground(NOTIFICATION_ID, buildNotification());

        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        Log.v(TAG, "Command: " + action);
        if (ACTION_START_SERVICE.equals(action)) {
            startTracking();
        } else if (ACTION_STOP_SERVICE.equals(action)) {
            stopTracking();
        } else if (ACTION_PULSE_PANIC_ALARM.equals(action) || ACTION_PULSE_SECONDARY_PANIC_ALARM.equals(action)) {
            // The event id comes from the intent, with PANIC_EVENT_ID as the default. The last
            // known fix may be null, and sendReport then uses the current time with empty
            // coordinates.
            sendReport(intent.getIntExtra(Constants.EVENT_ID, Constants.PANIC_EVENT_ID), getLastKnownLocation(),
                    ACTION_PULSE_SECONDARY_PANIC_ALARM.equals(action));
        } else if (ACTION_PULSE_REFRESH_GATEWAY_IP.equals(action) || ACTION_PULSE_REFRESH_GATEWAY_PORT.equals(action)) {
            // Rebuilt before the connect request is queued, so both a changed server type and a
            // changed address take effect. The blocking request itself runs on the executor.
            mServerCom = HttpServerCom.forServerType(this);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!mServerCom.refreshTCPConnection(MonitorService.this)) {
                        Utils.writeLogFile(MonitorService.this, "Server did not answer: " + mPrefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, ""));
                    }
                }
            });
        } else if (ACTION_PULSE_REFRESH_LOCATION_INTERVAL.equals(action)) {
            // Re-registers with the new interval only while tracking, then sends the interval to
            // the server. The propagation action below changes only the local updates.
            restartLocationUpdates();
            sendProperty(ServerCom.PARAM_REPORTING_INTERVAL, getInterval());
        } else if (ACTION_PULSE_REFRESH_LOCATION_INTERVAL_INTELLITRACK_PROPAGATION.equals(action)) {
            restartLocationUpdates();
        } else if (ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE.equals(action)) {
            sendProperty(ServerCom.PARAM_PRIMARY_PANIC_PHONE, mPrefs.getString(SettingsActivity.KEY_PREF_PANIC_PHONE, ""));
        } else if (ACTION_PULSE_REFRESH_PRIMARY_DISPATCH_PHONE.equals(action)) {
            sendProperty(ServerCom.PARAM_PRIMARY_DISPATCH_PHONE, mPrefs.getString(SettingsActivity.KEY_PREF_DISPATCH_PHONE, ""));
        } else if (ACTION_PULSE_REFRESH_SECONDARY_PANIC_PHONE.equals(action)) {
            sendProperty(ServerCom.PARAM_SECONDARY_PANIC_PHONE, mPrefs.getString(SettingsActivity.KEY_PREF_SECONDARY_PANIC_PHONE, ""));
        } else if (ACTION_PULSE_REFRESH_SECONDARY_DISPATCH_PHONE.equals(action)) {
            sendProperty(ServerCom.PARAM_SECONDARY_DISPATCH_PHONE, mPrefs.getString(SettingsActivity.KEY_PREF_SECONDARY_DISPATCH_PHONE, ""));
        } else if (ACTION_PULSE_REFRESH_DISPLAY_SECONDARY_BUTTONS.equals(action)) {
            // Booleans are sent as the text true or false.
            sendProperty(ServerCom.PARAM_DISPLAY_SECONDARY_BUTTONS, String.valueOf(mPrefs.getBoolean(SettingsActivity.KEY_PREF_SECONDARY_PHONE_TOGGLE, false)));
        } else if (ACTION_PULSE_REFRESH_GPS_THRESHOLD.equals(action)) {
            sendProperty(ServerCom.PARAM_NO_GPS_THRESHOLD, mPrefs.getString(SettingsActivity.KEY_PREF_NO_GPS, ""));
        } else if (ACTION_PULSE_REFRESH_SERVICE_STATUS.equals(action)) {
            sendProperty(ServerCom.PARAM_VICTIM_SERVICE_ON, String.valueOf(mPrefs.getBoolean(SettingsActivity.KEY_PREF_SERVICE,
                    getResources().getBoolean(R.bool.service_running_toggle_default_value))));
        } else if (ACTION_PULSE_REFRESH_LOGGING_STATUS.equals(action)) {
            sendProperty(ServerCom.PARAM_LOGGING_ENABLED, String.valueOf(mPrefs.getBoolean(SettingsActivity.KEY_PREF_LOG, false)));
        } else if (ACTION_PULSE_REFRESH_APP_VERSION_OR_OS_VERSION.equals(action)) {
            // The four version and device properties go in one request.
            Bundle data = new Bundle();
            data.putString(ServerCom.PARAM_APP_VERSION, getAppVersion());
            data.putString(ServerCom.PARAM_OS_VERSION, Build.VERSION.RELEASE);
            data.putString(ServerCom.PARAM_HARDWARE_VERSION, Build.MODEL);
            // getPhoneType returns an int constant, which is sent as its decimal text.
            data.putString(ServerCom.PARAM_PHONE_TYPE, String.valueOf(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()));
            sendProperties(data);
        }
        // With START_NOT_STICKY the system does not restart the service by itself after the
        // process is killed; a new start command is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets requests already queued, such as the disconnect from stopTracking, still
        // run, but accepts no new ones.
        mLocationManager.removeUpdates(mLocationListener);
        isTracking = false;
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startTracking() {
        // Without fine location permission nothing is registered, and the reason only goes to the
        // log file.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Utils.writeLogFile(this, "Tracking not started: no location permission");
            return;
        }
        // The interval setting is in seconds and is converted to milliseconds, so 60 gives 60000.
        // Fixes are delivered on the main looper, so the listener runs on the main thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Long.parseLong(getInterval()) * 1000, Constants.GPS_UPDATE_DISTANCE_INTERVAL,
                mLocationListener, Looper.getMainLooper());
        isTracking = true;
    }

    private void stopTracking() {
        // Local teardown happens at once, while the disconnect request is queued behind any
        // pending reports.
        mLocationManager.removeUpdates(mLocationListener);
        isTracking = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mServerCom.disconnectTCPServer(MonitorService.this);
            }
        });
        // Removes the notification and stops the service, which leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Acts only while tracking, so changing the interval while stopped does not start tracking.
     */
    private void restartLocationUpdates() {
        if (isTracking) {
            mLocationManager.removeUpdates(mLocationListener);
            startTracking();
        }
    }

    private String getInterval() {
        return mPrefs.getString(SettingsActivity.KEY_PREF_INTERVAL, Constants.DEFAULT_UPDATE_INTERVAL);
    }

    /**
     * Returns null without permission or when GPS has no cached fix.
     */
    private Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reports an event to the server: the device app id, time, position (empty when unknown) and
     * battery level, and for the second panic button the secondary mark.
     */
    private void sendReport(int eventId, Location location, boolean secondary) {
        // Built on the calling thread, so it captures the battery level and position at the moment
        // of the event. For example, event id E with no fix gives
        // event=E;device=…;time=<now>;lat=;lon=;battery=85.
        final String report = "event=" + eventId
                + ";device=" + Utils.getDeviceAppId(this)
                + ";time=" + (location != null ? location.getTime() : System.currentTimeMillis())
                + ";lat=" + (location != null ? location.getLatitude() : "")
                + ";lon=" + (location != null ? location.getLongitude() : "")
                + ";battery=" + getBatteryLevel()
                + (secondary ? ";secondary=true" : "");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // null means a non-200 answer or an I/O failure. In either case the report is
                    // only logged, not retried.
                    if (mServerCom.sendToTCPServer(report, MonitorService.this) == null) {
                        Utils.writeLogFile(MonitorService.this, "Report not sent: " + report);
                    }
                } catch (Exception e) {
                    Utils.writeLogFile(MonitorService.this, "Report not sent: " + report + " " + e);
                }
            }
        });
    }

    /**
     * Wraps a single parameter so every property change goes through the same request path.
     */
    private void sendProperty(String parameter, String value) {
        Bundle data = new Bundle();
        data.putString(parameter, value);
        sendProperties(data);
    }

    private void sendProperties(final Bundle data) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // false means the server answered with a code other than 200. Exceptions cover
                    // I/O failures and invalid addresses, and both cases only go to the log file.
                    if (!mServerCom.saveVictimDeviceProperties(MonitorService.this, data)) {
                        Utils.writeLogFile(MonitorService.this, "Server refused properties: " + data);
                    }
                } catch (Exception e) {
                    Utils.writeLogFile(MonitorService.this, "Properties not sent: " + data + " " + e);
                }
            }
        });
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private int getBatteryLevel() {
        // Passing a null receiver for the sticky battery broadcast only returns its last value, so
        // nothing stays registered.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return -1;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Percentage from level and scale: 45 of 50 gives 90. Integer division rounds down, and a
        // missing or invalid value gives -1.
        return (level == -1 || scale <= 0) ? -1 : level * 100 / scale;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel is created once and then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(Constants.CHANNEL_SERVICES_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(Constants.CHANNEL_SERVICES_ID,
                    getString(R.string.label_channel_services), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Ongoing, so the notification cannot be swiped away while the service runs.
        return new NotificationCompat.Builder(this, Constants.CHANNEL_SERVICES_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification))
                .setOngoing(true)
                .build();
    }
}
