/*
 * Holds app-wide values as static fields: service status flags, millisecond intervals, preference
 * keys and their defaults, event ids, request codes and a notification channel id. Most fields are
 * not final, so any caller can reassign them at runtime. Derived values copy their inputs once,
 * when the class is initialized, and do not follow later changes.
 */
package sa.tordator.utils;

public class Constants {

    /**
     * Relative path with no leading slash. It is not final, so it can be reassigned.
     */
    public static String filename = "Network_Controller/stealth.txt";

    // flags
    public static final int SERVICE_DISCONNECTED = 1;
    public static final int SERVICE_CONNECTED = 2;
    public static final int SERVICE_WRONG_IP = 4;

    // intervals/thresholds in milliseconds
    public static int INTERVAL_ONE_MINUTE = 60*1000;
    public static int INTERVAL_FIVE_MINUTE = 5*INTERVAL_ONE_MINUTE;
    public static int INTERVAL_HALF_MINUTE = INTERVAL_ONE_MINUTE/2;
    public static int INTERVAL_THIRTY_MINUTE = 30*INTERVAL_ONE_MINUTE;
    public static int INTERVAL_ONE_HOUR = 60*INTERVAL_ONE_MINUTE;
    /**
     * Same value as INTERVAL_THIRTY_MINUTE, 1,800,000 ms.
     */
    public static int INTERVAL_HALF_HOUR = 30*INTERVAL_ONE_MINUTE;
    public static int INTERVAL_SIX_HOUR = 6*INTERVAL_ONE_HOUR;
    /**
     * 24*INTERVAL_ONE_HOUR is computed in int as 86,400,000, which is within int range, and then
     * widened to long.
     */
    public static long INTERVAL_ONE_DAY = 24*INTERVAL_ONE_HOUR;
    /**
     * Multiplies by a long, so 30 days = 2,592,000,000 ms is computed in long. In int arithmetic
     * this would exceed Integer.MAX_VALUE and wrap.
     */
    public static long INTERVAL_ONE_MONTH = 30*INTERVAL_ONE_DAY;
    /**
     * Aliases the half-minute value of 30,000 ms, widened to long.
     */
    public static long INTERVAL_URGENT_MODE = INTERVAL_HALF_MINUTE;

    public static float MAX_DISTANCE_PER_HOUR = 100;

    // Keys for Shared Preferences
    public static String BATTERY_LEVEL = "battery_level";
    public static String BATTERY_CHARGING = "battery_charging";

    public static String PASSWORD = "PASSWORD_PLACEHOLDER";

    public static String DEVICE_ID = "device_id";
    public static String DEVICE_APP_ID = "device_app_id";
    public static String SEQUENCE_NUMBER = "sequence_number";
    public static String IS_TRACKING = "is_tracking";
    public static String GATEWAY_IP = "gateway_ip";
    public static String PANIC_PHONE = "panic_phone";
    public static String NO_GPS = "no_gps_threshold";
    public static String LOG = "log_enabled";
    public static String VICTIM_NAME = "victim_name";
    public static String OFFENDER_NAME = "offender_name";
    public static String HELP_TYPE = "help_type";
    public static String INTERVAL = "interval";
    public static String DISPATCH_PHONE = "dispatch_phone";
    public static String EVENT_ID = "event_id";

    // Battery event ids
    public static int LOW_BATTERY_EVENT_ID = 1;
    public static int CRITICAL_BATTERY_EVENT_ID = 2;
    public static int CHARGING_BATTERY_EVENT_ID = 3;

    /**
     * 5*1000 = 5,000 ms, an int.
     */
    public static int LOCATION_UPDATE_INTERVAL = 5*1000;
    public static int PANIC_EVENT_ID = 5;
    public static float LOCATIONS_CACHE_LIMIT = 100F;
    public static int LOCATION_UPDATE_EVENT_ID = 0;
    /**
     * Default values are kept as strings. DEFAULT_UPDATE_INTERVAL has no unit attached and must be
     * parsed before numeric use.
     */
    public static String DEFAULT_VICTIM_NAME = "Victim";
    public static String DEFAULT_OFFENDER_NAME = "Offender";
    public static String DEFAULT_PANIC_PHONE_NUMBER = "911";
    public static String DEFAULT_DISPATCH_PHONE_NUMBER = "555-010-0100";
    public static String DEFAULT_UPDATE_INTERVAL = "60";
    public static int SHUTDOWN_EVENT_ID = 10;
    public static int NO_GPS_EVENT_ID = 8;
    public static int GPS_RESUMED_EVENT_ID = 9;

    public static final String CHANNEL_SERVICES_ID = "channel_services";

    // Request codes
    public static final int RC_REQUEST_PLAY_SERVICES_RESOLUTION = 9000;
    public static final int RC_REQUEST_CALL_PHONE = 9001;
    public static final int RC_REQUEST_STARTUP = 9002;
    public static final int RC_REQUEST_SEND_SMS = 9003;
    public static final int RC_REQUEST_BACKGROUND_LOCATION = 9004;

    public static float GPS_UPDATE_DISTANCE_INTERVAL = 0;
    public static long GPS_UPDATE_TIME_INTERVAL = 2000;
    public static final int HOME_HELP = 55;
    public static final int SETTINGS_HELP = 66;
    public static final int EVENT_SOS = 270;
    public static final int EVENT_PROXVIOLATE = 271;
    public static final int EVENT_PROXCOMPLNCE = 272;
    public static final int EVENT_TIMEOUT = 273;
    public static final int EVENT_COMMRESUME = 274;
    public static final int EVENT_NOGPS = 275;
    public static final int EVENT_NOGPS_COMPLIANCE = 276;
    public static final int EVENT_BATTERY_CHARGING = 0x11E;
    public static final int EVENT_CRITICAL_BATTERY = 0x11C;
    public static final int EVENT_CRITICAL_BATTERY_ESCALATED = 0x11D;

    public static final String SETTINGS_PREFS = "user_preferences";
    /**
     * Plain int with no unit given, unlike the millisecond intervals above.
     */
    public static final int PROXIMITY_VIOLATE_UDATE_INTERVAL = 30;
}
