// Stand-in for the barcode library's scanner: decodes with ZXing and returns an already completed task.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.PendingTask;
import unnamed.PendingTaskImpl;

public class BarcodeScanner {
    public boolean closed;

    /** The task's result is a List<String> of decoded texts, empty when nothing is found; a QR code reads the same turned. */
    public PendingTask process(InputImage image) {
        PendingTaskImpl task = new PendingTaskImpl();
        if (closed) {
            task.setException(new IllegalStateException("scanner closed"));
            return task;
        }
        try {
            task.setResult(decode(image.getBitmapInternal()));
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }

    public void close() { closed = true; }

    private static List<String> decode(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            String text = new MultiFormatReader().decode(binary, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            return Collections.singletonList(text);
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }
}
