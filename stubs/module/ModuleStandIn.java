// A plain stand-in for the alarm module device, written for this project from MainActivity's Wi-Fi
// setup: a loopback TCP server reading the lines the app writes. The settings POST (ssid-sw7i,
// ssid-sw7ih with the SSID in hex, ssid-sw7p, return-mac=1) is answered with "MAC:<12 hex digits>",
// the status request (return-status=1) with "Status:wifi=1,protegus=1". Each connection is served
// until the app closes it. Start: java module.ModuleStandIn [port] (default 8080); AppPrefs
// device_address / device_port point the app at it.
package module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleStandIn implements AutoCloseable {
    public static final String MAC = "a1b2c3d4e5f6";

    private final ServerSocket server;
    /** Every line received, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public ModuleStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "module-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                if (line.equals("return-mac=1")) {
                    out.print("MAC:" + MAC + "\n");
                    out.flush();
                } else if (line.equals("return-status=1")) {
                    out.print("Status:wifi=1,protegus=1\n");
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection closed by the app
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ModuleStandIn module = new ModuleStandIn(port);
        System.out.println("Alarm module stand-in listening on 127.0.0.1:" + module.getPort());
        Thread.currentThread().join();
    }
}
