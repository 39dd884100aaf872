package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class SocketParams {
    @JsonField("port")
    private int port;
    /**
     * The key "systemId" holds an array of ids, which getSystemIds returns.
     */
    @JsonField("systemId")
    private int[] systemId;
    @JsonField("token")
    private String token;
    /**
     * clientOptions is kept as an untyped Object.
     */
    @JsonField("clientOptions")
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
