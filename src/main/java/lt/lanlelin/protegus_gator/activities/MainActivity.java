/*
 * Hosts a WebView app and bridges it to native features: the page calls the JavaScriptInterface
 * registered as jsi, and native code answers through webClient.callJsFunction on window handlers.
 * Most of the code provisions a Wi-Fi module. It joins the module's network, writes the home
 * credentials over TCP and reads back the module MAC, then rejoins the home network and pings
 * until online. connectionState, the retry counters, the socket and deviceNetwork are shared by
 * the UI thread, worker threads and NetworkBinder executors. Scanning sits behind a chain of
 * permission requests, and the rest handles downloads, pickers, QR capture, Google sign-in and
 * back-button routing.
 */
package lt.lanlelin.protegus_gator.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;
import app.webview.CommonWebViewClient;
import app.webview.CommonWebViewClient.PageListener;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;

import util.AppLog;
import util.WindowStyler;
import json.JsonMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SocketParams;
import lt.lanlelin.protegus_gator.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_gator.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_gator.services.IntentServiceSetId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the PageListener for CommonWebViewClient: onWebPageStarted, onWebPageFinished and onError
 * drive the error layout, the progress bar and the login-dependent setup as pages load.
 */
public class MainActivity extends Activity implements PageListener {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;

    /**
     * Last URL that started loading, other than about:blank, which onError loads itself; the error
     * screen's retry button reloads it.
     */
    private String currentUrl;
    /**
     * Set by the page through setBackButtonUrl and cleared when each page finishes;
     * handleBackPress reads it as a #func: call, the word close, or a URL to load.
     */
    private String backButtonUrl = null;
    /**
     * Two-press exit state: the first back press on a close target sets exitPending and
     * backPressTime records when; loadPath, a #func: call or a URL target clear the pending flag.
     */
    private boolean exitPending = false;
    private Date backPressTime = null;
    private CommonWebViewClient webClient;

    /**
     * Lowercase digit table for toHex, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Null until startWifiScan fetches it, and every Wi-Fi helper here returns false, ERR or
     * nothing while it is null; a discovery run started through startWifiDiscovery is what sets
     * it.
     */
    WifiManager wifiManager = null;
    /**
     * Latest list stored by onWifiScanResults; getScanResultsJson serves it to the page.
     */
    List<ScanResult> scanResults = null;
    /**
     * Holds the builder while the location-off dialog is up, so checkLocationMode shows at most
     * one; either dialog button clears it.
     */
    private AlertDialog.Builder locationDialog = null;
    /**
     * Bottom inset measured by onWebPageFinished with the keyboard closed (root height minus
     * visible frame bottom); checkKeypadVisibility adds it back when sizing the WebView above an
     * open keyboard.
     */
    private int keypadHeight = 0;
    boolean keypadVisible = false;

    boolean qrScanActive = false;

    /**
     * Module network name plus the home network name and password, set together by
     * connectToDevice; the home pair is written to the module and homeSsid is the network to
     * rejoin afterwards.
     */
    private String deviceSsid = "";
    private String homeSsid = "";
    private String homePassword = "";

    /**
     * Poll counter shared by pollDeviceStatus and onConnectResult; ten polls, or ten failed status
     * rounds, end the status phase.
     */
    private int statusPollCount = 0;
    /**
     * One TCP connection to the module at a time, replaced together with writer and reader on each
     * connectDeviceSocket call; onDestroy closes whatever is left.
     */
    private Socket socket;
    // 0 - saving, 1 - getting status, 2 - returning back to home network,
    // 3 - confirming online, 4 - returning back after a failure
    private int connectionState = -1;
    /**
     * Autoflushing writer and line reader over the current socket, valid only after
     * connectDeviceSocket has returned true.
     */
    private PrintWriter writer;
    private BufferedReader reader;
    Thread statusThread;
    Thread wifiSetupThread;

    /**
     * Retry counters reset by connectToDevice; runDeviceSetup retries while a counter is at most
     * 2, so the fourth failure of a kind is reported. deviceCheckCount counts online rechecks in
     * state 3 and is reset at the start of each runDeviceSetup pass.
     */
    int tcpErrorCount = 0;
    int ackErrorCount = 0;
    int writeErrorCount = 0;
    int deviceCheckCount = 0;

    /**
     * Attempts made to join the module network; the sixth setup pass that still finds another SSID
     * gives up.
     */
    int wifiSwitchCount = 0;
    /**
     * SSID as WifiInfo reported it when connectToDevice ran, or empty; after status checking it is
     * rejoined in place of homeSsid when non-empty.
     */
    String originalSsid = "";

    /**
     * Twelve characters taken from the module's MAC: reply; sent to the page as sOKmac_ and again
     * with onCheckDeviceOnline.
     */
    String deviceMac = "";

    boolean statusFailed = false;

    /**
     * True until the first onWebPageFinished, which runs the first-load setup and clears it; later
     * loads take the session-check path instead.
     */
    private boolean firstPageLoad = true;

    /**
     * Network the module socket is opened on, set from onAvailable on API 29 and up or by
     * NetworkBinder's binding step below that; connectDeviceSocket fails while it is null.
     */
    private Network deviceNetwork = null;

