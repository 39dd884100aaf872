/*
 * Holds socket connection parameters read from JSON: a port, system ids, a token and client
 * options. Gson fills each field from its SerializedName key.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SocketParams {
    @SerializedName("port")
    private int port;
    /**
     * The JSON key is singular but holds an array of ids.
     */
    @SerializedName("systemId")
    private int[] systemId;
    @SerializedName("token")
    private String token;
    /**
     * Declared as Object, so Gson builds a generic structure for it.
     */
    @SerializedName("clientOptions")
    private Object clientOptions;

    public int getPort() {
        return port;
    }

    public int[] getSystemIds() {
        return systemId;
    }

    public String getToken() {
        return token;
    }

    public Object getOptions() {
        return clientOptions;
    }
}
