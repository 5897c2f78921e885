// Stand-in for the scanner plugin's analyzer: the state shared by frame analysis and its listeners.
package unnamed;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeAnalyzer {
    public ZoomMode zoomMode = ZoomMode.NORMAL;
    public volatile boolean processing;
    public long processingTimeoutMs = 1000;
    public boolean rotateBitmap;
    public ImageConverter imageConverter = new ImageConverter();
    public ErrorCallback errorHandler;
    public BarcodeScanner scanner = new BarcodeScanner();
    public ActiveCamera camera;
    public SuccessConsumer barcodeHandler;

    public BarcodeAnalyzer(SuccessConsumer barcodeHandler, ErrorCallback errorHandler) {
        this.barcodeHandler = barcodeHandler;
        this.errorHandler = errorHandler;
    }

    /** Recycles the held bitmap and closes the frame; only the first call for a given flag acts. */
    public static void releaseFrame(AtomicBoolean sent, ValueHolder bitmap, CameraFrame frame) {
        if (!sent.compareAndSet(false, true)) return;
        Object held = bitmap.value;
        bitmap.value = null;
        if (held instanceof Bitmap) ((Bitmap) held).recycle();
        frame.close();
    }
}
