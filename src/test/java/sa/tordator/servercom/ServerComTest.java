/*
 * Checks two server classes against the default shared preferences. It covers how
 * TrackerPalServerCom.getServerAddress inserts a port between host and path, and that both
 * registerDevice implementations throw IOException when the stored gateway address can't be used.
 */
package sa.tordator.servercom;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import sa.tordator.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ServerComTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void trackerPalReachesTheGatewayAtThePortSettingOrHttpPort() throws IOException {
        TrackerPalServerCom trackerPal = new TrackerPalServerCom();
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "http://tracking.example.com/api").apply();
        // With no port setting, port 80 is inserted before /api.
        assertEquals("http://tracking.example.com:80/api", trackerPal.getServerAddress(prefs));
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_PORT, "8443").apply();
        assertEquals("http://tracking.example.com:8443/api", trackerPal.getServerAddress(prefs));
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_PORT, "port").apply();
        // A non-numeric port setting falls back to TrackerPalServerCom.HTTP_PORT rather than
        // failing.
        assertEquals("http://tracking.example.com:" + TrackerPalServerCom.HTTP_PORT + "/api", trackerPal.getServerAddress(prefs));
    }

    @Test
    public void unreadableAddressIsLeftToTheCaller() {
        prefs.edit().putString(SettingsActivity.KEY_PREF_GATEWAY_IP, "none").apply();
        // The exception reaches the caller from each implementation instead of being caught
        // inside.
        assertThrows(IOException.class, () -> new IntellitrackServerCom().registerDevice(app, "alice", "secret"));
        assertThrows(IOException.class, () -> new TrackerPalServerCom().registerDevice(app, "alice", "secret"));
    }
}
