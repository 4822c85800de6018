/*
 * post builds every request. The form body starts with device= and the app id, then adds the given
 * values in insertion order, and is sent to the base address plus the kind. The ServerCom methods
 * only choose the kind and the values, and they read the status code: 200 is the only success.
 * forServerType picks the subclass, which supplies the address. registerDevice is the one method
 * that walks a list of addresses, trying each until one answers.
 */
package sa.tordator.servercom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sa.tordator.SettingsActivity;
import sa.tordator.utils.Constants;
import sa.tordator.utils.Utils;

/**
 * What IntellitrackServerCom and TrackerPalServerCom share: each request is a form POST to
 * the server address followed by its kind (register, properties, report, connect, disconnect),
 * naming the device by its app id. The two differ only in how they make the server address.
 */
public abstract class HttpServerCom implements ServerCom {

    /**
     * Applied to both connecting and reading, so a silent server fails a request after about 15 s
     * at either stage, surfacing as an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The ServerCom of the stored server type, picked as SettingsActivity.updateServerCom picks it.
     */
    public static ServerCom forServerType(Context context) {
        // A missing setting falls back to Intellitrack. The comparison ignores case, and any value
        // other than the TrackerPal one also gives Intellitrack.
        String serverType = prefs(context).getString(SettingsActivity.KEY_PREF_SERVER_TYPE, SettingsActivity.VALUE_PREF_SERVER_TYPE_INTELLITRACK);
        if (serverType.equalsIgnoreCase(SettingsActivity.VALUE_PREF_SERVER_TYPE_TRACKER_PAL)) {
            return new TrackerPalServerCom();
        }
        return new IntellitrackServerCom();
    }

    /**
     * The server address made from the gateway settings; MalformedURLException where it can't be
     * read.
     */
    protected abstract String getServerAddress(SharedPreferences prefs) throws IOException;

    /**
     * The addresses a registration tries in turn, the last one being the address itself.
     */
    protected List<String> getRegistrationAddresses(String serverAddress) {
        // The default is the one address only, so a single connection failure ends registration.
        return Collections.singletonList(serverAddress);
    }

    @Override
    public String sendToTCPServer(String parameter, Context context) {
        // LinkedHashMap keeps insertion order, and post writes the fields in that order.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("report", parameter);
        try {
            Response response = post(context, getServerAddress(prefs(context)), "report", values);
            // Only a 200 answer returns the trimmed body. Any other code, including other 2xx
            // codes, and any I/O failure return null.
            return response.code == HttpURLConnection.HTTP_OK ? response.body : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean refreshTCPConnection(Context context) {
        return answers(context, "connect");
    }

    @Override
    public boolean disconnectTCPServer(Context context) {
        return answers(context, "disconnect");
    }

    @Override
    public boolean saveVictimDeviceProperties(Context context, Bundle data) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        // Each bundle value is sent as its String.valueOf text, so a null value goes out as the
        // text null. An empty bundle sends only the device field.
        for (String key : data.keySet()) {
            values.put(key, String.valueOf(data.get(key)));
        }
        // Unlike the connect, disconnect and report requests, I/O failures here propagate to the
        // caller.
        return post(context, getServerAddress(prefs(context)), "properties", values).code == HttpURLConnection.HTTP_OK;
    }

    @Override
    public ServerComRegisterDeviceResult registerDevice(Context context, String registerId, String licenseId) throws IOException {
        SharedPreferences prefs = prefs(context);
        // The raw gateway setting is returned unchanged next to the address that was actually
        // tried.
        String settingsServer = prefs.getString(SettingsActivity.KEY_PREF_GATEWAY_IP, "");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("user", registerId);
        values.put("password", licenseId);
        // A missing device id is sent as an empty token.
        values.put("token", prefs.getString(Constants.DEVICE_ID, ""));

        String server = null;
        // getServerAddress throws before any attempt when the gateway setting is not a valid URL,
        // and that exception reaches the caller.
        for (String address : getRegistrationAddresses(getServerAddress(prefs))) {
            server = address;
            try {
                Response response = post(context, address, "register", values);
                boolean authenticated = response.code == HttpURLConnection.HTTP_OK;
                return new ServerComRegisterDeviceResult(authenticated, address, settingsServer,
                        authenticated ? null : response.body, false);
            } catch (IOException e) {
                // the next address is tried; the last failure is a broken connection
            }
        }
        // Reached only when every address threw an IOException. server then holds the last address
        // tried, and the last argument is true here but false on any answered attempt.
        return new ServerComRegisterDeviceResult(false, server, settingsServer, null, true);
    }

    private boolean answers(Context context, String kind) {
        try {
            // An empty map still sends the device field, so connect and disconnect name the
            // device.
            return post(context, getServerAddress(prefs(context)), kind, new LinkedHashMap<String, String>()).code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static Response post(Context context, String server, String kind, Map<String, String> values) throws IOException {
        // The device field always comes first. Every key and value is URL-encoded as UTF-8.
        StringBuilder form = new StringBuilder("device=").append(encode(Utils.getDeviceAppId(context)));
        for (Map.Entry<String, String> value : values.entrySet()) {
            form.append('&').append(encode(value.getKey())).append('=').append(encode(value.getValue()));
        }
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + kind).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status. For codes of 400 and above
            // the body is on the error stream, which can be null, hence the empty-body fallback.
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? "" : read(in));
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until the end of the stream, holding the whole body in memory.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever content type the server declares, then trimmed.
            return bytes.toString("UTF-8").trim();
        }
    }

    private static String encode(String text) throws IOException {
        // null is encoded as an empty value instead of failing. The checked
        // UnsupportedEncodingException is an IOException, hence the throws clause.
        return URLEncoder.encode(text == null ? "" : text, "UTF-8");
    }

    /**
     * Status code and trimmed body of one request. The body is empty rather than null when no
     * stream was available.
     */
    private static class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
