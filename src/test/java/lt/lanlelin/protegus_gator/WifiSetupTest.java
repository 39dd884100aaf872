/*
 * Drives MainActivity's Wi-Fi discovery and module-setup flow through its JavaScript interface
 * under Robolectric, with the test acting as Android: it answers permission requests, broadcasts
 * scan results, fires network callbacks and sets the connected SSID. Each test launches the
 * activity and points the online check and the module address at 127.0.0.1. It then reads the
 * app's replies as the javascript: strings in web.loaded that wifiCalls keeps. Replies arrive
 * asynchronously, so await polls them while idling the main looper. A daemon cutter thread,
 * started in launch and interrupted after each test, interrupts MainActivity's online-wait sleeps
 * so the waits end early.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.net.SocketFactory;

import app.shortcut.AppPrefs;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import module.ModuleStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsCallShadow.class)
public class WifiSetupTest {
    /**
     * CONNECT and ONLINE are the prefixes of the two callbacks the app loads into the web view.
     * wifiCalls keeps only strings that start with one of them, and each expected call appends a
     * quoted status and ");".
     */
    private static final String CONNECT = "javascript: window.wifiJsi.onWiFiDeviceConnect(";
    private static final String ONLINE = "javascript: window.wifiJsi.onCheckDeviceOnline(";
    /**
     * The last call of each failed setup run; awaiting it marks the end of the failure path.
     */
    private static final String FINISHED_AFTER_FAILURE = CONNECT + "\"OKfinished_after_failure\");";

    private MainActivity main;
    private MainActivity.JavaScriptInterface jsi;
    private JsCallShadow web;
    /**
     * Callbacks that joinModuleNetwork has already answered, kept for the whole test so that each
     * later call picks the newly registered one; the list's size also makes each Network id
     * distinct (101, 102, ...).
     */
    private final List<ConnectivityManager.NetworkCallback> seenCallbacks = new ArrayList<>();
    /**
     * Replaced in theOnlineWaitLeavesTheScreenFree's finally, so stopCutter always interrupts the
     * thread that is currently running.
     */
    private Thread waitCutter;

    @Before
    public void launch() throws Exception {
        main = LaunchTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // Shadow.extract gives the WebView's JsCallShadow; it supplies the registered interface
        // and the web.loaded list that the tests read.
        web = Shadow.extract((WebView) main.findViewById(R.id.web_view));
        // The app registers its interface under the name "jsi"; the cast fails if another type is
        // registered there.
        jsi = (MainActivity.JavaScriptInterface) web.getJavascriptInterface("jsi");
        // Location starts on; the location test switches it off to reach the location dialog.
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        AppPrefs.getInstance().putString("online_check_address", "127.0.0.1");
        // The phone starts on Home, which failedSetup also rejoins before each run.
        joinWifi("Home");
        waitCutter = cutOnlineWaits();
    }

    @After
    public void stopCutter() {
        waitCutter.interrupt();
    }

    @Test
    public void wifiDiscoveryAsksEachPermissionThenListsThe24GhzNetworks() throws Exception {
        assertEquals("ERR", jsi.getCurrentListOfWifiNetworks()); // asked before any discovery
        jsi.startWifiDiscovery();
        // Codes 103, 104 and 105 come in this order. answer checks both the code and the
        // permission before granting, so asking in another order fails here.
        answer(103, Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(104, Manifest.permission.CHANGE_WIFI_STATE, true);
        answer(105, Manifest.permission.ACCESS_NETWORK_STATE, true);

        // One network at 2412 MHz (2.4 GHz) and one at 5180 MHz (5 GHz); only Home may be listed.
        // The level is computed with calculateSignalLevel(-50, 5) rather than written as a fixed
        // number.
        deliverScan(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("Fast", "00:11:22:33:44:66", "[WPA2]", -40, 5180));

        assertEquals("[{\"ssid\":\"Home\",\"level\":" + WifiManager.calculateSignalLevel(-50, 5) + "}]",
                jsi.getCurrentListOfWifiNetworks());
    }

    @Test
    public void aRefusedPermissionShowsItsDialogAndLocationOffShowsTheLocationDialog() throws Exception {
        jsi.startWifiDiscovery();
        answer(103, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertDialog("fine location is bad");

        // The refused permission is asked again (103 again). At the next start 104 comes first,
        // because 103 was granted at the line below and is not asked again.
        jsi.startWifiDiscovery();
        answer(103, Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(104, Manifest.permission.CHANGE_WIFI_STATE, false);
        assertDialog("wifi change is bad");

        jsi.startWifiDiscovery();
        answer(104, Manifest.permission.CHANGE_WIFI_STATE, true);
        answer(105, Manifest.permission.ACCESS_NETWORK_STATE, false);
        assertDialog("access network state is bad");

        // with location off the scan finds nothing, and the app asks to turn location on
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        jsi.startWifiDiscovery();
        answer(105, Manifest.permission.ACCESS_NETWORK_STATE, true);
        // An empty scan with location off.
        deliverScan();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started;
        // Earlier started activities, such as the launch itself, may still be queued. The loop
        // skips them until the location settings intent appears, or stops at null.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
        assertTrue("the location settings open", started != null);
    }

    @Test
    public void moduleSetupSendsTheHomeNetworkAndReportsTheMacThenTheDeviceOnline() throws Exception {
        // try-with-resources closes the module when the test ends.
        try (ModuleStandIn module = new ModuleStandIn(0)) {
            pointAtModule(module.getPort());
            runSetupToOnlineCheck();
            assertTrue(module.lines.containsAll(Arrays.asList("POST", "ssid-sw7i=Home",
                    "ssid-sw7ih=486f6d65", "ssid-sw7p=secret", "return-mac=1")));
            // The exact order: connected to the module, the MAC, the check on port 80, and then
            // the online check for that MAC.
            assertEquals(Arrays.asList(CONNECT + "\"OKdevice_connected\");", CONNECT + "\"OKmac_" + ModuleStandIn.MAC + "\");",
                    CONNECT + "\"OKcheck_device_80\");", ONLINE + "\"" + ModuleStandIn.MAC + "\");"), wifiCalls());

            // Cleared so that only the calls caused by onDeviceConnection(true) are compared.
            web.loaded.clear();
            jsi.onDeviceConnection(true);
            idle();
            assertEquals(Arrays.asList(CONNECT + "\"OKconnected\");", CONNECT + "\"OKfinished\");"), wifiCalls());
        }
    }

    @Test
    public void theOnlineWaitLeavesTheScreenFree() throws Exception {
        waitCutter.interrupt(); // the wait runs its full course meanwhile
        try (ModuleStandIn module = new ModuleStandIn(0)) {
            pointAtModule(module.getPort());
            grantAll();
            jsi.startWifiDiscovery();
            jsi.connectToDevice("Module-1", "Home", "secret");
            joinModuleNetwork();
            await(l -> l.contains(CONNECT + "\"OKcheck_device_80\");"));
            // The cutter is stopped, so the online wait lasts its full time. No ONLINE call has
            // come yet when check_device_80 arrives, which shows that the earlier reports do not
            // wait for it.
            assertFalse(wifiCalls().stream().anyMatch(u -> u.startsWith(ONLINE)));
        } finally {
            // Restarted so that stopCutter has a live thread to interrupt.
            waitCutter = cutOnlineWaits();
        }
    }

    @Test
    public void aSecondConnectReplacesTheNetworkRequest() throws Exception {
        grantAll();
        jsi.startWifiDiscovery();
        jsi.connectToDevice("Module-1", "Home", "secret");
        // The predicate ignores the call list; await is used only for its polling and idling.
        await(l -> shadowOf(connectivity()).getNetworkCallbacks().size() == 1);
        ConnectivityManager.NetworkCallback first = shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
        jsi.connectToDevice("Module-2", "Home", "secret");
        // The second connect drops the first callback, and only its own remains.
        await(l -> !shadowOf(connectivity()).getNetworkCallbacks().contains(first));
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    @Test
    public void anOfflineDeviceIsCheckedAgainTwelveTimesThenTheConnectionCountsAsLost() throws Exception {
        jsi.onDeviceConnection(false); // no setup running: nothing happens
        idle();
        assertEquals(0, wifiCalls().size());

        try (ModuleStandIn module = new ModuleStandIn(0)) {
            pointAtModule(module.getPort());
            runSetupToOnlineCheck();
            // Twelve offline reports each bring exactly one ONLINE recheck. The thirteenth report,
            // after the loop, ends with ERRlost_connection.
            for (int i = 0; i < 12; i++) {
                web.loaded.clear();
                jsi.onDeviceConnection(false);
                await(l -> l.size() == 1);
                assertEquals(Arrays.asList(ONLINE + "\"" + ModuleStandIn.MAC + "\");"), wifiCalls());
            }
            web.loaded.clear();
            jsi.onDeviceConnection(false);
            idle();
            assertEquals(Arrays.asList(CONNECT + "\"ERRlost_connection\");"), wifiCalls());
        }
    }

    @Test
    public void setupFailuresAreReportedWhereTheyHappen() throws Exception {
        // without a Wi-Fi scan first the app cannot switch networks
        jsi.connectToDevice("Module-1", "Home", "secret");
        await(l -> l.contains(CONNECT + "\"ERRdevice_connected\");"));
        // Permissions and a scan are in place from here on, so the runs below reach the module's
        // address.
        grantAll();
        jsi.startWifiDiscovery();

        // nothing answers at the module's address: four tries, then the error, then back home
        ServerSocket closed = new ServerSocket(0);
        // Closing it frees the port, so nothing listens there when the app tries to connect.
        closed.close();
        pointAtModule(closed.getLocalPort());
        failedSetup(FINISHED_AFTER_FAILURE, CONNECT + "\"ERRdevice_connected\");");

        // the module answers without a MAC
        try (ServerSocket fake = new ServerSocket(0)) {
            pointAtModule(fake.getLocalPort());
            // Reads the request and replies ERR with no MAC. The second read holds the connection
            // open until the app closes it.
            Thread answer = new Thread(() -> {
                try (Socket s = fake.accept()) {
                    s.getInputStream().read(new byte[256]);
                    s.getOutputStream().write("ERR\n".getBytes(StandardCharsets.UTF_8));
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            answer.start();
            failedSetup(FINISHED_AFTER_FAILURE, CONNECT + "\"ERRwifi_saving\");");

            // the module closes without answering: four tries, then the error and the return home;
            // location services go off before the first retry, which then asks to turn them on
            CountDownLatch locationOff = new CountDownLatch(1);
            // Accepts four connections and reads each request, then blocks on the latch without
            // replying. After the countdown each connection closes unanswered.
            Thread silent = new Thread(() -> {
                for (int i = 0; i < 4; i++) {
                    try (Socket s = fake.accept()) {
                        s.getInputStream().read(new byte[256]);
                        locationOff.await();
                    } catch (Exception ignored) {
                    }
                }
            });
            silent.start();
            web.loaded.clear();
            joinWifi("Home");
            jsi.connectToDevice("Module-1", "Home", "secret");
            joinModuleNetwork();
            await(l -> l.contains(CONNECT + "\"OKdevice_connected\");"));
            // Location goes off before the latch is released, so the first retry finds it off.
            Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            locationOff.countDown();
            await(l -> l.contains(FINISHED_AFTER_FAILURE));
            assertEquals(Arrays.asList(CONNECT + "\"OKdevice_connected\");", CONNECT + "\"ERRwifi_saving\");",
                    FINISHED_AFTER_FAILURE), wifiCalls());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("the location dialog shows", dialog);
            // The expected title is read from AppPrefs instead of being written into the test.
            assertEquals(AppPrefs.getInstance().getString("mobileapp.titles.locationServiceOffTitle"),
                    shadowOf(dialog).getTitle().toString());
        }
    }

    /**
     * Returns to Home, starts setup, answers the network request and waits for last. It then
     * asserts exactly three calls: connected, the expected error, then last.
     */
    private void failedSetup(String last, String expected) throws Exception {
        web.loaded.clear();
        joinWifi("Home");
        jsi.connectToDevice("Module-1", "Home", "secret");
        joinModuleNetwork();
        await(l -> l.contains(last));
        assertEquals(Arrays.asList(CONNECT + "\"OKdevice_connected\");", expected, last), wifiCalls());
    }

    private void runSetupToOnlineCheck() throws Exception {
        grantAll();
        jsi.startWifiDiscovery();
        jsi.connectToDevice("Module-1", "Home", "secret");
        joinModuleNetwork();
        // Waits for the first online check, which runs only after the module has been reached.
        await(l -> l.stream().anyMatch(u -> u.startsWith(ONLINE)));
        // back home: the request for the module's network is released
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    /** Android finds the module's network the request asks for: the phone joins it and the callback hears of it. */
    private void joinModuleNetwork() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        ConnectivityManager.NetworkCallback[] fresh = new ConnectivityManager.NetworkCallback[1];
        await(l -> {
            for (ConnectivityManager.NetworkCallback cb : shadowOf(connectivity()).getNetworkCallbacks()) {
                // Takes the last unseen callback in the shadow's iteration order.
                if (!seenCallbacks.contains(cb)) {
                    fresh[0] = cb;
                }
            }
            return fresh[0] != null;
        });
        seenCallbacks.add(fresh[0]);
        // Switches the reported SSID before the callback fires, as the phone would have joined the
        // network by then.
        joinWifi("Module-1");
        Network network = ShadowNetwork.newInstance(100 + seenCallbacks.size());
        // Android binds the module network's sockets to it; on this host they are plain sockets
        shadowOf(network).setSocketFactory(SocketFactory.getDefault());
        // Called directly on the test thread, as Android would report the requested network
        // becoming available.
        fresh[0].onAvailable(network);
    }

    private void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) main.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void pointAtModule(int port) {
        AppPrefs.getInstance().putString("device_address", "127.0.0.1");
        AppPrefs.getInstance().putString("device_port", String.valueOf(port));
    }

    private void grantAll() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** The user answers the permission request the app made, as Android reports it. */
    private void answer(int requestCode, String permission, boolean grant) {
        // Idling first runs any request the app posted to the main looper, so
        // getLastRequestedPermission sees it.
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        if (grant) {
            shadowOf(main.getApplication()).grantPermissions(permission);
        }
        // Sends the result back as the system would. A refusal leaves the permission ungranted, so
        // the app asks again at the next discovery.
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private void assertDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** The scan ends: Android broadcasts that new results are ready. */
    private void deliverScan(ScanResult... results) {
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        // EXTRA_RESULTS_UPDATED true marks the results as fresh; idle then delivers the broadcast
        // to the app's receiver.
        main.getApplicationContext().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
    }

    private List<String> wifiCalls() {
        List<String> calls = new ArrayList<>();
        for (String url : web.loaded) {
            if (url.startsWith(CONNECT) || url.startsWith(ONLINE)) {
                calls.add(url);
            }
        }
        return calls;
    }

    private void await(Predicate<List<String>> done) throws InterruptedException {
        // Polls at most 1500 times 20 ms, about 30 seconds, idling each round so that main-thread
        // posts run. On timeout the message prints everything loaded.
        for (int i = 0; i < 1500 && !done.test(wifiCalls()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the expected calls came: " + web.loaded, done.test(wifiCalls()));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper from the test thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The online check pings /system/bin/ping, which this machine lacks, so it fails each second
     * for two minutes. Interrupting its sleep ends the wait early, as the loop's catch does.
     */
    private static Thread cutOnlineWaits() {
        // Every 20 ms it scans all thread stacks and interrupts matching sleeps. Interrupting the
        // cutter ends it, either through the loop condition or through the catch below.
        Thread cutter = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.getAllStackTraces().forEach((thread, stack) -> {
                    // Only the top three frames are checked, and i + 1 < stack.length keeps the
                    // caller frame in range.
                    for (int i = 0; i + 1 < stack.length && i < 3; i++) {
                        // The caller's class only needs to start with MainActivity's name, so its
                        // nested classes also match. The onDeviceConnection test uses contains, so
                        // longer method names that embed it also match.
                        if (stack[i].getMethodName().equals("sleep")
                                && stack[i + 1].getClassName().startsWith(MainActivity.class.getName())
                                && (stack[i + 1].getMethodName().equals("waitForOnline")
                                || stack[i + 1].getMethodName().contains("onDeviceConnection"))) {
                            thread.interrupt();
                        }
                    }
                });
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon, so a cutter that is still running cannot keep the JVM alive.
        cutter.setDaemon(true);
        cutter.start();
        return cutter;
    }
}
