// Stand-in for Google Mobile Vision's BarcodeDetector: a small replacement written for this
// project. It decodes camera preview frames (NV21) with ZXing and hands each barcode found to
// its MultiProcessor, with one id per distinct barcode text.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;
import java.util.Map;

public class BarcodeDetector {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<String, Integer> ids = new HashMap<>();
    private MultiProcessor<Barcode> processor;

    private BarcodeDetector() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Kept for the caller; every format ZXing reads is tried (0 means all formats). */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    /** ZXing is plain Java, so the detector is always usable. */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(MultiProcessor<Barcode> processor) {
        this.processor = processor;
    }

    /** Decodes one NV21 preview frame; a barcode found goes to the processor. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        MultiProcessor<Barcode> target = processor;
        if (target == null || nv21 == null || nv21.length < width * height) {
            return;
        }
        String text;
        synchronized (reader) {
            try {
                PlanarYUVLuminanceSource source =
                        new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
                // One barcode per frame; the real detector reports every one in the frame.
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                text = result.getText();
            } catch (ReaderException e) {
                return;
            } finally {
                reader.reset();
            }
        }
        if (text == null) {
            return;
        }
        int id;
        synchronized (ids) {
            Integer known = ids.get(text);
            id = known != null ? known : ids.size();
            ids.put(text, id);
        }
        target.receiveDetection(id, new Barcode(text));
    }
}
