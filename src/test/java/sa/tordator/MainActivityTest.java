/*
 * Drives MainActivity under Robolectric through Phone.launch, checking first-run defaults, the
 * panic and dispatch buttons, permission results, the options menu, help text and the setup
 * screen. Each test seeds the default shared preferences and shadow permissions before launching,
 * then reads effects back from the shadow application: started activities for calls and dialogs,
 * started services for MonitorService commands. Phone.startedServiceActions drains the
 * started-service queue, so tests call it once after launch to drop launch-time commands before
 * asserting on a click. Every controller a test creates goes into one list that tearDown finishes.
 */
package sa.tordator;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sa.tordator.services.MonitorService;
import sa.tordator.utils.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Granted up front so the startup and call-phone checks find their permissions held and run
     * their actions at once instead of opening a permission dialog; background location is not
     * among them.
     */
    private static final String[] ALL = {Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.get().finish();
        }
    }

    /**
     * Registers the controller for tearDown; Phone.launch first sends a sticky battery broadcast
     * of 40 out of 100.
     */
    private MainActivity launch() {
        ActivityController<MainActivity> controller = Phone.launch();
        controllers.add(controller);
        return controller.get();
    }


    /**
     * Stores the build code a first launch writes (118, as the first test asserts) and the running
     * SDK level, so launch treats the run as a repeat and, with no permissions held, starts no
     * service command.
     */
    private void notFirstRun() {
        prefs.edit().putInt(SettingsActivity.KEY_PREF_APP_BUILD_CODE, 118)
                .putInt(SettingsActivity.KEY_PREF_OS_VERSION_CODE, Build.VERSION.SDK_INT).apply();
    }

    /**
     * Takes the next started activity, which must be an ACTION_CALL, and returns the part of its
     * data URI after the scheme, such as 444; it fails when no activity was started.
     */
    private String calledNumber() {
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    @Test
    public void appStartsWithTextsDefaultsAndVersionReport() {
        MainActivity activity = launch();

        TextView policy = activity.findViewById(R.id.txtLocationPolicy);
        assertTrue(policy.getText().toString().startsWith(app.getString(R.string.app_name)));
        TextView copyright = activity.findViewById(R.id.txtCopyright);
        assertTrue(copyright.getText().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        URLSpan[] links = ((Spanned) copyright.getText()).getSpans(0, copyright.length(), URLSpan.class);
        assertEquals(3, links.length);

        assertEquals(app.getString(R.string.gateway_ip_summ), prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, null));
        assertEquals(app.getString(R.string.gateway_port_summ), prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_PORT, null));
        assertEquals("intellitrack", prefs.getString(SettingsActivity.KEY_PREF_SERVER_TYPE, null));
        assertEquals("", prefs.getString(SettingsActivity.KEY_PREF_DISPATCH_PHONE, null));
        assertEquals(118, prefs.getInt(SettingsActivity.KEY_PREF_APP_BUILD_CODE, 0));

        // The first run starts one command, the version report; without the startup permissions no
        // start of tracking joins it.
        assertEquals(List.of(MonitorService.ACTION_PULSE_REFRESH_APP_VERSION_OR_OS_VERSION), Phone.startedServiceActions());
        // Without the permissions the service waits for the startup request
        assertEquals(Constants.RC_REQUEST_STARTUP, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric has no Play services: their error dialog shows
        assertNotNull(ShadowDialog.getLatestDialog());
        // The second run sends no version report again
        launch();
        assertEquals(List.of(), Phone.startedServiceActions());
    }

    @Test
    public void panicSendsTheAlarmAndCallsThePanicNumber() {
        shadowApp.grantPermissions(ALL);
        prefs.edit().putString(SettingsActivity.KEY_PREF_PANIC_PHONE, "112").apply();
        MainActivity activity = launch();
        // Drains launch-time commands so the next started service is the click's alarm.
        Phone.startedServiceActions();

        activity.findViewById(R.id.imgPanic).performClick();

        Intent alarm = shadowApp.getNextStartedService();
        assertEquals(MonitorService.ACTION_PULSE_PANIC_ALARM, alarm.getAction());
        // The alarm carries the panic event id under EVENT_ID; 0 is only the default returned when
        // the extra is missing.
        assertEquals(Constants.PANIC_EVENT_ID, alarm.getIntExtra(Constants.EVENT_ID, 0));
        assertEquals("112", calledNumber());
    }

    @Test
    public void secondRowShowsOnlyWithItsToggleAndUsesTheSecondNumbers() {
        shadowApp.grantPermissions(ALL);
        assertEquals(View.GONE, launch().findViewById(R.id.TableRow02).getVisibility());

        prefs.edit().putBoolean(SettingsActivity.KEY_PREF_SECONDARY_PHONE_TOGGLE, true)
                .putString(SettingsActivity.KEY_PREF_SECONDARY_PANIC_PHONE, "222")
                .putString(SettingsActivity.KEY_PREF_SECONDARY_DISPATCH_PHONE, "333").apply();
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TableRow02).getVisibility());
        Phone.startedServiceActions();

        activity.findViewById(R.id.imgPanicTwo).performClick();
        assertEquals(List.of(MonitorService.ACTION_PULSE_SECONDARY_PANIC_ALARM), Phone.startedServiceActions());
        assertEquals("222", calledNumber());

        activity.findViewById(R.id.imgDispatchTwo).performClick();
        assertEquals("333", calledNumber());
    }

    @Test
    public void dispatchOnlyCalls() {
        // Only CALL_PHONE is granted: dispatch needs nothing else, and the empty list at the end
        // shows it starts no service command.
        shadowApp.grantPermissions(Manifest.permission.CALL_PHONE);
        prefs.edit().putString(SettingsActivity.KEY_PREF_DISPATCH_PHONE, "444").apply();
        notFirstRun();
        MainActivity activity = launch();
        Phone.startedServiceActions();

        activity.findViewById(R.id.imgDispatch).performClick();
        assertEquals("444", calledNumber());
        assertEquals(List.of(), Phone.startedServiceActions());
    }

    @Test
    public void clickStoppedByThePermissionDialogIsReplayedAfterTheGrantEvenAfterRecreation() throws InterruptedException {
        prefs.edit().putString(SettingsActivity.KEY_PREF_DISPATCH_PHONE, "444").apply();
        notFirstRun();
        ActivityController<MainActivity> controller = Phone.launch();
        controllers.add(controller);
        // With nothing granted, the click asks for CALL_PHONE under its own request code instead
        // of calling.
        controller.get().findViewById(R.id.imgDispatch).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Constants.RC_REQUEST_CALL_PHONE, request.requestCode);
        // the permission dialog
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowApp.getNextStartedActivity().getAction());
        assertNull(shadowApp.getNextStartedActivity());

        ProgressBar firstBattery = controller.get().findViewById(R.id.batteryProgress);
        // Recreation replaces the activity; the permission results below go to the new instance,
        // which must still replay the click stored before.
        controller.recreate();
        // The first instance's battery loop ends with it
        firstBattery.setProgress(0);
        // The old bar was set to 0; sleeping 2.5 seconds and idling lets any battery update posted
        // for it come due, so a bar still at 0 shows none reached the destroyed instance.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, firstBattery.getProgress());
        MainActivity activity = controller.get();
        // A denial runs nothing
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowApp.getNextStartedActivity());

        // The shadow grant keeps the permission check in line with the granted result, which then
        // replays the click and dials 444.
        shadowApp.grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("444", calledNumber());
    }

    @Test
    public void startupAndBackgroundLocationGrantsStartTheService() {
        notFirstRun();
        MainActivity activity = launch();
        // On a repeat run without the startup permissions, launch starts no command.
        assertEquals(List.of(), Phone.startedServiceActions());

        // Granted in the shadow too, since after a startup grant the handler checks background
        // location and asks for it when missing.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(Constants.RC_REQUEST_STARTUP,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The startup grant starts tracking and then requests background location under its own
        // code; the background grant below starts tracking again.
        assertEquals(List.of(MonitorService.ACTION_START_SERVICE), Phone.startedServiceActions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Constants.RC_REQUEST_BACKGROUND_LOCATION, request.requestCode);

        shadowApp.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(MonitorService.ACTION_START_SERVICE), Phone.startedServiceActions());
    }

    @Test
    public void mapMenuItemFollowsItsSwitch() {
        RoboMenu menu = new RoboMenu(app);
        launch().onCreateOptionsMenu(menu);
        // The map item is hidden while its switch is off, the default; with the switch on it shows
        // and its click opens TraceMapActivity.
        assertFalse(menu.findItem(R.id.menu_map).isVisible());

        prefs.edit().putBoolean(SettingsActivity.KEY_PREF_MAP_MENU, true).apply();
        MainActivity activity = launch();
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_map).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_map);
        assertEquals(TraceMapActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheTextOfTheScreenThatOpenedIt() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // Help from the main screen shows the home help text and help from settings the settings
        // text, so the text follows the screen that started HelpActivity.
        assertEquals(app.getString(R.string.help_home), helpText(shadowApp.getNextStartedActivity()));

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        controllers.add(settings);
        shadowOf(settings.get()).clickMenuItem(R.id.menu_help);
        assertEquals(app.getString(R.string.help_settings), helpText(shadowApp.getNextStartedActivity()));
    }

    private String helpText(Intent intent) {
        // Starts HelpActivity with the captured intent and reads the first view in its content,
        // which must be a TextView.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        controllers.add(help);
        ViewGroup content = help.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void setupSavesTheNames() {
        MainActivity activity = launch();
        activity.findViewById(R.id.imgLogo).performClick();
        // The logo click opens the setup screen; building it from the captured intent runs it as
        // the click started it, with the default names in both fields.
        ActivityController<SetupActivity_Old> setup = Robolectric.buildActivity(SetupActivity_Old.class, shadowApp.getNextStartedActivity()).setup();
        controllers.add(setup);
        EditText victim = setup.get().findViewById(R.id.victimNameEditText);
        EditText offender = setup.get().findViewById(R.id.offenderNameEditText);
        assertEquals(Constants.DEFAULT_VICTIM_NAME, victim.getText().toString());
        assertEquals(Constants.DEFAULT_OFFENDER_NAME, offender.getText().toString());

        victim.setText("Dana");
        offender.setText("Sam");
        // Saving writes both names to the preferences and finishes the screen.
        setup.get().findViewById(R.id.saveButton).performClick();
        assertEquals("Dana", prefs.getString(SettingsActivity.KEY_PREF_VICTIM_NAME, null));
        assertEquals("Sam", prefs.getString(SettingsActivity.KEY_PREF_OFFENDER_NAME, null));
        assertTrue(setup.get().isFinishing());
    }
}
