/*
 * Tests the switch widget, its configure screen, the toggle screen and PGM pushes against a
 * MockWebServer portal that answers by path from a map. Started services and manifest broadcasts
 * are handed on by helpers, and the main looper is polled while replies come back from service
 * threads. Widget state sits in two kinds of preferences files: one maps "w" plus the widget id to
 * a switch id, and "_t" to its type; a file per switch holds name, state, icon number and PGM id.
 * placeSwitchWidget writes both kinds before the host draws the widget.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;
import lt.lanlelin.protegus_gator.activities.SplashActivity;
import lt.lanlelin.protegus_gator.activities.SwitchActionActivity;
import lt.lanlelin.protegus_gator.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchList;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceSetSwitchStatus;
import lt.lanlelin.protegus_gator.services.ServiceGCMListener;

/** The switch widget, its configure screen, the toggle screen and PGM pushes. */
@RunWith(RobolectricTestRunner.class)
public class SwitchControlTest {

    /**
     * Two rows: switch 5, which is off and drives PGM 9, and PGM 8, which is on; the configure
     * test clicks them in this order.
     */
    static final String LIST = "{\"success\":true,\"switches\":["
            + "{\"id\":5,\"type\":\"switch\",\"name\":\"Gate\",\"system_name\":\"Home\",\"on\":false,\"icon\":\"3\",\"pgm_id\":9},"
            + "{\"id\":8,\"type\":\"pgm\",\"name\":\"Lights\",\"system_name\":\"Home\",\"on\":true,\"icon\":\"4\",\"pgm_id\":8}]}";

