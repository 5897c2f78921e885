// Stand-in for the scanner plugin's success callback: reports barcodes, then frees the frame.
package unnamed;

import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BarcodeListener {
    private final BarcodeAnalyzer analyzer;
    private final CameraFrame frame;
    private final InputImage inputImage;
    private final AtomicBoolean sent;
    private final ValueHolder bitmap;

    public BarcodeListener(BarcodeAnalyzer analyzer, CameraFrame frame, InputImage inputImage, AtomicBoolean sent, ValueHolder bitmap) {
        this.analyzer = analyzer;
        this.frame = frame;
        this.inputImage = inputImage;
        this.sent = sent;
        this.bitmap = bitmap;
    }

    /** Only a non-empty list reaches the handler; the frame is freed even if the handler throws. */
    public void invoke(Object result) {
        try {
            if (result instanceof List && !((List<?>) result).isEmpty() && analyzer.barcodeHandler != null) {
                analyzer.barcodeHandler.invoke(result);
            }
        } finally {
            analyzer.processing = false;
            BarcodeAnalyzer.releaseFrame(sent, bitmap, frame);
        }
    }
}
