// Stand-in for the camera library's image reader: holds posted images until the newest is taken.
package unnamed;

import java.util.ArrayDeque;

public class FrameReader {
    private final ArrayDeque<ImageHandle> waiting = new ArrayDeque<>();
    public boolean closed;

    public synchronized void post(ImageHandle image) {
        waiting.addLast(image);
    }

    public synchronized ImageHandle acquireLatestImage() {
        if (closed) throw new IllegalStateException("reader closed");
        ImageHandle latest = waiting.pollLast();
        while (!waiting.isEmpty()) waiting.pollFirst().close();
        return latest;
    }

    public synchronized void close() {
        closed = true;
        while (!waiting.isEmpty()) waiting.pollFirst().close();
    }
}
