// Stand-in for androidx.core's ActivityCompat: a small replacement written for this project;
// only the member the app calls.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /** Asks the activity for the permissions; the answer arrives in its onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the API 23 method directly; androidx answers older systems itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
