package util;

import android.app.Activity;

import lt.lanlelin.protegus_gator.R;

/**
 * Window styling shared by the app's screens.
 */
public class WindowStyler {
    /**
     * Colours the status bar with the brand colour.
     */
    public static void apply(Activity activity) {
        // Resources.getColor with a theme needs API 23.
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.brandPrimary, activity.getTheme()));
    }
}
