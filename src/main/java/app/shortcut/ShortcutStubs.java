/*
 * Provides one static method whose empty body has no effect when called.
 */
package app.shortcut;

public abstract class ShortcutStubs {
    public static void doNothing() {
        // Do nothing
    }
}
