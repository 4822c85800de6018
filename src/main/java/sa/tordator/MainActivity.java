/*
 * Drives the main screen of a panic-alarm client: buttons that tell MonitorService to pulse a
 * panic alarm and then dial a configured number, or only dial a dispatch number, plus menu entries
 * for settings, help and a trace map. Each button click first stores its button id and its pending
 * call and service intents in fields, then hands the action to the PermissionsManager as a
 * Runnable. If a permission dialog interrupts, onRequestPermissionsResult replays the click from
 * the stored id. The pending fields survive recreation through onSaveInstanceState and
 * restoreState, and onResume may later send a still-pending service intent once GPS is on.
 * onCreate also seeds or refreshes stored preferences, starts the background service when its
 * toggle is on, and launches a thread that keeps the battery bar current.
 */
package sa.tordator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;
import java.util.Calendar;

import sa.tordator.services.MonitorService;
import sa.tordator.utils.Constants;
import sa.tordator.utils.DefaultPermissionsManager;
import sa.tordator.utils.PermissionsManager;
import sa.tordator.utils.Utils;

import static sa.tordator.SettingsActivity.KEY_PREF_APP_BUILD_CODE;
import static sa.tordator.SettingsActivity.KEY_PREF_DISPATCH_PHONE;
import static sa.tordator.SettingsActivity.KEY_PREF_GATEWAY_IP;
import static sa.tordator.SettingsActivity.KEY_PREF_GATEWAY_PORT;
import static sa.tordator.SettingsActivity.KEY_PREF_MAP_MENU;
import static sa.tordator.SettingsActivity.KEY_PREF_OS_VERSION_CODE;
import static sa.tordator.SettingsActivity.KEY_PREF_PANIC_PHONE;
import static sa.tordator.SettingsActivity.KEY_PREF_SECONDARY_DISPATCH_PHONE;
import static sa.tordator.SettingsActivity.KEY_PREF_SECONDARY_PANIC_PHONE;
import static sa.tordator.SettingsActivity.KEY_PREF_SECONDARY_PHONE_TOGGLE;
import static sa.tordator.SettingsActivity.KEY_PREF_SERVER_TYPE;
import static sa.tordator.SettingsActivity.KEY_PREF_SERVICE;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	/**
	 * Bundle keys for the three pending-operation fields; onSaveInstanceState and restoreState
	 * must use the same keys or the pending click is lost on recreation.
	 */
	private static final String DELAYED_BUTTON_ID = "delayedButtonId";
	private static final String DELAYED_CALL_INTENT = "delayedCallIntent";
	private static final String DELAYED_SERVICE_INTENT = "delayedServiceIntent";

	/**
	 * Every permission-dependent action is wrapped in a Runnable and passed here, to run at once
	 * when the permission is held or later through handleRequestPermissionsResult.
	 */
	private PermissionsManager mPermissionsManager = new DefaultPermissionsManager();

	// Valid only when delayed operation is going on. This indicates the id of button for which operation is delayed.
	private long delayedButtonId;
	// Stores the delayed call operation
	private Intent delayedCallIntent;

	// Stores the delayed service command
	private Intent delayedServiceIntent;

	/**
	 * Kept from onCreateOptionsMenu so onResume can rebuild the items; it stays null until the
	 * menu is first created, which onResume checks.
	 */
	private Menu mainMenu;

	private TextView txtLocationPolicy, txtCopyright;
	private Button imgPanic, imgPanicTwo, imgDispatch, imgDispatchTwo;
	private ImageView imgLogo, imgSettings;
	/**
	 * Row holding the second panic and dispatch buttons, shown or hidden by the secondary phone
	 * toggle in onResume.
	 */
	private TableRow TableRow02;
	private ProgressBar batteryProgress;
	private SharedPreferences settings;
	/**
	 * onCreate sets isFirstRun, and isReturningFromSettings is set when the user leaves for
	 * location settings; onResume only sends a pending service intent while one of them is true,
	 * then clears both.
	 */
	private boolean isReturningFromSettings = false, isFirstRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "In oCreate");

		// Restored before anything else, so that a permission result arriving after recreation can
		// still replay the click whose id was saved.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		setContentView(R.layout.activity_main);

		// settings must be assigned before updatePreferences, which reads and writes it, and
		// before any listener or onResume uses it.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		updatePreferences();

		imgPanic = findViewById(R.id.imgPanic);
		imgPanicTwo = findViewById(R.id.imgPanicTwo);
		imgDispatch = findViewById(R.id.imgDispatch);
		imgDispatchTwo = findViewById(R.id.imgDispatchTwo);
		imgLogo = findViewById(R.id.imgLogo);
		imgSettings = findViewById(R.id.imgSettings);
		batteryProgress = findViewById(R.id.batteryProgress);
		txtLocationPolicy = findViewById(R.id.txtLocationPolicy);
		txtCopyright = findViewById(R.id.txtCopyright);
		TableRow02 = findViewById(R.id.TableRow02);

		// Started after batteryProgress is looked up; the loop's UI update skips the bar while it
		// is null.
		runCheckSignalAsync();
		Utils.createLogFile(this);

		imgPanic.setOnClickListener(panicOnClickListener);
		imgDispatch.setOnClickListener(dispatchOnClickListener);
		imgLogo.setOnClickListener(setupOnClickListener);
		imgSettings.setOnClickListener(settingsOnClickListener);
		initNotificationChannels();

		// Lets the first onResume send a pending service intent without the user having come back
		// from location settings.
		isFirstRun = true;
		// The service only starts once location and phone-state permissions are held and
		// KEY_PREF_SERVICE (default from a boolean resource) is true; when a request dialog is
		// needed instead, the start is retried from onRequestPermissionsResult.
		mPermissionsManager.ensureLocationAndPhoneStatePermissions(this, new Runnable() {
			@Override
			public void run() {
				// Start service
				if (settings != null && settings.getBoolean(KEY_PREF_SERVICE, getResources().getBoolean(R.bool.service_running_toggle_default_value))) {
					Log.v(TAG, "Starting Service");
					Intent startServiceIntent = new Intent(MainActivity.this, MonitorService.class);
					startServiceIntent.setAction(MonitorService.ACTION_START_SERVICE);
					ContextCompat.startForegroundService(MainActivity.this, startServiceIntent);
				}
			}
		});

		initLocationPolicyAndCopyright();
	}

	OnClickListener panicOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Recorded so onRequestPermissionsResult can replay this same click after a permission
			// dialog.
			delayedButtonId = view.getId();

			// Create send panic alarm message event
			delayedServiceIntent = new Intent(MainActivity.this, MonitorService.class);
			// Both intents are built before any permission check and kept in fields, so they
			// outlive a permission dialog or a recreation of the activity.
			delayedServiceIntent.setAction(MonitorService.ACTION_PULSE_PANIC_ALARM);
			delayedServiceIntent.putExtra(Constants.EVENT_ID, Constants.PANIC_EVENT_ID);

			// Call the panic number
			String panicNumber = settings.getString(KEY_PREF_PANIC_PHONE, getString(R.string.panic_phone_summ));
			Log.v("Main Activity", "In Panic:" + panicNumber);
			// ACTION_CALL dials directly and needs CALL_PHONE; when the preference is unset the
			// number falls back to a string resource, giving for example "tel:" followed by that
			// value.
			delayedCallIntent = new Intent(Intent.ACTION_CALL);
			delayedCallIntent.setData(Uri.parse("tel:" + panicNumber));
			delayedCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Nested checks: CALL_PHONE first, then location and phone state; only when both pass
			// is the alarm sent to the service and the call started, in that order, so the alarm
			// goes out before dialing.
			mPermissionsManager.ensureCallPhonePermission(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					mPermissionsManager.ensureLocationAndPhoneStatePermissions(MainActivity.this, new Runnable() {
						@Override
						public void run() {
							ContextCompat.startForegroundService(MainActivity.this, delayedServiceIntent);
							// Cleared once sent so the pending-intent path in onResume cannot send
							// the same alarm a second time.
							delayedServiceIntent = null;

							try {
								startActivity(delayedCallIntent);
							} catch (ActivityNotFoundException ex) {
								// A failed call is only logged; by this point the alarm has
								// already been sent.
								Log.e(TAG, "Call failed", ex);
							}
							delayedCallIntent = null;

						}
					});
				}
			});
		}
	};

	// Action to be performed during panic two button click event
	OnClickListener panicTwoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Same flow as the first panic button, but with the secondary alarm action and the
			// secondary panic number; this listener is attached in onResume only while the
			// secondary phone toggle is on.
			delayedButtonId = view.getId();

			// Create send panic two alarm message event
			delayedServiceIntent = new Intent(MainActivity.this, MonitorService.class);
			delayedServiceIntent.setAction(MonitorService.ACTION_PULSE_SECONDARY_PANIC_ALARM);
			delayedServiceIntent.putExtra(Constants.EVENT_ID, Constants.PANIC_EVENT_ID);

			// Call the panic two number
			String panicTwoNumber = settings.getString(KEY_PREF_SECONDARY_PANIC_PHONE, getString(R.string.secondary_panic_phone_summ));
			Log.v("Main Activity", "In Panic Two:" + panicTwoNumber);
			delayedCallIntent = new Intent(Intent.ACTION_CALL);
			delayedCallIntent.setData(Uri.parse("tel:" + panicTwoNumber));
			delayedCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mPermissionsManager.ensureCallPhonePermission(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					mPermissionsManager.ensureLocationAndPhoneStatePermissions(MainActivity.this, new Runnable() {
						@Override
						public void run() {
							ContextCompat.startForegroundService(MainActivity.this, delayedServiceIntent);
							delayedServiceIntent = null;

							try {
								startActivity(delayedCallIntent);
							} catch (ActivityNotFoundException ex) {
								Log.e(TAG, "Call failed", ex);
							}
							delayedCallIntent = null;

						}
					});
				}
			});
		}
	};

	OnClickListener dispatchOnClickListener = new OnClickListener() {
		public void onClick(final View view) {
			// Dispatch only dials: it sends nothing to the service and needs only CALL_PHONE, so
			// delayedServiceIntent is left untouched.
			delayedButtonId = view.getId();
			String dispatchNumber = settings.getString(KEY_PREF_DISPATCH_PHONE, getString(R.string.dispatch_phone_summ));
			Log.v("Main Activity", "In Dispatch:" + dispatchNumber);
			delayedCallIntent = new Intent(Intent.ACTION_CALL);
			delayedCallIntent.setData(Uri.parse("tel:" + dispatchNumber));

			mPermissionsManager.ensureCallPhonePermission(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					try {
						startActivity(delayedCallIntent);
					} catch (ActivityNotFoundException ex) {
						Log.e(TAG, "Call failed", ex);
					}
					delayedCallIntent = null;
				}
			});
		}
	};

	// Action to be performed during dispatch two button click event
	OnClickListener dispatchTwoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Mirrors the first dispatch button using the secondary dispatch number, and like
			// panic two it only has a listener while the secondary row is shown.
			delayedButtonId = view.getId();
			// Call the dispatch Two number
			String dispatchTwoNumber = settings.getString(KEY_PREF_SECONDARY_DISPATCH_PHONE, getString(R.string.secondary_dispatch_phone_summ));
			Log.v("Main Activity", "In Dispatch Two:" + dispatchTwoNumber);
			delayedCallIntent = new Intent(Intent.ACTION_CALL);
			delayedCallIntent.setData(Uri.parse("tel:" + dispatchTwoNumber));

			mPermissionsManager.ensureCallPhonePermission(MainActivity.this, new Runnable() {
				@Override
				public void run() {
					try {
						startActivity(delayedCallIntent);
					} catch (ActivityNotFoundException ex) {
						Log.e(TAG, "Call failed", ex);
					}
					delayedCallIntent = null;

				}
			});
		}
	};

	// Action to be performed during settings image button click event
	OnClickListener settingsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Open Settings
			Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(settingsIntent);
		}
	};

	// Action to be performed during setup click event
	OnClickListener setupOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// SetupActivity
			Intent setupActivity = new Intent(MainActivity.this, SetupActivity_Old.class);
			startActivity(setupActivity);
		}
	};



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu");
		mainMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, mainMenu);

		// The map item is shown and enabled only when the map menu preference is true; the default
		// is parsed from a string resource with Boolean.valueOf, so any text other than "true"
		// (ignoring case) counts as false.
		mainMenu.findItem(R.id.menu_map).setVisible(settings.getBoolean(KEY_PREF_MAP_MENU, Boolean.valueOf(getString(R.string.map_menu_default_value))));
		mainMenu.findItem(R.id.menu_map).setEnabled(settings.getBoolean(KEY_PREF_MAP_MENU, Boolean.valueOf(getString(R.string.map_menu_default_value))));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
			case R.id.menu_help:
				Intent helpIntent = new Intent(this, HelpActivity.class);
				helpIntent.putExtra(Constants.HELP_TYPE, Constants.HOME_HELP);
				startActivity(helpIntent);
				return true;
			case R.id.menu_map:
				Intent mapIntent = new Intent(this, TraceMapActivity.class);
				startActivity(mapIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Three Runnables are handed over: the first replays the stored click, the second follows
		// the startup-permissions toast and the third the background-location toast, the last two
		// both gated on KEY_PREF_SERVICE.
		mPermissionsManager.handleRequestPermissionsResult(MainActivity.this, requestCode, permissions, grantResults, new Runnable() {
			@Override
			public void run() {
				// Re-clicking the stored button starts its action over, rebuilding both intents
				// from current preferences; if the stored id matches no button, nothing happens.
				if (delayedButtonId == imgPanic.getId()) {
					imgPanic.performClick();
				} else if (delayedButtonId == imgPanicTwo.getId()) {
					imgPanicTwo.performClick();
				} else if (delayedButtonId == imgDispatch.getId()) {
					imgDispatch.performClick();
				} else if (delayedButtonId == imgDispatchTwo.getId()) {
					imgDispatchTwo.performClick();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, R.string.msg_startup_permissions_granted, Toast.LENGTH_SHORT).show();

				// Start service
				mPermissionsManager.ensureLocationAndPhoneStatePermissions(MainActivity.this, new Runnable() {
					@Override
					public void run() {
						// Start service
						if (settings != null && settings.getBoolean(KEY_PREF_SERVICE, getResources().getBoolean(R.bool.service_running_toggle_default_value))) {
							Log.v(TAG, "Starting Service");
							Intent startServiceIntent = new Intent(MainActivity.this, MonitorService.class);
							startServiceIntent.setAction(MonitorService.ACTION_START_SERVICE);
							ContextCompat.startForegroundService(MainActivity.this, startServiceIntent);
						}
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, R.string.msg_background_location_permission_granted, Toast.LENGTH_SHORT).show();

				// Start service
				if (settings != null && settings.getBoolean(KEY_PREF_SERVICE, getResources().getBoolean(R.bool.service_running_toggle_default_value))) {
					Log.v(TAG, "Starting Service");
					Intent startServiceIntent = new Intent(MainActivity.this, MonitorService.class);
					startServiceIntent.setAction(MonitorService.ACTION_START_SERVICE);
					ContextCompat.startForegroundService(MainActivity.this, startServiceIntent);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the pending operation so a click still waiting on a permission dialog can be
		// completed or replayed after recreation.
		outState.putLong(DELAYED_BUTTON_ID, delayedButtonId);
		outState.putParcelable(DELAYED_CALL_INTENT, delayedCallIntent);
		outState.putParcelable(DELAYED_SERVICE_INTENT, delayedServiceIntent);
	}

	/**
	 * Returns true when the GPS provider is on; otherwise shows the enable-GPS dialog and returns
	 * false, which makes onResume keep the pending service intent.
	 */
	private boolean enableGPSIfPossible() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			buildAlertMessageNoGps();
			return false;
		}
		return true;
	}

	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.enable_gps)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {

				// Set before leaving so the onResume that follows the return from location
				// settings may send the pending service intent.
				isReturningFromSettings = true;
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			// No only dismisses; the pending intent stays, so the dialog appears again on the next
			// resume while an intent is pending and the service toggle is on.
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void initNotificationChannels() {
		// Notification channels exist only from Android O; creating a channel whose id already
		// exists does not duplicate it, so repeating this on every onCreate is harmless.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannels(Arrays.asList(
					new NotificationChannel(
						Constants.CHANNEL_SERVICES_ID,                                      // id
						getString(R.string.label_channel_services),                                    // name
						NotificationManager.IMPORTANCE_DEFAULT                                        // importance
					)
				));
			}
		}
	}

	@Override
	protected void onPause() {
		// Invalidating here makes the system rebuild the options menu, which together with the
		// rebuild in onResume picks up a map-menu preference changed in SettingsActivity.
		invalidateOptionsMenu();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// mainMenu is null until onCreateOptionsMenu first runs, so the earliest resume skips the
		// rebuild.
		if (mainMenu != null) {
			Log.v("Main Activity", "onResume");
			// Clear menu items
			mainMenu.clear();
			// Inflate again
			getMenuInflater().inflate(R.menu.activity_main, mainMenu);
			mainMenu.findItem(R.id.menu_map).setVisible(settings.getBoolean(KEY_PREF_MAP_MENU, Boolean.valueOf(getString(R.string.map_menu_default_value))));
			mainMenu.findItem(R.id.menu_map).setEnabled(settings.getBoolean(KEY_PREF_MAP_MENU, Boolean.valueOf(getString(R.string.map_menu_default_value))));
		}

		// Switch toggle for secondary phone
		if (!settings.getBoolean(KEY_PREF_SECONDARY_PHONE_TOGGLE, Boolean.valueOf(getString(R.string.secondary_phone_toggle_default_value)))) {
			TableRow02.setVisibility(View.GONE);

		} else {
			TableRow02.setVisibility(View.VISIBLE);
			imgPanicTwo.setOnClickListener(panicTwoOnClickListener);
			imgDispatchTwo.setOnClickListener(dispatchTwoOnClickListener);
		}

		// Check if Google play service is available on device or not
		checkPlayServices();

		// Short-circuit order matters: the GPS check, which may show a dialog, only runs when a
		// service intent is pending and the service preference is on. For example, a panic click
		// that stopped at a permission check still has its service intent set here.
		if (delayedServiceIntent != null
			&& settings.getBoolean(KEY_PREF_SERVICE, getResources().getBoolean(R.bool.service_running_toggle_default_value))
			&& enableGPSIfPossible()
			&& (isFirstRun || isReturningFromSettings)) {
			// From Android M on, the pending alarm is only sent once CALL_PHONE is granted;
			// otherwise it stays pending while the flags below are still cleared, so it waits for
			// another return from location settings.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				// Check if CALL_PHONE permission is granted
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					ContextCompat.startForegroundService(this, delayedServiceIntent);
					delayedServiceIntent = null;
				}
			}
			else{
				ContextCompat.startForegroundService(this, delayedServiceIntent);
				delayedServiceIntent = null;
			}

			// Both flags are cleared even when the intent stayed pending for lack of CALL_PHONE.
			isReturningFromSettings = false;
			isFirstRun = false;
		}

		super.onResume();
	}

	public float getBatteryLevel() {
		// Passing a null receiver for the sticky battery broadcast returns its last value without
		// registering anything.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Return default battery level
		if (level == -1 || scale == -1) {
			// When either extra is missing the bar shows 50 rather than an error.
			return 50f;
		}

		// Scales to a percentage: level 37 with scale 100 gives 37.0, level 3 with scale 4 gives
		// 75.0; the caller truncates to int.
		return ((float) level / (float) scale) * 100.0f;
	}

	// Runs a background loop that refreshes the battery indicator every 2 seconds until the activity finishes or is destroyed
	public void runCheckSignalAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {

					// Checked once per pass; a recreated activity is destroyed without finishing.
					if (isFinishing() || isDestroyed()) {
						break;
					}

					// The ProgressBar may only be touched on the UI thread, so each pass posts its
					// update there.
					runOnUiThread(new Runnable() {
						public void run() {
							// Update battery indicator
                            if (batteryProgress != null) {
                                float batteryLevel = getBatteryLevel();
                                batteryProgress.setProgress((int) batteryLevel);
                            }
						}
					});

					// Sleep for 2 secs
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// An interrupt only prints the trace and the loop carries on.
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns false for any status other than SUCCESS; a user-recoverable status shows the Play
	 * Services error dialog with request code 9000, any other shows a toast and finishes the
	 * activity.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Write service status to log file
		Utils.writeLogFile(this, "Google Service Status: " + status);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				GooglePlayServicesUtil.getErrorDialog(status, this, Constants.RC_REQUEST_PLAY_SERVICES_RESOLUTION).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	private void initLocationPolicyAndCopyright() {
		String appName = getString(R.string.app_name);
		String locationPolicyText = getString(R.string.template_location_policy, appName);
		SpannableStringBuilder locationPolicyBuilder = new SpannableStringBuilder(locationPolicyText);
		// Italicises the first appName.length() characters, which matches the app name only when
		// the template places it at the very start.
		locationPolicyBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what makes spans in this text respond to taps.
		txtLocationPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		txtLocationPolicy.setText(locationPolicyBuilder);

		String patentsLinkText = getString(R.string.patents_link);
		String termsOfServiceLinkText = getString(R.string.terms_of_service_link);
		String privacyPolicyLinkText = getString(R.string.privacy_policy_link);
		// The template is filled with the current calendar year and the three link texts, in that
		// argument order.
		String copyrightText = getString(R.string.template_copyright, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), patentsLinkText, termsOfServiceLinkText, privacyPolicyLinkText);
		SpannableStringBuilder copyrightBuilder = new SpannableStringBuilder(copyrightText);
		// Each link span covers the first occurrence of its link text in the formatted string,
		// located with indexOf.
		copyrightBuilder.setSpan(new URLSpan("https://www.vendor.example/patents"), copyrightText.indexOf(patentsLinkText), copyrightText.indexOf(patentsLinkText) + patentsLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		copyrightBuilder.setSpan(new URLSpan("https://vendor.example/terms-of-service"), copyrightText.indexOf(termsOfServiceLinkText), copyrightText.indexOf(termsOfServiceLinkText) + termsOfServiceLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		copyrightBuilder.setSpan(new URLSpan("https://vendor.example/privacy-policy"), copyrightText.indexOf(privacyPolicyLinkText), copyrightText.indexOf(privacyPolicyLinkText) + privacyPolicyLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the URLSpans would render but not open on tap.
		txtCopyright.setMovementMethod(LinkMovementMethod.getInstance());
		txtCopyright.setText(copyrightBuilder);
	}

	private void updatePreferences() {
		// A stored build code of 0 means none was ever saved, which is treated as a first run.
		int savedAppBuildCode = settings.getInt(KEY_PREF_APP_BUILD_CODE, 0);
		int savedOSVersionCode = settings.getInt(KEY_PREF_OS_VERSION_CODE, 0);
		int currentOSVersionCode = Build.VERSION.SDK_INT;

		if (savedAppBuildCode == 0) {
			// First run: initialize default gateway, server type and dispatch phone
			settings.edit().putString(KEY_PREF_GATEWAY_IP, getString(R.string.gateway_ip_summ)).apply();
			settings.edit().putString(KEY_PREF_GATEWAY_PORT, getString(R.string.gateway_port_summ)).apply();
			settings.edit().putString(KEY_PREF_SERVER_TYPE, "intellitrack").apply();
			settings.edit().putString(KEY_PREF_DISPATCH_PHONE, "").apply();
		}

		// Send app version update to server
		if (savedAppBuildCode != 118 || savedOSVersionCode != currentOSVersionCode) {
			sendAppVersionOrOSVersionChangeServerCommand();
		}

		// Written after the comparison so the next launch only resends when the build code or OS
		// level really changes.
		settings.edit()
			.putInt(KEY_PREF_APP_BUILD_CODE, 118)
			.putInt(KEY_PREF_OS_VERSION_CODE, currentOSVersionCode)
			.apply();
	}

	private void restoreState(final Bundle state) {
		// Missing keys read back as 0 and null, which equals the state of a click never made.
		if (state != null) {
			delayedButtonId = state.getLong(DELAYED_BUTTON_ID);
			delayedCallIntent = state.getParcelable(DELAYED_CALL_INTENT);
			delayedServiceIntent = state.getParcelable(DELAYED_SERVICE_INTENT);
		}
	}

	/**
	 * Sends MonitorService a refresh action for the app or OS version change, started as a
	 * foreground service like every other service command here.
	 */
	private void sendAppVersionOrOSVersionChangeServerCommand() {
		Intent startServiceIntent = new Intent(this, MonitorService.class);
		startServiceIntent.setAction(MonitorService.ACTION_PULSE_REFRESH_APP_VERSION_OR_OS_VERSION);
		ContextCompat.startForegroundService(this, startServiceIntent);

	}
}
