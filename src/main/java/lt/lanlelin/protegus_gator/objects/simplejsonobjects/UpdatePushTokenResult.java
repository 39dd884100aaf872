/*
 * Holds only the success flag of a push token update reply, filled by Gson.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class UpdatePushTokenResult {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
