/*
 * Abstract holder of one static reset method whose body is empty.
 */
package lt.lanlelin.protegus_gator.activities;

public abstract class DialogState {
    public static void reset() {}
}
