/*
 * Feeds RemoteMessages straight into MyFcmListenerService.onMessageReceived and onNewToken. It
 * then checks stored preferences, the MonitorService actions recorded through
 * Phone.startedServiceActions, posted notifications, and the lines the server process prints. A
 * data message carries a JSON array of id/value pairs under the properties key, and the resulting
 * actions are expected in payload order. A notification message instead posts a system
 * notification. setUp builds a fresh service for each test, and one test swaps in a subclass to
 * see what is stored when a command starts.
 */
package sa.tordator.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import sa.tordator.Phone;
import sa.tordator.SettingsActivity;
import sa.tordator.TrackingServerProcess;
import sa.tordator.servercom.TrackerPalServerCom;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private MyFcmListenerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    private void push(Bundle bundle) {
        // Every message is given the settings topic as its sender before being handed to the
        // service.
        bundle.putString("from", "/topics/settings");
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private void pushData(String payload) {
        Bundle bundle = new Bundle();
        bundle.putString("properties", payload);
        push(bundle);
    }


    @Test
    public void pushedSettingsAreStoredAndPassedToTheService() {
        // The stored 60 is the interval against which the pushed 45 and 61 are compared.
        prefs.edit().putString(SettingsActivity.KEY_PREF_INTERVAL, "60").apply();
        // The test expects V03=45 to leave the interval at 60 with a not-changed pulse, and V05 to
        // store the panic phone. V11=false should turn the service off and stop it, and V13=abc
        // should store TrackerPalServerCom.HTTP_PORT as the gateway port.
        pushData("[{\"id\":\"V03\",\"value\":\"45\"},{\"id\":\"V05\",\"value\":\"112\"},"
                + "{\"id\":\"V11\",\"value\":\"false\"},{\"id\":\"V13\",\"value\":\"abc\"}]");
        assertEquals("60", prefs.getString(SettingsActivity.KEY_PREF_INTERVAL, null));
        assertEquals("112", prefs.getString(SettingsActivity.KEY_PREF_PANIC_PHONE, null));
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_PREF_SERVICE, true));
        assertEquals(String.valueOf(TrackerPalServerCom.HTTP_PORT), prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_PORT, null));
        assertEquals(List.of(MonitorService.ACTION_PULSE_REFRESH_LOCATION_INTERVAL_NOT_CHANGED,
                MonitorService.ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE,
                MonitorService.ACTION_PULSE_REFRESH_SERVICE_STATUS,
                MonitorService.ACTION_STOP_SERVICE,
                MonitorService.ACTION_PULSE_REFRESH_GATEWAY_PORT), Phone.startedServiceActions());

        // A pushed 61 is expected to be stored as 120, with only the IntelliTrack propagation
        // pulse.
        pushData("[{\"id\":\"V03\",\"value\":\"61\"}]");
        assertEquals("120", prefs.getString(SettingsActivity.KEY_PREF_INTERVAL, null));
        assertEquals(List.of(MonitorService.ACTION_PULSE_REFRESH_LOCATION_INTERVAL_INTELLITRACK_PROPAGATION), Phone.startedServiceActions());
    }

    @Test
    public void serviceCommandForAPushedSettingFindsTheNewValueStored() {
        List<String> storedAtStart = new ArrayList<>();
        // The override reads the panic phone at the moment each command is started, so the
        // assertion proves the value was written before the command rather than after.
        service = ServiceController.of(new MyFcmListenerService() {
            @Override
            public ComponentName startForegroundService(Intent intent) {
                // what MonitorService reads when the command reaches it
                storedAtStart.add(prefs.getString(SettingsActivity.KEY_PREF_PANIC_PHONE, null));
                return super.startForegroundService(intent);
            }
        }, null).create().get();
        pushData("[{\"id\":\"V05\",\"value\":\"112\"}]");
        assertEquals(List.of("112"), storedAtStart);
    }

    @Test
    public void payloadThatIsNotAnArrayChangesNothing() {
        // A single object instead of an array is ignored: nothing is stored and no action starts.
        pushData("{\"id\":\"V05\",\"value\":\"112\"}");
        assertFalse(prefs.contains(SettingsActivity.KEY_PREF_PANIC_PHONE));
        assertEquals(List.of(), Phone.startedServiceActions());
    }

    @Test
    public void notificationMessagePostsANotification() {
        Bundle bundle = new Bundle();
        // The gcm.n keys give the message a notification part, whose title and body are expected
        // on the single posted notification.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Check in");
        bundle.putString("gcm.n.body", "Please call your officer");
        push(bundle);
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Check in", shadowOf(notifications.get(0)).getContentTitle());
        assertEquals("Please call your officer", shadowOf(notifications.get(0)).getContentText());
    }

    @Test
    public void newTokenIsStoredAndReachesTheServer() throws Exception {
        TrackingServerProcess server = TrackingServerProcess.get();
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + server.port).apply();
        // The token is expected to be stored as DEVICE_ID and sent as V02 in a properties request.
        // SENT_TOKEN_TO_SERVER is then awaited, since it becomes true only after that send.
        service.onNewToken("token-1");
        assertEquals("token-1", prefs.getString(Constants.DEVICE_ID, null));
        server.awaitLine("device=" + Utils.getDeviceAppId(app), "kind=properties", "V02=token-1");
        Phone.idleUntil(() -> prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }
}