    /** The portal: answers by path from this map; a missing path answers 500. */
    final Map<String, String> portal = new HashMap<>();
    /**
     * A new server is started for each test in setUp.
     */
    MockWebServer server;
    Context context;
    /**
     * Creates widget ids and returns the views the host would draw for them.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = portal.get(request.getRequestUrl().encodedPath());
                // Any path not in the map answers 500, which the timeout test and portal.clear
                // rely on.
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        server.start();
        AppPrefs.getInstance().putString("app_mode", server.url("/").toString());
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the next started service of this class as Android would; other started ones are dropped. */
    static void runStarted(Class<? extends Service> cls) {
        // Each intent read is removed from the queue, so intents for other service classes ahead
        // of the wanted one are dropped; the test fails if the queue empties first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                // Runs onCreate, then onStartCommand with flags 0 and start id 1.
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
                return;
            }
        }
        fail(cls.getSimpleName() + " was not started");
    }

    /** Idles the main looper until the condition holds (replies arrive from service threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds with a 25 ms sleep bound the wait at about ten seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Hands the app's broadcasts to SwitchWidget, the receiver the manifest names (Robolectric does not). */
    static void deliverWidgetBroadcasts() {
        Context app = RuntimeEnvironment.getApplication();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only explicit intents that name SwitchWidget are delivered; intents without a
            // component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SwitchWidget.class.getName())) {
                new SwitchWidget().onReceive(app, i);
            }
        }
        // Clearing afterwards stops a later call from delivering the same broadcasts again.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    static int iconRes(View root, int id) {
        // Gives the resource id the ImageView's drawable was created from, so icons can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    SharedPreferences switchPrefs(int switchId, int type) {
        // Type 1, a PGM, adds a ".1" suffix. Switch 8 of type 1 uses "…SwitchWidget.8.1", while
        // switch 5 of type 0 uses "…SwitchWidget.5".
        return context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switchId + (type == 1 ? ".1" : ""), 0);
    }

    /** Stores a widget as the configure screen does, then places it (the host draws it). */
    int placeSwitchWidget(int switchId, int type, boolean on, int pgmId) {
        // The keys name widget id 1 and hold the switch id and its type.
        context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", 0).edit()
                .putInt("w1", switchId).putInt("w1_t", type).commit();
        switchPrefs(switchId, type).edit().putString("switch_name", "Gate").putBoolean("pgm_state", on)
                .putString("icon_number", "3").putInt("pgm_id", pgmId).commit();
        // The widget is created after both files are written, so its first draw reads the stored
        // name, state and icon.
        return widgets.createWidget(SwitchWidget.class, R.layout.switch_widget);
    }

    SwitchWidgetConfigureActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(SwitchWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void configureScreenStoresTheChosenPgmAndDrawsTheWidget() throws Exception {
        portal.put("/v2/api/get-switch-pgm-list", LIST);
        int widgetId = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget);
        final SwitchWidgetConfigureActivity screen = configure(widgetId);
        // The header is shown before the list arrives.
        assertEquals("Select the switch", ((TextView) screen.findViewById(R.id.widgetConfigHeader)).getText().toString());
        runStarted(IntentServiceGetSwitchList.class);
        final ViewGroup rows = screen.findViewById(R.id.contentLayout);
        // One row per entry in LIST once the reply is handled.
        waitFor(() -> rows.getChildCount() == 2);
        // Adding stays disabled until a row is chosen.
        assertFalse(screen.findViewById(R.id.add_button).isEnabled());

        rows.getChildAt(0).performClick();
        SharedPreferences widgetPrefs = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", 0);
        // Choosing the switch row stores its id 5 with type 0, plus its PGM id 9 in the switch's
        // own file.
        assertEquals(5, widgetPrefs.getInt("w" + widgetId, 0));
        assertEquals(0, widgetPrefs.getInt("w" + widgetId + "_t", -1));
        assertEquals(9, switchPrefs(5, 0).getInt("pgm_id", 0));
        assertTrue(screen.findViewById(R.id.add_button).isEnabled());
        // A second choice replaces the first: PGM 8 with type 1, and its row data copied into the
        // "8.1" file.
        rows.getChildAt(1).performClick();
        assertEquals(8, widgetPrefs.getInt("w" + widgetId, 0));
        assertEquals(1, widgetPrefs.getInt("w" + widgetId + "_t", -1));
        SharedPreferences pgm = switchPrefs(8, 1);
        assertEquals("Lights", pgm.getString("switch_name", null));
        assertTrue(pgm.getBoolean("pgm_state", false));
        assertEquals("4", pgm.getString("icon_number", null));
        assertEquals(8, pgm.getInt("pgm_id", 0));

        screen.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Lights", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
        // The PGM is on, so the drawn widget uses the on icon.
        assertEquals(R.drawable.icon_pgm_on, iconRes(widget, R.id.widget_icon));
    }

    @Test
    public void configureScreenAsksToLogInWhenThePortalRefuses() throws Exception {
        // A refusal with isLoggedIn false must show the login prompt rather than the failure
        // label.
        portal.put("/v2/api/get-switch-pgm-list", "{\"success\":false,\"isLoggedIn\":false}");
        final SwitchWidgetConfigureActivity screen = configure(3);
        runStarted(IntentServiceGetSwitchList.class);
        waitFor(() -> screen.findViewById(R.id.loginContainer).getVisibility() == View.VISIBLE);
        assertEquals("Not logged in.", ((TextView) screen.findViewById(R.id.mustLoginLab)).getText().toString());
        // The login button opens SplashActivity and closes the configure screen.
        screen.findViewById(R.id.loginBtn).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configureScreenTimesOutRetriesAndSaysWhenThereAreNoSwitches() throws Exception {
        SwitchWidgetConfigureActivity screen = configure(3);
        runStarted(IntentServiceGetSwitchList.class); // answers 500: no reply
        TextView failure = screen.findViewById(R.id.failureLab);
        // After 9 seconds without a reply the failure label is still hidden, and one more second
        // shows it, so the timeout lies between 9 and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, failure.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertEquals("Unable to retrieve the list.", failure.getText().toString());

        // The next answer is an empty list.
        portal.put("/v2/api/get-switch-pgm-list", "{\"success\":true,\"switches\":[]}");
        // Tapping the failure label retries: the loading message returns and a new list service is
        // started.
        failure.performClick();
        final TextView loading = screen.findViewById(R.id.loadingMessage);
        assertEquals(View.VISIBLE, loading.getVisibility());
        runStarted(IntentServiceGetSwitchList.class);
        // An empty list keeps the loading message visible with this text and leaves the failure
        // label hidden.
        waitFor(() -> loading.getText().toString().equals("No switches to chose from."));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, failure.getVisibility());
    }

    @Test
    public void tappingASwitchWidgetTogglesTheSwitchAndRedrawsTheWidget() throws Exception {
        // The status says off; the set call answers with the PGM on.
        portal.put("/v2/api/get-switch-status", "{\"success\":true,\"on\":false,\"enabled\":true,\"name\":\"Gate\",\"icon\":\"3\",\"pgm_id\":9,\"system_id\":4}");
        portal.put("/v2/api/system/view/4/pgm/status", "{\"success\":true,\"pgm\":{\"on\":1,\"icon_number\":3,\"enabled\":1}}");
        int widgetId = placeSwitchWidget(5, 0, false, 9);
        // Tapping the widget icon starts the toggle screen with the widget's item.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final SwitchActionActivity action = Robolectric.buildActivity(SwitchActionActivity.class, tap).setup().get();

        runStarted(IntentServiceGetSwitchStatus.class);
        // The item id 5 comes from the stored widget.
        assertEquals("/v2/api/get-switch-status?item_id=5", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The status reply makes the toggle screen start the set service.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runStarted(IntentServiceSetSwitchStatus.class);
        RecordedRequest set = server.takeRequest(10, TimeUnit.SECONDS);
        // Asks for state 1, the opposite of the off status, for PGM 9 in system 4, both taken from
        // the status reply.
        assertEquals("POST /v2/api/system/view/4/pgm/status?id=9&state=1 HTTP/1.1", set.getRequestLine());
        // The stored state turns true once the set reply is handled.
        waitFor(() -> switchPrefs(5, 0).getBoolean("pgm_state", false));
        deliverWidgetBroadcasts();
        // The redraw is posted, so the looper runs a second before the icon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.icon_pgm_on, iconRes(widgets.getViewFor(widgetId), R.id.widget_icon));
        assertTrue(action.isFinishing());
    }

    @Test
    public void pgmShortcutIsToggledAndUpdated() throws Exception {
        portal.put("/v2/api/get-pgm-status", "{\"success\":true,\"on\":true,\"enabled\":true,\"name\":\"Lights\",\"icon\":\"4\",\"pgm_id\":8,\"system_id\":4}");
        portal.put("/v2/api/system/view/4/pgm/status", "{\"success\":true,\"pgm\":{\"on\":0,\"icon_number\":4,\"enabled\":1}}");
        new ShortcutController(context).addShortcut("https://app.portal.example/shortcut/add?type=pgm&item_id=8&u=7&item_name=Lights&on=1&pgm_id=8");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the shortcut's own fetch
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        Robolectric.buildActivity(SwitchActionActivity.class, shortcuts.getDynamicShortcuts().get(0).getIntent()).setup();

        runStarted(IntentServiceGetPgmStatus.class);
        // A PGM shortcut queries the PGM status by its pgm_id, 8.
        assertEquals("/v2/api/get-pgm-status?pgm_id=8", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runStarted(IntentServiceSetSwitchStatus.class);
        // The status said on, so state 0 is sent.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().endsWith("?id=8&state=0"));
        waitFor(() -> shortcuts.getDynamicShortcuts().stream().anyMatch(s -> !s.getIntent().getBooleanExtra("is_on", true)));
        ShortcutInfo updated = shortcuts.getDynamicShortcuts().get(0);
        // The id keeps item|type|user from the added shortcut: item 8, type pgm, user 7.
        assertEquals("8|pgm|7", updated.getId());
        assertEquals("Lights", updated.getShortLabel().toString());
        assertEquals(R.drawable.icon_pgm_off, updated.getIcon().getResId());
    }

    @Test
    public void errorAnswersToastAndClose() throws Exception {
        // A success:false answer shows its error text in a toast.
        portal.put("/v2/api/get-switch-status", "{\"success\":false,\"error\":\"No access\"}");
        Intent intent = new Intent(context, SwitchActionActivity.class).setAction("handleWidget")
                .putExtra("widget_id", placeSwitchWidget(5, 0, false, 9)).putExtra("item_id", 5);
        SwitchActionActivity action = Robolectric.buildActivity(SwitchActionActivity.class, intent).setup().get();
        runStarted(IntentServiceGetSwitchStatus.class);
        waitFor(() -> "No access".equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes two seconds after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(action.isFinishing());

        portal.clear(); // the portal now fails the request
        action = Robolectric.buildActivity(SwitchActionActivity.class, intent).setup().get();
        runStarted(IntentServiceGetSwitchStatus.class);
        // A failed request shows its HTTP code in the toast, with the two spaces exactly as
        // asserted.
        waitFor(() -> "Request error:  500".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(action.isFinishing());
        // Neither error changes the stored switch state.
        assertFalse(switchPrefs(5, 0).getBoolean("pgm_state", false));
    }

    @Test
    public void aClosedToggleScreenNoLongerHearsReplies() {
        Intent intent = new Intent(context, SwitchActionActivity.class).setAction("handleWidget").putExtra("item_id", 5);
        // The screen is destroyed before the reply broadcast is sent.
        Robolectric.buildActivity(SwitchActionActivity.class, intent).setup().pause().stop().destroy();
        // Drops the status service the screen started while it was open, so only a start caused by
        // the broadcast would be seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The broadcast action the screen hears replies on; after destroy it must start nothing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lt.protegus_gator.BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pgmPushUpdatesItsWidgetsAndShortcuts() throws Exception {
        int widgetId = placeSwitchWidget(5, 0, false, 9);
        // The first shortcut the launcher lists is of another PGM and type.
        new ShortcutController(context).addShortcut("https://app.portal.example/shortcut/add?type=switch&item_id=5&u=7&item_name=Gate&pgm_id=3");
        new ShortcutController(context).addShortcut("https://app.portal.example/shortcut/add?type=pgm&item_id=9&u=7&item_name=Lights&pgm_id=9");
        // Push data for PGM 9: on, enabled, with icon set 3.
        Map<String, String> data = new HashMap<>();
        data.put("type", "pgm");
        data.put("id", "9");
        data.put("on", "1");
        data.put("enabled", "1");
        data.put("icon_number", "3");
        // Delivered straight to the listener, as a push would arrive.
        Robolectric.buildService(ServiceGCMListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        deliverWidgetBroadcasts();

        // The widget of switch 5 is updated because its stored pgm_id is 9.
        assertTrue(switchPrefs(5, 0).getBoolean("pgm_state", false));
        assertEquals(R.drawable.icon_pgm_on, iconRes(widgets.getViewFor(widgetId), R.id.widget_icon));
        for (ShortcutInfo s : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            // Only the shortcut for PGM 9 turns on; the switch shortcut, whose pgm_id is 3, stays
            // off with the off icon.
            boolean ofThisPgm = s.getId().equals("9|pgm|7");
            assertEquals(s.getId(), ofThisPgm, s.getIntent().getBooleanExtra("is_on", false));
            assertEquals(ofThisPgm ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off, s.getIcon().getResId());
            // widget_type is 1 for PGM shortcuts and 0 for switch shortcuts, and the update keeps
            // it.
            assertEquals(s.getId().contains("pgm") ? 1 : 0, s.getIntent().getIntExtra("widget_type", -1));
        }
    }
}
