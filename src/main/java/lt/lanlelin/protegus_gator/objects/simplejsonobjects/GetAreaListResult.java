/*
 * Holds the reply to an area list request. Gson fills the fields from the SerializedName keys, and
 * a missing boolean key reads as false.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class GetAreaListResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;
    /**
     * The area list is kept as one undecoded string, not as objects.
     */
    @SerializedName("areas")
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
