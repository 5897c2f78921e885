// Stand-in for the camera library's release listeners run when a camera or the registry is done.
package unnamed;

public class Callback implements Runnable {
    private final int kind;
    private final Object a;
    private final Object b;

    public Callback(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    /** Kind 7: camera b of registry a finished releasing. Kind 9: completer b is done. */
    @Override
    public void run() {
        switch (kind) {
        case 7: {
            CameraRegistry registry = (CameraRegistry) a;
            synchronized (registry.lock) {
                registry.releasingCameras.remove((CameraHandle) b);
                if (registry.releasingCameras.isEmpty()) {
                    if (registry.deinitCompleter != null) registry.deinitCompleter.set(null);
                    registry.deinitFuture = null;
                    registry.deinitCompleter = null;
                }
            }
            break;
        }
        case 9:
            ((ShutdownCallback) b).set(null);
            break;
        default:
            throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
