/*
 * Holds a shortcut synchronization reply: a success flag and an array of deletable shortcut
 * strings. Gson fills both from their SerializedName keys.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SynchronizeShortcutsResult {
    @SerializedName("deletable")
    private String[] deletable;
    @SerializedName("success")
    private boolean success;

    public String[] getDeletable() {
        return deletable;
    }

    public boolean isSuccess() {
        return success;
    }
}
