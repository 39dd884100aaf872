// Stand-in for androidx.fragment's Fragment: a small replacement written for this project;
// only the member the app overrides (MainActivityFragment is a placeholder).
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;

public class Fragment {

    /** Called once the fragment's view exists; nothing to do here. */
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}
