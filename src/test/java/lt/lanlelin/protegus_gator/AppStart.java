package lt.lanlelin.protegus_gator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.shortcut.AppPrefs;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.services.ServiceGCMListener;
import portal.PortalStandIn;

/**
 * Starts the app in its host: Robolectric launches SplashActivity as the launcher does, the splash
 * time passes and MainActivity opens, with the API pointed at the stand-in portal and a session
 * token saved, so the session-start jobs run against it when the page finishes. Prints what the
 * screen shows and writes target/screenshot.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalStandIn portal = new PortalStandIn();
        String address = portal.start(0);
        System.out.println("Portal stand-in: " + address);
        AppPrefs.getInstance().putString("app_mode", address);
        // Saved before launch, so every API request carries it as a Bearer token.
        AppPrefs.getInstance().putString("angular_token", "start-session");
        // The push service's stand-in hands its token as the real one would
        Robolectric.buildService(ServiceGCMListener.class).create().get().onNewToken("start-push-token");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = LaunchTest.launch(launcher);
        MainActivity main = controller.get();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        String page = LaunchTest.lastLoadedUrl(main);
        System.out.println("WebView loads: " + page);
        // The activity must be started, resumed and visible before its window can be drawn below.
        controller.start().resume().visible();
        LaunchTest.pageFinished(main, page);
        // The session-start jobs run for two seconds; the portal prints each request it answers
        for (int i = 0; i < 40; i++) {
            LaunchTest.runStartedServices();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Device id sent: " + AppContext.getInstance().isDeviceIdSent());
        System.out.println("Translated: " + AppPrefs.getInstance().getString("mobileapp.statuses.loadingAreas"));
        View root = main.getWindow().getDecorView();
        printTexts(root);

        // An exact 1080 by 1920 px measure and layout are needed first. Without them the views
        // have zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        portal.stop();
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped, so only text a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
