/*
 * Runs the QR scan path from start to end. The page calls jsi.showQr, and MainActivity starts
 * BarcodeCaptureActivity for a result. The scanner asks for the camera, opens it once its preview
 * surface is created, and finishes when a preview frame decodes. Its result goes back to
 * MainActivity, which toasts the text and passes it to window.qrJsi.onQrCodeScanned.
 * JsCallShadow's loaded list is searched for these page calls, OpenedCamera keeps the opened
 * camera so the test can feed it frames, and SubActivities records finishActivity. launch()
 * registers a back-facing camera 0 and resets both static fields, which would otherwise carry over
 * between tests.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus_gator.camera.CameraSourcePreview;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JsCallShadow.class, QrScanTest.OpenedCamera.class, QrScanTest.SubActivities.class})
public class QrScanTest {
    private MainActivity main;
    private JsCallShadow web;
    // The request code MainActivity started the scanner with; set by openScanner and checked after
    // the page closes the scanner.
    private int scanRequest;

    /** Keeps the camera the app opens, so the test can hand it preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static because the test reaches it without a shadow instance; null until the app opens a
         * camera.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Opens through the normal shadow, then keeps the result.
            return last = ShadowCamera.open(cameraId);
        }
    }

    /** Keeps the request code of the sub-activity an activity closes, as Android would act on it. */
    @Implements(Activity.class)
    public static class SubActivities extends ShadowActivity {
        /**
         * An Integer, so null means finishActivity was never called.
         */
        static Integer finished;

        @Implementation
        protected void finishActivity(int requestCode) {
            // Only records the code; no activity is actually finished.
            finished = requestCode;
        }
    }

    @Before
    public void launch() throws Exception {
        main = LaunchTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).start().resume().visible().get();
        web = Shadow.extract((WebView) main.findViewById(R.id.web_view));
        // Without registered camera info there is no camera 0 for the scanner to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        OpenedCamera.last = null;
        SubActivities.finished = null;
    }

    @Test
    public void aScannedQrCodeReachesThePage() throws Exception {
        // Granted before the scanner opens, so it starts without asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> scanner = openScanner();

        assertNull("no camera before the preview's surface exists", OpenedCamera.last);
        // Android creates the preview's surface (Robolectric does not); the camera source starts on it
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) scanner.get().findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calling each callback's surfaceCreated is what makes the camera source open the camera
        // and start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(OpenedCamera.last).isPreviewing());

        // An NV21 frame is width*height luma bytes plus half as many chroma bytes, for example
        // 640x480 gives 460800 bytes.
        Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        // An all-zero frame holds no code, so the scanner keeps running.
        shadowOf(OpenedCamera.last).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue("a frame without a code goes on scanning", !scanner.get().isFinishing());
        shadowOf(OpenedCamera.last).invokePreviewCallback(qrFrame("PG-1234", size.width, size.height));
        assertTrue(scanner.get().isFinishing());

        // The scanner's result must be handed back before MainActivity can toast it and call the
        // page.
        returnResult(scanner);
        assertEquals("PG-1234", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTrue(web.loaded.contains("javascript: window.qrJsi.onQrCodeScanned(\"PG-1234\");"));
    }

    @Test
    public void refusingTheCameraShowsADialogThatClosesTheScanner() throws Exception {
        // Without a camera grant the scanner asks for the camera permission alone.
        ActivityController<BarcodeCaptureActivity> scanner = openScanner();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(scanner.get()).getLastRequestedPermission().requestedPermissions));

        // Answers the scanner's request as refused.
        scanner.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the scanner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scanner.get().isFinishing());

        returnResult(scanner);
        // The refused scan comes back without data: a toast says so and the page is not called.
        assertEquals("No QR data", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTrue(web.loaded.stream().noneMatch(u -> u.contains("onQrCodeScanned")));
    }

    @Test
    public void thePageClosesTheScanner() {
        // closeQrScanner makes MainActivity call finishActivity with the scanner's request code.
        openScanner();
        ((MainActivity.JavaScriptInterface) web.getJavascriptInterface("jsi")).closeQrScanner();
        idle();
        assertEquals(Integer.valueOf(scanRequest), SubActivities.finished);
    }

    private ActivityController<BarcodeCaptureActivity> openScanner() {
        MainActivity.JavaScriptInterface jsi = (MainActivity.JavaScriptInterface) web.getJavascriptInterface("jsi");
        // showQr may post its work, so idling lets the scanner start happen.
        jsi.showQr();
        idle();
        Intent scan;
        do { // MainActivity's own permission requests come first
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            scan = started.intent;
            scanRequest = started.requestCode;
        } while (scan.getComponent() == null || !scan.getComponent().getClassName().equals(BarcodeCaptureActivity.class.getName()));
        // setup runs the scanner through create, start, resume and visible.
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
    }

    /** The finished scanner's result goes back to the screen that asked for it. */
    private void returnResult(ActivityController<BarcodeCaptureActivity> scanner) {
        BarcodeCaptureActivity activity = scanner.get();
        // Delivers the scanner's own intent, result code and data to MainActivity as the answer to
        // its request.
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    /** A camera preview frame (NV21) showing the QR code of the text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is drawn as a square in the top-left corner, with the shorter frame side as its
        // edge, for example 480 in a 640x480 frame.
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the luma bytes are all overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x < side && y < side && code.get(x, y);
                // Only the luma plane (the first width*height bytes) is written: 0 for a dark
                // module, 255 elsewhere, including outside the square.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private static void idle() {
        // Runs everything posted to the main looper, so dialogs, results and page calls have
        // happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
