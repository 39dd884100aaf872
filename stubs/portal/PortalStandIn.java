// Plain stand-in for the alarm portal's API (the paths of IRequestService), written for this
// project. The real portal commands alarm systems, so it is not rebuilt: this is a small HTTP
// server on loopback with one made-up system held in memory. Any "Authorization: Bearer <token>"
// counts as logged in; without one every path answers success:false, isLoggedIn:false,
// error "Not logged in.".
// Run: PortalStandIn.main(new String[]{port}) (port 0 or none picks a free one); it prints its
// address, which the app takes as its "app_mode" setting.
package portal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every request through handle, which merges query and form-body parameters (a body value
 * list replaces a query one of the same name) and drops a leading /v2/ or /api/ so both forms
 * reach one answer. Under the instance lock, answer first matches the PGM, bypass and react paths
 * by pattern, then the fixed paths, reading and changing the shared areas and outputs built in the
 * constructor. A path it does not know gives null, which is sent as 404 with no body; any other
 * answer goes out as JSON with status 200.
 */
public class PortalStandIn {

    public static final int SYSTEM_ID = 7;
    public static final String SYSTEM_NAME = "Home";
    public static final String PIN = "1234";

    /** An area: status 1 disarmed, 2 armed, 3 stay, 4 sleep. */
    static class Area {
        final int id;
        final String name;
        int status;
        boolean alarmed, askForPin, canReact, boundToPgm;
        // A zone that stops arming until it is bypassed (null: none)
        String failedZone, failedZoneName;
        boolean bypassed;

        Area(int id, String name, int status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }
    }

    /** A switch or a PGM; both are switched through the system's PGM path by pgm_id. */
    static class Output {
        final int id, iconNumber;
        final String name, type;
        boolean on, enabled;

