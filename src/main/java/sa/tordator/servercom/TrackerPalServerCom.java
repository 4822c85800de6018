/*
 * Rebuilds the stored gateway URL, keeping its protocol, host and path but taking the port from
 * the port setting.
 */
package sa.tordator.servercom;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;

import sa.tordator.SettingsActivity;

/**
 * TrackerPalServerCom class
 * Reaches the gateway address at the port setting, HTTP_PORT where that isn't a number.
 */
public class TrackerPalServerCom extends HttpServerCom {

    public static final int HTTP_PORT = 80;

    @Override
    protected String getServerAddress(SharedPreferences prefs) throws IOException {
        // A gateway that is not a valid URL throws MalformedURLException here, before the port is
        // read.
        URL gateway = new URL(prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, ""));
        int port;
        try {
            port = Integer.parseInt(prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_PORT, ""));
        } catch (NumberFormatException e) {
            port = HTTP_PORT;
        }
        return new URL(gateway.getProtocol(), gateway.getHost(), port, gateway.getFile()).toString();
    }
}
