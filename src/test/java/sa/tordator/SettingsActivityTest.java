/*
 * Drives SettingsActivity under Robolectric against the server process from TrackingServerProcess.
 * It checks which preferences a login unlocks, which dialog or toast each failed login shows, and
 * how edited settings are normalised or rejected and passed on to MonitorService. It also checks
 * how log files are listed and shared. setUp points the gateway address at that process before
 * each test, so every activity opened through open() logs in against it unless a test rewrites the
 * address first. Each opened controller is kept so tearDown can finish its activity. Tests that
 * expect a dialog read it through dialogMessage, because the login's answer comes back later
 * rather than during the click.
 */
package sa.tordator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import sa.tordator.services.MonitorService;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every preference key a server login is expected to enable;
     * serverLoginUnlocksEveryOptionAndHidesTheLogin checks each one after the login layout is
     * hidden.
     */
    private static final String[] ALL_OPTIONS = {SettingsActivity.KEY_PREF_GATEWAY_IP, SettingsActivity.KEY_PREF_GATEWAY_PORT,
            SettingsActivity.KEY_PREF_SERVER_TYPE, SettingsActivity.KEY_PREF_PANIC_PHONE, SettingsActivity.KEY_PREF_DISPATCH_PHONE,
            SettingsActivity.KEY_PREF_NO_GPS, SettingsActivity.KEY_PREF_INTERVAL, SettingsActivity.KEY_PREF_SERVICE,
            SettingsActivity.KEY_PREF_SHARE_LOGS, SettingsActivity.KEY_PREF_LOG, SettingsActivity.KEY_PREF_SECONDARY_PHONE_TOGGLE,
            SettingsActivity.KEY_PREF_SECONDARY_PANIC_PHONE, SettingsActivity.KEY_PREF_SECONDARY_DISPATCH_PHONE,
            SettingsActivity.KEY_PREF_MAP_MENU, SettingsActivity.KEY_PREF_AUTO_START};

    private Application app;
    private SharedPreferences prefs;
    private TrackingServerProcess server;
    /**
     * Holds controllers rather than activities, so tearDown finishes whatever activity each
     * controller holds at the end of the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // get starts the external server only on its first call in the run and returns the same
        // process after that, so all tests share one port and one list of printed lines.
        server = TrackingServerProcess.get();
        // Written before any activity is created, so the activity reads this address; tests that
        // need another address overwrite it before calling open.
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + server.port).apply();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.get().finish();
        }
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views and
        // preferences exist before the test touches them.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Fills the login form and clicks its button. Some outcomes show at once (a toast); others
     * show later (a dialog or hidden layout), so callers wait as the case needs.
     */
    private void logIn(SettingsActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.passwordButton).performClick();
    }

    /**
     * The message of the dialog that the login shows, waiting for the server's answer.
     */
    private String dialogMessage() throws InterruptedException {
        // Waits until some dialog has been shown. The reset that follows clears ShadowAlertDialog,
        // so a second call waits for a new dialog instead of returning this one again.
        Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    private boolean enabled(SettingsActivity activity, String key) {
        return activity.findPreference(key).isEnabled();
    }


    @Test
    public void adminPasswordUnlocksOnlyTheServerOptions() {
        SettingsActivity activity = open();
        // Options start disabled before any login.
        assertFalse(enabled(activity, SettingsActivity.KEY_PREF_GATEWAY_IP));

        // An empty user with Constants.PASSWORD is expected to enable only the four server keys,
        // leave the panic phone disabled, and show the confirming toast at once, with no waiting.
        logIn(activity, "", Constants.PASSWORD);
        for (String key : new String[]{SettingsActivity.KEY_PREF_GATEWAY_IP, SettingsActivity.KEY_PREF_SERVER_TYPE,
                SettingsActivity.KEY_PREF_GATEWAY_PORT, SettingsActivity.KEY_PREF_SHARE_LOGS}) {
            assertTrue(key, enabled(activity, key));
        }
        assertFalse(enabled(activity, SettingsActivity.KEY_PREF_PANIC_PHONE));
        assertEquals(app.getString(R.string.correct_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPasswordAndPasswordWithoutUserAreRefused() throws InterruptedException {
        SettingsActivity activity = open();
        // An empty password gives the first dialog. A non-empty wrong password with no user gives
        // the second, and neither login enables the gateway option.
        logIn(activity, "", "");
        assertEquals(app.getString(R.string.empty_password), dialogMessage());
        logIn(activity, "", "guess");
        assertEquals(app.getString(R.string.wrong_generic_password), dialogMessage());
        assertFalse(enabled(activity, SettingsActivity.KEY_PREF_GATEWAY_IP));
    }

    @Test
    public void serverLoginUnlocksEveryOptionAndHidesTheLogin() throws InterruptedException {
        SettingsActivity activity = open();
        logIn(activity, TrackingServerProcess.USER, TrackingServerProcess.PASSWORD);
        View login = activity.findViewById(R.id.loginLinearLayout);
        // The login layout goes GONE only after the server has answered, so the ALL_OPTIONS check
        // waits for that first.
        Phone.idleUntil(() -> login.getVisibility() == View.GONE);

        for (String key : ALL_OPTIONS) {
            assertTrue(key, enabled(activity, key));
        }
        // Waits until the server prints this device's register line with user alice accepted,
        // which shows the request reached it.
        server.awaitLine("device=" + Utils.getDeviceAppId(app), "kind=register", "user=alice", "result=accepted");
        // The stand-in speaks no https, so the http address stays
        assertEquals(app.getString(R.string.correct_password), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:" + server.port, prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, null));
    }

    @Test
    public void wrongPasswordMessageNamesTheServerType() throws InterruptedException {
        SettingsActivity activity = open();
        logIn(activity, TrackingServerProcess.USER, "wrong");
        // With no server type stored, a refused login names IntelliTrack.
        assertEquals(app.getString(R.string.wrong_password_intellitrack), dialogMessage());

        // For TrackerPal the port moves out of the address into KEY_PREF_GATEWAY_PORT, matching
        // how ServerComTest expects TrackerPalServerCom to join host and port setting.
        prefs.edit().putString(SettingsActivity.KEY_PREF_SERVER_TYPE, SettingsActivity.VALUE_PREF_SERVER_TYPE_TRACKER_PAL)
                .putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1")
                .putString(SettingsActivity.KEY_PREF_GATEWAY_PORT, String.valueOf(server.port)).apply();
        logIn(activity, TrackingServerProcess.USER, "wrong");
        assertEquals(app.getString(R.string.wrong_password_trackerpal), dialogMessage());
        // The refused register line shows that the TrackerPal request still reached the same
        // server.
        server.awaitLine("device=" + Utils.getDeviceAppId(app), "kind=register", "result=refused");
        // A refused login leaves the user options disabled.
        assertFalse(enabled(activity, SettingsActivity.KEY_PREF_PANIC_PHONE));
    }

    @Test
    public void unreachableServerAndMissingNetworkAreReported() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so the login that follows is expected to find
        // nothing listening there.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + closedPort).apply();
        SettingsActivity activity = open();
        logIn(activity, TrackingServerProcess.USER, TrackingServerProcess.PASSWORD);
        assertEquals(app.getString(R.string.server_not_found), dialogMessage());

        // With no active network, the login is expected to report no connection rather than the
        // server error seen just before.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(activity, TrackingServerProcess.USER, TrackingServerProcess.PASSWORD);
        assertEquals(app.getString(R.string.no_connection), dialogMessage());
    }

    @Test
    public void loginAnsweredAfterTheScreenIsRecreatedShowsNoDialog() throws Exception {
        // Tracks the AsyncTask pool, which is watched below to learn when the pending login has
        // finished.
        ThreadPoolExecutor logins = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // a server that takes the login and answers only when it closes
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://127.0.0.1:" + silent.getLocalPort()).apply();
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            controllers.add(controller);
            logIn(controller.get(), TrackingServerProcess.USER, TrackingServerProcess.PASSWORD);
            // Recreating replaces the activity that started the login while its request is still
            // open. Leaving the try then closes the socket, which ends that request.
            controller.recreate();
        }
        // Waits until no pooled task runs or is queued. The main looper is then idled so any
        // result posted back is handled before checking that no dialog appeared.
        Phone.idleUntil(() -> logins.getActiveCount() == 0 && logins.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changedSettingsAreCheckedShownAndSentToTheService() {
        SettingsActivity activity = open();
        // Discards the actions recorded so far, so the next assertion sees only those caused by
        // the address edit.
        Phone.startedServiceActions();

        // An accepted address is expected to be trimmed and lowercased, and to pulse the gateway
        // IP refresh once.
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "HTTP://Tracking.Example.com ").apply();
        assertEquals("http://tracking.example.com", prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, null));
        assertEquals(List.of(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_IP), Phone.startedServiceActions());

        // An address with no scheme is replaced by the gateway_ip_empty_value string and explained
        // in a toast.
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "tracking.example.com").apply();
        assertEquals(app.getString(R.string.gateway_ip_empty_value), prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, null));
        assertEquals(app.getString(R.string.msg_address_without_scheme), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://tracking").apply();
        assertEquals(app.getString(R.string.gateway_ip_empty_value), prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, null));
        assertEquals(app.getString(R.string.invalid_ip_description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(List.of(), Phone.startedServiceActions());

        // A negative no-GPS value is replaced by the no_gps_threshold_summ string. The following
        // call discards whatever actions that replacement caused.
        prefs.edit().putString(SettingsActivity.KEY_PREF_NO_GPS, "-5").apply();
        assertEquals(app.getString(R.string.no_gps_threshold_summ), prefs.getString(SettingsActivity.KEY_PREF_NO_GPS, null));
        Phone.startedServiceActions();

        prefs.edit().putString(SettingsActivity.KEY_PREF_PANIC_PHONE, "999").apply();
        // The panic phone preference shows the stored number as its summary and pulses only the
        // primary panic phone refresh.
        assertEquals("999", activity.findPreference(SettingsActivity.KEY_PREF_PANIC_PHONE).getSummary());
        assertEquals(List.of(MonitorService.ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE), Phone.startedServiceActions());
    }

    @Test
    public void shareLogsListsTheLogFilesAndSharesOne() {
        // The log file is made before the activity opens, so the share screen lists it as its only
        // child, titled with the file name.
        String name = Utils.createLogFile(app).getName();
        SettingsActivity activity = open();
        PreferenceScreen shareLogs = (PreferenceScreen) activity.findPreference(SettingsActivity.KEY_PREF_SHARE_LOGS);
        assertEquals(1, shareLogs.getPreferenceCount());
        Preference logFile = shareLogs.getPreference(0);
        assertEquals(name, logFile.getTitle());

        // Clicking the child is expected to start a chooser wrapping an ACTION_SEND. Its stream is
        // a content Uri under the app's file provider authority, and the Uri path ends in the file
        // name.
        logFile.getOnPreferenceClickListener().onPreferenceClick(logFile);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sa.tordator.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(name));
    }

    @Test
    public void shareLogsWithoutTheLogFolderSaysNoLogs() {
        PreferenceScreen shareLogs = (PreferenceScreen) open().findPreference(SettingsActivity.KEY_PREF_SHARE_LOGS);
        // No log file was made in this test, so clicking the screen itself yields the no-logs
        // toast.
        shareLogs.getOnPreferenceClickListener().onPreferenceClick(shareLogs);
        assertEquals(app.getString(R.string.no_logs_found), ShadowToast.getTextOfLatestToast());
    }
}
