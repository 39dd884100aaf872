package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class AreaStatusChangeResult {
    @JsonField("success")
    private boolean success;
    @JsonField("error")
    private String error;
    /**
     * failed_zones arrives as one string, not as a list of zones.
     */
    @JsonField("failed_zones")
    private String failedZones;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public String getFailedZones() {
        return failedZones;
    }
}
