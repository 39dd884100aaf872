/*
 * Drives MainActivity under Robolectric by playing the page's part: tests call the WebView's
 * client callbacks and the object registered as "jsi" directly, then read the last loaded URL, the
 * views or the latest toast to see how the activity answered. Every test starts from a fresh
 * launcher launch in start(), which keeps the controller, the activity, its web view, the client
 * and the bridge object in fields. last() idles the main looper before reading, so loads the
 * activity posts have landed. error() and mainFrame() build the error and main-frame request
 * arguments that onReceivedError expects.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.shortcut.AppPrefs;
import lt.lanlelin.protegus_gator.activities.MainActivity;

/** The portal shell in MainActivity: the page's part is played through the jsi bridge and the client's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PortalShellTest {
    /**
     * Ends with a slash, so appending "?android_app=1" gives the start URL and appending a path
     * gives a portal page.
     */
    static final String PORTAL = "https://app.portal.example/";

    /**
     * Kept so tests can deliver new intents to the running activity and move it through its
     * lifecycle.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView webView;
    WebViewClient client;
    /**
     * Calling its methods plays the page calling window.jsi, without any JavaScript running.
     */
    MainActivity.JavaScriptInterface jsi;

    @Before
    public void start() throws Exception {
        controller = LaunchTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        main = controller.get();
        webView = main.findViewById(R.id.web_view);
        client = shadowOf(webView).getWebViewClient();
        jsi = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsi");
        // Empties the queue of activities started during launch, so a later null from
        // getNextStartedActivity means the test's own step started nothing.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the permission requests of the start
    }

    /**
     * Idles first because the activity may post its loads to the main looper; without it the
     * previous URL would be read.
     */
    String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Reads the text from inside the toast's custom view through R.id.text; plain text toasts are
     * read with ShadowToast.getTextOfLatestToast instead.
     */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The code is the same for every error, so the activity's reaction can only differ by the
     * description string.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /**
     * A dynamic proxy answers only getUrl and isForMainFrame; any other call returns null, which
     * would throw for a method with a primitive return type.
     */
    static WebResourceRequest mainFrame(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? true : null);
    }

    @Test
    public void navigationLoadsPortalPathsWithTheAppsAgent() {
        // The suffix carries the app's agent name and the device language code, for example "
        // AlarmPortalApp/1.0 (en)" with an English default locale.
        assertEquals(PORTAL + "?android_app=1", last());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AlarmPortalApp/1.0 (" + Locale.getDefault().getLanguage() + ")"));

        // A "path" extra is loaded exactly as given.
        controller.newIntent(new Intent().putExtra("path", PORTAL + "systems/5"));
        assertEquals(PORTAL + "systems/5", last());
        // A VIEW link on another host keeps only its path, appended to the portal base, so the
        // expected URL holds a double slash.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/systems/6")));
        assertEquals(PORTAL + "/systems/6", last());
        // Activation and password reset links are rewritten to the portal's own paths:
        // activate/abc becomes activation/complete/abc and password/reset/t1 becomes reset/t1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "activate/abc")));
        assertEquals(PORTAL + "activation/complete/abc", last());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "password/reset/t1")));
        assertEquals(PORTAL + "reset/t1", last());
    }

    @Test
    public void clientRewritesAndSignOutRules() {
        // Registration is intercepted (true) and reloaded with device_type=android; the rewritten
        // URL is then let through (false), so it is not rewritten again.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "register"));
        assertEquals(PORTAL + "register?device_type=android", last());
        assertFalse(client.shouldOverrideUrlLoading(webView, last()));

        client.onPageStarted(webView, "https://host.example/a", null);
        assertEquals("https://app.host.example/a", last());
        client.onPageStarted(webView, "https://WWW.host.example/B", null);
        assertEquals("https://app.host.example/B", last());

        // The profile edit page is intercepted and reloaded with google_linked=0 appended.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "profile/edit"));
        assertEquals(PORTAL + "profile/edit?google_linked=0", last());
        assertFalse(client.shouldOverrideUrlLoading(webView, last()));

        // Sign-out, account deletion and Google unlink pages are not intercepted, so the WebView
        // loads them itself.
        for (String path : new String[]{"logout", "user/delete/5", "profile/confirm-delete", "unlink/google/completed"}) {
            assertFalse(path, client.shouldOverrideUrlLoading(webView, PORTAL + path));
        }
    }

    @Test
    public void loadErrorShowsErrorScreenAndRetryReloads() {
        client.onPageStarted(webView, PORTAL + "systems", null);
        // A main-frame name-resolution failure blanks the WebView, hides it and shows the error
        // layout, with the message and the error's description on separate lines.
        client.onReceivedError(webView, mainFrame(PORTAL + "systems"), error("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("about:blank", last());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_layout).getVisibility());
        assertEquals("No internet connection\nnet::ERR_NAME_NOT_RESOLVED",
                ((TextView) main.findViewById(R.id.error_tv)).getText().toString());

        // With a network present, the retry button reloads the page that failed.
        main.findViewById(R.id.error_ib).performClick();
        assertEquals(PORTAL + "systems", last());

        // With no active network, retry leaves the blank page in place and shows a toast instead
        // of reloading.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onReceivedError(webView, mainFrame(PORTAL + "systems"), error("net::ERR_TIMED_OUT"));
        main.findViewById(R.id.error_ib).performClick();
        assertEquals("about:blank", last());
        assertEquals("No internet connection", toastText());
    }

    @Test
    public void ignoredNetworkErrorsKeepThePage() {
        client.onPageStarted(webView, PORTAL + "systems", null);
        // A cache miss is ignored outright: nothing is loaded, so the last URL is still the one
        // from launch.
        client.onReceivedError(webView, mainFrame(PORTAL + "a.js"), error("net::ERR_CACHE_MISS"));
        assertEquals(PORTAL + "?android_app=1", last());
        // These two errors are answered by reloading the failed URL instead of showing the error
        // screen.
        client.onReceivedError(webView, mainFrame(PORTAL + "b"), error("net::ERR_CONTENT_LENGTH_MISMATCH"));
        assertEquals(PORTAL + "b", last());
        client.onReceivedError(webView, mainFrame(PORTAL + "c"), error("net::ERR_SSL_PROTOCOL_ERROR"));
        assertEquals(PORTAL + "c", last());
        // After these reloads the page stays on screen and the error layout stays hidden.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.error_layout).getVisibility());

        // the reloaded page fails the same way: the error is shown instead of reloading again
        client.onReceivedError(webView, mainFrame(PORTAL + "c"), error("net::ERR_SSL_PROTOCOL_ERROR"));
        assertEquals("about:blank", last());
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_layout).getVisibility());
    }

    @Test
    public void backKeyRunsThePagesHandlerOrExits() {
        // Brings the activity to resumed and visible, the state in which it acts on the back key.
        controller.start().resume().visible();
        // Back does not exit at once; it runs a script in the page whose text includes a call
        // reporting 'close' back through the bridge.
        main.onBackPressed();
        assertTrue(last().contains("window.jsi.setBackButtonUrl('close')"));

        // "#func:" names a page function to call: "f;na,nb" becomes f(a,b), each argument losing
        // its first character.
        jsi.setBackButtonUrl("#func:f;na,nb");
        assertEquals("javascript: f(a,b);", last());
        // A plain URL reported for back is loaded.
        jsi.setBackButtonUrl(PORTAL + "systems");
        assertEquals(PORTAL + "systems", last());

        // The first 'close' only toasts and starts nothing; the second starts an activity carrying
        // EXIT=true.
        jsi.setBackButtonUrl("close");
        last();
        assertEquals("Click again to exit.", toastText());
        assertNull(shadowOf(main).getNextStartedActivity());
        jsi.setBackButtonUrl("close");
        last();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // Delivering that EXIT intent back to the activity makes it finish.
        controller.newIntent(exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadQueuesNamedRequestAndToasts() {
        // The title is built from the date and n parameters: date=20240131 and n=007 give
        // "20240131_7", with n read as a number so its leading zeros drop. The ".pdf" comes with
        // the application/pdf type, since the URL has no extension.
        String url = PORTAL + "report?date=20240131&n=007";
        // The cookie stored for the URL is expected in the request's Cookie header, and the agent
        // passed to the listener in its User-Agent header.
        CookieManager.getInstance().setCookie(url, "sid=42");
        // Android 13 and later has no storage permission to ask for: the download is queued at once
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent/1", "", "application/pdf", 10);
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        assertEquals("20240131_7.pdf", shadowOf(dm.getRequest(0)).getTitle().toString());
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().contains(Pair.create("User-Agent", "agent/1")));
        assertEquals("Downloading ...", ShadowToast.getTextOfLatestToast());

        // The completion broadcast is aimed at the app's own package; idling lets the registered
        // receiver run and show its toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());

        // A URL without date parameters is titled with its last path segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(PORTAL + "files/plan.png", "agent/1", "", "image/png", 10);
        assertEquals("plan.png", shadowOf(dm.getRequest(1)).getTitle().toString());
    }

    /**
     * Clicking the positive button runs the dialog's listener; idling then lets any follow-up,
     * such as the time dialog or the page call, happen.
     */
    void pick(DialogInterface dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateAndTimePickersReportToThePage() {
        // Asking for both shows the date dialog first; its positive button then opens the time
        // dialog.
        jsi.retrieveDateTime(true, true);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 0, 15);
        pick(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 45);
        pick(time);
        // The picker's zero-based month 0 is reported to the page as 1, followed by hour and
        // minute.
        assertEquals("javascript: window.timeJsi.onSetTime(2024,1,15,13,45);", last());
    }

    @Test
    public void dateOnlyAndTimeOnlyFillTheRestWithZeros() {
        jsi.retrieveDateTime(true, false);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2023, 11, 31);
        pick(date);
        // The date alone fills hour and minute with 0; the zero-based month 11 is reported as 12.
        assertEquals("javascript: window.timeJsi.onSetTime(2023,12,31,0,0);", last());

        jsi.retrieveDateTime(false, true);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        pick(time);
        // The time alone fills year, month and day with 0.
        assertEquals("javascript: window.timeJsi.onSetTime(0,0,0,7,5);", last());
    }

    @Test
    public void smallBridgeCalls() throws Exception {
        // The current mode is saved and restored afterwards, falling back to the portal when none
        // was stored, so later steps do not run in the switched mode.
        String before = AppPrefs.getInstance().getString("app_mode");
        jsi.setRunningMode("https://api.switchhub.example:8443/");
        assertEquals("https://api.switchhub.example:8443/", AppPrefs.getInstance().getString("app_mode"));
        jsi.setRunningMode(before.isEmpty() ? PORTAL : before);

        TelephonyManager phone = main.getSystemService(TelephonyManager.class);
        // Maps the default data subscription to this same manager, so the activity's query for
        // mobile data reads the state set below.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        // Granted so getNetworkStatus can read the network state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(new JSONObject(jsi.getNetworkStatus()).getBoolean("mobile_data"));
        shadowOf(phone).setDataEnabled(true);
        assertTrue(new JSONObject(jsi.getNetworkStatus()).getBoolean("mobile_data"));

        // With no app able to handle a VIEW of the link, openExternalUrl shows one toast and
        // starts nothing.
        int toasts = ShadowToast.shownToastCount();
        jsi.openExternalUrl("https://example.org/help");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/help"));
        // Once a browser resolves the VIEW intent, the same call starts it with the link as its
        // data.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, browser);
        jsi.openExternalUrl("https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(main).getNextStartedActivity().getDataString());

        // Resume and pause are each reported to the page's phoneStateJsi handlers.
        controller.start().resume();
        assertEquals("javascript: window.phoneStateJsi.onResume();", last());
        controller.pause();
        assertEquals("javascript: window.phoneStateJsi.onSuspend();", last());

        View decor = main.getWindow().getDecorView();
        // Clearing the system UI flags fires the activity's visibility listener; after 3100 ms of
        // idling the activity has applied its own flag set again, which is compared as one value.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(6659, decor.getSystemUiVisibility());
    }

    @Test
    public void googleSignInFromPageAndBridge() {
        // The Google login page is intercepted and starts sign-in for a result with request code
        // 100 and the app's server client id.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "login/google"));
        ShadowActivity.IntentForResult php = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, php.requestCode);
        assertEquals(main.getString(R.string.server_client_id), php.intent.getStringExtra("idTokenClientId"));
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "idt").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "ac1");
        // A successful result sends the ID token and server auth code to the portal's check page
        // as query parameters.
        shadowOf(main).receiveResult(php.intent, Activity.RESULT_OK, account);
        assertEquals(PORTAL + "/check/google?id_token=idt&ac=ac1", last());

        // Sign-in started from the bridge uses request code 101 and answers through
        // loginJsi.onGoogleCheck with both values quoted, instead of loading a page.
        jsi.doGoogleLogin();
        ShadowActivity.IntentForResult angular = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, angular.requestCode);
        shadowOf(main).receiveResult(angular.intent, Activity.RESULT_OK, account);
        assertEquals("javascript: window.loginJsi.onGoogleCheck(\"idt\",\"ac1\");", last());

        jsi.doGoogleLogin();
        // A cancelled sign-in with no data goes back to the portal start URL.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(PORTAL + "?android_app=1", last());
    }
}
