/*
 * Runs MonitorService under Robolectric against a local tracking server process, checking what
 * reaches the server for alarms, location updates, settings changes and the version report, and
 * how boot starts tracking. setUp points the gateway at that server, grants location, phone-state
 * and call permissions, enables GPS in the shadow location manager and builds the device fragment
 * from the stored app id. Commands run either on a freshly built service or, through withIntent,
 * on a running controller so its state carries over.
 */
package sa.tordator;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;

import java.util.List;

import sa.tordator.services.MonitorService;
import sa.tordator.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private TrackingServerProcess server;
    private ShadowLocationManager locations;
    private String device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = TrackingServerProcess.get();
        // Points the gateway preference at the local server's port so the service's traffic
        // reaches it.
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + server.port).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reading the id creates and stores it when absent, so the service later sends the same id
        // and every server check can match on it.
        device = "device=" + Utils.getDeviceAppId(app);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private ServiceController<MonitorService> run(Intent intent) {
        // Builds a new service instance per call and starts it with start id 1; later commands for
        // the same instance use withIntent and higher ids.
        return Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
    }

    private Intent command(String action) {
        return new Intent(app, MonitorService.class).setAction(action);
    }

    @Test
    public void panicAlarmsReachTheServerWithTheirEventAndLocation() throws InterruptedException {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(24.7136, 46.6753));
        ActivityController<MainActivity> main = Phone.launch();
        // The first run stored the default gateway
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + server.port).apply();
        // Drops the launch-time commands so the next started service is the alarm the panic click
        // sends.
        Phone.startedServiceActions();
        main.get().findViewById(R.id.imgPanic).performClick();
        run(shadowOf(app).getNextStartedService());
        // The report carries event 5, the last known GPS fix, and battery=40 from the 40 out of
        // 100 sticky broadcast Phone.launch sends.
        server.awaitLine(device, "kind=report", "event=5;", "lat=24.7136;lon=46.6753;battery=40");
        main.get().finish();

        // Started directly with event 5, the secondary alarm is reported with a secondary flag.
        run(command(MonitorService.ACTION_PULSE_SECONDARY_PANIC_ALARM).putExtra(sa.tordator.utils.Constants.EVENT_ID, 5));
        server.awaitLine(device, "kind=report", "event=5;", "secondary=true");
    }

    @Test
    public void trackingReportsAndListsEachLocationUntilStopped() throws InterruptedException {
        prefs.edit().putString(SettingsActivity.KEY_PREF_INTERVAL, "30").apply();
        ServiceController<MonitorService> controller = run(command(MonitorService.ACTION_START_SERVICE));
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());
        assertTrue(MonitorService.isTracking);
        // The interval preference is in seconds: "30" becomes a GPS request every 30000 ms.
        assertEquals(30000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        locations.simulateLocation(location(21.4225, 39.8262));
        // An always-true condition makes this one idle of the main loop, which delivers the
        // simulated fix.
        Phone.idleUntil(() -> true);
        server.awaitLine(device, "kind=report", "event=0;", "lat=21.4225;lon=39.8262");
        ActivityController<TraceMapActivity> map = Robolectric.buildActivity(TraceMapActivity.class).setup();
        TextView trace = (TextView) ((ViewGroup) ((ViewGroup) map.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The map's first trace line ends with the latitude and longitude just reported.
        assertTrue(trace.getText().toString().split("\n")[0].endsWith("21.4225, 39.8262"));
        map.get().finish();

        // Stop goes to the same instance as start id 2; it ends tracking and the foreground state,
        // removes the location requests, stops the service and sends a disconnect.
        controller.withIntent(command(MonitorService.ACTION_STOP_SERVICE)).startCommand(0, 2);
        assertFalse(MonitorService.isTracking);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        server.awaitLine(device, "kind=disconnect");
    }

    @Test
    public void changedSettingsReachTheServerUnderTheirCodes() throws InterruptedException {
        ServiceController<MonitorService> tracking = run(command(MonitorService.ACTION_START_SERVICE));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Phone.startedServiceActions();
        prefs.edit().putString(SettingsActivity.KEY_PREF_PANIC_PHONE, "999").apply();
        run(shadowOf(app).getNextStartedService());
        // The settings screen turns the changed panic phone into a service command, which the
        // server receives as property V05.
        server.awaitLine(device, "kind=properties", "V05=999");

        // The user's interval goes to the server too, and the updates follow it
        prefs.edit().putString(SettingsActivity.KEY_PREF_INTERVAL, "120").apply();
        // The interval change goes to the running tracking instance, which sends V03=120 and
        // replaces its request: one request remains, every 120000 ms.
        tracking.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        server.awaitLine(device, "kind=properties", "V03=120");
        List<android.location.LocationRequest> requests = locations.getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(120000, requests.get(0).getIntervalMillis());
        settings.get().finish();
        tracking.withIntent(command(MonitorService.ACTION_STOP_SERVICE)).startCommand(0, 3);
    }

    @Test
    public void versionReportCarriesTheAppAndPhoneVersions() throws InterruptedException {
        run(command(MonitorService.ACTION_PULSE_REFRESH_APP_VERSION_OR_OS_VERSION));
        // V01 carries the app version; the other three codes are only checked to be present.
        server.awaitLine(device, "kind=properties", "V01=1.2.5.3", "V15=", "V14=", "V12=");
    }

    @Test
    public void bootStartsTrackingOnlyWhileBothSwitchesAreOn() {
        // Three of the four switch combinations are tried; each round pops one started service,
        // which is ACTION_START_SERVICE only when auto start and the service switch are both on.
        for (boolean[] switches : new boolean[][]{{false, true}, {true, false}, {true, true}}) {
            prefs.edit().putBoolean(SettingsActivity.KEY_PREF_AUTO_START, switches[0])
                    .putBoolean(SettingsActivity.KEY_PREF_SERVICE, switches[1]).apply();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (switches[0] && switches[1]) {
                assertEquals(MonitorService.ACTION_START_SERVICE, started.getAction());
            } else {
                assertNull(started);
            }
        }
    }
}
