/*
 * Runs MainActivity's session-start jobs end to end under Robolectric. Each test launches the
 * launcher screen and reports a finished page. A MockWebServer portal, reached through the
 * app_mode preference set in setup, answers by path from the answers map and records every
 * request, so tests can filter requests by path and check their query parameters and headers.
 * await repeatedly runs the services the app started, idles the main looper and polls a condition,
 * failing with the seen paths after about ten seconds. awaitJobsDone waits until no background
 * work remains, so a test can assert that something did not happen.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.shortcut.AppPrefs;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.services.ServiceGCMListener;

/**
 * The jobs MainActivity starts when a page finishes while the page's session token is saved,
 * against a test portal reached through the "app_mode" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    /**
     * A new server per test, because JUnit makes a new instance for each test; it is started in
     * startPortal and shut down in stopPortal.
     */
    private final MockWebServer portal = new MockWebServer();
    /**
     * Keyed by the encoded path without the query string. A function lets an answer depend on the
     * request, as translationsAreStored builds its body from the keys that were asked for.
     */
    private final Map<String, Function<RecordedRequest, String>> answers = new HashMap<>();
    /**
     * Synchronized because the dispatcher adds from MockWebServer threads while the test thread
     * reads. Readers still copy it before iterating, since iteration over a synchronized list is
     * not guarded.
     */
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Services that await ran, kept so awaitJobsDone can require that each one has stopped itself.
     */
    private final List<Service> services = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written on the test thread and read by the dispatcher on a server thread, hence volatile;
     * while true, every path answers 500.
     */
    private volatile boolean serverError;

    @Before
    public void startPortal() throws Exception {
        portal.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // encodedPath excludes the query, so a request to /api/set-id with any parameters
                // matches the "/api/set-id" key.
                Function<RecordedRequest, String> answer = answers.get(request.getRequestUrl().encodedPath());
                if (serverError || answer == null) {
                    // serverError wins over a registered answer: 500 simulates a failing portal,
                    // and 404 answers any path the test did not register.
                    return new MockResponse().setResponseCode(serverError ? 500 : 404);
                }
                return new MockResponse().setBody(answer.apply(request));
            }
        });
        portal.start();
        // Clears state such as gcm_token_sent left by an earlier test in the shared singleton's
        // file.
        userPrefs().edit().clear().commit();
        // A fixed ANDROID_ID, so tests can expect device_id=device-1 in the set-id and
        // sync-shortcuts requests.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Written after the clear so it survives it; it points every job at the mock portal.
        AppPrefs.getInstance().putString("app_mode", portal.url("/").toString());
        // A non-empty session token, the logged-in state the session jobs need;
        // jobsStartOnceAfterTheFirstLogin blanks it.
        AppPrefs.getInstance().putString("angular_token", "session-1");
    }

    @After
    public void stopPortal() throws Exception {
        portal.shutdown();
    }

    private void answer(String path, String body) {
        answers.put(path, request -> body);
    }

    private List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        // Copies the list first so that a concurrent add from the dispatcher cannot break the
        // loop.
        for (RecordedRequest request : new ArrayList<>(requests)) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private MainActivity launch() throws Exception {
        // The body is empty because getNextStartedActivity removes each intent it returns; the
        // loop ends once the queue is drained.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // activities an earlier screen opened
        }
        return LaunchTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private void pageFinished(MainActivity main) {
        LaunchTest.pageFinished(main, "https://app.portal.example/?android_app=1");
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        // 200 rounds with a 50 ms sleep bound the wait at about ten seconds plus the time the work
        // takes.
        for (int i = 0; i < 200; i++) {
            // Each round runs the services started since the previous round and then idles the
            // main looper, so callbacks posted from those services run before the condition is
            // checked.
            services.addAll(LaunchTest.runStartedServices());
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // On timeout the message lists every path received, which shows which jobs ran and which
        // did not.
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : new ArrayList<>(requests)) {
            paths.add(request.getRequestUrl().encodedPath());
        }
        fail("timed out waiting for " + what + "; requests: " + paths);
    }

    /** Queued after the app's workers, so it runs once they are done. */
    public static class LastWorker extends Worker {
        /**
         * Static and volatile because WorkManager constructs this worker itself and runs doWork on
         * its own thread, while the test thread reads the flag.
         */
        static volatile boolean done;

        public LastWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            done = true;
            return Result.success();
        }
    }

    private void awaitJobsDone() throws Exception {
        // Reset before enqueueing so a flag left by an earlier call cannot end the wait at once.
        LastWorker.done = false;
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(LastWorker.class).build());
        // Both parts must hold: the marker worker has run, and every collected service stopped
        // itself. Only then are later absence checks meaningful.
        await("the jobs to end", () -> LastWorker.done
                && services.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
    }

    /**
     * The preferences AppPrefs holds. AppPrefs is made once per class loader, so under Robolectric
     * it keeps the first test's file while each test has a new application.
     */
    private static SharedPreferences userPrefs() throws ReflectiveOperationException {
        // Reads the private field by reflection; renaming that field makes every test here fail
        // with NoSuchFieldException.
        Field prefs = AppPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        return (SharedPreferences) prefs.get(AppPrefs.getInstance());
    }

    private static boolean tokenSent() {
        try {
            return userPrefs().getBoolean("gcm_token_sent", false);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked exception so tokenSent can be used inside a BooleanSupplier
            // lambda.
            throw new AssertionError(e);
        }
    }

    private void addShortcuts(String... ids) {
        List<ShortcutInfo> list = new ArrayList<>();
        for (String id : ids) {
            // The id doubles as the short label; a dynamic shortcut needs a label and an intent to
            // build.
            list.add(new ShortcutInfo.Builder(app, id).setShortLabel(id).setIntent(new Intent(Intent.ACTION_VIEW)).build());
        }
        app.getSystemService(ShortcutManager.class).addDynamicShortcuts(list);
    }

    private List<String> shortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    @Test
    public void pushTokenGoesUpWithTheOldOne() throws Exception {
        answer("/v2/api/update-token", "{\"success\":true}");
        AppPrefs.getInstance().setDeviceRegistrationId("push-1");
        AppPrefs.getInstance().setOldDeviceRegistrationId("push-0"); // a registration moved it aside
        pageFinished(launch());
        // A stored token is sent as it is, with the one it replaced
        await("the stored token to be sent", () -> tokenSent());
        // The first update carries the stored token, the token it replaced, and the platform type.
        RecordedRequest first = requests("/v2/api/update-token").get(0);
        assertEquals("push-1", first.getRequestUrl().queryParameter("device_token"));
        assertEquals("push-0", first.getRequestUrl().queryParameter("device_old_token"));
        assertEquals("android", first.getRequestUrl().queryParameter("device_type"));

        // The push service hands a new token: it goes up with the one it replaces
        Robolectric.buildService(ServiceGCMListener.class).create().get().onNewToken("push-2");
        // Also waits for the old registration id to become push-2: once sent, the new token is
        // kept as the old one for the next update.
        await("the new token to be sent", () -> requests("/v2/api/update-token").size() == 2
                && tokenSent()
                && AppPrefs.getInstance().getOldDeviceRegistrationId().equals("push-2"));
        RecordedRequest second = requests("/v2/api/update-token").get(1);
        assertEquals("push-2", second.getRequestUrl().queryParameter("device_token"));
        assertEquals("push-1", second.getRequestUrl().queryParameter("device_old_token"));
        // The bearer value comes from the angular_token that startPortal stored.
        assertEquals("Bearer session-1", second.getHeader("Authorization"));
    }

    @Test
    public void translationsAreStored() throws Exception {
        // Answers one entry per requested key[] value, each mapped to "T " plus the key. For
        // example, keys a and b give {"success":true,"translations":{"a":"T a","b":"T b"}}.
        answers.put("/api/get-translation", request -> {
            StringBuilder json = new StringBuilder("{\"success\":true,\"translations\":{");
            for (String key : request.getRequestUrl().queryParameterValues("key[]")) {
                json.append('"').append(key).append("\":\"T ").append(key).append("\",");
            }
            // Replaces the trailing comma with the two closing braces.
            return json.replace(json.length() - 1, json.length(), "}}").toString();
        });
        pageFinished(launch());
        // The wait watches this one key; afterwards every requested key is checked.
        String last = "mobileapp.titles.locationServiceOffText";
        await("the translations", () -> AppPrefs.getInstance().getString(last).equals("T " + last));
        List<String> keys = requests("/api/get-translation").get(0).getRequestUrl().queryParameterValues("key[]");
        // The first translation request must ask for exactly 27 keys, and each of them must end up
        // stored with its translated text.
        assertEquals(27, keys.size());
        for (String key : keys) {
            assertEquals("T " + key, AppPrefs.getInstance().getString(key));
        }
    }

    @Test
    public void deviceIdIsSentOnce() throws Exception {
        answer("/api/set-id", "{\"success\":true}");
        pageFinished(launch());
        await("the device id", () -> AppContext.getInstance().isDeviceIdSent());
        RecordedRequest sent = requests("/api/set-id").get(0);
        assertEquals("device-1", sent.getRequestUrl().queryParameter("device_id"));
        // Order matters: the shortcut support flag comes before the device type.
        assertEquals(Arrays.asList("shortcuts_supported:yes", "device_type:android"),
                sent.getRequestUrl().queryParameterValues("parameters[]"));

        // The main screen opens again in the same process: the session jobs run, the id is not sent
        pageFinished(launch());
        // A second translation request marks the second session start; the set-id count is checked
        // only after all jobs end, so a late request would still be caught.
        await("the second session start", () -> requests("/api/get-translation").size() == 2);
        awaitJobsDone();
        assertEquals(1, requests("/api/set-id").size());
    }

    @Test
    public void shortcutsTheServerCallsDeletableAreRemoved() throws Exception {
        answer("/api/sync-shortcuts", "{\"success\":true,\"deletable\":[\"9|area|7\"]}");
        // Both ids use the item|type|user form the sync sends; the portal marks only the second
        // one as deletable.
        addShortcuts("5|switch|7", "9|area|7");
        pageFinished(launch());
        await("the shortcut sync", () -> shortcutIds().size() == 1);
        assertEquals(Collections.singletonList("5|switch|7"), shortcutIds());
        RecordedRequest sync = requests("/api/sync-shortcuts").get(0);
        // Every current shortcut id is sent, in the order the shortcuts were added.
        assertEquals(Arrays.asList("5|switch|7", "9|area|7"), sync.getRequestUrl().queryParameterValues("shortcuts[]"));
        assertEquals("device-1", sync.getRequestUrl().queryParameter("device_id"));
    }

    @Test
    public void newSwitchIconsAreDownloaded() throws Exception {
        // Icon set 4 maps state 0 to its off image path and state 1 to its on image path.
        answer("/v2/api/get-switch-icons",
                "{\"success\":true,\"numbers\":[4],\"icons\":{\"4\":{\"0\":\"ic/4-off.svg\",\"1\":\"ic/4-on.svg\"}}}");
        File icons = new File(app.getFilesDir(), "switch_icons");
        // An existing folder named 3 marks icon set 3 as already on the device; the request must
        // report only that set.
        assertTrue(new File(icons, "3").mkdirs());

        // The icon host, api.switchhub.example, is this machine in the test JVM's hosts file
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.switchhub.example").build();
        MockWebServer iconHost = new MockWebServer();
        // Serves TLS with a certificate issued for the icon host name.
        iconHost.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        iconHost.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("png " + request.getPath());
            }
        });
        // Bound to the default HTTPS port on the loopback address so that plain https URLs for the
        // icon host reach it.
        iconHost.start(InetAddress.getByName("127.0.0.1"), 443);
        // The default factory is JVM-wide, so it is saved here and restored in finally to keep
        // other tests unaffected.
        SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Trusts only the test certificate, which lets the app's HttpsURLConnection downloads
        // accept the icon host.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        try {
            pageFinished(launch());
            File off = new File(icons, "4/off/icon.png");
            await("the icons", () -> off.length() > 0);
            // The mock echoes the request path, so the file content shows which URL was fetched:
            // the on image was requested as //ic/4-on.png.
            assertEquals("png //ic/4-on.png", new String(Files.readAllBytes(new File(icons, "4/on/icon.png").toPath()), StandardCharsets.UTF_8));
            assertEquals("png //ic/4-off.png", new String(Files.readAllBytes(off.toPath()), StandardCharsets.UTF_8));
            // Only set 3, which exists locally, is listed in numbers[]; set 4 then arrives as new.
            assertEquals(Collections.singletonList("3"),
                    requests("/v2/api/get-switch-icons").get(0).getRequestUrl().queryParameterValues("numbers[]"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
            iconHost.shutdown();
        }
    }

    @Test
    public void jobsStartOnceAfterTheFirstLogin() throws Exception {
        // An empty token is the logged-out state.
        AppPrefs.getInstance().putString("angular_token", "");
        MainActivity main = launch();
        pageFinished(main);
        // The icon check runs even without a session, while the translation job does not.
        await("the icon check", () -> requests("/v2/api/get-switch-icons").size() == 1);
        awaitJobsDone();
        assertEquals(0, requests("/api/get-translation").size());

        // The page logs in: it saves its token through the bridge, and the next page finishes
        WebView webView = main.findViewById(R.id.web_view);
        ((MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsi")).onNewToken("session-2");
        // After the bridge stores a token, the next finished page must start the session jobs.
        pageFinished(main);
        await("the session jobs", () -> requests("/api/get-translation").size() == 1
                && requests("/api/set-id").size() == 1 && requests("/api/sync-shortcuts").size() == 1
                && requests("/v2/api/get-switch-icons").size() == 2);
        // The new token from the bridge is the one sent, not the one set in setup.
        assertEquals("Bearer session-2", requests("/api/set-id").get(0).getHeader("Authorization"));

        // A third finished page under the same token starts no job again; the icon check stays at
        // two requests.
        pageFinished(main);
        awaitJobsDone();
        assertEquals(1, requests("/api/get-translation").size());
        assertEquals(2, requests("/v2/api/get-switch-icons").size());
    }

    /**
     * An HTTP error, a success:false answer and no connection each leave the stored texts, the
     * device id flag, the push token state, the shortcuts and the icons as they were.
     */
    @Test
    public void failedRequestsChangeNothing() throws Exception {
        AppPrefs.getInstance().setDeviceRegistrationId("push-1");
        AppPrefs.getInstance().putString("mobileapp.buttons.ok", "Ok");
        addShortcuts("9|area|7");
        // The refusal carries data that would change the stored state if success:false were
        // ignored.
        String refusal = "{\"success\":false,\"deletable\":[\"9|area|7\"],\"translations\":{\"mobileapp.buttons.ok\":\"T\"}}";
        for (String path : new String[]{"/api/get-translation", "/api/set-id", "/v2/api/update-token",
                "/api/sync-shortcuts", "/v2/api/get-switch-icons"}) {
            // All five job endpoints get the same refusal.
            answer(path, refusal);
        }
        int closedPort;
        // Opens and closes a socket on a free port, so that port has nothing listening during the
        // last mode.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String mode : new String[]{"success:false", "HTTP 500", "no connection"}) {
            requests.clear();
            // Only the HTTP 500 mode turns the dispatcher's error answer on.
            serverError = mode.equals("HTTP 500");
            if (mode.equals("no connection")) {
                // From here on the app targets the closed port, so no request reaches the mock.
                AppPrefs.getInstance().putString("app_mode", "http://127.0.0.1:" + closedPort + "/");
            }
            pageFinished(launch());
            awaitJobsDone();
            // Both server modes see one request from each of the five jobs; with no connection,
            // the list stays empty.
            assertEquals(mode, mode.equals("no connection") ? 0 : 5, requests.size());
            assertEquals(mode, "Ok", AppPrefs.getInstance().getString("mobileapp.buttons.ok"));
            assertFalse(mode, AppContext.getInstance().isDeviceIdSent());
            assertFalse(mode, tokenSent());
            // An empty old id means the push token was never moved aside as sent.
            assertEquals(mode, "", AppPrefs.getInstance().getOldDeviceRegistrationId());
            assertEquals(mode, Collections.singletonList("9|area|7"), shortcutIds());
            assertEquals(mode, 0, new File(app.getFilesDir(), "switch_icons").list().length);
        }
    }
}
