package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class ReactResult {
    @JsonField("success")
    private boolean success;
    /**
     * The error text comes with a success flag.
     */
    @JsonField("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
