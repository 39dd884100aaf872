/*
 * Runs a TLS socket.io server on a free loopback port, makes the app's socket.io client trust the
 * server's own certificate, and launches MainActivity to get its JavaScript interface. Server
 * listeners push plain strings into the seen queue: a connect line with the handshake token, each
 * client-options payload, and each disconnect. next() reads them in order. open() sends socket
 * parameters through the interface and expects a connect, then an options payload. expect() emits
 * one event and waits until the WebView's last loaded URL is the matching statusJsi call.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.socket.client.IO;
import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import lt.lanlelin.protegus_gator.activities.MainActivity;

/**
 * Live status over socket.io: a real socket.io server (netty-socketio) on loopback with TLS the
 * test trusts; the app's fixed host app.host.example resolves to 127.0.0.1 in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {
    SocketIOServer server;
    int port;
    volatile SocketIOClient peer;
    final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    WebView webView;
    MainActivity.JavaScriptInterface jsi;

    @Before
    public void setUp() throws Exception {
        // The certificate names the host the app connects to, so TLS hostname checks pass against
        // the loopback server.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("app.host.example").build();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty keystore; setKeyEntry throws on a keystore that
        // was never loaded.
        keys.load(null, null);
        keys.setKeyEntry("server", cert.keyPair().getPrivate(), "pw".toCharArray(), new Certificate[]{cert.certificate()});
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        keys.store(stored, "pw".toCharArray());
        // Binding port 0 picks a free port; the socket is closed so the server can bind that same
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new ByteArrayInputStream(stored.toByteArray()));
        config.setKeyStorePassword("pw");
        server = new SocketIOServer(config);
        // peer is volatile because this listener runs on a server thread while expect() reads it
        // on the test thread.
        server.addConnectListener(client -> {
            peer = client;
            seen.add("connect token=" + client.getHandshakeData().getSingleUrlParam("token"));
        });
        // The payload is recorded as a raw string; open() parses it as JSON.
        server.addEventListener("client-options", String.class, (client, data, ack) -> seen.add(data));
        server.addDisconnectListener(client -> seen.add("disconnect"));
        server.start();

        // This HTTP client trusts only the test certificate, and is installed as socket.io's
        // default for both polling and websocket transports; tearDown resets both defaults to
        // null.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        OkHttpClient http = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        IO.setDefaultOkHttpCallFactory(http);
        IO.setDefaultOkHttpWebSocketFactory(http);

        MainActivity main = LaunchTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = main.findViewById(R.id.web_view);
        // The activity registers its interface on the WebView under the name "jsi".
        jsi = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsi");
    }

    @After
    public void tearDown() {
        server.stop();
        IO.setDefaultOkHttpCallFactory(null);
        IO.setDefaultOkHttpWebSocketFactory(null);
    }

    String next() throws InterruptedException {
        // Waits up to 20 seconds; a null result means nothing arrived, and the assertion fails.
        String event = seen.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    JSONObject open(String token, String options) throws Exception {
        // The parameters always carry systemId [3]. The client options are inserted as raw JSON
        // text.
        jsi.onSocketParamsGot("{\"port\":" + port + ",\"token\":\"" + token + "\",\"systemId\":[3],\"clientOptions\":" + options + "}");
        assertEquals("connect token=" + token, next());
        return new JSONObject(next());
    }

    /** The server emits on a channel; the page gets the event through its statusJsi function. */
    void expect(String channel, String function) throws InterruptedException {
        // With channel "pgm-channel:5" and function "onPgm", the expected call is
        // window.statusJsi.onPgm([{"id":"pgm-channel:5"}]), because the event's argument arrives
        // wrapped in a JSON array.
        peer.sendEvent(channel, Collections.singletonMap("id", channel));
        String call = "javascript: window.statusJsi." + function + "([{\"id\":\"" + channel + "\"}]);";
        // The loop runs at most 200 × 50 ms (10 seconds). Idling the main looper each time lets
        // any work posted to the main thread run.
        for (int i = 0; i < 200 && !call.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(call, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void socketParamsOpenLiveStatusUntilNavigation() throws Exception {
        // Without a version, each channel name ends with the first entry of systems (5) or with
        // user (7).
        JSONObject options = open("tok1", "{\"systems\":[5],\"user\":7}");
        assertEquals(5, options.getJSONArray("systems").getInt(0));
        assertEquals(7, options.getInt("user"));
        expect("auto-reload-channel:5", "onArea");
        expect("system-status-reload:5", "onSystem");
        expect("pgm-channel:5", "onPgm");
        expect("user-system:7", "onUserSystemEvent");

        // Navigating the WebView closes the live socket, which the server sees as a disconnect.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.portal.example/systems");
        assertEquals("disconnect", next());
    }

    @Test
    public void optionsVersionSelectsChannels() throws Exception {
        // With version 2, the area, events and user-access channels have no suffix.
        open("tok2", "{\"systems\":[5],\"version\":2}");
        expect("auto-reload-channel", "onArea");
        expect("events-channel", "onEvent");
        expect("user-access-control", "onUserAccess");
        // pgm-channel:5 must not reach the page under version 2. The test waits and idles, then
        // checks that the last URL is unchanged.
        String before = shadowOf(webView).getLastLoadedUrl();
        peer.sendEvent("pgm-channel:5", Collections.singletonMap("id", 1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
        jsi.onSocketClose();
        assertEquals("disconnect", next());

        // With empty options, the pgm channel takes its suffix from systemId, so it is 3.
        open("tok3", "{}");
        expect("pgm-channel:3", "onPgm");
        // New parameters while connected close the old socket and open a new one. Those two events
        // may arrive in either order, so they are compared as sets.
        jsi.onSocketParamsGot("{\"port\":" + port + ",\"token\":\"tok4\",\"clientOptions\":{}}");
        assertEquals(new HashSet<>(Arrays.asList("disconnect", "connect token=tok4")), new HashSet<>(Arrays.asList(next(), next())));
    }

    @Test
    @Config(shadows = JsCallShadow.class)
    public void aNewConnectClosesTheSocketStillConnecting() throws Exception {
        for (String token : new String[]{"tok5", "tok6"}) {
            // The second parameters arrive before the first socket has finished connecting.
            jsi.onSocketParamsGot("{\"port\":" + port + ",\"token\":\"" + token + "\",\"systemId\":[3],\"clientOptions\":{}}");
        }
        while (!next().equals("connect token=tok6")) { }
        Thread.sleep(1000);
        for (SocketIOClient client : server.getAllClients()) {
            // Each connected client gets its own token as the payload, so the page call shows
            // which socket delivered the event.
            client.sendEvent("pgm-channel:3", client.getHandshakeData().getSingleUrlParam("token"));
        }
        String call = "javascript: window.statusJsi.onPgm([\"tok6\"]);";
        // This polls a fixed 3 seconds rather than stopping at a match, because the check is that
        // no second onPgm call shows up.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // JsCallShadow keeps every loaded URL, so exactly one onPgm call, carrying tok6, proves
        // the tok5 socket delivered nothing.
        assertEquals(Collections.singletonList(call), ((JsCallShadow) Shadow.extract(webView)).loaded.stream()
                .filter(url -> url.contains("onPgm")).collect(Collectors.toList()));
    }
}
