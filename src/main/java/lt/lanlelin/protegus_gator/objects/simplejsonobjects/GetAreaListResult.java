package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class GetAreaListResult {
    @JsonField("success")
    private boolean success;
    @JsonField("isLoggedIn")
    private boolean isLoggedIn;
    /**
     * areas is held as one raw string, not as parsed objects.
     */
    @JsonField("areas")
    private String areas;

    public boolean isSuccess() {
        return success;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }

    public String getAreas() {
        return areas;
    }
}
