/*
 * Shows the settings screen, keeps each entry's summary in step with SharedPreferences and passes
 * changes on to MonitorService as intents. Every entry starts disabled. The login row either
 * unlocks the server fields offline with the admin password, or sends a username and password
 * through AuthenticateAsynch to the ServerCom chosen by the server type setting and unlocks all
 * entries on success. While the activity is resumed it listens for preference changes, and
 * updatePreferenceSummary sends each key to its summary update, input check and service command.
 * It also builds the share-logs sub-screen from the log directory and asks the user to turn on GPS
 * when the service needs it.
 */
package sa.tordator;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sa.tordator.servercom.IntellitrackServerCom;
import sa.tordator.servercom.ServerCom;
import sa.tordator.servercom.ServerComRegisterDeviceResult;
import sa.tordator.servercom.TrackerPalServerCom;
import sa.tordator.services.MonitorService;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

/**
 * The activity is its own change listener. That way one path, updatePreferenceSummary, serves both
 * a plain summary refresh (noUpdate true) and a real user edit (noUpdate false).
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private EditText passwordEditText;
    private EditText usernameEditText;
    Button passwordButton;
    private LinearLayout loginLinearLayout;
    EditTextPreference gatewayPortPref;
    Preference gatewayIpPref, serverTypePref;
    Preference panicPhonePref;
    Preference dispatchPhonePref;
    Preference build;
    EditTextPreference victimNamePref;
    EditTextPreference offenderNamePref;
    EditTextPreference noGPSPref;
    Preference intervalPref;
    EditTextPreference secondaryPanicPhonePref;
    EditTextPreference secondaryDispatchPhonePref;
    SwitchPreference secondaryPhoneTogglePref;
    SwitchPreference servicePref;
    SwitchPreference logPref;
    PreferenceScreen shareLogsPref;
    SwitchPreference mapMenu;
    SwitchPreference autoStartPref;
    Preference forceCrashPref;
    Preference deviceAppId;
    /**
     * Chosen by updateServerCom from the server type preference. The login task uses it to
     * register the device, and the log lines and wrong-password message use it to name the server
     * type.
     */
    private ServerCom mServerCom;

    /**
     * SharedPreferences keys. findPreference uses them to look up the entries in
     * R.xml.preferences, and updatePreferenceSummary uses them to pick a branch.
     */
    public static String
            KEY_PREF_PANIC_PHONE = "panic_phone",
            KEY_PREF_DISPATCH_PHONE = "dispatch_phone",
            KEY_PREF_INTERVAL = "interval",
            KEY_PREF_APP_BUILD_CODE = "app_version",
            KEY_PREF_GATEWAY_IP = "gateway_ip",
            KEY_PREF_GATEWAY_PORT = "gateway_port",
            KEY_PREF_DEVICE_IMEI = "device_imei",
            KEY_PREF_FORCE_CRASH = "force_crash";

    /**
     * The stored server type is compared case-insensitively against the trackerpal value. A
     * missing key or any other value selects IntellitrackServerCom.
     */
    public static String KEY_PREF_SERVER_TYPE = "server_type";
    public static String VALUE_PREF_SERVER_TYPE_INTELLITRACK = "intellitrack";
    public static String VALUE_PREF_SERVER_TYPE_TRACKER_PAL = "trackerpal";

    public static String
            KEY_PREF_VICTIM_NAME = "victim_name",
            KEY_PREF_OFFENDER_NAME = "offender_name",
            KEY_PREF_NO_GPS = "no_gps_threshold",
            KEY_PREF_SECONDARY_PANIC_PHONE = "secondary_panic_phone",
            KEY_PREF_SECONDARY_DISPATCH_PHONE = "secondary_dispatch_phone",
            KEY_PREF_SECONDARY_PHONE_TOGGLE = "secondary_phone_toggle",
            KEY_PREF_SERVICE = "service_running",
            KEY_PREF_LOG = "log_enabled",
            KEY_PREF_SHARE_LOGS = "share_logs",
            KEY_PREF_SYNCED_APP_VERSION = "synced_app_version",
            KEY_PREF_MAP_MENU = "map_menu",
            KEY_PREF_AUTO_START = "auto_start",
            KEY_PREF_FIRST_BATCH_SENT = "first_batch_sent",
            KEY_PREF_OS_VERSION_CODE = "os_version",
            KEY_PREF_BUILD = "build";

    /**
     * Default SharedPreferences, assigned in onCreate before updateServerCom reads it and before
     * onResume registers the listener on it.
     */
    SharedPreferences sharedPreferences;

    // Set to true once the user has logged in against the server
    boolean enabled = false;
    /**
     * Set when the user accepts the no-GPS dialog and is sent to the location settings. onResume
     * then starts the service if the stored toggle asks for it. The flag is cleared only once that
     * start happens.
     */
    private boolean isReturningFromSettings = false;


    /**
     * Handles the login button. Input is trimmed first, so a password of only spaces counts as
     * empty. Only a non-empty username reaches the server.
     */
    View.OnClickListener loginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = usernameEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            // Order matters: the empty-password check runs first, so the admin check further on
            // never sees an empty password. Only an empty username combined with the admin
            // password unlocks anything without a network call.
            if (password.equals("")) {
                // Creating dialog box
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getResources().getString(R.string.validation_failed_title))
                        .setMessage(getResources().getString(R.string.empty_password))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else if (username.equals("") && password.equals(Constants.PASSWORD)) {
                // Admin password: unlock only the server related options
                gatewayIpPref.setEnabled(true);
                serverTypePref.setEnabled(true);
                gatewayPortPref.setEnabled(true);
                shareLogsPref.setEnabled(true);
                // Only the gateway IP, server type, port and share-logs entries are unlocked here.
                // The phone, interval, service, log and name entries stay disabled, and enabled
                // stays false.
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.correct_password), Toast.LENGTH_LONG).show();
                passwordEditText.setText("");
                usernameEditText.setText("");

                // Written as a local check, with "Offline check" in place of a server address and
                // an empty user, because no request is made.
                Utils.writeLogFile(getApplicationContext(), String.format(
                        "Login Attempt.\nServer: %s\nServer type: %s\nUser: %s\nUsing admin password? %s\nResults: %s",
                        "Offline check", (mServerCom instanceof IntellitrackServerCom) ? "IntelliTrack" : "TrackerPal", "", "Yes", "Success"));

            } else if (username.equals("")) {
                // Reached with an empty username and any non-empty password other than the admin
                // one. The password is cleared and the username stays as typed.
                passwordEditText.setText("");
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getResources().getString(R.string.validation_failed_title))
                        .setMessage(getResources().getString(R.string.wrong_generic_password))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else {
                // Authenticate against the server
                if (Utils.isNetworkConnected(getApplicationContext())) {
                    // AuthenticateAsynch.doInBackground reads the username from index 0 and the
                    // password from index 1, so this order must match.
                    final String[] Params = new String[2];
                    Params[0] = username;//username at position 0
                    Params[1] = password;//password at position 1
                    AuthenticateAsynch authenticateTask = new AuthenticateAsynch();
                    // Run on the thread pool rather than the default serial executor, so the login
                    // is not queued behind other AsyncTasks in the app.
                    authenticateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Params);
                } else {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(getResources().getString(R.string.no_connection_title))
                            .setMessage(getResources().getString(R.string.no_connection))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are added before setContentView. The custom layout wraps the preference list
        // with the login row, and findPreference below needs the hierarchy already loaded.
        addPreferencesFromResource(R.xml.preferences);

        setContentView(R.layout.settings_password_field);

        passwordButton = findViewById(R.id.passwordButton);
        passwordEditText = findViewById(R.id.passwordEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        loginLinearLayout = findViewById(R.id.loginLinearLayout);
        // Several results are cast to EditTextPreference, SwitchPreference or PreferenceScreen.
        // The entry types in R.xml.preferences must match these casts, or a ClassCastException is
        // thrown here. The victim and offender names may be absent and are null-checked below.
        gatewayIpPref = findPreference(KEY_PREF_GATEWAY_IP);
        gatewayPortPref = (EditTextPreference) findPreference(KEY_PREF_GATEWAY_PORT);
        serverTypePref = findPreference(KEY_PREF_SERVER_TYPE);
        panicPhonePref = findPreference(KEY_PREF_PANIC_PHONE);
        secondaryPanicPhonePref = (EditTextPreference) findPreference(KEY_PREF_SECONDARY_PANIC_PHONE);
        dispatchPhonePref = findPreference(KEY_PREF_DISPATCH_PHONE);
        secondaryDispatchPhonePref = (EditTextPreference) findPreference(KEY_PREF_SECONDARY_DISPATCH_PHONE);
        victimNamePref = (EditTextPreference) findPreference(KEY_PREF_VICTIM_NAME);
        offenderNamePref = (EditTextPreference) findPreference(KEY_PREF_OFFENDER_NAME);
        noGPSPref = (EditTextPreference) findPreference(KEY_PREF_NO_GPS);
        intervalPref = findPreference(KEY_PREF_INTERVAL);
        servicePref = (SwitchPreference) findPreference(KEY_PREF_SERVICE);
        shareLogsPref = (PreferenceScreen) findPreference(KEY_PREF_SHARE_LOGS);
        logPref = (SwitchPreference) findPreference(KEY_PREF_LOG);
        secondaryPhoneTogglePref = (SwitchPreference) findPreference(KEY_PREF_SECONDARY_PHONE_TOGGLE);
        mapMenu = (SwitchPreference) findPreference(KEY_PREF_MAP_MENU);
        autoStartPref = (SwitchPreference) findPreference(KEY_PREF_AUTO_START);

        forceCrashPref = findPreference(KEY_PREF_FORCE_CRASH);
        deviceAppId = findPreference(KEY_PREF_DEVICE_IMEI);
        build = findPreference(KEY_PREF_BUILD);

        // The device id is shown read-only as a summary and is never written back.
        deviceAppId
                .setSummary(Utils.getDeviceAppId(getApplicationContext()));
        build.setSummary("1.2.5.3");

        passwordButton.setOnClickListener(loginOnClickListener);

        // Tapping this entry throws at once to crash the app. The entry is removed from the screen
        // further down, so the screen does not show it.
        forceCrashPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        throw new RuntimeException("Test Crash");
                    }
                });

        // Runs before shareLogsPref is disabled below, so the log entries are built even while the
        // screen stays locked.
        initShareLogsScreen();

        // Must be assigned before updateServerCom, which reads the server type from it.
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        updateServerCom();

        // The switch follows MonitorService.isTracking rather than the stored value. setChecked
        // stores the new state for a persistent preference. The change listener is only registered
        // in onResume, so this sync sends no start or stop command.
        if (MonitorService.isTracking) {
            servicePref.setSummary(this.getString(R.string.pref_service_summ_enabled));
            servicePref.setDefaultValue(true);
            servicePref.setChecked(true);
        } else {
            servicePref.setSummary(this.getString(R.string.pref_service_summ_disabled));
            servicePref.setDefaultValue(false);
            servicePref.setChecked(false);
        }

        // Every entry is disabled on each creation, so a recreated activity, for example after
        // rotation, needs a new login.
        enabled = false;
        gatewayIpPref.setEnabled(false);
        gatewayPortPref.setEnabled(false);
        serverTypePref.setEnabled(false);
        panicPhonePref.setEnabled(false);
        noGPSPref.setEnabled(false);
        dispatchPhonePref.setEnabled(false);
        if (victimNamePref != null) {
            victimNamePref.setEnabled(false);
        }
        if (offenderNamePref != null) {
            offenderNamePref.setEnabled(false);
        }
        intervalPref.setEnabled(false);
        servicePref.setEnabled(false);
        shareLogsPref.setEnabled(false);
        logPref.setEnabled(false);
        secondaryPhoneTogglePref.setEnabled(false);
        secondaryPanicPhonePref.setEnabled(false);
        secondaryDispatchPhonePref.setEnabled(false);
        mapMenu.setEnabled(false);
        autoStartPref.setEnabled(false);


        // The crash listener is attached first and the entry removed afterwards. The entry stays
        // in the hierarchy only as the object held by forceCrashPref.
        getPreferenceScreen().removePreference(forceCrashPref);

        initActionBar();

    }

    @Override
    protected void onResume() {
        // Registered on every resume and removed on pause, so a paused instance under another
        // one doesn't handle the same change again.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Called with noUpdate true, so summaries are refreshed from storage but no service
        // commands are sent. The no-GPS branch can still write a replacement value; since the
        // listener was registered just above, that write comes back through
        // onSharedPreferenceChanged as a real change.
        initPreferences(getPreferenceScreen());

        // Runs the GPS check on every resume, so the no-GPS dialog appears again each time the
        // screen returns while GPS is off.
        if (enableGPSIfPossible()) {
            if (isReturningFromSettings) {
                if (sharedPreferences != null) {
                    boolean serviceThatShouldBeRunning = sharedPreferences.getBoolean(
                            KEY_PREF_SERVICE,
                            getResources().getBoolean(R.bool.service_running_toggle_default_value));

                    // If the stored toggle is false, the flag stays set, and a later resume with
                    // the toggle on will start the service.
                    if (serviceThatShouldBeRunning) {
                        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
                        serviceIntent.setAction(MonitorService.ACTION_START_SERVICE);
                        startService(serviceIntent);
                        isReturningFromSettings = false;
                    }
                }
            }
        }

        // super.onResume is called last, after the listener registration and service start above.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume, so a paused instance stops reacting to changes.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a listener that was not registered has no effect, so this second call is
        // harmless after onPause.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    /**
     * getActionBar can return null when the theme has no action bar, hence the check before
     * enabling the up arrow.
     */
    private void initActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            // enable ActionBar app icon to behave as back/home
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like the back button and finishes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;


            // Opens a new SettingsActivity on top of this one. Both instances share the same
            // SharedPreferences, which is why listeners are tied to resume and pause.
            case R.id.menu_settings: {
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            }

            // HelpActivity reads Constants.HELP_TYPE from the extras to decide which help to show.
            case R.id.menu_help: {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                helpIntent.putExtra(Constants.HELP_TYPE, Constants.SETTINGS_HELP);
                startActivity(helpIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Walks the preference tree depth first. Every group is descended into and then passed to
     * updatePreferenceSummary itself. Keys that match no branch, such as the log file names added
     * in initShareLogsScreen, fall through and change nothing.
     */
    private void initPreferences(PreferenceGroup screen) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);

            if (p instanceof PreferenceGroup) {
                initPreferences((PreferenceGroup) p);
            }

            // p.getKey() is passed straight into key.equals in updatePreferenceSummary, so every
            // entry reached here needs a key.
            updatePreferenceSummary(p.getKey(), true);
        }
    }

    /**
     * Sends one key to its branch. Each branch sets the summary from storage. Only when noUpdate
     * is false does it also check input and send MonitorService the matching refresh action.
     * Writes made inside a branch go through SharedPreferences and may call this method again via
     * the listener.
     */
    public void updatePreferenceSummary(String key, Boolean noUpdate) {
        if (key.equals(KEY_PREF_GATEWAY_IP)) {
            Preference gatewayIpPreference = findPreference(key);
            // The summary shows the raw stored text before any check, so it can briefly show an
            // address that is rewritten or reset below.
            gatewayIpPreference.setSummary(sharedPreferences.getString(key, ""));

            // The reset value in gateway_ip_empty_value is skipped. Without this, writing that
            // value back on a failed check would be checked again and show the invalid-address
            // dialog a second time.
            if (!noUpdate && !sharedPreferences.getString(key, "").equals(getString(R.string.gateway_ip_empty_value))) {
                String address = sharedPreferences.getString(key, "");
                if (address.contains(" ") || !address.equals(address.toLowerCase(Locale.US))) {
                    String newAddress = address.trim().replace(" ", "").toLowerCase(Locale.US);
                    ((EditTextPreference) gatewayIpPreference).setText(newAddress);
                    sharedPreferences.edit().putString(key, newAddress).apply();
                } else if (Utils.validateAddress(address)) {
                    // Both server types take the same path. An address that passes
                    // Utils.validateAddress must also start with "http" to be sent to the service.
                    // Otherwise the stored value is reset to the empty value and the user is told
                    // that a scheme is needed.
                    if (mServerCom instanceof TrackerPalServerCom) {
                        if (address.startsWith("http")) {
                            sendGatewayChangeServerCommand();
                        } else {
                            sharedPreferences.edit().putString(key, getString(R.string.gateway_ip_empty_value)).apply();
                            gatewayIpPreference.setSummary(getString(R.string.gateway_ip_empty_summary));
                            Toast.makeText(this, R.string.msg_address_without_scheme, Toast.LENGTH_LONG).show();
                        }
                    } else { // IntelliTrack
                        if (address.startsWith("http")) {
                            sendGatewayChangeServerCommand();
                        } else {
                            sharedPreferences.edit().putString(key, getString(R.string.gateway_ip_empty_value)).apply();
                            gatewayIpPreference.setSummary(getString(R.string.gateway_ip_empty_summary));
                            Toast.makeText(this, R.string.msg_address_without_scheme, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // The address failed Utils.validateAddress. It is replaced by the empty value,
                    // and the dialog explains why.
                    sharedPreferences.edit().putString(key, getString(R.string.gateway_ip_empty_value)).apply();
                    gatewayIpPreference.setSummary(getString(R.string.gateway_ip_empty_summary));
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.invalid_ip_title))
                            .setMessage(getResources().getString(R.string.invalid_ip_description))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
        // Checking preference is gateway PORT or not
        else if (key.equals(KEY_PREF_GATEWAY_PORT)) {
            Preference connectionPref = findPreference(key);
            // The summary is refreshed and, on a real edit, the service is told to reload the
            // port. No range check is done here.
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendPortChangeServerCommand();
            }
        } else if (key.equals(KEY_PREF_SERVER_TYPE)) {
            // The ServerCom is swapped before the command is sent. The service is told to refresh
            // the gateway, because the same address may now be handled by a different server type.
            updateServerCom();
            if (!noUpdate) {
                sendGatewayChangeServerCommand();
            }
        }
        // Checking preference is panic phone number or not
        else if (key.equals(KEY_PREF_PANIC_PHONE)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendPrimaryPanicPhoneChangeServerCommand();
            }
        }
        // Checking preference is secondary panic phone or not
        else if (key.equals(KEY_PREF_SECONDARY_PANIC_PHONE)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendSecondaryPanicPhoneChangeServerCommand();
            }
        }
        // Checking preference is dispatch phone number or not
        else if (key.equals(KEY_PREF_DISPATCH_PHONE)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendPrimaryDispatchPhoneChangeServerCommand();
            }
        }
        // Checking preference is secondary dispatch phone number or not
        else if (key.equals(KEY_PREF_SECONDARY_DISPATCH_PHONE)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendSecondaryDispatchPhoneChangeServerCommand();
            }
        }
        // Checking preference is update interval or not
        else if (key.equals(KEY_PREF_INTERVAL)) {
            Preference connectionPref = findPreference(key);
            // The summary adds a unit label, so a stored "30" reads as "30" followed by the
            // second_label string.
            connectionPref.setSummary(sharedPreferences.getString(key, "") + " " +
                    getResources().getString(R.string.second_label));
            if (!noUpdate) {
                sendIntervalChangeServerCommand();
            }
        }
        // Checking preference is logging enable/disable
        else if (key.equals(KEY_PREF_LOG)) {
            // The missing-key default here is false. The service branch below instead takes its
            // default from a boolean resource.
            Boolean enabledLogging = sharedPreferences.getBoolean(key, false);

            Preference loggingPreference = findPreference(key);
            if (enabledLogging) {
                loggingPreference.setSummary(getString(R.string.enable_log_summ));
            } else {
                loggingPreference.setSummary(getString(R.string.disable_log_summ));
            }

            if (!noUpdate) {
                sendLoggingStatusServerCommand();
            }


        }
        // Checking preference is secondary phone toggle
        else if (key.equals(KEY_PREF_SECONDARY_PHONE_TOGGLE)) {
            Boolean enabledSecondaryButtons = sharedPreferences.getBoolean(key, false);

            Preference secondaryPhoneTogglePreference = findPreference(key);
            if (enabledSecondaryButtons) {
                secondaryPhoneTogglePreference.setSummary(getString(R.string.secondary_phone_toggle_summary_enable));
            } else {
                secondaryPhoneTogglePreference.setSummary(getString(R.string.secondary_phone_toggle_summary_disable));
            }

            if (!noUpdate) {
                sendDisplaySecondaryButtonsChangeServerCommand();
            }
        } else if (key.equals(KEY_PREF_MAP_MENU)) {
            Boolean enabledMapMenu = sharedPreferences.getBoolean(key, false);
            Preference mapMenuPreference = findPreference(key);
            if (enabledMapMenu) {
                mapMenuPreference.setSummary(getString(R.string.map_menu_summary_enable));
            } else {
                mapMenuPreference.setSummary(getString(R.string.map_menu_summary_disable));
            }
        } else if (key.equals(KEY_PREF_AUTO_START)) {
            Boolean enabledAutoStart = sharedPreferences.getBoolean(key, false);
            Preference autoStartPreference = findPreference(key);
            if (enabledAutoStart) {
                autoStartPreference.setSummary(getString(R.string.auto_start_enable_summary));

            } else {
                autoStartPreference.setSummary(getString(R.string.auto_start_disable_summary));
            }
        }
        // Checking preference is enable service or not
        else if (key.equals(KEY_PREF_SERVICE)) {
            // The default comes from R.bool.service_running_toggle_default_value, the same
            // resource onResume uses, so both read a missing key the same way.
            Boolean serviceThatShouldBeRunning = sharedPreferences.getBoolean(
                    key,
                    getResources().getBoolean(R.bool.service_running_toggle_default_value));

            Preference servicePref = findPreference(key);

            // The status command is sent first, then a start or stop intent, both through
            // startService to MonitorService.
            if (!noUpdate) {
                sendServiceStatusServerCommand();
                if (serviceThatShouldBeRunning) {
                    // If GPS is off, the service is not started and the summary is not updated.
                    // The dialog shown by enableGPSIfPossible lets onResume start the service
                    // later.
                    if (enableGPSIfPossible()) {
                        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
                        serviceIntent.setAction(MonitorService.ACTION_START_SERVICE);
                        startService(serviceIntent);
                        servicePref.setSummary(getString(R.string.pref_service_summ_enabled));
                    }
                } else {
                    // Stopping goes through an intent action, not stopService, so MonitorService
                    // handles the stop itself.
                    Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
                    serviceIntent.setAction(MonitorService.ACTION_STOP_SERVICE);
                    startService(serviceIntent);
                    servicePref.setSummary(getString(R.string.pref_service_summ_disabled));
                }
            }
        }
        // Checking preference is victim's name or not
        else if (key.equals(KEY_PREF_VICTIM_NAME)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
        }
        // Checking preference is offender's name or not
        else if (key.equals(KEY_PREF_OFFENDER_NAME)) {
            Preference connectionPref = findPreference(key);
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
        }
        //Checking preference is no GPS time threshold
        else if (key.equals(KEY_PREF_NO_GPS)) {
            // An empty, non-numeric or negative value leaves noGpsThreshold below 0. For example,
            // "", "abc" and "-5" are all replaced with the no_gps_threshold_summ string before the
            // summary is set.
            String noGps = sharedPreferences.getString(key, "");
            int noGpsThreshold = -1;
            try {
                noGpsThreshold = Integer.parseInt(noGps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }


            Preference connectionPref = findPreference(key);
            if (noGpsThreshold < 0) {
                // Writing the replacement calls this method again through the listener, which
                // parses the new text again and sends the threshold command, because that call has
                // noUpdate false.
                sharedPreferences.edit().putString(key, getString(R.string.no_gps_threshold_summ)).apply();
            }
            connectionPref.setSummary(sharedPreferences.getString(key, ""));
            if (!noUpdate) {
                sendNoGpsThresholdServerCommand();
            }
        }
    }

    /**
     * Called only between onResume and onPause. Every change here counts as a user edit and passes
     * noUpdate false.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {


        updatePreferenceSummary(key, false);
    }

    /**
     * Builds a new ServerCom on every call, on creation and on each server type change, and
     * updates the server type summary to match.
     */
    public void updateServerCom() {
        String serverType = sharedPreferences.getString(KEY_PREF_SERVER_TYPE, VALUE_PREF_SERVER_TYPE_INTELLITRACK);
        if (serverType.equalsIgnoreCase(VALUE_PREF_SERVER_TYPE_TRACKER_PAL)) {
            mServerCom = new TrackerPalServerCom();
            serverTypePref.setSummary(R.string.server_type_tracker_pal_summ);
        } else {
            mServerCom = new IntellitrackServerCom();
            serverTypePref.setSummary(R.string.server_type_intellitrack_summ);
        }
    }

    /**
     * <b>Function</b> enableGPSIfPossible <br />
     * <b>Description</b> This function checks the status of the GPS radio. If the
     * GPS radio is off, it will make an AlertDialog to allow the user to enable
     * it. <br />
     * <b>Input</b> Void. <br />
     * <b>Output</b> boolean True if the GPS Radio is already on. <br />
     */
    private boolean enableGPSIfPossible() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // isProviderEnabled reports whether the GPS location source is switched on in system
        // settings. It says nothing about whether a fix is available.
        boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // check if enabled and if not send user to the GPS settings
        if (!GPSEnabled) {
            // Returns false right after showing the dialog. Callers such as onResume and the
            // service toggle depend on this to defer starting the service.
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    /**
     * <b>Function</b> buildAlertMessageNoGps <br />
     * <b>Description</b> This creates a MessageDialog to prompt the user to
     * enable the GPS settings. <br />
     * <b>Input</b> void <br />
     * <b>Output</b> void <br />
     * <b>Called By</b> enableGPSIfPossible()
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.enable_gps))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Set before leaving, so that onResume on return knows to check whether
                        // the service should now be started.
                        isReturningFromSettings = true;
                        startActivityForResult(
                                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                100);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        //do nothing
                    }
                });
        // A new dialog is built on each call. Repeated calls while GPS stays off stack several
        // dialogs.
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*This function reads the log files from the directory then displays these file names as buttons which will share them when clicked*/
    private void initShareLogsScreen() {
        // Runs once per creation, so files written while the screen is open appear only after the
        // activity is recreated.
        final File logFilesDir = Utils.getLogFilesDirectory(this);
        if (logFilesDir.exists() && logFilesDir.isDirectory()) {
            // listFiles returns null when the directory cannot be read. An empty directory gives
            // an empty array, adds no entries and shows no toast.
            File[] logFiles = logFilesDir.listFiles();
            if (logFiles != null) {

                List<File> logFilesList = new ArrayList<>(Arrays.asList(logFiles));
                // Reverses whatever order listFiles returned. listFiles itself does not promise
                // any order.
                Collections.reverse(logFilesList);
                // Clears any click listener, so opening the sub-screen just shows the file
                // entries.
                shareLogsPref.setOnPreferenceClickListener(null);
                for (final File logFile : logFilesList) {
                    Preference p = new Preference(this);
                    // The file name serves as both key and title. initPreferences later passes
                    // this key to updatePreferenceSummary, which matches no branch for it.
                    p.setKey(logFile.getName());
                    p.setTitle(logFile.getName());

                    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // The authority must match the FileProvider declared in the manifest.
                            // getUriForFile throws IllegalArgumentException for a file outside the
                            // paths configured for that provider.
                            Uri fileUri = FileProvider.getUriForFile(
                                    SettingsActivity.this,
                                    "sa.tordator.fileprovider",
                                    logFile);

                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // The MIME type comes from the provider for this content URI, so the
                            // share sheet only offers apps that accept that type.
                            emailIntent.setType(getContentResolver().getType(fileUri));
                            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            // Without this flag the receiving app could not open the content URI,
                            // because the file stays private to this app.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_logs)));
                            // Returning false lets the default click handling go on after the
                            // chooser is started.
                            return false;
                        }
                    });
                    shareLogsPref.addPreference(p);
                }
            } else {
                // listFiles gave null here, so tapping the entry only shows a toast instead of
                // opening an empty sub-screen.
                shareLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(SettingsActivity.this, R.string.no_logs_found, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            }
        } else {
            // The log directory is missing or is a plain file. This is handled the same way as an
            // unreadable listing.
            shareLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(SettingsActivity.this, R.string.no_logs_found, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }

    /**
     * Each send method below follows this pattern. startService delivers the action to
     * MonitorService.onStartCommand and starts the service first if it is not running. The service
     * then reads the new value from SharedPreferences itself, since no extras are sent.
     */
    private void sendGatewayChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_IP);
        startService(serviceIntent);
    }

    private void sendPortChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_GATEWAY_PORT);
        startService(serviceIntent);
    }

    private void sendPrimaryPanicPhoneChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_PRIMARY_PANIC_PHONE);
        startService(serviceIntent);
    }

    private void sendPrimaryDispatchPhoneChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_PRIMARY_DISPATCH_PHONE);
        startService(serviceIntent);
    }

    private void sendSecondaryPanicPhoneChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_SECONDARY_PANIC_PHONE);
        startService(serviceIntent);
    }

    private void sendSecondaryDispatchPhoneChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_SECONDARY_DISPATCH_PHONE);
        startService(serviceIntent);
    }

    private void sendDisplaySecondaryButtonsChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_DISPLAY_SECONDARY_BUTTONS);
        startService(serviceIntent);
    }

    private void sendIntervalChangeServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_LOCATION_INTERVAL);
        startService(serviceIntent);
    }

    private void sendNoGpsThresholdServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_GPS_THRESHOLD);
        startService(serviceIntent);
    }

    /**
     * Sent on every real service toggle edit, before the start or stop intent.
     */
    private void sendServiceStatusServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_SERVICE_STATUS);
        startService(serviceIntent);
    }

    private void sendLoggingStatusServerCommand() {
        Intent serviceIntent = new Intent(SettingsActivity.this, MonitorService.class);
        serviceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_LOGGING_STATUS);
        startService(serviceIntent);
    }

    /**
     * Runs the login off the main thread. onPreExecute locks the button, doInBackground returns
     * null for an unreachable server, and onPostExecute unlocks the screen or shows an error.
     */
    private class AuthenticateAsynch extends AsyncTask<String, Void, ServerComRegisterDeviceResult> {

        @Override
        protected void onPreExecute() {
            String processing = getResources().getString(R.string.btn_processing);

            // The button is disabled for the whole request, so repeated taps cannot start
            // overlapping logins. onPostExecute re-enables it.
            passwordButton.setEnabled(false);
            passwordButton.setText(processing);
            super.onPreExecute();
        }

        /* Registers the device with the given credentials; returns null when the server can't be reached */
        @Override
        protected ServerComRegisterDeviceResult doInBackground(String... params) {
            ServerComRegisterDeviceResult result = null;

            try {
                // Runs on a pool thread and reads mServerCom as it is at this moment. A server
                // type change during the request does not affect this call.
                result = mServerCom.registerDevice(
                        getApplicationContext(), params[0], params[1]);

                //------------------------------- Logging
                Utils.writeLogFile(getApplicationContext(), String.format(
                        "Login Attempt.\nServer Connection Attempted: %s\nServer in Settings: %s\nServer type: %s\nUser: %s\nUsing admin password? %s\nResults: %s",
                        result.getServer(), result.getSettingsServer(), (mServerCom instanceof IntellitrackServerCom) ? "IntelliTrack" : "TrackerPal", params[0], "No", (result.isAuthenticated() ? "Success" : "Failure: " + result.getErrorCode())));

                // A broken connection is logged first with its server and error code, then turned
                // into null, so onPostExecute shows the server-not-found dialog rather than the
                // wrong-password one.
                if (result.isBrokenConnection()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.v("Settings Activity", "Server not found!!!");
                //------------------------------- Logging
                Utils.writeLogFile(getApplicationContext(), String.format(
                        "Login Attempt.\nServer Connection Attempted: %s\nServer in Settings: %s\nServer type: %s\nUser: %s\nUsing admin password? %s\nResults: %s",
                        "Failed to read server from settings", "Failed to read server from settings", (mServerCom instanceof IntellitrackServerCom) ? "IntelliTrack" : "TrackerPal", params[0], "No", "Failure: Broken connection"));
                // An IOException gets the same null result as a broken connection. The log line
                // says the server could not be read from settings.
                return null;
            }

            return result;
        }


        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final ServerComRegisterDeviceResult result) {
            // The screen was recreated or closed while the login ran, and has no window left
            if (isDestroyed()) {
                return;
            }
            // when done with all the background processes
            passwordButton.setEnabled(true);
            passwordButton.setText(getResources().getString(R.string.btn_login));

            // null stands for "server unreachable" here, not "bad credentials", and both the
            // username and password fields keep their text.
            if (result == null) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getResources().getString(R.string.server_not_found_title))
                        .setMessage(getResources().getString(R.string.server_not_found))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }

            // Unlike the admin path, every entry is enabled, including the victim and offender
            // names when present.
            if (result.isAuthenticated()) {
                /** Make the options available */
                gatewayIpPref.setEnabled(true);
                serverTypePref.setEnabled(true);
                gatewayPortPref.setEnabled(true);
                panicPhonePref.setEnabled(true);
                noGPSPref.setEnabled(true);
                dispatchPhonePref.setEnabled(true);
                intervalPref.setEnabled(true);
                servicePref.setEnabled(true);
                shareLogsPref.setEnabled(true);
                logPref.setEnabled(true);
                secondaryPhoneTogglePref.setEnabled(true);
                secondaryPanicPhonePref.setEnabled(true);
                secondaryDispatchPhonePref.setEnabled(true);
                mapMenu.setEnabled(true);
                autoStartPref.setEnabled(true);
                if (victimNamePref != null) {
                    victimNamePref.setEnabled(true);
                }
                if (offenderNamePref != null) {
                    offenderNamePref.setEnabled(true);
                }

                String notification = getResources().getString(R.string.correct_password);
                // Update the address in settings if the user entered http and the server answered on https
                boolean intellitrackSecurityUpgrade = false;
                String verifiedAddress = result.getServer();
                if (verifiedAddress.startsWith("https:")) {
                    if (result.getSettingsServer().startsWith("http:")) {
                        intellitrackSecurityUpgrade = true;
                    }
                }
                // While the activity is resumed, this write reaches updatePreferenceSummary. The
                // new address is checked again there, and the service is told to refresh the
                // gateway.
                if (intellitrackSecurityUpgrade) {
                    notification = getResources().getString(R.string.msg_server_scheme_changed_for_secure_connection);
                    /// Update settings
                    sharedPreferences.edit().putString(KEY_PREF_GATEWAY_IP, verifiedAddress).apply();
                    ((EditTextPreference) gatewayIpPref).setText(verifiedAddress);
                }


                // The toast shows either the plain success text or the scheme-changed text chosen
                // above, never both.
                Toast.makeText(SettingsActivity.this, notification, Toast.LENGTH_LONG).show();
                /** let the boolean remember this for now */
                enabled = true;

                passwordEditText.setText("");
                usernameEditText.setText("");

                // The login row is hidden until the activity is recreated. Recreation also
                // disables every entry again in onCreate.
                loginLinearLayout.setVisibility(View.GONE);
            } else {
                // The message names the server type that rejected the login, taken from the
                // current mServerCom.
                String message = "";
                if (mServerCom instanceof TrackerPalServerCom)
                    message = getResources().getString(R.string.wrong_password_trackerpal);
                else
                    message = getResources().getString(R.string.wrong_password_intellitrack);

                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getResources().getString(R.string.wrong_password_title))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                // Only the password is cleared, so the user can retry without typing the username
                // again.
                passwordEditText.setText("");
            }
            // Calls the base onPostExecute after the UI has been updated.
            super.onPostExecute(result);
        }
    }
}
