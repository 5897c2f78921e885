// Stand-in for the scanner plugin's failure callback: reports the error, then frees the frame.
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ResultListener implements FailureListener {
    private final BarcodeAnalyzer analyzer;
    private final AtomicBoolean sent;
    private final ValueHolder bitmap;
    private final CameraFrame frame;

    public ResultListener(BarcodeAnalyzer analyzer, AtomicBoolean sent, ValueHolder bitmap, CameraFrame frame) {
        this.analyzer = analyzer;
        this.sent = sent;
        this.bitmap = bitmap;
        this.frame = frame;
    }

    @Override
    public void onFailure(Exception e) {
        try {
            if (analyzer.errorHandler != null) {
                String message = e.getLocalizedMessage();
                analyzer.errorHandler.invoke(message == null ? e.toString() : message);
            }
        } finally {
            analyzer.processing = false;
            BarcodeAnalyzer.releaseFrame(sent, bitmap, frame);
        }
    }
}
