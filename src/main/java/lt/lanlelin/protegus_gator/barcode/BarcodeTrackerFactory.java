package lt.lanlelin.protegus_gator.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker for a new barcode.  The multi-processor uses this
 * factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
	/**
	 * Handed to every tracker, which casts it to BarcodeTracker.BarcodeListener.
	 */
	private Context context;

	BarcodeTrackerFactory(Context context) {
		this.context = context;
	}

	@Override
	public Tracker<Barcode> create(Barcode barcode) {
		return createTracker(barcode);
	}

	/**
	 * Every tracker reports to the same context, whatever barcode it was made for.
	 */
	public Tracker<Barcode> createTracker(Barcode barcode) {
		return new BarcodeTracker(context);
	}
}
