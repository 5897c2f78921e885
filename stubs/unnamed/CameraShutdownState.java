// Stand-in for the camera library's CameraX instance: what its shutdown tears down.
package unnamed;

import java.util.concurrent.Executor;

public class CameraShutdownState {
    public final Coordinator coordinator = new Coordinator();
    public final g11 rotationMonitor;
    public final CameraRegistry cameraRegistry;
    public final Executor executor;

    public CameraShutdownState(g11 rotationMonitor, CameraRegistry cameraRegistry, Executor executor) {
        this.rotationMonitor = rotationMonitor;
        this.cameraRegistry = cameraRegistry;
        this.executor = executor;
    }

    public static final class Coordinator {
        public boolean shutDown;

        public void shutdown() { shutDown = true; }
    }
}
