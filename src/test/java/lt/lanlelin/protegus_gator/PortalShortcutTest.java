/*
 * Tests that the portal page manages dynamic launcher shortcuts by navigating to /shortcut/add and
 * /shortcut/remove URLs, which MainActivity's WebViewClient intercepts. Each add is answered by
 * reloading the same URL with a shortcut_id parameter, which is either the new id (item id, type
 * and user id joined by '|') or 0 on failure. A successful add also starts a status-fetch service
 * for that shortcut. Removing a shortcut disables its pinned copy through
 * ShortcutManager.disableShortcuts, which the RecordingShortcutManager shadow records, and
 * deleting a user drops all of that user's shortcuts. setUp launches a fresh activity and clears
 * the services started during launch, so each test sees only its own.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowApplication;

import lt.lanlelin.protegus_gator.activities.AreaActionActivity;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.activities.SwitchActionActivity;
import lt.lanlelin.protegus_gator.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchStatus;

/** Launcher shortcuts the portal asks for through the URLs its page opens. */
@RunWith(RobolectricTestRunner.class)
public class PortalShortcutTest {

    /**
     * No trailing slash here: every path passed to open() begins with '/'.
     */
    static final String PORTAL = "https://app.portal.example";

    MainActivity main;
    WebView web;
    WebViewClient client;
    ShortcutManager shortcuts;
    ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        main = LaunchTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        web = main.findViewById(R.id.web_view);
        client = shadowOf(web).getWebViewClient();
        shortcuts = main.getSystemService(ShortcutManager.class);
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Services started during launch are cleared, so getNextStartedService returns the
        // shortcut's fetch first.
        app.clearStartedServices();
    }

    /** The page navigates to the path, as the WebView asks its client. */
    boolean open(String path) {
        return client.shouldOverrideUrlLoading(web, PORTAL + path);
    }

    /**
     * Returns null when no dynamic shortcut has the id.
     */
    ShortcutInfo shortcut(String id) {
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) {
            if (s.getId().equals(id)) return s;
        }
        return null;
    }

    List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) ids.add(s.getId());
        return ids;
    }

    @Test
    public void portalAddsASwitchShortcut() {
        String add = "/shortcut/add?type=switch&item_id=5&u=7&item_name=gate&icon=3&on=1&pgm_id=9";
        assertTrue(open(add));
        // The add is intercepted and reloaded with shortcut_id=item_id|type|u, here 5|switch|7.
        assertEquals(PORTAL + add + "&shortcut_id=5|switch|7", LaunchTest.lastLoadedUrl(main));

        ShortcutInfo s = shortcut("5|switch|7");
        assertEquals("gate", s.getShortLabel().toString());
        // on=1 picks the "on" icon; a pgm without it gets the "off" icon.
        assertEquals(R.drawable.icon_pgm_on, s.getIcon().getResId());
        Intent tap = s.getIntent();
        assertEquals(SwitchActionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("openShortcut", tap.getAction());
        // The widget type is 0 for a switch, 1 for a pgm and 2 for an area.
        assertEquals(0, tap.getIntExtra("widget_type", -1));
        assertEquals(9, tap.getIntExtra("pgm_id", 0));
        assertTrue(tap.getBooleanExtra("is_on", false));

        // A switch status fetch is started for the new shortcut, naming it by its id.
        Intent fetch = app.getNextStartedService();
        assertEquals(IntentServiceGetSwitchStatus.class.getName(), fetch.getComponent().getClassName());
        assertEquals("5|switch|7", fetch.getStringExtra("shortcut_id"));

        // The reload carries shortcut_id, so the WebView loads it without adding again.
        assertFalse(open(add + "&shortcut_id=5|switch|7"));
        // The URL already carries shortcut_id, so it is not intercepted and no duplicate shortcut
        // is added.
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void eachTypeGetsItsIntentAndFetchAndFailuresAnswerZero() {
        // alarmed=1 picks the alarm icon for the area.
        open("/shortcut/add?type=area&item_id=12&u=7&item_name=hall&icon=2&alarmed=1");
        Intent area = shortcut("12|area|7").getIntent();
        assertEquals(AreaActionActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(12, area.getIntExtra("area_id", 0));
        assertEquals(2, area.getIntExtra("widget_type", -1));
        assertEquals(R.drawable.icon_status_armed_alarm_circle, shortcut("12|area|7").getIcon().getResId());
        assertEquals(IntentServiceGetAreaStatus.class.getName(), app.getNextStartedService().getComponent().getClassName());

        open("/shortcut/add?type=pgm&item_id=8&u=7&item_name=lights&pgm_id=8");
        assertEquals(1, shortcut("8|pgm|7").getIntent().getIntExtra("widget_type", -1));
        assertEquals(R.drawable.icon_pgm_off, shortcut("8|pgm|7").getIcon().getResId());
        assertEquals(IntentServiceGetPgmStatus.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // A missing item_name, a missing item_id or an unknown type are each still intercepted,
        // but answered with shortcut_id=0 and add nothing.
        for (String bad : new String[]{"type=pgm&item_id=9&u=7", "type=pgm&u=7&item_name=x", "type=door&item_id=9&u=7&item_name=x"}) {
            assertTrue(open("/shortcut/add?" + bad));
            assertEquals(PORTAL + "/shortcut/add?" + bad + "&shortcut_id=0", LaunchTest.lastLoadedUrl(main));
        }
        // Only the area and pgm shortcuts were added.
        assertEquals(2, shortcuts.getDynamicShortcuts().size());
    }

    /** Robolectric's shortcut manager, noting which shortcuts the app disables (pinned copies). */
    @Implements(ShortcutManager.class)
    public static class RecordingShortcutManager extends ShadowShortcutManager {
        /**
         * Ids passed to disableShortcuts, in call order.
         */
        final List<String> disabled = new ArrayList<>();

        @Implementation
        @Override
        protected void disableShortcuts(List<String> ids) {
            // Records the ids and does nothing else, so the shadow's shortcut lists are not
            // changed by this call.
            disabled.addAll(ids);
        }
    }

    @Test
    @Config(shadows = RecordingShortcutManager.class)
    public void portalRemovesAShortcutAndAUsersShortcuts() {
        open("/shortcut/add?type=switch&item_id=5&u=7&item_name=gate");
        open("/shortcut/add?type=pgm&item_id=8&u=7&item_name=lights");
        open("/shortcut/add?type=area&item_id=12&u=3&item_name=hall");
        // Remove is not intercepted: the WebView loads it, the dynamic shortcut is gone and its
        // pinned copy is disabled.
        assertFalse(open("/shortcut/remove?shortcut=5|switch|7"));
        assertEquals(null, shortcut("5|switch|7"));
        assertEquals(List.of("5|switch|7"), ((RecordingShortcutManager) Shadow.extract(shortcuts)).disabled);

        // Deleting user 7 drops both of that user's shortcuts and keeps user 3's.
        assertFalse(open("/user/delete/7"));
        assertEquals(List.of("12|area|3"), ids());
    }
}