    /**
     * Outstanding Wi-Fi request on API 29 and up; non-null while the app holds a request for a
     * network, and connectToWifi releases it before filing a new one or when returning home.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Runs on wifiSetupThread and is restarted from scratch for every retry and after every
     * successful switch to the module network; it never loops itself, so each pass either starts a
     * network switch, schedules a new pass, or ends by steering the phone back home.
     */
    private void runDeviceSetup() {
        log("1 SAVE");

        // Reset per pass so the online rechecks of state 3 start from zero.
        deviceCheckCount = 0;

        // Patikrinkim ar esame prisijunge prie modulio wifi
        if (!isConnectedToSsid(deviceSsid)) {
            log("1 Prisijungta ne prie to WIFI");
            // After five switch attempts the page gets a device_connected error, and state 4 makes
            // the later onConnectResult report finished_after_failure once home.
            if (wifiSwitchCount >= 5) {
                log("1 5 kartus bandem pasikeisti wifi tinkla, bet taip ir nepavyko.");
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sERRdevice_connected"});

                log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                connectionState = 4;
                connectToWifi(homeSsid);
                return;
            }

            // Counted before trying, so the value checked above is the number of attempts already
            // made.
            wifiSwitchCount++;

            log("1 Wifi tinklo keitimo bandymu kiekis " + wifiSwitchCount);

            // connectToWifi only starts the switch; on success an onConnectResult in state 0
            // starts the next pass, while false means it could not begin (no manager, no
            // permission, a rejected network or an exception).
            if (!connectToWifi(deviceSsid)) {
                log("1 Ner galimybes jungtis prie WIFI");
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sERRdevice_connected"});
            }

            return;
        }

        // While set, leaving this method switches back to the home network
        boolean returnToHome = true;
        // Exits taken while returnToHome is still true, after final errors or a reply without a
        // MAC, pass through the finally block, which rejoins the home network in state 4; retry
        // paths clear it because the next pass still needs the module network.
        try {
            if (!connectDeviceSocket()) {
                // The counter goes 0, 1, 2, 3 across three retried failures, and the fourth
                // failure, seen with the counter at 3, is reported instead.
                if (tcpErrorCount > 2) {
                    webClient.callJsFunction(webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRdevice_connected"});
                    return;
                }

                tcpErrorCount++;
                log("1 TCP jungimosi klaidu kiekis " + tcpErrorCount);
                returnToHome = false;
                startDeviceSetup();
                return;
            }

            try {
                // Hex of the SSID's UTF-8 bytes, sent alongside the plain name; for example Home
                // becomes 486f6d65.
                String home_ssid_h = toHex(homeSsid.getBytes(StandardCharsets.UTF_8));

                log("1 Rasom naujus nustatymus i moduli.");
                // The request is POST followed by CR LF, then key=value fields each ended by CR,
                // with println appending the line separator; it asks with return-mac=1 and the
                // code then expects a reply line starting with MAC:.
                writer.println("POST\r\n"
                        + "ssid-sw7i=" + homeSsid
                        + "\rssid-sw7ih=" + home_ssid_h
                        + "\rssid-sw7p=" + homePassword
                        + "\rreturn-mac=1\r");
            } catch (Exception e) {
                log("1 Klaida rasant nustatymus. " + e.getMessage());

                if (writeErrorCount > 2) {
                    webClient.callJsFunction(webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRwifi_saving"});
                    return;
                } else {
                    writeErrorCount++;
                    log("1 Rasymo klaidu kiekis " + writeErrorCount);
                    returnToHome = false;
                    startDeviceSetup();
                    return;
                }
            }

            log("1 Nustatymai irasyti. Laukiam atsakymo.");

            try {
                // Blocks for at most the 15 second read timeout set in connectDeviceSocket; a
                // timeout throws and is handled as an acknowledgement error by the catch below.
                String response = reader.readLine();

                // Null means the module closed the stream without replying.
                if (response == null) {
                    log("1 Atsakymas null");
                    if (ackErrorCount > 2) {
                        webClient.callJsFunction(webView,
                                "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sERRwifi_saving"});
                        return;
                    } else {
                        ackErrorCount++;
                        log("1 Settings ack klaidu kiekis " + ackErrorCount);
                        returnToHome = false;
                        startDeviceSetup();
                        return;
                    }
                }

                // A reply without the MAC: prefix is not retried; the finally block still sends
                // the phone home.
                if (!response.startsWith("MAC:")) {
                    log("1 Atsakyme nera MAC");
                    webClient.callJsFunction(webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRwifi_saving"});
                    return;
                }

                // Takes the 12 characters after the prefix, e.g. MAC:a1b2c3d4e5f6 gives
                // a1b2c3d4e5f6; a shorter reply throws and is counted as an acknowledgement error
                // below.
                deviceMac = response.substring(4, 16);
                log("1 Gautas MAC " + deviceMac);
            } catch (Exception e) {
                log("1 Klaida laukiant atsakymo. " + e.getMessage());
                log("1 Atsakymo laukimo klaidu kiekis " + 0);
                if (ackErrorCount > 2) {
                    webClient.callJsFunction(webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRwifi_saving"});
                    return;
                } else {
                    ackErrorCount++;
                    log("1 Settings ack klaidu kiekis " + ackErrorCount);
                    returnToHome = false;
                    startDeviceSetup();
                    return;
                }
            }

            webClient.callJsFunction(webView,
                    "window.wifiJsi.onWiFiDeviceConnect",
                    new String[]{"sOKmac_" + deviceMac});

            // State 2 makes the coming onConnectResult report check_device_80 and start the online
            // wait; returnToHome is cleared so the finally block does not overwrite the state with
            // 4.
            connectionState = 2;
            returnToHome = false;
            log("1 Nustatymai OK, Pradedam procedura jungtis prie savo wifi tinklo.");
            connectToWifi(homeSsid);
        } finally {
            // Reached by every exit of a pass that neither scheduled a retry nor started the state
            // 2 return.
            if (returnToHome) {
                log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                connectionState = 4;
                connectToWifi(homeSsid);
            }
        }
    }

    /**
     * Serves the last scan to the page: ERR without a manager or before any scan, an empty string
     * for an empty list, otherwise a JSON array of objects with ssid and a level from 0 to 4,
     * keeping only 2.4 GHz entries.
     */
    private String getScanResultsJson() {
        if (wifiManager == null) {
            return "ERR";
        }

        if (scanResults == null) {
            return "ERR";
        }

        if (scanResults.size() > 0) {
            JSONArray wifiList = new JSONArray();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                // Frequencies are in MHz, so anything above 5000 is a 5 GHz channel; 2437 stays
                // while 5180 is skipped.
                if (result.frequency > 5000) {
                    continue;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // centerFreq0 is 0 for 20 MHz channels, so this only drops wide channels
                    // centred above 5000 MHz.
                    if (result.centerFreq0 > 5000) {
                        continue;
                    }
                }

                JSONObject wifiObj = new JSONObject();
                try {
                    wifiObj.put("ssid", result.SSID);
                    // Maps the dBm reading onto five buckets, 0 weakest to 4 strongest.
                    int rssi = WifiManager.calculateSignalLevel(result.level, 5);
                    wifiObj.put("level", rssi);
                    wifiList.put(wifiObj);
                } catch (Exception e) {
                    // pass
                }
            }

            return wifiList.toString();
        }

        return "";
    }

    /**
     * Reached when a scan cannot start or its results were not updated; the only recovery is the
     * location-services prompt, which checkLocationMode shows only when location is off.
     */
    private void onScanFailed() {
        log("Vykdoma procedura po nesekmingo skenavimo");
        checkLocationMode();
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xFF keeps negative bytes in range, so byte
     * -1 becomes 255 and is written as ff.
     */
    private String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Waits on a background executor for Wi-Fi to come up, binds the process to the module network
     * when that is the current SSID, and posts the outcome to onConnectResult on the main thread.
     * It is an inner class, so getApplicationContext and deviceNetwork belong to the enclosing
     * activity, the same instance passed in as owner.
     */
    private class NetworkBinder {
        private final MainActivity owner;

        NetworkBinder(MainActivity owner) {
            this.owner = owner;
        }

        /**
         * All four report methods forward to onConnectResult; the after-bind pair is posted once
         * the wait loop has run, the other pair on early exits.
         */
        private void reportOk() {
            owner.onConnectResult("OK");
        }

        private void reportErr() {
            owner.onConnectResult("ERR");
        }

        private void reportOkAfterBind() {
            owner.onConnectResult("OK");
        }

        private void reportErrAfterBind() {
            owner.onConnectResult("ERR");
        }

        /**
         * Can block for about 90 seconds, so it runs only on the executor thread started by
         * startBinding.
         */
        private void bindToWifiNetwork(Handler handler) {

            // On API 29 and up the network request callback has already delivered and recorded the
            // network, so success is reported at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                handler.post(this::reportOk);
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                handler.post(this::reportErr);
                return;
            }

            // Outside the two returning states any earlier process binding is dropped before
            // waiting; in states 2 and 4 it is kept until the wait ends.
            if (owner.connectionState != 2 && owner.connectionState != 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }

            boolean connected = false;
            Network network = null;
            NetworkInfo netInfo = null;
            NetworkCapabilities nc = null;

            // Polls every 500 ms: while disconnected up to 180 times, about 90 s; once connected,
            // polling only continues while fewer than five polls have run. Connected at the first
            // poll, it still polls five times, about 2.5 s; first connected at poll 10, it stops
            // right after that poll.
            for (int attempts = 0; !connected && attempts < 180 || connected && attempts < 5; attempts++) {
                ConnectivityManager loopManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without ACCESS_NETWORK_STATE network keeps its last value, null at first,
                    // which counts as disconnected.
                    if (getApplicationContext().checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
                        network = loopManager.getActiveNetwork();
                    }

                    if (network != null) {
                        nc = loopManager.getNetworkCapabilities(network);
                    } else {
                        nc = null;
                    }

                    if (nc != null) {
                        // Any Wi-Fi transport counts; failing that, the current SSID must be the
                        // module's.
                        connected = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                        if (!connected) {
                            connected = owner.isConnectedToSsid(owner.deviceSsid);
                        }
                    } else {
                        connected = false;
                    }
                } else {
                    // Below API 23 the Wi-Fi NetworkInfo's isConnected decides alone.
                    netInfo = loopManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    netInfo.getDetailedState();
                    connected = netInfo.isConnected();
                }

                try {
                    Thread.sleep(500);
                } catch (Exception e) {

                }
            }

            // Binding happens only while the current SSID is the module's; on the way home the
            // SSID differs and the else branch applies.
            if (connected && owner.isConnectedToSsid(owner.deviceSsid)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (connectivityManager.bindProcessToNetwork(network)) {
                        MainActivity.this.deviceNetwork = network;
                    }
                } else {
                    // Below API 23 the first network with Wi-Fi transport is taken; when none has
                    // it, network stays null.
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network est: networks) {
                        nc = connectivityManager.getNetworkCapabilities(est);

                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            network = est;
                            break;
                        }
                    }

                    MainActivity.this.deviceNetwork = network;
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
            } else {
                // When returning home the process binding is cleared, so sockets and requests use
                // the system default network again.
                if (owner.connectionState == 2 || owner.connectionState == 4) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(null);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                }
            }

