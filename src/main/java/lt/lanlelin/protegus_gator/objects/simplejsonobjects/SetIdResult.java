package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

/**
 * Holds only the success flag of the response.
 */
public class SetIdResult {
    @JsonField("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
