/*
 * Checks two Utils helpers. writeLogFile should write a line only while KEY_PREF_LOG is true.
 * getDeviceAppId should return the same id on repeated calls and keep it in preferences under
 * Constants.DEVICE_APP_ID.
 */
package sa.tordator.utils;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import sa.tordator.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logLinesAreWrittenOnlyWhileLoggingIsOn() throws Exception {
        Utils.writeLogFile(app, "while off");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.KEY_PREF_LOG, true).apply();
        Utils.writeLogFile(app, "while on");

        // Exactly one file is expected, so the write made while logging was off created no file of
        // its own.
        File[] files = Utils.getLogFilesDirectory(app).listFiles();
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(log.contains("while on"));
        assertFalse(log.contains("while off"));
    }

    @Test
    public void deviceAppIdStaysTheSame() {
        // The first call is expected to make and store the id, and the second to read the same
        // value back.
        String id = Utils.getDeviceAppId(app);
        assertEquals(id, Utils.getDeviceAppId(app));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString(Constants.DEVICE_APP_ID, null));
    }
}
