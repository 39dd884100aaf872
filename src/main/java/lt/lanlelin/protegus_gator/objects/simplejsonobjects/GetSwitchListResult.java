/*
 * Holds the reply to a switch list request. Gson fills the fields from the SerializedName keys,
 * and a missing boolean key reads as false.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class GetSwitchListResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;
    /**
     * The switch list is kept as one undecoded string, not as objects.
     */
    @SerializedName("switches")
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
