package sa.tordator.services;

/**
 * QuickstartPreferences class
 * Keys for FCM registration status
 */
public class QuickstartPreferences {
    /**
     * Renaming a value loses any status already saved under it.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
