/*
 * Any broadcast delivered here starts MonitorService in the foreground with the start action. It
 * does so only when the auto-start preference is true and the service preference is true, or is
 * unset while the resource default is true.
 */
package sa.tordator.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import sa.tordator.R;
import sa.tordator.SettingsActivity;

/**
 * Starts tracking when the phone has started, while both auto_start and service_running are on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(SettingsActivity.KEY_PREF_AUTO_START, false)
                && prefs.getBoolean(SettingsActivity.KEY_PREF_SERVICE, context.getResources().getBoolean(R.bool.service_running_toggle_default_value))) {
            Intent serviceIntent = new Intent(context, MonitorService.class);
            serviceIntent.setAction(MonitorService.ACTION_START_SERVICE);
            // startForegroundService requires the service to call startForeground promptly, which
            // MonitorService does first in onStartCommand.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
