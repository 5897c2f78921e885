/*
 * Robolectric tests for the barcode path. They send CameraFrame objects that wrap generated QR
 * bitmaps through CallDispatcher into a BarcodeAnalyzer, run the main looper, and check the codes
 * or error messages the analyzer reports and how many frames were closed. The found and errors
 * lists collect the analyzer's two callbacks, and closes counts close() calls on every frame made
 * by frame(). Smaller tests check single CallDispatcher paths: deliver, onFailure, onComplete and
 * setZoom.
 */
package com.lorvivan.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.Image;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanJobsTest {
    List<Object> found = new ArrayList<>();
    List<String> errors = new ArrayList<>();
    BarcodeAnalyzer analyzer = new BarcodeAnalyzer(found::add, errors::add);
    /**
     * Dispatcher of kind 0 over the analyzer, reused by every test that sends frames.
     */
    CallDispatcher scan = new CallDispatcher(0, analyzer);
    int closes;
    Bitmap kept;

    CameraFrame frame(Bitmap b, int rotation) {
        // A null bitmap gives an ImageHandle with no image; the anonymous subclass counts each
        // close before passing it on.
        return new CameraFrame(new ImageHandle(b == null ? null : new BitmapImage(b), new FrameInfo(rotation))) {
            @Override public void close() { closes++; super.close(); }
        };
    }

    /**
     * Advances the paused main looper by the given time so posted and delayed tasks run.
     */
    static void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static Bitmap qr(String t) throws Exception {
        // Encodes the text as a 120×120 QR matrix; pixel index i maps to column i % 120 and row i
        // / 120, so i = 121 is column 1, row 1.
        BitMatrix m = new QRCodeWriter().encode(t, BarcodeFormat.QR_CODE, 120, 120);
        int[] px = new int[120 * 120];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 120, i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(px, 120, 120, Bitmap.Config.ARGB_8888);
    }

    @Test public void analyzeImageDecodesQrOnMainThreadAndFreesFrameOnce() throws Exception {
        Bitmap src = qr("LV-42");
        new CallDispatcher(3, scan).analyzeImage(frame(src, 0));
        // Nothing is delivered before the looper runs, so the result reaches the callback through
        // the main thread.
        assertTrue(found.isEmpty());
        idle(0);
        // Each entry of found is the list of values decoded from one frame.
        assertEquals(List.of(List.of("LV-42")), found);
        // This scanner keeps the bitmap it is given so the test can check afterwards that it was
        // recycled.
        analyzer.scanner = new BarcodeScanner() {
            @Override public PendingTask process(InputImage i) { kept = i.getBitmapInternal(); return super.process(i); }
        };
        // With rotateBitmap set and a rotation of 90, the same code must be found, both frames
        // closed and the bitmap given to the scanner recycled.
        analyzer.rotateBitmap = true;
        scan.analyzeImage(frame(src, 90));
        idle(0);
        assertEquals(List.of("LV-42"), found.get(1));
        assertEquals(2, closes);
        assertTrue(kept.isRecycled());
    }

    @Test public void skipsTimesOutAndReleasesFramesOnEveryBranch() throws Exception {
        Bitmap b = qr("a");
        // A frame with no image is still counted among the closes at the end.
        scan.analyzeImage(frame(null, 0));
        analyzer.imageConverter = new ImageConverter() {
            @Override public Object convert(Image m, int r) { throw new IllegalStateException("bad format"); }
        };
        // Two frames go to a converter that throws; after idle(1000) the analyzer must not be left
        // marked as processing.
        scan.analyzeImage(frame(b, 0));
        scan.analyzeImage(frame(b, 0));
        idle(1000);
        assertFalse(analyzer.processing);
        analyzer.zoomMode = ZoomMode.ZOOM;
        analyzer.imageConverter = new ImageConverter();
        analyzer.scanner = new BarcodeScanner() {
            @Override public PendingTask process(InputImage i) { throw new UnsupportedOperationException(); }
        };
        scan.analyzeImage(frame(b, 0));
        analyzer.scanner = new BarcodeScanner();
        analyzer.scanner.close();
        scan.analyzeImage(frame(b, 0));
        analyzer.scanner = null;
        scan.analyzeImage(frame(b, 0));
        idle(0);
        // Errors arrive in order: the converter's message, then the toString of an exception with
        // no message, then the closed-scanner message; the null scanner adds none.
        assertEquals(List.of("bad format", "java.lang.UnsupportedOperationException", "scanner closed"), errors);
        // Six frames were sent in this test, and each one is closed whichever branch it took.
        assertEquals(6, closes);
    }

    @Test public void deliverHandsOtherKindsToConsumer() {
        // The cast picks the SuccessConsumer constructor target for the dispatcher.
        new CallDispatcher(0, (SuccessConsumer) found::add).deliver("v");
        assertEquals(List.of("v"), found);
    }

    @Test public void onFailureReportsMessageElseToString() {
        CallDispatcher d = new CallDispatcher(0, (ErrorCallback) errors::add);
        d.onFailure(new IllegalStateException("no camera"));
        // With no message, the exception's toString is what gets reported.
        d.onFailure(new IllegalStateException());
        assertEquals(List.of("no camera", "java.lang.IllegalStateException"), errors);
    }

    @Test public void onCompleteClosesScanner() {
        BarcodeScanner s = new BarcodeScanner();
        new CallDispatcher(0, s).onComplete(new PendingTaskImpl());
        assertTrue(s.closed);
    }

    @Test public void setZoomNeedsBoundCamera() {
        // setZoom fails while no camera is bound and, once one is, stores the ratio in that
        // camera's zoom control.
        CallDispatcher d = new CallDispatcher(0, new ZoomController(analyzer));
        assertFalse(d.setZoom(2f));
        analyzer.camera = new ActiveCamera();
        assertTrue(d.setZoom(2.5f));
        assertEquals(2.5f, analyzer.camera.zoomControl.zoomRatio, 0f);
    }
}
