/*
 * Records every URL passed to a WebView's loadUrl, in order, before running the normal shadow
 * behaviour, so a test can check all page calls, not just the last.
 */
package lt.lanlelin.protegus_gator;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The WebView's shadow, keeping every URL loaded (callJsFunction loads "javascript: ..." URLs). */
@Implements(WebView.class)
public class JsCallShadow extends ShadowWebView {
    /**
     * Copy-on-write list, so loadUrl can append while the test thread reads.
     */
    public final List<String> loaded = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
