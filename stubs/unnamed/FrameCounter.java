// Stand-in for the camera library's frame handler that counts frames still to be handled.
package unnamed;

public class FrameCounter {
    public final Object lock = new Object();
    public int pendingCount;
    public ImageHandle latest;

    /** The pending count goes down even when acquiring fails, and never below 0. */
    public void handleFrame(FrameReader reader) {
        try {
            ImageHandle image = reader.acquireLatestImage();
            if (image != null) {
                ImageHandle previous = latest;
                latest = image;
                if (previous != null) previous.close();
            }
        } finally {
            synchronized (lock) {
                if (pendingCount > 0) pendingCount--;
            }
        }
    }
}
