/*
 * Holds a switch icon reply: a success flag, icon numbers as an int array and the icons as one
 * undecoded string. Gson fills each field from its SerializedName key.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SwitchIconsResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("numbers")
    private int[] iconNumbers;
    @SerializedName("icons")
    private String icons;

    public boolean isSuccess() {
        return success;
    }

    public int[] getNumbers() {
        return iconNumbers;
    }

    public String getIcons() {
        return icons;
    }
}
