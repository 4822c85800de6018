package sa.tordator.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import sa.tordator.MainActivity;
import sa.tordator.R;
import sa.tordator.SettingsActivity;

/**
 * Utils class
 * Log files, the device app id, network state, notifications and preferences
 */
public class Utils {

    private static final String LOG_FOLDER = "logs";

    /**
     * Folder of the log files, inside the app's files directory; the FileProvider shares it.
     */
    public static File getLogFilesDirectory(Context context) {
        return new File(context.getFilesDir(), LOG_FOLDER);
    }

    /**
     * Makes sure today's log file exists; there is one file a day, named by its date.
     */
    public static File createLogFile(Context context) {
        File logFile = new File(getLogFilesDirectory(context),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt");
        try {
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }

    /**
     * Appends a time-stamped line to today's log file, only while logging is on.
     */
    public static synchronized void writeLogFile(Context context, String text) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.KEY_PREF_LOG, false)) {
            return;
        }
        try (FileWriter writer = new FileWriter(createLogFile(context), true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This install's id: a random UUID made once and kept in the preferences.
     */
    public static synchronized String getDeviceAppId(Context context) {
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.DEVICE_APP_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setPreference(context, Constants.DEVICE_APP_ID, id);
        }
        return id;
    }

    public static boolean validateAddress(String address) {
        return Patterns.WEB_URL.matcher(address).matches();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Posts a notification on the services channel that opens the main screen when tapped.
     */
    public static void sendNotification(String title, String body, int id, Context context, boolean autoCancel) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_SERVICES_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(autoCancel)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    public static void setPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
