package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class SynchronizeShortcutsResult {
    /**
     * The "deletable" key holds an array of strings.
     */
    @JsonField("deletable")
    private String[] deletable;
    @JsonField("success")
    private boolean success;

    public String[] getDeletable() {
        return deletable;
    }

    public boolean isSuccess() {
        return success;
    }
}
