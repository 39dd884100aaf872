/*
 * Holds the reply to an area status change. Gson fills each private field from the JSON key in its
 * SerializedName annotation, and callers read it only through getters.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class AreaStatusChangeResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;
    /**
     * Failed zones arrive as one string, not as a parsed list.
     */
    @SerializedName("failed_zones")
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
