package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Starts the splash screen with the given intent, waits out the splash time and creates the
     * MainActivity it opens.
     */
    static ActivityController<MainActivity> launch(Intent launchIntent) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup().get();
        Intent next = null;
        // Up to 200 rounds of 50 ms, about 10 s of real time. Idling the main looper each round
        // runs whatever the splash screen has posted by then.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen opens the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only created, not started or resumed. Callers drive any later lifecycle steps on the
        // returned controller.
        return Robolectric.buildActivity(MainActivity.class, next).create();
    }

    static String lastLoadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * What the WebView does when a page has loaded: its client's onPageFinished. On a device the
     * WebView lets CookieSyncManager.getInstance() work; Robolectric wants createInstance first.
     */
    static void pageFinished(MainActivity activity, String url) {
        CookieSyncManager.createInstance(activity.getApplicationContext());
        WebView webView = activity.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * Does what Android does with the services started so far (Robolectric only records
     * startService): creates each one and hands it its intent. Returns the services.
     */
    static List<Service> runStartedServices() throws ClassNotFoundException {
        List<Service> services = new ArrayList<>();
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so services started while
        // one is being created are picked up by this same loop.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) means no flags and start id 1, as for a first start.
            services.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
        }
        return services;
    }

    @Test
    public void launcherStartLoadsThePortal() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = launch(intent).get();
        // A launcher start carries no path, so the portal root with android_app=1 is expected.
        assertEquals("https://app.portal.example/?android_app=1", lastLoadedUrl(main));
    }

    @Test
    public void deepLinkOpensItsPath() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alarmportal://app.portal.example/register/abc"));
        MainActivity main = launch(intent).get();
        // The register/<code> path of the deep link is expected to become
        // activation/complete/<code> on https.
        assertEquals("https://app.portal.example/activation/complete/abc", lastLoadedUrl(main));
    }
}
