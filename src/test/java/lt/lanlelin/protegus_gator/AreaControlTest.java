/*
 * Drives the area widget, its configure screen, AreaActionActivity and area pushes under
 * Robolectric, with the app's API address pointed at a MockWebServer. Each test queues answers per
 * path with answer, and the dispatcher records every request in asked as "path body". pump runs
 * the services the app started and idles the main looper until a condition holds. Widgets are
 * placed through ShadowAppWidgetManager and bound by writing SharedPreferences directly.
 * Assertions read widget views, toasts, started activities and dynamic shortcuts.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;
import lt.lanlelin.protegus_gator.activities.AreaActionActivity;
import lt.lanlelin.protegus_gator.activities.SplashActivity;
import lt.lanlelin.protegus_gator.services.ServiceGCMListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import portal.PortalStandIn;

/** The area widget, its configure screen, the area screen and area pushes, against a stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class AreaControlTest {
    /**
     * Paths of the status, set and list requests, matched without their query strings.
     */
    private static final String STATUS = "/api/get-area-status", SET = "/api/set-area-status";
    private static final String LIST = "/api/get-area-list";

    /**
     * MockWebServer dispatches on its own threads while the test thread reads, hence the
     * concurrent map and copy-on-write list.
     */
    private final Map<String, Deque<String>> answers = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                asked.add(path + " " + request.getBody().readUtf8());
                // A queue of more than one body is consumed in order, and its last body then
                // repeats. So answer(LIST, "a", "b") gives "a", then "b" for every later request.
                // A path with no answers gets "404".
                Deque<String> queue = answers.get(path.split("\\?")[0]);
                String body = queue == null ? "404" : queue.size() > 1 ? queue.poll() : queue.peek();
                // "drop" closes the connection before any response. An all-digit body becomes that
                // HTTP status with an empty body, and any other body is sent as a normal response.
                if (body.equals("drop")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                if (body.matches("\\d+")) return new MockResponse().setResponseCode(Integer.parseInt(body));
                return new MockResponse().setBody(body);
            }
        });
        server.start();
        // Points every test at this server's root, so ApiClient builds its service against it.
        AppPrefs.getInstance().putString("app_mode", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(String path, String... bodies) {
        answers.put(path, new ArrayDeque<>(Arrays.asList(bodies)));
    }

    private static String status(String status, String more) {
        return "{\"success\":true,\"name\":\"Home\",\"area_id\":7,\"system_id\":3,\"alarmed\":false,\"status\":\""
                + status + "\"" + more + "}";
    }

    /** Runs the services the app started, as Android would, and idles the main looper until done holds. */
    private void pump(BooleanSupplier done) throws Exception {
        // Robolectric only records startService calls, so each pass runs every queued service with
        // create and startCommand, then idles the main looper. The 20 ms sleep gives MockWebServer
        // and the background threads time to answer. The test fails if done is still false after
        // 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Resolves the class named in the started intent, so any service the app starts
                // runs with its own intent.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no answer");
    }

    /** Binds a placed area widget to an area the way the configure screen stores it. */
    private int placeWidget(int areaId, String name, String icon, boolean boundToPgm) {
        int id = widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget);
        // Type 2 marks an area widget, beside the 0 and 1 the switch configure screen writes. The
        // per-area file takes a ".2" suffix: area 7 uses
        // "lt.lanlelin.protegus_gator.SwitchWidget.7.2".
        app.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", 0).edit()
                .putInt("w" + id, areaId).putInt("w" + id + "_t", 2).commit();
        app.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + areaId + ".2", 0).edit()
                .putInt("area_id", areaId).putString("area_name", name).putString("icon_number", icon)
                .putBoolean("area_bound_to_pgm", boundToPgm).putBoolean("old_area_bound_to_pgm", boundToPgm)
                .putBoolean("pgm_enabled", boundToPgm).commit();
        return id;
    }

    private void broadcastUpdate(int... ids) {
        // An explicit update broadcast to AreaWidgetProvider for the given ids. Idling runs it, so
        // the widget views exist before assertions read them.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, AreaWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String widgetName(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.area_widget_name_text)).getText().toString();
    }

    private boolean widgetShows(int id, int drawable) {
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.area_widget_icon);
        // Compares pixels with sameAs. Any drawable that is not a BitmapDrawable counts as no
        // match.
        if (!(icon.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap expected = BitmapFactory.decodeResource(app.getResources(), drawable);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(expected);
    }

    // 1. The area widget's receiver

    @Test
    public void updateBroadcastRedrawsTheWidget() {
        // The test expects icon number "2" to draw the armed status icon.
        int id = placeWidget(7, "Home", "2", false);
        broadcastUpdate(id);
        assertEquals("Home", widgetName(id));
        assertTrue(widgetShows(id, R.drawable.icon_status_armed));
    }

    // 2. The configure screen

    private static final String AREAS = "{\"success\":true,\"areas\":["
            + "{\"area_id\":7,\"name\":\"Home\",\"status\":1,\"alarmed\":false,\"system_name\":\"House\"},"
            + "{\"area_id\":8,\"name\":\"Garage\",\"status\":2,\"alarmed\":false,\"system_name\":\"House\",\"is_bound_to_pgm\":1,\"pgm_enabled\":1}]}";

    private AreaWidgetConfigureActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(AreaWidgetConfigureActivity.class, intent).setup().get();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void configureListsFreeAreasAndAddDrawsTheWidget() throws Exception {
        answer(LIST, AREAS);
        // Area 8 is bound to another widget first, so of the two areas in AREAS the screen should
        // list only area 7.
        placeWidget(8, "Garage", "2", false);
        int id = widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget);
        AreaWidgetConfigureActivity screen = configure(id);
        LinearLayout rows = screen.findViewById(R.id.contentLayout);
        pump(() -> rows.getChildCount() > 0);
        assertEquals("area 8 is already on a widget", 1, rows.getChildCount());
        Button add = screen.findViewById(R.id.add_button);
        assertFalse(add.isEnabled());

        // Clicking the row selects area 7 and enables add. Add then draws the widget, where status
        // 1 shows the disarmed icon, and returns RESULT_OK with the widget id.
        rows.getChildAt(0).performClick();
        assertTrue(add.isEnabled());
        add.performClick();
        assertEquals("Home", widgetName(id));
        assertTrue(widgetShows(id, R.drawable.icon_status_disarmed));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configureAsksToLogInOrSaysNoAreas() throws Exception {
        // The first list request gets the logged-out answer and every later one gets the empty
        // list, so the second screen shows the no-areas text.
        answer(LIST, "{\"success\":false,\"isLoggedIn\":false}", "{\"success\":true,\"areas\":[]}");
        AreaWidgetConfigureActivity screen = configure(widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget));
        pump(() -> shown(screen, R.id.loginContainer) == View.VISIBLE);
        screen.findViewById(R.id.loginBtn).performClick();
        // The login button's SplashActivity start is read from the application's started-activity
        // queue.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AreaWidgetConfigureActivity second = configure(widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget));
        TextView message = second.findViewById(R.id.loadingMessage);
        pump(() -> message.getText().toString().equals("No areas found."));
    }

    @Test
    public void configureShowsFailureAfterTenSecondsAndRetries() throws Exception {
        answer(LIST, AREAS);
        AreaWidgetConfigureActivity screen = configure(widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget));
        assertNotNull("the list was asked for", shadowOf(app).getNextStartedService()); // and never answers
        // The first started service was only dequeued and never run, so no answer comes. Nine
        // seconds of looper time leave the watchdog pending, and one more second fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, shown(screen, R.id.failureLab));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, shown(screen, R.id.failureLab));
        assertEquals(View.GONE, shown(screen, R.id.loadingMessage));

        // The failure label acts as the retry button. It starts the service again, pump now runs
        // it, and both areas arrive.
        screen.findViewById(R.id.failureLab).performClick();
        LinearLayout rows = screen.findViewById(R.id.contentLayout);
        pump(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, shown(screen, R.id.failureLab));
    }

    // 3. The area screen, from the widget or a shortcut

    private AreaActionActivity openFromWidget(int widgetId) {
        broadcastUpdate(widgetId);
        // Clicking the widget icon fires its pending intent, which Robolectric records as a
        // started activity. That intent is then replayed into AreaActionActivity.
        widgets.getViewFor(widgetId).findViewById(R.id.area_widget_icon).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("handleWidget", tap.getAction());
        return Robolectric.buildActivity(AreaActionActivity.class, tap).setup().get();
    }

    private AreaActionActivity openFromShortcut() throws Exception {
        // The tap uses the shortcut only after it has been rebuilt with its status extras.
        new ShortcutController(app).addShortcut("alarmportal://shortcut?type=area&item_id=7&u=5&item_name=Home&icon=1");
        // the new shortcut shows its area's status (a service thread rebuilds it meanwhile)
        pump(() -> app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .anyMatch(s -> s.getIntent().hasExtra("area_alarmed")));
        Intent tap = shortcutIntent();
        assertEquals("openShortcut", tap.getAction());
        return Robolectric.buildActivity(AreaActionActivity.class, tap).setup().get();
    }

    private Intent shortcutIntent() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        return shortcuts.get(0).getIntent();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void enterPin(Activity a, int field, String pin) {
        TextView pinField = a.findViewById(field);
        assertTrue(pinField.getVisibility() == View.VISIBLE);
        pinField.setText(pin);
        // The field must be visible, and IME_ACTION_DONE is what submits the PIN.
        pinField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void closesAfter(Activity a, int seconds) {
        // The screen must still be open, then be finishing once the given seconds of main-looper
        // time have passed.
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(a.isFinishing());
    }

    @Test
    public void widgetTapArmsTheAreaWithItsPin() throws Exception {
        // Status 1 with ask_for_pin and stay/sleep allowed: arm, stay and sleep show, while disarm
        // and react stay hidden.
        answer(STATUS, status("1", ",\"ask_for_pin\":true,\"no_stay_sleep_buttons\":false"));
        answer(SET, "{\"success\":true}");
        int id = placeWidget(7, "Home", "1", false);
        AreaActionActivity screen = openFromWidget(id);
        pump(() -> visible(screen, R.id.areaArmBtn));
        assertTrue(visible(screen, R.id.areaStayBtn) && visible(screen, R.id.areaSleepBtn));
        assertFalse(visible(screen, R.id.areaDisarmBtn) || visible(screen, R.id.reactBtn));

        screen.findViewById(R.id.areaArmBtn).performClick();
        enterPin(screen, R.id.pinNumericEdt, "12345");
        // A five-digit PIN is refused with a length toast; four digits are accepted.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Incorrect PIN length"));
        enterPin(screen, R.id.pinNumericEdt, "1234");
        pump(() -> widgetShows(id, R.drawable.icon_status_armed));
        // The recorded entry ends in a space because this request's body is empty. new_state 2 is
        // the arm that was chosen.
        assertTrue(asked.contains(SET + "?area_id=7&pin=1234&new_state=2 "));
        ImageView icon = screen.findViewById(R.id.areaIcon);
        assertEquals(R.drawable.icon_status_armed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        closesAfter(screen, 1);
    }

    @Test
    public void shortcutTakesAnyTextualPinAndUpdatesTheShortcut() throws Exception {
        // Status 4 with use_password switches to the textual PIN field, which takes any text, here
        // "x". Disarm sends new_state 1, and the shortcut's icon_number becomes "1".
        answer(STATUS, status("4", ",\"ask_for_pin\":true,\"use_password\":true"));
        answer(SET, "{\"success\":true}");
        AreaActionActivity screen = openFromShortcut();
        pump(() -> visible(screen, R.id.areaDisarmBtn));
        assertTrue(visible(screen, R.id.areaArmBtn));
        assertFalse(visible(screen, R.id.areaStayBtn) || visible(screen, R.id.areaSleepBtn));

        screen.findViewById(R.id.areaDisarmBtn).performClick();
        enterPin(screen, R.id.pinTextualEdt, "x");
        pump(() -> app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .anyMatch(s -> "1".equals(s.getIntent().getStringExtra("icon_number"))));
        assertTrue(asked.contains(SET + "?area_id=7&pin=x&new_state=1 "));
        closesAfter(screen, 1);
    }

    private List<CheckBox> zoneBoxes(Activity a) {
        LinearLayout rows = a.findViewById(R.id.contentLayout);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first child of each zone row is its CheckBox, tagged with the zone number under
            // R.id.Zone_No.
            boxes.add((CheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0));
        }
        return boxes;
    }

    /**
     * Fails with the zone number, so a missing box is named in the error.
     */
    private static CheckBox zone(List<CheckBox> boxes, String no) {
        for (CheckBox box : boxes) if (no.equals(box.getTag(R.id.Zone_No))) return box;
        throw new AssertionError("no zone " + no);
    }

    @Test
    public void failedZonesAreBypassedAndTheStatusSentAgain() throws Exception {
        answer(STATUS, status("1", ",\"ask_for_pin\":false,\"no_stay_sleep_buttons\":true"));
        // The first set request fails with open zones 3 and 5, and every later one succeeds, so
        // the status is sent twice with an empty PIN.
        answer(SET, "{\"success\":false,\"error\":\"Zones open\",\"failed_zones\":{\"3\":\"Door\",\"5\":\"Window\"}}",
                "{\"success\":true}");
        answer("/system/view/3/area/bypass-zones", "{\"success\":true}");
        int id = placeWidget(7, "Home", "1", false);
        AreaActionActivity screen = openFromWidget(id); // arm is the only action: it is sent at once
        pump(() -> visible(screen, R.id.zoneContainer));
        List<CheckBox> boxes = zoneBoxes(screen);
        // Two failed zones give three boxes: the test expects a zone "0" box beside 3 and 5, all
        // checked at first.
        assertEquals(3, boxes.size());
        for (CheckBox box : boxes) assertTrue(box.isChecked());
        Button bypass = screen.findViewById(R.id.bypassBtn);
        assertTrue(bypass.isEnabled());
        zone(boxes, "3").performClick();
        assertTrue(bypass.isEnabled());
        zone(boxes, "5").performClick();
        // With both real zones unchecked, the bypass button disables and zone "0" is unchecked
        // too. Checking zone 5 again enables the button.
        assertFalse(bypass.isEnabled() || zone(boxes, "0").isChecked());
        zone(boxes, "5").performClick();
        assertTrue(bypass.isEnabled());

        bypass.performClick();
        pump(() -> widgetShows(id, R.drawable.icon_status_armed));
        // Only zone 5 is still checked, so the form body holds just zone[5]=on, with the brackets
        // URL-encoded as %5B and %5D.
        assertTrue(asked.contains("/system/view/3/area/bypass-zones?bypass_area_id=7 zone%5B5%5D=on"));
        assertEquals(2, asked.stream().filter(a -> a.startsWith(SET + "?area_id=7&pin=&new_state=2")).count());
        assertFalse(visible(screen, R.id.zoneContainer));
        closesAfter(screen, 1);
    }

    @Test
    public void reactAsksToConfirm() throws Exception {
        // Status 2 with can_react shows both react and disarm. React swaps disarm for a confirm
        // step, and decline undoes the swap.
        answer(STATUS, status("2", ",\"can_react\":true"));
        answer("/system/view/3/react/7", "{\"success\":true}");
        AreaActionActivity screen = openFromWidget(placeWidget(7, "Home", "2", false));
        pump(() -> visible(screen, R.id.reactBtn));
        assertTrue("not chosen for the user while react is offered", visible(screen, R.id.areaDisarmBtn));

        screen.findViewById(R.id.reactBtn).performClick();
        assertTrue(visible(screen, R.id.reactConfirmBtn) && visible(screen, R.id.reactMessageLab));
        assertFalse(visible(screen, R.id.areaDisarmBtn));
        screen.findViewById(R.id.reactDeclineBtn).performClick();
        assertTrue(visible(screen, R.id.areaDisarmBtn));
        assertFalse(visible(screen, R.id.reactConfirmBtn));

        screen.findViewById(R.id.reactBtn).performClick();
        screen.findViewById(R.id.reactConfirmBtn).performClick();
        // Done once the react request is recorded and the mini loader is hidden.
        pump(() -> asked.contains("/system/view/3/react/7 ") && !visible(screen, R.id.areaMiniLoader));
        closesAfter(screen, 1);
    }

    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value: push("type", "area", "id", "7") builds {type=area,
        // id=7}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.buildService(ServiceGCMListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void areaBoundToAnOffOrRemovedPgmClosesWithItsMessage() throws Exception {
        answer(STATUS, status("1", ",\"is_bound_to_pgm\":1,\"pgm_enabled\":0"));
        int id = placeWidget(7, "Home", "1", true);
        AreaActionActivity screen = openFromWidget(id);
        // Before the status answer the widget still shows disarmed. After it, the disabled PGM
        // switches the widget to area_disabled and a toast explains why.
        assertTrue(widgetShows(id, R.drawable.icon_status_disarmed));
        pump(() -> "Output assigned to this area is no longer enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(widgetShows(id, R.drawable.area_disabled));
        closesAfter(screen, 2);

        int unbound = placeWidget(8, "Garage", "1", true);
        // A push with is_bound_to_pgm 0 for area 8 marks its widget disabled. Opening that widget
        // then toasts without asking the portal, which the asked count checks.
        push("type", "area", "id", "8", "status", "1", "is_bound_to_pgm", "0");
        assertTrue(widgetShows(unbound, R.drawable.area_disabled));
        int before = asked.size();
        AreaActionActivity second = openFromWidget(unbound);
        assertEquals("Output no longer assigned to this area.", ShadowToast.getTextOfLatestToast());
        // Two seconds here, against one after a successful action.
        closesAfter(second, 2);
        assertEquals("no status asked", before, asked.size());

        // a shortcut's screen, opened just after its area lost the PGM, refreshes that shortcut
        new ShortcutController(app).addShortcut("alarmportal://shortcut?type=area&item_id=9&u=5&item_name=Shed&icon=1");
        // The extra makes the screen treat area 9 as having just lost its PGM. The shortcut is
        // then expected to be rebuilt carrying area_id 9.
        Intent tap = shortcutIntent().putExtra("old_area_bound_to_pgm", true);
        AreaActionActivity third = Robolectric.buildActivity(AreaActionActivity.class, tap).setup().get();
        assertEquals("Output no longer assigned to this area.", ShadowToast.getTextOfLatestToast());
        assertEquals(9, shortcutIntent().getIntExtra("area_id", 0));
        closesAfter(third, 2);
    }

    @Test
    public void errorAnswersShowTheirToastAndClose() throws Exception {
        // Each pair is an answer body and the toast it should give: a portal error message, HTTP
        // 500, and a dropped connection.
        String[][] cases = {{"{\"success\":false,\"error\":\"Denied\"}", "Denied"},
                {"500", "Request error:  500"}, {"drop", "Connection error."}};
        for (String[] c : cases) {
            answer(STATUS, c[0]);
            AreaActionActivity screen = openFromWidget(placeWidget(7, "Home", "1", false));
            pump(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            closesAfter(screen, 2);
        }
    }

    @Test
    public void loggedOutShortcutTapsToastThePortalsErrorAndClose() throws Exception {
        PortalStandIn portal = new PortalStandIn();
        // Points the app at a PortalStandIn for this test only; the finally block stops it.
        AppPrefs.getInstance().putString("app_mode", portal.start(0));
        try {
            ShortcutController shortcuts = new ShortcutController(app);
            shortcuts.addShortcut("alarmportal://shortcut?type=area&item_id=11&u=5&item_name=Home&icon=1");
            shortcuts.addShortcut("alarmportal://shortcut?type=switch&item_id=31&u=5&item_name=Gate&pgm_id=31");
            List<ShortcutInfo> added = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
            assertEquals(2, added.size());
            for (ShortcutInfo shortcut : added) {
                Intent tap = shortcut.getIntent();
                // Clears earlier toasts, so each shortcut's screen must raise its own "Not logged
                // in." toast.
                ShadowToast.reset();
                // The shortcut's intent names its screen class, so the area and switch shortcuts
                // each open their own activity.
                Activity screen = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName())
                        .asSubclass(Activity.class), tap).setup().get();
                pump(() -> "Not logged in.".equals(ShadowToast.getTextOfLatestToast()));
                closesAfter(screen, 2);
            }
        } finally {
            portal.stop();
        }
    }

    // 4. Area pushes

    @Test
    public void areaPushUpdatesItsWidgetsAndShortcuts() throws Exception {
        answer(STATUS, status("1", ""));
        // Opening and finishing the screen leaves one area-7 shortcut with status extras for the
        // push to update.
        openFromShortcut().finish();
        int first = placeWidget(7, "Home", "1", false), second = placeWidget(7, "Home", "1", false);
        int other = placeWidget(8, "Garage", "1", false);
        broadcastUpdate(first, second, other);

        // Only the widgets bound to area 7 change: alarmed with status 2 gives the armed-alarm
        // icon, while area 8 stays disarmed. The shortcut gets icon_number "2" and area_alarmed
        // true.
        push("type", "area", "id", "7", "alarmed", "1", "status", "2");
        assertTrue(widgetShows(first, R.drawable.icon_status_armed_alarm));
        assertTrue(widgetShows(second, R.drawable.icon_status_armed_alarm));
        assertTrue(widgetShows(other, R.drawable.icon_status_disarmed));
        assertEquals("2", shortcutIntent().getStringExtra("icon_number"));
        assertTrue(shortcutIntent().getBooleanExtra("area_alarmed", false));
    }
}
