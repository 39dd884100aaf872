package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class SwitchIconsResult {
    @JsonField("success")
    private boolean success;
    /**
     * "numbers" is an int array, while "icons" is one string.
     */
    @JsonField("numbers")
    private int[] iconNumbers;
    @JsonField("icons")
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
