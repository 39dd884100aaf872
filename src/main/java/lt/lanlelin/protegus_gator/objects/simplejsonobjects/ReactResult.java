/*
 * Holds a success flag and an error text from a JSON reply. Gson fills both from their
 * SerializedName keys.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class ReactResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
