package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class GetSwitchListResult {
    @JsonField("success")
    private boolean success;
    @JsonField("isLoggedIn")
    private boolean isLoggedIn;
    /**
     * switches is held as one raw string, not as parsed objects.
     */
    @JsonField("switches")
    private String switches;

    public boolean isSuccess() {
        return success;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }

    public String getSwitches() {
        return switches;
    }
}
