package lt.lanlelin.protegus_gator.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that passes each newly detected barcode with a display value to the
 * listening context.
 */
class BarcodeTracker extends Tracker<Barcode> {
	private BarcodeListener listener;

	BarcodeTracker(Context context) {
		// The context must implement BarcodeListener; any other context fails here with a
		// ClassCastException.
		listener = (BarcodeListener) context;
	}

	/**
	 * Runs once for each new barcode; later updates to a tracked barcode are not passed on.
	 */
	@Override
	public void onNewItem(int id, Barcode item) {
		handleBarcode(id, item);
	}

	public void handleBarcode(int id, Barcode barcode) {
		// Barcodes with no display value never reach the listener.
		if (barcode.displayValue != null) {
			listener.onBarcodeDetected(barcode);
		}
	}

	public interface BarcodeListener {
		void onBarcodeDetected(Barcode data);
	}
}
