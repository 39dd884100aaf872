// Stand-in for androidx.appcompat's AppCompatActivity: a small replacement written for this
// project. A plain Activity whose support action bar wraps the platform action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** The platform action bar wrapped, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        // Each call gives a new wrapper, unlike AppCompat, which keeps one.
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
