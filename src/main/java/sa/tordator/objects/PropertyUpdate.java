package sa.tordator.objects;

/**
 * One element of a server-pushed settings array, such as {"id":"V03","value":"45"}: the
 * parameter code (ServerCom's PARAM_ codes) and its new value.
 */
public class PropertyUpdate {

    private String id;
    private String value;

    public String getID() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
