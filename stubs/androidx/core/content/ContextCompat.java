// Stand-in for androidx.core's ContextCompat: a small replacement written for this project;
// only the member the app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /** Asks the context whether this process holds the permission (PERMISSION_GRANTED or _DENIED). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
