/*
 * Hands the worker's bundle to the server chosen from the stored server type as device properties.
 * It records the outcome as a boolean preference and returns the same value.
 */
package sa.tordator.scheduling.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;

import sa.tordator.servercom.HttpServerCom;
import sa.tordator.services.QuickstartPreferences;
import sa.tordator.utils.Utils;

/**
 * Sends the token with saveVictimDeviceProperties on the server that the server type picks, and
 * stores the outcome under QuickstartPreferences.SENT_TOKEN_TO_SERVER.
 */
public class DefaultRegistrationIdWorker implements RegistrationIdWorker {

    @Override
    public boolean doWork(Context context, Bundle data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sent;
        try {
            sent = HttpServerCom.forServerType(context).saveVictimDeviceProperties(context, data);
        } catch (IOException e) {
            Utils.writeLogFile(context, "FCM token not sent: " + e);
            sent = false;
        }
        // The flag is overwritten on every run, so a later success clears an earlier failure.
        prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        return sent;
    }
}
