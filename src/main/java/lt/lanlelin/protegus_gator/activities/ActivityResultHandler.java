/*
 * Empty abstract placeholder class with no members in this package.
 */
package lt.lanlelin.protegus_gator.activities;

public abstract class ActivityResultHandler {}
