/*
 * Pairs a success flag with a shortcut id, both fixed in the constructor. It has no SerializedName
 * annotations and is built directly.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

public class ShortcutResult {
    private final boolean success;
    private final String shortcutId;

    public ShortcutResult(boolean success, String shortcutId) {
        this.success = success;
        this.shortcutId = shortcutId;
    }

    public String getShortcutId() {
        return shortcutId;
    }

    public boolean isSuccess() {
        return success;
    }
}
