package sa.tordator.servercom;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import sa.tordator.SettingsActivity;

/**
 * IntellitrackServerCom class
 * The gateway address is the server's whole URL. A registration at an http: address first tries
 * the same address with https:, and keeps it when it answers.
 */
public class IntellitrackServerCom extends HttpServerCom {

    @Override
    protected String getServerAddress(SharedPreferences prefs) throws IOException {
        String address = prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, "");
        new URL(address);
        return address;
    }

    @Override
    protected List<String> getRegistrationAddresses(String serverAddress) {
        if (serverAddress.startsWith("http:")) {
            return Arrays.asList("https:" + serverAddress.substring("http:".length()), serverAddress);
        }
        return super.getRegistrationAddresses(serverAddress);
    }
}
