package util;

/**
 * Text helpers for launcher shortcuts.
 */
public class TextUtils {
    /**
     * The shortcut label for an item name: the name without surrounding spaces, "" for none.
     */
    public static String formatLabel(String itemName) {
        // Null gives "", so callers need no null check of their own.
        return itemName == null ? "" : itemName.trim();
    }
}