        Output(int id, String name, String type, boolean on, boolean enabled, int iconNumber) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.on = on;
            this.enabled = enabled;
            this.iconNumber = iconNumber;
        }
    }

    private final Gson gson = new Gson();
    private final List<Area> areas = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();
    private HttpServer server;

    public PortalStandIn() {
        Area hall = new Area(11, "Hall", 1);
        hall.askForPin = true;
        Area garage = new Area(12, "Garage", 2);
        garage.alarmed = true;
        garage.canReact = true;
        Area bedrooms = new Area(13, "Bedrooms", 3);
        bedrooms.failedZone = "5";
        bedrooms.failedZoneName = "Bedroom window";
        Area workshop = new Area(14, "Workshop", 4);
        workshop.boundToPgm = true;
        areas.add(hall);
        areas.add(garage);
        areas.add(bedrooms);
        areas.add(workshop);
        outputs.add(new Output(31, "Garden lights", "switch", true, true, 3));
        outputs.add(new Output(32, "Heater", "switch", false, true, 4));
        outputs.add(new Output(21, "Gate", "pgm", false, true, 1));
        outputs.add(new Output(22, "Siren", "pgm", false, false, 2));
    }

    /** Starts on 127.0.0.1 and the given port (0: a free one); returns the base address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String address = new PortalStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Portal stand-in: " + address);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The v2 and v1 forms of a path answer alike
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v2/", "/").replaceFirst("^/api/", "/");
        Map<String, Object> answer;
        synchronized (this) {
            answer = auth == null || !auth.matches("Bearer .+")
                    ? map("success", false, "isLoggedIn", false, "error", "Not logged in.")
                    : answer(path, params);
        }
        System.out.println("Portal stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " -> " + (answer == null ? "404" : answer.get("success")));
        byte[] body = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, List<String>> p) {
        String[] parts = path.split("/");
        if (path.matches("/system/view/\\d+/pgm/status")) {
            Output o = output(first(p, "id"));
            if (o == null || !o.enabled) {
                return map("success", false, "errors", new String[][]{{o == null ? "PGM not found" : "PGM is disabled"}});
            }
            o.on = "1".equals(first(p, "state"));
            return map("success", true, "errors", new String[0][],
                    "pgm", map("id", o.id, "name", o.name, "on", o.on ? 1 : 0, "enabled", 1, "icon_number", o.iconNumber),
                    "system", map("id", SYSTEM_ID, "name", SYSTEM_NAME));
        }
        if (path.matches("/system/view/\\d+/area/bypass-zones")) {
            Area a = area(first(p, "bypass_area_id"));
            if (a == null || (a.askForPin && !PIN.equals(first(p, "pin_bypass")))) {
                return map("success", false, "error", a == null ? "Area not found" : "Wrong PIN");
            }
            a.bypassed = a.failedZone != null && p.containsKey("zone[" + a.failedZone + "]");
            return map("success", true);
        }
        if (path.matches("/system/view/\\d+/react/\\d+")) {
            Area a = area(parts[5]);
            if (a == null || !a.canReact) {
                return map("success", false, "error", "Nothing to react to");
            }
            a.canReact = false;
            return map("success", true);
        }
        switch (path) {
            case "/get-area-list": {
                List<Object> list = new ArrayList<>();
                for (Area a : areas) {
                    list.add(map("area_id", a.id, "name", a.name, "status", a.status, "alarmed", a.alarmed,
                            "system_id", SYSTEM_ID, "system_name", SYSTEM_NAME,
                            "is_bound_to_pgm", a.boundToPgm ? 1 : 0, "pgm_enabled", a.boundToPgm ? 1 : 0));
                }
                return map("success", true, "isLoggedIn", true, "areas", list);
            }
            case "/get-area-status": {
                Area a = area(first(p, "area_id"));
                if (a == null) {
                    return map("success", false, "error", "Area not found");
                }
                return map("success", true, "area_id", a.id, "system_id", SYSTEM_ID, "name", a.name,
                        "status", String.valueOf(a.status), "alarmed", a.alarmed, "ask_for_pin", a.askForPin,
                        "use_password", false, "no_stay_sleep_buttons", false, "can_react", a.canReact,
                        "is_bound_to_pgm", a.boundToPgm ? 1 : 0, "pgm_enabled", a.boundToPgm ? 1 : 0);
            }
            case "/set-area-status": {
                Area a = area(first(p, "area_id"));
                String state = first(p, "new_state");
                if (a == null || state == null || !state.matches("[1-4]")) {
                    return map("success", false, "error", "Unknown area or state", "failed_zones", new String[0]);
                }
                if (a.askForPin && !PIN.equals(first(p, "pin"))) {
                    return map("success", false, "error", "Wrong PIN", "failed_zones", new String[0]);
                }
                if (!state.equals("1") && a.failedZone != null && !a.bypassed) {
                    return map("success", false, "error", "", "failed_zones", map(a.failedZone, a.failedZoneName));
                }
                a.status = Integer.parseInt(state);
                if (a.status == 1) {
                    a.alarmed = false;
                    a.bypassed = false;
                }
                return map("success", true);
            }
            case "/get-switch-pgm-list": {
                List<Object> list = new ArrayList<>();
                for (Output o : outputs) {
                    list.add(map("id", o.id, "name", o.name, "type", o.type, "on", o.on, "enabled", o.enabled,
                            "icon", String.valueOf(o.iconNumber), "pgm_id", o.id, "system_id", SYSTEM_ID,
                            "system_name", SYSTEM_NAME));
                }
                return map("success", true, "isLoggedIn", true, "switches", list);
            }
            case "/get-switch-status":
            case "/get-pgm-status": {
                Output o = output(first(p, path.equals("/get-pgm-status") ? "pgm_id" : "item_id"));
                if (o == null) {
                    return map("success", false, "error", "Not found");
                }
                return map("success", true, "pgm_id", o.id, "system_id", SYSTEM_ID, "enabled", o.enabled,
                        "on", o.on, "name", o.name, "icon", String.valueOf(o.iconNumber));
            }
            case "/get-switch-icons": {
                List<Integer> numbers = new ArrayList<>();
                Map<String, Object> icons = new LinkedHashMap<>();
                List<String> known = p.getOrDefault("numbers[]", new ArrayList<>());
                for (Output o : outputs) {
                    String n = String.valueOf(o.iconNumber);
                    if (!known.contains(n) && !icons.containsKey(n)) {
                        numbers.add(o.iconNumber);
                        icons.put(n, map("0", "switch-icons/" + n + "/off.svg", "1", "switch-icons/" + n + "/on.svg"));
                    }
                }
                return map("success", true, "numbers", numbers, "icons", icons.isEmpty() ? new String[0] : icons);
            }
            case "/sync-shortcuts": {
                // Ids are "itemId|type|user"; those naming no item here may be deleted
                List<String> deletable = new ArrayList<>();
                for (String id : p.getOrDefault("shortcuts[]", new ArrayList<>())) {
                    String[] s = id.split("\\|");
                    boolean known = s.length == 3 && (s[1].equals("area") ? area(s[0]) != null
                            : output(s[0]) != null && output(s[0]).type.equals(s[1]));
                    if (!known) {
                        deletable.add(id);
                    }
                }
                return map("success", true, "deletable", deletable);
            }
            case "/notifications/update-token":
            case "/update-token":
            case "/set-id":
                return map("success", true);
            case "/get-translation": {
                if (p.containsKey("key")) {
                    return map("success", true, "translation", text(first(p, "key")));
                }
                Map<String, Object> texts = new LinkedHashMap<>();
                for (String key : p.getOrDefault("key[]", new ArrayList<>())) {
                    texts.put(key, text(key));
                }
                return map("success", true, "translations", texts);
            }
            default:
                return null;
        }
    }

    /** A made-up text for a key: "mobileapp.errors.noConnection" gives "No connection". */
    private static String text(String key) {
        String last = key.substring(key.lastIndexOf('.') + 1).replaceAll("([A-Z])", " $1").toLowerCase();
        return Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    private Area area(String id) {
        for (Area a : areas) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    private Output output(String id) {
        for (Output o : outputs) {
            if (String.valueOf(o.id).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static String first(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> p = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return p;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return p;
    }
}
