// Stand-in for the Mobile Vision sample's CameraSource: a small replacement written for this
// project; a plain stand-in for the camera device on android.hardware.Camera. start() opens the
// camera facing the requested way, shows its preview on the holder and hands every preview frame
// (NV21) with the preview size to the barcode detector; stop() stops the preview and closes the
// camera so that start() can open it again; release() stops it for good.
package camerasource;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {
    private final BarcodeDetector detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth;
    private int requestedHeight;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, BarcodeDetector detector) {
            // Context and a null detector go unchecked here; the sample's builder throws
            // IllegalArgumentException for either.
            source = new CameraSource(detector);
        }

        /** 0 back, 1 front (Camera.CameraInfo's values). */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, or null to keep the camera's own. */
        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, or null to keep the camera's own. */
        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int cameraId = findCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        if (camera == null) {
            throw new IOException("Could not open camera " + cameraId);
        }
        try {
            applyParameters();
            Camera.Size size = camera.getParameters().getPreviewSize();
            final int width = size.width;
            final int height = size.height;
            camera.setPreviewDisplay(holder);
            // Decoding runs inside the preview callback; the sample's CameraSource hands frames to
            // its own processing thread.
            camera.setPreviewCallback((data, cam) -> detector.receiveFrame(data, width, height));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            camera.release();
            camera = null;
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return this;
    }

    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public synchronized void release() {
        stop();
        // Only detaches the processor; the sample's release() also releases the detector.
        detector.setProcessor(null);
    }

    private int findCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    /** Nearest supported preview size and fps range; focus and flash modes only if supported. */
    private void applyParameters() {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty() && requestedWidth > 0 && requestedHeight > 0) {
            Camera.Size best = sizes.get(0);
            for (Camera.Size s : sizes) {
                if (sizeDiff(s) < sizeDiff(best)) {
                    best = s;
                }
            }
            params.setPreviewSize(best.width, best.height);
        }
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty()) {
            int wanted = (int) (requestedFps * 1000);
            int[] best = ranges.get(0);
            for (int[] r : ranges) {
                if (fpsDiff(r, wanted) < fpsDiff(best, wanted)) {
                    best = r;
                }
            }
            params.setPreviewFpsRange(best[0], best[1]);
        }
        if (focusMode != null && supports(params.getSupportedFocusModes(), focusMode)) {
            params.setFocusMode(focusMode);
        }
        if (flashMode != null && supports(params.getSupportedFlashModes(), flashMode)) {
            params.setFlashMode(flashMode);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
    }

    private int sizeDiff(Camera.Size s) {
        // Camera sizes are landscape; compare against the request in either orientation.
        int w = Math.max(requestedWidth, requestedHeight);
        int h = Math.min(requestedWidth, requestedHeight);
        return Math.abs(s.width - w) + Math.abs(s.height - h);
    }

    private static int fpsDiff(int[] range, int wanted) {
        return Math.abs(range[0] - wanted) + Math.abs(range[1] - wanted);
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }
}