            // The result depends only on the wait loop, so returning home with Wi-Fi up reports OK
            // even though nothing was bound.
            if (connected) {
                handler.post(this::reportOkAfterBind);
            } else {
                handler.post(this::reportErrAfterBind);
            }
        }

        /**
         * Each call builds its own single-thread executor; the main-looper Handler puts every
         * report on the UI thread.
         */
        public void startBinding() {
            Executor executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> bindToWifiNetwork(handler));
        }
    }

    /**
     * Receives NetworkBinder results on the main thread; what happens next depends on
     * connectionState, so callers set the state before calling connectToWifi.
     */
    public void onConnectResult(String result) {
        if (result.contentEquals("OK")) {
            // The module network is up, so the new setup pass finds the right SSID and goes on to
            // the TCP exchange.
            if (connectionState == 0) {
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sOKdevice_connected"});
                startDeviceSetup();
                return;
            }

            if (connectionState == 1) {
                statusFailed = false;
                startStatusPolling();
                return;
            }

            // Back on the home network: state 3 routes the page's later onDeviceConnection
            // answers, and waitForOnline gets its own thread because it blocks for up to two
            // minutes of pings.
            if (connectionState == 2) {
                connectionState = 3;
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sOKcheck_device_80"});
                new Thread(this::waitForOnline).start();
                return;
            }

            if (connectionState == 4) {
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sOKfinished_after_failure"});
            }
        } else if (result.contentEquals("ERR")) {
            // Joining the module failed, so the page gets sERR and the phone heads home in state
            // 2, whose OK result then starts the online check.
            if (connectionState == 0) {
                // kai nepavyksta prisijungt, tai grizstam atgal i savo tinkla
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sERR"});
                connectionState = 2;
                connectToWifi(homeSsid);
                return;
            }

            if (connectionState == 1) {
                log("GET_STATUS nepavyko.");
                statusFailed = true;

                // Ten rounds are the cap; after that state 2 sends the phone home.
                if (statusPollCount >= 10) {
                    connectionState = 2;
                    connectToWifi(homeSsid);
                    return;
                }

                startStatusPolling();
                return;
            }

            if (connectionState == 3) {
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sERRlost_connection"});
                return;
            }

            if (connectionState == 2) {
                webClient.callJsFunction(webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sERRreturn"});
                return;
            }
        }
    }

    /**
     * Worker-thread loop that asks the module for its status up to ten times, five seconds apart,
     * over a fresh TCP connection each round. The two flags live outside the loop, so a flag seen
     * once stays set in later rounds; the loop stops as soon as both are set, then reports,
     * forgets the module network and heads home.
     */
    private void pollDeviceStatus() {
        boolean wifiConnected = false;
        boolean protegusConnected = false;

        while (statusPollCount < 10) {
            log("2 STATUS i:" + statusPollCount);

            // Off the module network there is nothing to poll, so this falls back to the online
            // check and leaves connectionState as it is.
            if (!isConnectedToSsid(deviceSsid)) {
                log("2 WIFI ne ten prisijunges.");
                waitForOnline();
                return;
            }

            try {
                // connectDeviceSocket itself waits a second after closing any earlier socket,
                // which spaces these quick retries.
                if (!connectDeviceSocket()) {
                    // a failed connection is retried without waiting
                    statusPollCount++;
                    continue;
                }

                log("2 Siunciam status uzklausa");
                writer.println("POST\r\n"
                        + "return-status=1\r");

                log("2 Laukiam status atsakymo");
                String response = reader.readLine();
                log("2 Gavom status atsakyma " + response);
                // The reply is Status: followed by comma-separated items; empty items are skipped,
                // so Status:,wifi=1, sets only the Wi-Fi flag.
                if (response != null && response.startsWith("Status:")) {
                    String strip = response.substring(7);
                    String[] arr = strip.split(",");
                    for (String line: arr) {
                        if (line.contentEquals("")) {
                            continue;
                        }

                        if (line.contentEquals("wifi=1")) {
                            wifiConnected = true;
                        } else if (line.contentEquals("protegus=1")) {
                            protegusConnected = true;
                        }
                    }
                }

                // Leaves before the sleep and the counter increment once both flags are set.
                if (wifiConnected && protegusConnected) {
                    break;
                }
            } catch (Exception ex) {
                log("2 Kazkas nepavyko " + ex.getMessage());
            }

            try {
                // Across ten rounds this adds up to about 50 seconds, plus up to 15 seconds for
                // each read that times out.
                Thread.sleep(5000);
            } catch (Exception e) {
            }

            statusPollCount++;
        }

        // Missing Wi-Fi is reported first; the last branch means Wi-Fi was up but the second
        // status flag never was.
        if (wifiConnected && protegusConnected) {
            statusFailed = false;
            log("2 STATUS: Viskas OK");
            webClient.callJsFunction(webView,
                    "window.wifiJsi.onWiFiDeviceConnect",
                    new String[]{"sOKconnected"});
        } else if (!wifiConnected) {
            log("2 STATUS: Neprisijungta prie wifi");
            webClient.callJsFunction(webView,
                    "window.wifiJsi.onWiFiDeviceConnect",
                    new String[]{"sERRconnected_wifi"});
        } else {
            log("2 STATUS: Neprisijungta prie acmecloud");
            webClient.callJsFunction(webView,
                    "window.wifiJsi.onWiFiDeviceConnect",
                    new String[]{"sERRconnected_protegus"});
        }

        log("2 Dabar jau galima grizt i savo tinkla");

        // State 2 makes the coming OK result start the online check; the module's saved
        // configuration is removed before switching.
        connectionState = 2;
        forgetWifiNetwork();

        // Empty when no manager or connection info was available as connectToDevice ran.
        if (!originalSsid.isEmpty()) {
            connectToWifi(originalSsid);
        } else {
            connectToWifi(homeSsid);
        }
    }

    /**
     * Each call starts a new thread; the previous statusThread reference is simply replaced.
     */
    private void startStatusPolling() {
        statusThread = new Thread(this::pollDeviceStatus);
        statusThread.start();
    }

    /**
     * Called from the UI thread and from worker threads during retries, so the location check is
     * posted to the UI thread while the setup pass runs on a new worker.
     */
    public void startDeviceSetup() {
        runOnUiThread(this::checkLocationMode);
        wifiSetupThread = new Thread(this::runDeviceSetup);
        wifiSetupThread.start();
    }

    /**
     * Opens a new connection through deviceNetwork's socket factory, so traffic goes over the
     * module network even when it is not the default; address and port come from AppPrefs with
     * fallbacks. Returns false when deviceNetwork is null, the port is not a number, the connect
     * fails or the streams cannot be wrapped.
     */
    private boolean connectDeviceSocket() {
        log("Jungiames prie modulio per TCP...");
        try {
            // The previous writer, reader and socket are closed and a second passes before
            // reconnecting.
            if (socket != null) {
                try {
                    writer.close();
                    reader.close();
                    socket.close();
                } catch (Exception ex) {
                    log("TCP_CONNECT: " + ex.getMessage());
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }

            socket = deviceNetwork.getSocketFactory().createSocket(AppPrefs.getInstance().getString("device_address", "192.168.12.1"),
                    Integer.parseInt(AppPrefs.getInstance().getString("device_port", "80")));
            // Reads block at most 15 seconds, which bounds every readLine in the setup and status
            // loops.
            socket.setSoTimeout(15000);
        } catch (Exception ex) {
            log("Nepavyko prisijungt per TCP: " + ex.getMessage());
            return false;
        }

        log("Sekmingai prisijungta prie modulio.");

        try {
            // Autoflush makes each println reach the module at once.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (Exception e) {
            log("Nepavyko susitvarkyti su out ir in buferiais.");
            return false;
        }

        return true;
    }

    /**
     * Starts, but does not finish, a switch to the given SSID; the outcome arrives later through
     * NetworkBinder and onConnectResult, and true only means the switch began. Below API 29 it
     * enables a saved configuration, adding an open one if needed; from API 29 it files a
     * WifiNetworkSpecifier request, or, when returning home, releases the earlier request.
     */
    private boolean connectToWifi(String ssid) {
        if (wifiManager == null) {
            return false;
        }
        String ssid_q;
        int network_id = 0;

        boolean found = false;
        try {
            // On API 23 and up fine location is required before touching configurations or
            // requests; without it nothing starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration net: networks) {
                    // Saved configurations hold the SSID in quotes, so Dev is matched as "Dev".
                    ssid_q = "\"" + ssid + "\"";
                    if (net.SSID != null && net.SSID.equals(ssid_q)) {

                        network_id = net.networkId;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    WifiConfiguration conf = new WifiConfiguration();
                    ssid_q = "\"" + ssid + "\"";
                    conf.SSID = ssid_q;

                    // KeyMgmt NONE makes the entry an open network with no password.
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    int maxNetworkPriority = getMaxNetworkPriority(wifiManager);
                    // One above the highest saved priority so it is preferred; with saved
                    // priorities 3 and 7 it gets 8.
                    conf.priority = maxNetworkPriority + 1;

                    wifiManager.setWifiEnabled(true);

                    if (wifiManager.addNetwork(conf) == -1) {
                        return false;
                    }

                    // The second call finds the entry just added, enables it and starts the binder
                    // itself, so this call returns before reaching the binder start below.
                    return connectToWifi(ssid);
                }

                // Passing true disconnects from other networks while this one is tried.
                wifiManager.enableNetwork(network_id, true);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // In the returning states an outstanding request is released and the binder
                // reports at once, without filing a request for the home network.
                if (this.connectionState == 2 || this.connectionState == 4) {
                    if (this.networkCallback != null) {
                        connectivityManager.unregisterNetworkCallback(this.networkCallback);
                        this.networkCallback = null;

                        NetworkBinder nb = new NetworkBinder(this);
                        nb.startBinding();

                        return true;
                    }
                }

                // Configuring the Network Request
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid).build();

                final MainActivity mainActivity = this;
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier).build();

                // A request still open from an earlier connection is released before it is replaced.
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }

                // onAvailable records the granted network for connectDeviceSocket and starts the
                // binder, which on this API level just reports OK; onUnavailable drops the request
                // so the next call starts fresh.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        deviceNetwork = network;
                        isConnectedToSsid(ssid);
                        NetworkBinder nb = new NetworkBinder(mainActivity);
                        nb.startBinding();
                    }

                    @Override
                    public void onUnavailable() {
                        connectivityManager.unregisterNetworkCallback(this);
                        networkCallback = null;
                    }
                };

                // A request with a specifier has the platform ask the user to approve the
                // connection in a system dialog.
                connectivityManager.requestNetwork(request, networkCallback);
            }
        } catch (Exception e) {
            return false;
        }

        // On older APIs the binder waits for the enabled configuration to connect; on newer ones
        // onAvailable starts it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            NetworkBinder nb = new NetworkBinder(this);
            nb.startBinding();
        }

        return true;
    }

    /**
     * Removes the saved configuration for the module's SSID, first match only; does nothing
     * without a manager or fine location permission, and exceptions are swallowed.
     */
    private void forgetWifiNetwork() {
        if (wifiManager == null) {
            return;
        }

        log("Pradedama procedura pamir\ufffdti irenginio wifi tinklui.");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration net: networks) {
                if (net.SSID != null && net.SSID.equals("\"" + this.deviceSsid + "\"")) {
                    wifiManager.removeNetwork(net.networkId);
                    log("Pa\ufffdalinta sekmingai.");
                    return;
                }
            }
        } catch (Exception e) {

        }
    }

    void onKeypadVisibilityChanged(boolean keypadVisible) {

    }

    /**
     * Result handler for request 104: it checks the permission itself rather than reading the
     * grant results, and on success continues to the ACCESS_NETWORK_STATE step.
     */
    public void onChangeWifiStatePermissionGranted() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas CHANGE_WIFI_STATE nebuvo suteiktas.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("wifi change is bad").show();
            return;
        }

        log("Leidimas CHANGE_WIFI_STATE buvo suteiktas sekmingai.");

        checkNetworkStatePermission();
    }

    /**
     * Last step of the permission chain; each of the three permissions is checked again and a
     * missing one ends with a message dialog. scanReceiver is registered on the application
     * context before the scan starts, so the result broadcast is not missed.
     */
    private void startWifiScan() {
        log("Pradedama WiFi startavimo procedura.");

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo ACCESS_FINE_LOCATION");
            (new AlertDialog.Builder(this)).setMessage("fine location is bad").show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo CHANGE_WIFI_STATE");
            (new AlertDialog.Builder(this)).setMessage("wifi state is bad").show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Ner leidimo ACCESS_NETWORK_STATE");
            (new AlertDialog.Builder(this)).setMessage("access network is bad").show();
            return;
        }

        log("Gaunamas WifiManager");

        wifiManager = (WifiManager) getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            log("WifiManager nerastas. NULL");

            (new AlertDialog.Builder(this)).setMessage("wifi manager is null").show();
            return;
        }

        log("OK");

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        getApplicationContext().registerReceiver(this.scanReceiver, filter);
        log("Pradedamas skenavimas.");

        // startScan returns false when the platform refuses the scan, for example when scans are
        // throttled, and that is handled like a failed scan.
        boolean scanStarted = wifiManager.startScan();
        log("Skenavimo paleidimas sekmingas? " + (scanStarted ? "Taip" : "Ne"));

        if (!scanStarted) {
            onScanFailed();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, which is swallowed here.
     */
    private void stopWifiScan() {
        try {
            log("Stabdomas wifi funkcionalas.");

            getApplicationContext().unregisterReceiver(this.scanReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * WifiInfo reports the SSID in quotes, so the target is wrapped before comparing; Dev matches
     * "Dev", while <unknown ssid>, an exception or a missing manager give false.
     */
    private boolean isConnectedToSsid(String targetSSID) {
        if (wifiManager == null) {
            return false;
        }

        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (!info.getSSID().contentEquals("\"" + targetSSID + "\"")) {
                log("\ufffdiuo metu prisijungta prie " + info.getSSID());
                return false;
            }

            return true;
        } catch (Exception e) {
            log("Klaida bandant ai\ufffdkintis prie kurio wifi prisijungta. " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the platform's list for getScanResultsJson; an empty list leads to the location
     * check, since scans can come back empty while location services are off.
     */
    private void onWifiScanResults() {
        log("Wifi skenavimas pavyko. Kazkas grizo is wifimanager.");

        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        scanResults = wifiManager.getScanResults();

        log("Rasta " + scanResults.size() + " wifi tinklu");

        if (scanResults.isEmpty()) {
            checkLocationMode();
        } else {
            JSONArray wifiList = new JSONArray();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                JSONObject wifiObj = new JSONObject();
                try {
                    wifiObj.put("ssid", result.SSID);
                    int rssi = WifiManager.calculateSignalLevel(result.level, 5);
                    wifiObj.put("level", rssi);
                    wifiObj.put("Hz", result.frequency);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        wifiObj.put("Hz0", result.centerFreq0);
                    }

                    wifiList.put(wifiObj);
                } catch (Exception e) {
                    // pass
                }
            }

            log(wifiList.toString());
        }
    }

    /**
     * Runs from onWebPageFinished once a session is found, bringing the shortcuts in line with it.
     */
    private void syncSession() {
        Context appContext = this.getApplicationContext();
        if (appContext == null) {
            return;
        }
        ShortcutController shortcutController = new ShortcutController(appContext);
        shortcutController.syncShortcuts();
    }

    /**
     * Returns early only when AppPrefs exists and AppContext says the ID was already sent;
     * otherwise IntentServiceSetId is started.
     */
    private void sendDeviceIdIfNeeded() {
        AppPrefs ap = AppPrefs.getInstance();
        if (ap != null && AppContext.getInstance().isDeviceIdSent()) {
            log("Irenginio ID jau issiustas, todel nieko nebus daroma.");
            return;
        }

        Context appContext = this.getApplicationContext();

        if (appContext != null) {
            Intent intent = new Intent(appContext, IntentServiceSetId.class);
            IntentServiceSetId.start(appContext, intent);
        }
    }

    private void loadTranslations() {
        Context appContext = this.getApplicationContext();

        if (appContext == null) {
            log("Nera galimybes gauti vertimu, kadangi kontekstas nerastas.");
            return;
        }

        Intent intent = new Intent(appContext, IntentServiceGetTranslation.class);
        IntentServiceGetTranslation.start(intent, appContext);
    }

    /**
     * Handles the result of the Google sign-in activity: request 100 loads the server check path
     * with the ID token and server auth code, while 101 hands both to the page's loginJsi handler.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask, int requestCode) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String acToken = account.getServerAuthCode();

            if (requestCode == 100) {
                this.loadPath("/check/google?id_token=" + account.getIdToken() + "&ac=" + acToken, true);
            } else if (requestCode == 101) {
                // The s prefix goes on every text argument passed to callJsFunction in this class,
                // as n does on numbers.
                String jsCode = "s" + account.getIdToken();
                String acTokenCode = "s" + acToken;

                String[] args = {jsCode, acTokenCode};
                this.webClient.callJsFunction(this.webView, "window.loginJsi.onGoogleCheck", args);
            }

        } catch (ApiException ex) {
            // A failed or cancelled sign-in lands on the default page instead of either handler.
            this.loadDefaultUrl();
        }
    }

    /**
     * True below API 24 and when no NotificationManager is available; from API 29 paused
     * notifications also count as disabled.
     */
    public boolean areNotificationsEnabled()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);

        if (manager == null) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return manager.areNotificationsEnabled();
        }

        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        if (manager.areNotificationsPaused()) {
            return false;
        }

        return true;
    }

    /**
     * Posted from onActivityResult through webView.post, so the call reaches the page on the UI
     * thread.
     */
    private void onQrCodeScanned(final Barcode qrCode) {
        this.webClient.callJsFunction(this.webView, "window.qrJsi.onQrCodeScanned", new String[]{"s" + qrCode.displayValue});
    }

    /**
     * Is user's device online
     * @return True if online
     */
    public boolean isInternetReachable() {
        // Spawns one ping to the address from AppPrefs and waits for it; exit code 0 means a reply
        // arrived. It blocks, and is only called from worker threads through waitForOnline.
        Runtime runtime = Runtime.getRuntime();
        try {
            Process pingProcess = runtime.exec("/system/bin/ping -c 1 " + AppPrefs.getInstance().getString("online_check_address", "8.8.8.8"));
            int exitValue = pingProcess.waitFor();

            if (exitValue == 0) {
                return true;
            } else {
                return false;
            }

        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Runs on a worker thread: one ping per attempt with a one-second pause, up to 120 attempts,
     * ending early when online or interrupted. The page's onCheckDeviceOnline is called whatever
     * the outcome, with the module MAC, and its answer comes back through onDeviceConnection.
     */
    public void waitForOnline() {
        int attempts = 0;
        boolean online = false;

        while (attempts < 120 && !online) {
            attempts++;
            try {
                online = isInternetReachable();
                log("Online? " + (online ? "YES" : "NO"));
                Thread.sleep(1000);
            } catch (Exception e) {
                break;
            }
        }

        log("Siunciam uzklausa IS_CONNECTED. Android -> Angular");
        this.webClient.callJsFunction(this.webView, "window.wifiJsi.onCheckDeviceOnline", new String[]{"s" + deviceMac});
    }

    /**
     * The android_app=1 query parameter is added to the base address on every default load.
     */
    public void loadDefaultUrl() {
        AppLog.log(false, "MainActivity", "loadDefaultUrl");
        String url = "https://app.portal.example/".concat("?android_app=1");

        this.webView.loadUrl(url);
    }

    /**
     * With withDomain the path is relative to the base address. Otherwise it is a full URL whose
     * scheme and host are swapped for the base address; if it still does not start with the base
     * address the default page loads instead, and a few account paths are renamed before loading.
     */
    public void loadPath(String path, boolean withDomain) {
        AppLog.log(false, "MainActivity", "Path " + path);

        this.exitPending = false;

        if (withDomain) {
            String url = "https://app.portal.example/".concat(path);

            this.webView.loadUrl(url);
            AppLog.log(false, "MainActivity", "new Url " + url);
            return;
        }

        if (!path.startsWith("https://app.portal.example/")) {
            // replace the scheme and host of a foreign url with our own
            Pattern hostPattern = Pattern.compile("(.+\\/\\/.+?)\\/.*");
            // Group 1 is everything before the first slash that follows the double slash, that is
            // scheme and host; a URL with no path after its host does not match and ends on the
            // default page.
            Matcher mt = hostPattern.matcher(path);
            if (mt.find()) {
                path = path.replace(mt.group(1), "https://app.portal.example/");
            }
        }

        if (!path.startsWith("https://app.portal.example/")) {
            loadDefaultUrl();
            return;
        }

        // Only the first matching rule applies, and replace rewrites every occurrence of that
        // piece; a path ending /register?code=1 becomes /activation/complete?code=1.
        if (path.contains("/activate")) {
            path = path.replace("/activate", "/activation/complete");
        } else if (path.contains("/register")) {
            path = path.replace("/register", "/activation/complete");
        } else if (path.contains("/password/reset/")) {
            path = path.replace("/password/reset/", "/reset/");
        }

        this.webView.loadUrl(path);
    }

    /**
     * Result handler for request 105; checks the permission itself and on success starts the scan.
     */
    public void onNetworkStatePermissionGranted() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_NETWORK_STATE nebuvo suteiktas.");

            (new AlertDialog.Builder(this)).setMessage("access network state is bad").show();
            return;
        }

        log("Leidimas ACCESS_NETWORK_STATE buvo suteiktas sekmingai.");

        startWifiScan();
    }

    /**
     * Asks for the permission when missing and stops there; onRequestPermissionsResult with code
     * 105 resumes the chain.
     */
    private void checkNetworkStatePermission() {
        log("Tikrinamas leidimas ACCESS_NETWORK_STATE");

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                    105
            );

            return;
        }

        log("Leidimas yra.");

        startWifiScan();
    }

    /**
     * Same pattern for CHANGE_WIFI_STATE, resumed by request code 104.
     */
    private void checkWifiStatePermission() {
        log("Tikrinamas leidimas CHANGE_WIFI_STATE");

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                    104
            );

            return;
        }

        log("Leidimas yra.");

        checkNetworkStatePermission();
    }

    /**
     * Result handler for request 103; on success the chain moves to the CHANGE_WIFI_STATE check.
     */
    public void onLocationPermissionGranted() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_FINE_LOCATION nebuvo suteiktas.");

            (new AlertDialog.Builder(this)).setMessage("fine location is bad").show();
            return;
        }

        log("Leidimas ACCESS_FINE_LOCATION buvo suteiktas sekmingai.");

        checkWifiStatePermission();
    }

    /**
     * Entry of the scan permission chain: fine location (103), then CHANGE_WIFI_STATE (104), then
     * ACCESS_NETWORK_STATE (105), then startWifiScan; each step already granted moves straight on.
     */
    private void requestLocationPermission() {
        log("Tikrinamas leidimas ACCESS_FINE_LOCATION");

        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma.");

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    103
            );

            return;
        }

        log("Leidimas yra.");

        checkWifiStatePermission();
    }

    /**
     * A missing LOCATION_MODE setting is treated as off. The dialog is built only when none is
     * showing; OK opens the system location settings, and both buttons clear locationDialog so a
     * later check can show it again.
     */
    void checkLocationMode() {
        boolean isLocationOff;

        try {
            int locationMode = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            isLocationOff = (locationMode == Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            isLocationOff = true;
        }

        log("API >= 19. Location mode: " + (isLocationOff ? "Isjungta" : "Ijungta"));

        if (isLocationOff) {
            log("Taigi seknavimas nepavyko, nes neijungtas location services.");

            if (this.locationDialog == null) {
                log("Rodom vartotojui pranesima apie tai.");

                (this.locationDialog = new AlertDialog.Builder(this)
                        .setTitle(AppPrefs.getInstance().getString("mobileapp.titles.locationServiceOffTitle"))
                        .setMessage(AppPrefs.getInstance().getString("mobileapp.titles.locationServiceOffText"))
                        .setPositiveButton(AppPrefs.getInstance().getString("mobileapp.buttons.ok"), (dialogInterface, i) -> this.onLocationSettingsClick(dialogInterface, i))
                        .setNegativeButton(AppPrefs.getInstance().getString("mobileapp.buttons.cancel"), (dialogInterface, i) -> this.onLocationCancelClick(dialogInterface, i)))
                        .show();
            }
        }
    }

    /**
     * The date picker opens on today and may chain into a time picker; time alone starts at 00:00;
     * with neither flag nothing is shown.
     */
    private void showDateTimePicker(boolean showDate, boolean showTime) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (showDate) {
            new DatePickerDialog(
                    this,
                    (dp, y, m, d) -> onDateSet(showTime, dp, y, m, d),
                    year,
                    month,
                    day
            ).show();
        } else {
            if (showTime) {
                new TimePickerDialog(
                        this,
                        this::onTimeOnlySet,
                        0,
                        0,
                        DateFormat.is24HourFormat(this)
                ).show();
            }
        }
    }

    private void onLocationSettingsClick(DialogInterface dialogInterface, int i) {
        this.locationDialog = null;

        Intent intentOpenLocationSettings = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivity(intentOpenLocationSettings);
    }

    private void onLocationCancelClick(DialogInterface dialogInterface, int i) {
        this.locationDialog = null;
    }

    /**
     * Sends five numeric arguments: year, month, day, hour and minute; the picker's month is
     * 0-based, so March arrives as 2 and is sent as n3.
     */
    private void onTimeSet(
            int year,
            int month,
            int day,
            TimePicker view,
            int hourOfDay,
            int minute
    ) {
        log("Time is now set to " + hourOfDay + ":" + minute);

        String[] args = new String[]{
                "n" + year,
                "n" + (month + 1),
                "n" + day,
                "n" + hourOfDay,
                "n" + minute
        };

        this.webClient.callJsFunction(this.webView, "window.timeJsi.onSetTime", args);
    }

    /**
     * With a time step the picked date is carried into onTimeSet; without one, hour and minute go
     * out as n0.
     */
    private void onDateSet(
            boolean showTime,
            DatePicker view,
            int year,
            int month,
            int dayOfMonth
    ) {
        log("Date is now set to " + year + "-" + (month + 1) + "-" + dayOfMonth);

        if (showTime) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this,
                    (timePicker, hour, min) -> onTimeSet(year, month, dayOfMonth, timePicker, hour, min),
                    0,
                    0,
                    DateFormat.is24HourFormat(this)
            );

            timePickerDialog.show();
        } else {
            String[] args = new String[]{
                    "n" + year,
                    "n" + (month + 1),
                    "n" + dayOfMonth,
                    "n0",
                    "n0",
            };

            this.webClient.callJsFunction(this.webView, "window.timeJsi.onSetTime", args);
        }
    }

    /**
     * Date fields are sent as n0 because only a time was picked.
     */
    private void onTimeOnlySet(
            TimePicker timePicker,
            int hour,
            int min
    ) {
        log("Time is now set to " + hour + ":" + min);

        String[] args = new String[]{
                "n0",
                "n0",
                "n0",
                "n" + hour,
                "n" + min
        };

        this.webClient.callJsFunction(this.webView, "window.timeJsi.onSetTime", args);
    }

    /**
     * Highest priority among saved configurations, never below 0; on API 23 and up it is 0 without
     * both fine location and Wi-Fi state permissions.
     */
    private int getMaxNetworkPriority(WifiManager wifiManager) {
        int maxPriority = 0;
        List<WifiConfiguration> configuredNetworks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // permission is needed from android 6.0
            if (getApplicationContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || getApplicationContext().checkSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
                return maxPriority;
            }

            configuredNetworks = wifiManager.getConfiguredNetworks();
        } else {
            configuredNetworks = wifiManager.getConfiguredNetworks();
        }

        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            if (wifiConfiguration.priority > maxPriority) {
                maxPriority = wifiConfiguration.priority;
            }
        }

        return maxPriority;
    }

    private void loadSwitchIcons() {
        final Context appContext = this.getApplicationContext();

        if (appContext == null) {
            return;
        }

        Intent intent = new Intent(appContext, IntentServiceGetSwitchIcons.class);
        IntentServiceGetSwitchIcons.start(intent, appContext);
    }

    /**
     * With a stored registration ID only the token is resent; otherwise the registration service
     * is asked to register and then send. The action is stored under fcm-actions before the job is
     * enqueued.
     */
    private void checkPushToken() {
        log("Check GCM token");

        if (!AppPrefs.getInstance().getDeviceRegistrationId().equals("")) {
            this.requestSendToken();
        } else {
            final Context appContext = this.getApplicationContext();
            if (appContext == null) {
                log("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
                return;
            }

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
            editor.putString("fcm-actions", "action_register_to_gcm_and_send_token");
            editor.apply();

            IntentServiceGCMRegistration.enqueueRegistration(appContext);
        }
    }

    // Debug logging is disabled
    private void log(String msg) {
    }

    /**
     * Queues the registration service with the send-only action; onNewToken calls it whenever the
     * page supplies a non-empty token.
     */
    private void requestSendToken() {
        final Context appContext = this.getApplicationContext();
        if (appContext == null) {
            return;
        }

        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
        editor.putString("fcm-actions", "action_send_token");
        editor.apply();

        IntentServiceGCMRegistration.enqueueRegistration(appContext);
    }

    /**
     * Reloads currentUrl only when the network is available again; otherwise shows a no-connection
     * toast.
     */
    private void onErrorRetryClick(View view) {
        if (AppLog.isNetworkAvailable()) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
        } else {
            this.showToast(
                    AppPrefs.getInstance().getString("mobileapp.errors.noConnection"),
                    Gravity.TOP
            );
        }
    }

    /**
     * A gravity of 0 or less falls back to TOP; the edge is combined with CENTER and shifted 20
     * px, so BOTTOM gives a centred toast near the bottom.
     */
    public void showToast(String message, int gravity) {
        int toastGravity = gravity <= 0 ? Gravity.TOP : gravity;

        View layout = getLayoutInflater().inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));
        ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.toast_image);
        ((TextView) layout.findViewById(R.id.text)).setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(toastGravity | Gravity.CENTER, 0, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the page socket connection held by the web client.
        if (this.webClient != null) {
            this.webClient.disconnectSocket();
        }

        // The module's TCP connection is otherwise only closed by the next connect
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A relaunch carrying EXIT, which handleBackPress sends with CLEAR_TOP, arrives here and
     * finishes the activity; other intents may carry a path or a deep link for checkIntent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        AppLog.log(false, "MainActivity", "on new intent");
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("EXIT", false)) {
            AppContext.getInstance().setAppActive(false);
            this.finish();
            return;
        }

        checkIntent(intent, false);
    }

    /**
     * The EXIT check comes first, so an exit request never builds the UI. The activity then
     * registers itself in AppContext, resets the login and path flags, sets up the window,
     * WebView, downloads and jsi bridge, and finally loads the intent's path or the default page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.log(false, "MainActivity", "onCreate");

        if (getIntent().getBooleanExtra("EXIT", false)) {
            AppContext.getInstance().setAppActive(false);
            finish();
            return;
        }

        AppContext.getInstance().mainActivity = this;

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Login is set again by onWebPageFinished once a session token is found.
        AppContext.getInstance().setLoggedIn(false);
        AppContext.getInstance().setPathOpened(false);

        setContentView(R.layout.activity_main);

        WindowStyler.apply(this);

        int flagsToSet;

        // Below API 34 the window goes fully immersive at once; from 34 the fullscreen flags wait
        // for USE_FULL_SCREEN_INTENT, whose grant under code 110 adds them in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flagsToSet = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            flagsToSet = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;

            Context appContext = this.getApplicationContext();

            if (appContext.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT}, 110);
            }

        }

        getWindow().getDecorView().setSystemUiVisibility(flagsToSet);
        // When the bars come back, onSystemUiVisibilityChanged schedules hiding them again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);

        bindViews();

        // Runs on every layout pass, which is how the keyboard opening and closing is detected.
        this.webView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            checkKeypadVisibility();
        });

        // Without a registration ID and with network available, the registration service is asked
        // to register; starting offline leaves that to checkPushToken after login.
        if (AppPrefs.getInstance().getDeviceRegistrationId().isEmpty()) {
            if (AppLog.isNetworkAvailable()) {
                final Context appContext = this.getApplicationContext();
                if (appContext == null) {
                    log("Nepavyko token registracija, nes nera konteksto.");
                } else {
                    final SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
                    editor.putString("fcm-actions", "action_register_to_gcm");
                    editor.apply();

                    IntentServiceGCMRegistration.enqueueRegistration(appContext);
                }
            }
        }

        AppLog.log(false, "MainActivity", "onViewCreated");
        this.webClient = new CommonWebViewClient(this.getApplicationContext(), this);

        webView.setWebViewClient(this.webClient);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The user agent is the resource format filled with the WebView's default agent and the
        // device language code.
        webSettings.setUserAgentString(
                getString(
                        R.string.f_ma_user_agent,
                        webView.getSettings().getUserAgentString(),
                        Locale.getDefault().getLanguage()
                )
        );

        // Downloads are handed to DownloadManager rather than handled by the WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // From Android 13 this permission is never granted, and a download needs none
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return;
                    }
                }

                // Builds a name from the URL's query: date=17 and n=0042 give 17_42.pdf with
                // leading zeros dropped; only n gives 42.pdf, only date gives 17_ with no
                // extension, and neither leaves the name to guessFileName.
                String prefix = "";
                Pattern pt = Pattern.compile("date=(\\d+)");
                Matcher mt = pt.matcher(url);
                if (mt.find()) {
                    prefix += mt.group(1) + "_";
                }

                pt = Pattern.compile("n=0*(\\d+)");
                mt = pt.matcher(url);
                if (mt.find()) {
                    prefix += mt.group(1) + ".pdf";
                }

                // Fix the bug when there are spaces in the name of the image to be downloaded
                url = url.replace(" ", "%20");

                String file_name_with_ext = prefix.isEmpty() ? URLUtil.guessFileName(url, contentDisposition, mimetype) : prefix;

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // DownloadManager fetches outside the WebView, so the WebView's cookies and user
                // agent are copied onto the request to keep the session.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(AppPrefs.getInstance().getString("general.download.started"));
                request.setTitle(file_name_with_ext);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name_with_ext);

                DownloadManager dm = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

                if (dm != null) {
                    // RECEIVER_NOT_EXPORTED exists from API 33; the receiver is registered for
                    // each download.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    }

                    dm.enqueue(request);
                }

                // Show a Toast to notify the user that the download has started
                Toast.makeText(getApplicationContext().getApplicationContext(), AppPrefs.getInstance().getString("general.download.started"), Toast.LENGTH_SHORT).show();
            }

            // Shared by all downloads from this listener; it unregisters itself on the first
            // completion broadcast, so the next download registers it again.
            private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getApplicationContext().unregisterReceiver(this);

                    // On download complete
                    Toast.makeText(getApplicationContext().getApplicationContext(), AppPrefs.getInstance().getString("general.download.finished"), Toast.LENGTH_SHORT).show();
                }
            };
        });

        // The page reaches JavaScriptInterface as window.jsi.
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsi");

        SharedPreferences sp = AppContext.getInstance().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);

        // Only on the first launch, and only on API 33 and up where posting notifications is a
        // runtime permission, is the user asked under code 109.
        if (sp.getBoolean("app-first-launch", true)) {

            // If the app runs for the first time, we set the value of "app-first-launch" to false
            sp.edit().putBoolean("app-first-launch", false).apply();

            if (!areNotificationsEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 109);
                    }
                }
            }
        }

        this.checkIntent(this.getIntent(), true);
    }

    /**
     * Looks up the views, sets the error text font from assets and wires the retry button to
     * onErrorRetryClick.
     */
    private void bindViews() {
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progressbar);
        errorLayout = findViewById(R.id.error_layout);

        errorText = findViewById(R.id.error_tv);
        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed.light.ttf");
        errorText.setTypeface(tf);

        final ImageButton errorRetry = findViewById(R.id.error_ib);
        errorRetry.setOnClickListener(view -> this.onErrorRetryClick(view));
    }

    private void onSystemUiVisibilityChanged(int visibility) {
        // The fullscreen bit clears when the bars are swiped in, and each such change starts its
        // own three-second UiVisibilityTimer.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // restore the immersive flags after a short delay
            new UiVisibilityTimer(this, 3000, 3000).start();
        }
    }

    /**
     * A path extra wins: from a notification it is relative to the base address, otherwise it is a
     * full URL. Without one, the first call loads the default page unless AppContext reports a
     * path already opened, and later intents load their data URI, if any.
     */
    private void checkIntent(Intent intent, boolean init) {
        AppLog.log(false, "MainActivity", "checkIntent " + intent.toString());
        if (intent.hasExtra("path")) {
            String path = intent.getStringExtra("path");
            loadPath(path, intent.getBooleanExtra("path_from_notification", false));
        } else {
            if (init) {
                AppLog.log(false, "MainActivity", "checkIntent: firstLoad");
                if (!AppContext.getInstance().isPathOpened()) {
                    loadDefaultUrl();
                }
            } else {
                final Uri data = intent.getData();
                if (data == null) {
                    return;
                }

                loadPath(data.toString(), false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells the page the app is going to the background; onResume sends the matching signal.
        if (this.webClient != null) {
            this.webClient.callJsFunction(this.webView, "window.phoneStateJsi.onSuspend", new String[]{});
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.webClient != null) {
            this.webClient.callJsFunction(this.webView, "window.phoneStateJsi.onResume", new String[]{});
        }
    }

    /**
     * Codes 103, 104 and 105 each move the scan chain on, with the handler checking whether the
     * permission was granted; a grant under 110 adds the fullscreen flags withheld in onCreate.
     * Other codes, including 109 and the storage request, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("********************** request permission result " + Integer.toString(requestCode));

        if (requestCode != 102) {
            if (requestCode == 103) {
                onLocationPermissionGranted();
            } else if (requestCode == 104) {
                onChangeWifiStatePermissionGranted();
            } else if (requestCode == 105) {
                onNetworkStatePermissionGranted();
            } else if (requestCode == 110 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int flags = getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress(true);
    }

    /**
     * A real back press only injects the page's back handler; the page replies through
     * setBackButtonUrl, which calls here again with false so that the stored target is acted on.
     */
    public void handleBackPress(boolean fromTopLevelButtonPress) {
        if (fromTopLevelButtonPress) {
            this.webClient.injectBackButtonHandler(this.webView);
        } else if (this.backButtonUrl == null) {
            return;
        } else if (backButtonUrl.startsWith("#func:")) {
            exitPending = false;

            // The format is #func:name;arg1,arg2, so #func:goBack;sHome,n2 calls goBack with sHome
            // and n2; with no semicolon, or more than one, no arguments are passed.
            String[] arr = backButtonUrl.split(";");
            if (arr.length == 0) {
                return;
            }

            String f = arr[0].substring(6);
            String[] args = new String[0];
            if (arr.length == 2) {
                args = arr[1].split(",");
            }

            this.webClient.callJsFunction(this.webView, f, args);
        } else if (backButtonUrl.contentEquals("close")) {
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();

            long backPressTimeout = 0;
            if (backPressTime != null) {
                // Milliseconds since the previous press; it stays 0 before any press, when
                // exitPending is still false.
                backPressTimeout = now.getTime() - backPressTime.getTime();
            }

            // A second press within back_timeout_milliseconds relaunches this activity with EXIT,
            // which onNewIntent turns into finish; otherwise this press arms the exit and shows
            // the click-to-exit toast.
            if (this.exitPending && backPressTimeout < getResources().getInteger(R.integer.back_timeout_milliseconds)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            } else {
                this.exitPending = true;
                this.backPressTime = now;
                this.showToast(AppPrefs.getInstance().getString("mobileapp.titles.clickToExit"), Gravity.BOTTOM);
            }
        } else {
            this.exitPending = false;
            this.webView.loadUrl(backButtonUrl);
        }
    }

    /**
     * Routes results from the Google sign-in activity (100 and 101) and from
     * BarcodeCaptureActivity (106).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 || requestCode == 101) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            this.handleGoogleSignIn(task, requestCode);
        } else if (requestCode == 106) {
            // Anything other than CommonStatusCodes.SUCCESS, or a missing data intent, ends with a
            // toast and nothing reaches the page.
            if (resultCode != CommonStatusCodes.SUCCESS) {
                showToast("QR Failure", Gravity.TOP);
                return;
            }

            if (data == null) {
                showToast("No QR data", Gravity.TOP);
                return;
            }

            // The scanned code is read from the Barcode extra, shown in a toast, confirmed with a
            // shutter sound and posted to the page.
            final Barcode qrCode = data.getParcelableExtra("Barcode");
            showToast(qrCode.displayValue, Gravity.TOP);

            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);

            this.webView.post(() -> this.onQrCodeScanned(qrCode));
        }
    }

    @Keep
    public class JavaScriptInterface {
        @JavascriptInterface
        public void setRunningMode(String address) {
            AppPrefs.getInstance().putString("app_mode", address);
        }

        /**
         * Enables the web client and opens its socket with the parameters the page sends as JSON.
         */
        @JavascriptInterface
        public void onSocketParamsGot(String socketParamsStr) throws MalformedURLException, URISyntaxException {
            webClient.setClientEnabled(true);

            SocketParams socketParams = JsonMapper.fromJson(socketParamsStr, SocketParams.class);

            webClient.connectSocket(webView, socketParams);
        }

        @JavascriptInterface
        public void closeQrScanner() {
            runOnUiThread(() -> clearQrScanner());
        }

        /**
         * Starts a provisioning run: stores the three values, sets state 0, resets the poll and
         * retry counters, records the current SSID to return to, then starts the first setup pass.
         */
        @JavascriptInterface
        public void connectToDevice(String deviceSsid, String homeSsid, String homePassword) {
            runOnUiThread(() -> {
                MainActivity.this.deviceSsid = deviceSsid;
                MainActivity.this.homeSsid = homeSsid;
                MainActivity.this.homePassword = homePassword;

                statusPollCount = 0;
                connectionState = 0;

                log("PATI PRADZIA jungimosi prie wifi modulio | 20200123");

                tcpErrorCount = 0;
                ackErrorCount = 0;
                writeErrorCount = 0;
                wifiSwitchCount = 0;
                originalSsid = "";
                deviceMac = "";

                if (wifiManager != null) {
                    try {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            originalSsid = wifiInfo.getSSID();

                            // <unknown ssid> is what WifiInfo reports when the name cannot be
                            // read; it is still kept in originalSsid.
                            if (originalSsid.contentEquals("<unknown ssid>")) {
                                log("0 Ne\ufffdinomas tinklas.");
                            } else {
                                log("0 Wifi tinklas prie\ufffd vykdant operacijas. " + originalSsid);
                            }
                        } else {
                            log("0 Nera prijungto wifi tinklo.");
                        }
                    } catch (Exception e) {

                    }
                }

                startDeviceSetup();
            });
        }

        @JavascriptInterface
        public void stopWifiDiscovery() {
            runOnUiThread(() -> { stopWifiScan(); });
        }

        @JavascriptInterface
        public void doGoogleLogin() {
            log("Activating google login.");
            webClient.startGoogleSignIn("angular");
        }

        /**
         * Returns a JSON object whose only key is mobile_data.
         */
        @JavascriptInterface
        public String getNetworkStatus() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("mobile_data", isMobileDataEnabled());
            } catch (Exception e) {
                log(e.getMessage());
            }

            return obj.toString();
        }

        @JavascriptInterface
        public void onQrAccepted() {
            runOnUiThread(() -> handleQrAccepted());
        }

        @JavascriptInterface
        public void retrieveDateTime(boolean date, boolean time) {
            runOnUiThread(() -> {
                showDateTimePicker(date, time);
            });
        }

        /**
         * Called in answer to the back handler injected by handleBackPress; the post moves the
         * follow-up onto the UI thread.
         */
        @JavascriptInterface
        public void setBackButtonUrl(String url) {
            backButtonUrl = url;
            webView.post(() -> handleBackPress(false));
        }

        @JavascriptInterface
        public void startWifiDiscovery() {
            runOnUiThread(() -> {
                log("Gauta uzklausa pradeti wifi skenavima.");
                requestLocationPermission();
            });
        }

        /**
         * Returns the previous scan's results at once and starts a new scan for the next call, so
         * the page has to call again to see fresh networks.
         */
        @JavascriptInterface
        public String getCurrentListOfWifiNetworks() {
            String result = getScanResultsJson();

            runOnUiThread(() -> {
                // Before discovery there is no Wi-Fi manager to scan with
                if (wifiManager == null) {
                    return;
                }

                log("Gauta uzklausa grazinti wifi rysiu sarasa. Pradedamas skenavimas...");

                boolean scanStarted = wifiManager.startScan();
                log("Skenavimas startuotas sekmingai? " + (scanStarted ? "Taip" : "Ne"));

                if (!scanStarted) {
                    onScanFailed();
                }
            });

            return result;
        }

        @JavascriptInterface
        public void openExternalUrl(String uri) {
            PackageManager pm = getPackageManager();
            if (pm == null) {
                showToast(AppPrefs.getInstance().getString("mobileapp.errors.noPackageManager"), Gravity.TOP);
                return;
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));

            if (intent.resolveActivity(pm) == null) {
                showToast(
                        AppPrefs.getInstance().getString("mobileapp.errors.noBrowserFound"),
                        Gravity.TOP
                );

                return;
            }

            startActivity(intent);
        }

        /**
         * The page's answer to onCheckDeviceOnline. In state 1 an offline module triggers a rejoin
         * that resumes status polling and an online one ends the run; in state 3 online finishes,
         * while offline schedules another check after five seconds, up to twelve times.
         */
        @JavascriptInterface
        public void onDeviceConnection(boolean status) {
            runOnUiThread(() -> {
                log("Gautas atsakymas apie modulio bukle Acmecloud " + (status ? "ONLINE" : "OFFLINE"));

                if (!status && connectionState == 1) {
                    connectToWifi(deviceSsid);
                } else if (status && connectionState == 1) {
                    webClient.callJsFunction(webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKconnected"});
                    connectionState = 2;
                    forgetWifiNetwork();

                    if (!originalSsid.isEmpty()) {
                        connectToWifi(originalSsid);
                    } else {
                        connectToWifi(homeSsid);
                    }
                } else if (connectionState == 3) {
                    if (status) {
                        webClient.callJsFunction(webView,
                                "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sOKconnected"});
                        webClient.callJsFunction(webView,
                                "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sOKfinished"});
                        return;
                    } else {
                        // deviceCheckCount is raised on the new thread before its wait, so the cap
                        // counts scheduled rechecks, each five seconds plus an online wait.
                        if (deviceCheckCount >= 12) {
                            webClient.callJsFunction(webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRlost_connection"});
                            return;
                        } else {
                            Thread th = new Thread(() -> {
                                deviceCheckCount++;

                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (Exception e) {

                                }

                                waitForOnline();
                            });
                            th.start();
                        }
                    }
                }
            });
        }

        /**
         * Stores the page's session token, which hasSession reads; an empty token ends the session
         * without resending anything.
         */
        @JavascriptInterface
        public void onNewToken(String token) {
            AppPrefs.getInstance().putString("angular_token", token);

            if (!token.contentEquals("")) {
                requestSendToken();
            }
        }

        @JavascriptInterface
        public void onBack() {
            closeQrScanner();
        }

        /**
         * Starts BarcodeCaptureActivity for request 106 on the UI thread.
         */
        @JavascriptInterface
        public void showQr() {
            log("*** showQr");

            webView.post(() -> {
                qrScanActive = false;

                startBarcodeCapture();
            });
        }

        @JavascriptInterface
        public void onSocketClose() {
            webClient.disconnectSocket();
        }
    }

    /**
     * From API 23 the resultsUpdated extra separates fresh results from a failed scan; below that
     * every broadcast is treated as success.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean success = intent.getBooleanExtra("resultsUpdated", false);
                log("API >= 23. Extra results updated? " + (success ? "Taip" : "Ne"));
                if (!success) {
                    // scan failure handling
                    onScanFailed();
                    return;
                }
            }
            onWifiScanResults();
        }
    };

    /**
     * Clears the back target so each page sets its own, measures the bottom inset with the
     * keyboard closed (a 2400 px root whose visible frame ends at 2270 gives 130) and resets the
     * WebView to the full root height before the session checks.
     */
    @Override
    public void onWebPageFinished(String url) {
        AppLog.log(false, "MainActivity", "onFinished()");

        this.progressBar.setVisibility(View.GONE);
        this.backButtonUrl = null;

        String urlLow = url.toLowerCase(Locale.ENGLISH);

        Rect rect = new Rect();
        this.webView.getWindowVisibleDisplayFrame(rect);

        int screenHeight = this.webView.getRootView().getHeight();
        keypadHeight = screenHeight - rect.bottom;
        Log.d("MainActivity", "keypadHeightclosed = " + keypadHeight + " screen " +  screenHeight + " top " + rect.top + " bottom " + rect.bottom);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(webView.getWidth(), screenHeight);
        webView.setLayoutParams(rlParams);

        // First load: session setup runs only when a token exists and the URL is on the base
        // address; switch icons load either way.
        if (this.firstPageLoad) {
            if (this.hasSession() && urlLow.contains("https://app.portal.example/")) {
                AppLog.log(false, "MainActivity", "still has session");
                AppContext.getInstance().setLoggedIn(true);

                checkPushToken();
                this.loadTranslations();
                this.sendDeviceIdIfNeeded();
                this.syncSession();
            }

            this.loadSwitchIcons();

            AppContext.getInstance().setAppActive(true);
            this.firstPageLoad = false;
            return;
        }

        // Later loads: the setup runs once a token exists while AppContext still says logged out,
        // for example after the page stores one through onNewToken.
        if (this.hasSession()) {
            if (!AppContext.getInstance().isLoggedIn()) {
                AppLog.log(false, "MainActivity", "has session");

                AppContext.getInstance().setAppActive(true);
                AppContext.getInstance().setLoggedIn(true);

                // Forces the push token to be resent for the new session.
                AppPrefs.getInstance().setGcmTokenSent(false);

                checkPushToken();
                this.loadTranslations();
                this.sendDeviceIdIfNeeded();
                this.loadSwitchIcons();
                this.syncSession();
            }
        }
    }

    /**
     * about:blank is what onError loads, so it is neither remembered as currentUrl nor allowed to
     * hide the error screen; any page start also closes an open QR scanner.
     */
    @Override
    public void onWebPageStarted(String url) {
        AppLog.log(false, "MainActivity", "onStarted()");

        if (!url.equals("about:blank")) {
            this.currentUrl = url;
            this.errorLayout.setVisibility(View.GONE);
            this.webView.setVisibility(View.VISIBLE);
        }

        this.clearQrScanner();
    }

    /**
     * Replaces the failed page with about:blank and shows the error layout with the no-connection
     * text followed by the WebView's description.
     */
    @Override
    public void onError(int errorCode, String errorDescription) {
        AppLog.log(false, "MainActivity", "onErrorOccurred()");

        this.webView.loadUrl("about:blank");
        this.webView.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.VISIBLE);

        this.errorText.setText(
                AppPrefs.getInstance().getString("mobileapp.errors.noConnection")
                    + "\n"
                    + errorDescription
        );

        this.progressBar.setVisibility(View.GONE);
    }

    private void handleQrAccepted() {
    }

    private void startBarcodeCapture() {
        Context appContext = this.getApplicationContext();

        Intent intent = new Intent(appContext, BarcodeCaptureActivity.class);
        this.startActivityForResult(intent, 106);
    }

    /**
     * finishActivity ends the capture activity started for result with code 106, if it is still
     * open.
     */
    private void clearQrScanner() {
        log("*** Clearing qr code scanner");
        this.finishActivity(106);
    }

    /**
     * A session exists whenever the page has stored a non-empty angular_token through onNewToken.
     */
    private boolean hasSession() {
        return !AppPrefs.getInstance().getString("angular_token").contentEquals("");
    }

    /**
     * Reads the hidden getMobileDataEnabled through reflection; from API 26, with
     * ACCESS_NETWORK_STATE, TelephonyManager.isDataEnabled can also return true. An exception,
     * including a missing hidden method, returns the value read so far, which is false when
     * reflection failed.
     */
    private boolean isMobileDataEnabled(){
        Context appContext = this.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        Method m = null;
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            m = Class.forName(cm.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            mobileDataEnabled = (Boolean)m.invoke(cm);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return mobileDataEnabled;
            }

            if (appContext.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                return mobileDataEnabled;
            }

            TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (manager.isDataEnabled()) {
                return true;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return mobileDataEnabled;
    }

    /**
     * Example: root 2400 and visible bottom 1400 give a gap of 1000, above 360, so the WebView is
     * sized 2400 minus 1000 plus a keypadHeight of 130, that is 1530; closing restores the full
     * height. Layout changes only when the open or closed state flips.
     */
    private void checkKeypadVisibility() {
        Rect r = new Rect();
        this.webView.getWindowVisibleDisplayFrame(r);
        int screenHeight = this.webView.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeightOpen = screenHeight - r.bottom;

        if (keypadHeightOpen > screenHeight * 0.15) {
            // if more than 15% the result is keyboard opened
            if (!keypadVisible) {
                keypadVisible = true;
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(webView.getWidth(), screenHeight - keypadHeightOpen + keypadHeight);
                webView.setLayoutParams(linearParams);
                this.onKeypadVisibilityChanged(true);
            }
        } else {
            if (keypadVisible) {
                keypadVisible = false;

                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(webView.getWidth(), screenHeight);
                webView.setLayoutParams(rlParams);
                this.onKeypadVisibilityChanged(false);
            }
        }
    }
}
