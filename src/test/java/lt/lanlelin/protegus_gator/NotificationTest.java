/*
 * Feeds data maps to ServiceGCMListener.onMessageReceived and inspects what Robolectric's
 * notification manager recorded. It checks titles, texts, channels, sounds and large icons. It
 * follows a tap through IServiceOpenNotification into MainActivity, checks that notification ids
 * wrap, and checks that a new token is stored and registered.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.shortcut.AppPrefs;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.services.IServiceOpenNotification;
import lt.lanlelin.protegus_gator.services.ServiceGCMListener;

/** Push messages through the push stand-in: notifications, tapping them, and new tokens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    Application app;
    ServiceGCMListener service;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // a new process has no manager cached from an earlier one
        Field cached = ServiceGCMListener.class.getDeclaredField("notificationManager");
        cached.setAccessible(true);
        // Setting a static field through reflection takes null as the instance.
        cached.set(null, null);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ServiceGCMListener.class).create().get();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Arguments come in key/value pairs; an odd count makes keyValues[i + 1] throw. After a push,
     * AppPrefs holds the id the notification was posted under, so that id retrieves it.
     */
    Notification push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        return notifications.getNotification(AppPrefs.getInstance().getNotificationId());
    }

    /** The resource the large icon was decoded from (the notification holds a copy). */
    static int iconOf(Notification n) {
        // Scaling or copying makes new bitmaps, so the loop follows the createdFromBitmap chain
        // back to the bitmap decoded from a resource.
        Bitmap b = n.getLargeIcon().getBitmap();
        while (shadowOf(b).getCreatedFromBitmap() != null) {
            b = shadowOf(b).getCreatedFromBitmap();
        }
        return shadowOf(b).getCreatedFromResId();
    }

    static <T> T await(java.util.function.Supplier<T> probe) throws InterruptedException {
        T value = null;
        // This waits at most 100 × 50 ms (5 seconds), idling the main looper each round, and fails
        // if the probe never returns a value.
        for (int i = 0; i < 100 && value == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            value = probe.get();
        }
        assertNotNull(value);
        return value;
    }

    @Test
    public void pushPostsNotificationThatOpensItsPath() throws Exception {
        // Icon "3" gives the armed status drawable, and sound without customSound selects the
        // protegus_sound channel.
        Notification n = push("type", "event", "message", "Area armed", "systemName", "Home", "icon", "3",
                "sound", "true", "path", "systems/5/events");
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Area armed", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("protegus_sound", n.getChannelId());
        assertEquals(R.drawable.icon_status_armed, iconOf(n));
        assertEquals(3, notifications.getNotificationChannels().size());

        // Robolectric only records the service start, so the test creates IServiceOpenNotification
        // and runs its start command itself.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IServiceOpenNotification.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(IServiceOpenNotification.class, started).create().startCommand(0, 1);
        // The activity start may come after posted main-thread work, so the test polls for it.
        Intent open = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).create().get();
        assertEquals("https://app.portal.example/systems/5/events", LaunchTest.lastLoadedUrl(main));
    }

    @Test
    public void channelsSoundsTitlesIconsAndIds() {
        Uri alert = Uri.parse("android.resource://" + app.getPackageName() + "/"
                + R.raw.appleiphone_zapsplat_cartoon_wobble_string_from_single_view_02);
        // customSound.wav selects protegus_alert with the bundled raw sound. Icon "0" gives no
        // large icon, and a missing systemName gives the default title.
        Notification n = push("message", "m", "icon", "0", "sound", "true", "customSound", "customSound.wav");
        assertEquals("protegus_alert", n.getChannelId());
        assertEquals(alert, n.sound);
        assertEquals(alert, app.getSystemService(NotificationManager.class).getNotificationChannel("protegus_alert").getSound());
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("protegus_muted").getSound());
        assertEquals("Alarm portal", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.getLargeIcon());

        // Any other custom sound name falls back to the default notification sound on
        // protegus_sound, and an empty icon uses the launcher icon.
        n = push("message", "m", "icon", "", "sound", "true", "customSound", "other.wav");
        assertEquals("protegus_sound", n.getChannelId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertEquals(R.mipmap.ic_launcher, iconOf(n));

        // sound "false" selects protegus_muted, and the notification has no sound.
        n = push("message", "m", "sound", "false");
        assertEquals("protegus_muted", n.getChannelId());
        assertNull(n.sound);

        // Worked example: starting at 49, the first push uses id 50 and the next wraps to 0, so
        // notification 0 holds "b".
        AppPrefs.getInstance().setNotificationId(49);
        push("message", "a");
        assertEquals(50, AppPrefs.getInstance().getNotificationId());
        push("message", "b");
        assertEquals(0, AppPrefs.getInstance().getNotificationId());
        assertEquals("b", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        // nanoTime makes the token unique, so the await cannot match a value left by an earlier
        // run.
        String token = "fcm-" + System.nanoTime();
        String id = AppPrefs.getInstance().getDeviceRegistrationId(), oldId = AppPrefs.getInstance().getOldDeviceRegistrationId();
        service.onNewToken(token);
        assertEquals(token, app.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", 0).getString("new-fcm-token", ""));
        // Registration finishes later on another thread, so the probe polls until the stored
        // registration id equals the token.
        await(() -> AppPrefs.getInstance().getDeviceRegistrationId().equals(token) ? token : null);
        Thread.sleep(300); // the worker ends; the next tests start from the earlier registration
        AppPrefs.getInstance().setDeviceRegistrationId(id);
        AppPrefs.getInstance().setOldDeviceRegistrationId(oldId);
    }
}
