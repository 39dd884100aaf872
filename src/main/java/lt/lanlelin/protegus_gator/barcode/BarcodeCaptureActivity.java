package lt.lanlelin.protegus_gator.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import camerasource.CameraSource;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.camera.CameraSourcePreview;

/**
 * Activity that scans barcodes with the camera and returns the first detected barcode
 * with a display value as its result.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeListener {
	/**
	 * Tag shared by every log line this activity writes.
	 */
	private static final String TAG = "Barcode-reader";

	// intent request code to handle updating play services if needed.
	static final int RC_HANDLE_GMS = 9001;

	/**
	 * Request code for the camera permission request; onRequestPermissionsResult hands any other
	 * code to the superclass.
	 */
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	/**
	 * Stays null until startCameraSource runs, and goes back to null if the preview fails to
	 * start, so every use must check it.
	 */
	private CameraSource cameraSource;
	/**
	 * Set in onCreate before any camera work; onPause and onDestroy still guard against null.
	 */
	private CameraSourcePreview preview;

	/**
	 * Creates the barcode detector and the camera source that feeds it.
	 */
	private void startCameraSource(final boolean AutoFocus, final boolean UseFlash) {
		Context context = getApplicationContext();

		// The factory creates one tracker per barcode, so each new barcode can reach
		// onBarcodeDetected.
		BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(0).build();
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
		barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

		// the detector may be unusable while its native library is missing, e.g. on low storage
		if (!barcodeDetector.isOperational()) {
			// With a null receiver, registerReceiver returns the last low-storage broadcast if one
			// is active, or null otherwise.
			IntentFilter lowStorageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");
			if (registerReceiver(null, lowStorageFilter) != null) {
				Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
				getString(R.string.low_storage_error);
			}
		}

		// The screen size in pixels is what the preview size request asks for.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// This only builds the source; resumeCameraSource starts it in the preview.
		cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
				.setFacing(0)
				.setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
				.setRequestedFps(24.0f)
				.setFocusMode(AutoFocus ? "continuous-picture" : null)
				.setFlashMode(UseFlash ? "torch" : null)
				.build();
	}


	/**
	 * The answer arrives in onRequestPermissionsResult with RC_HANDLE_CAMERA_PERM.
	 */
	private void requestCameraPermission() {
		final String[] permissions = new String[]{Manifest.permission.CAMERA};

		ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
	}

	/**
	 * The first barcode ends the scan: it is returned under the "Barcode" extra with SUCCESS. A
	 * null barcode is ignored and scanning goes on.
	 */
	@Override
	public void onBarcodeDetected(Barcode barcode) {
		if (barcode != null) {
			Intent barcodeIntent = new Intent();
			barcodeIntent.putExtra("Barcode", barcode);
			setResult(CommonStatusCodes.SUCCESS, barcodeIntent);
			finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);

		// Must be set before onResume tries to start the camera source in it.
		preview = findViewById(R.id.preview);

		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		// Without the permission no camera source is built here; it is built once the grant
		// arrives.
		if (rc == PackageManager.PERMISSION_GRANTED) {
			startCameraSource(true, false);
		} else {
			requestCameraPermission();
		}
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		// Runs after every onPause, which only stops the preview, so the same source is started
		// again.
		super.onResume();
		resumeCameraSource();
	}


	/**
	 * Starts the camera source, if it exists.
	 */
	private void resumeCameraSource() {
		int code = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getApplicationContext());
		// Missing or outdated Play services shows a dialog but does not skip the camera start
		// below.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg =
					GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
			dlg.show();
		}

		if (cameraSource != null) {
			try {
				// On failure the source is released and dropped, so later resumes do nothing until
				// a new source is built.
				preview.start(cameraSource);
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source.", e);
				cameraSource.release();
				cameraSource = null;
			}
		}
	}

	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Only stops the preview; the source is kept for the next onResume.
		if (preview != null) {
			preview.stop();
		}
	}

	/**
	 * Releases the resources associated with the camera preview.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (preview != null) {
			preview.release();
		}
	}

	/**
	 * Callback for the result from requesting permissions. An empty results array
	 * is treated like a denial.
	 *
	 * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions}.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Results for other request codes go to the superclass.
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			Log.d(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Only the camera permission is requested, so only the first result is checked.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Camera permission granted - initialize the camera source");
			// we have permission, so create the camerasource
			startCameraSource(true, false);
			return;
		}

		Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
				" Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

		// The activity cannot scan without the camera, so dismissing the dialog finishes it.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Multitracker sample")
				.setMessage(R.string.no_camera_permission)
				.setPositiveButton(R.string.ok, listener)
				.show();
	}
}
