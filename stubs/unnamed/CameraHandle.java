// Stand-in for the camera library's camera: a device that can be released once.
package unnamed;

public class CameraHandle {
    public final String id;
    private final PendingFuture releaseFuture = new PendingFuture();

    public CameraHandle(String id) { this.id = id; }

    public PendingFuture release() {
        return releaseFuture;
    }

    public void finishRelease() {
        releaseFuture.future.complete(null);
    }
}
