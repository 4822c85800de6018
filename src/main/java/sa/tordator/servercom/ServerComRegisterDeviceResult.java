/*
 * Holds the outcome of a device registration exchange with the server: whether the device was
 * authenticated, the server and settings-server strings, an error code, and whether the connection
 * broke. The constructor sets all five values at once, and each setter can replace one of them
 * later, so the object stays mutable after it is built.
 */
package sa.tordator.servercom;

/**
 * ServerComRegisterDeviceResult class
 * Used to retrieve from server after registration
 */
public class ServerComRegisterDeviceResult {

    // attributes
    private boolean mAuthenticated;
    private String mServer;
    private String mSettingsServer;
    private String mErrorCode;
    private boolean mBrokenConnection;


    /**
     * class constructor
     */
    public ServerComRegisterDeviceResult(boolean authenticated, String server, String settingsServer, String errorCode, boolean brokenConnection) {
        // Values are stored exactly as passed, with no checks, so any of the three strings may be
        // null or empty and callers must handle that themselves.
        this.mAuthenticated = authenticated;
        this.mServer = server;
        this.mSettingsServer = settingsServer;
        this.mErrorCode = errorCode;
        this.mBrokenConnection = brokenConnection;
    }


    /**
     * isAuthenticated
     */
    public boolean isAuthenticated() {
        return this.mAuthenticated;
    }


    /**
     * setAuthenticated
     */
    public void setAuthenticated(boolean data) {
        this.mAuthenticated = data;
    }


    /**
     * getServer
     */
    public String getServer() {
        return this.mServer;
    }


    /**
     * setServer
     */
    public void setServer(String data) { this.mServer = data; }


    /**
     * getSettingsServer
     */
    public String getSettingsServer() {
        return this.mSettingsServer;
    }


    /**
     * setSettingsServer
     */
    public void setSettingsServer(String data) { this.mSettingsServer = data; }


    /**
     * getErrorCode.
     */
    public String getErrorCode() {
        return this.mErrorCode;
    }


    /**
     * setErrorCode.
     */
    public void setErrorCode(String data) {
        this.mErrorCode = data;
    }


    /**
     * isBrokenConnection
     */
    public boolean isBrokenConnection() {
        return this.mBrokenConnection;
    }


    /**
     * setBrokenConnection
     */
    public void setBrokenConnection(boolean data) {
        this.mBrokenConnection = data;
    }

}
