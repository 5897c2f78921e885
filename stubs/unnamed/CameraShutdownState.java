// Stand-in for the camera library's CameraX instance: what its shutdown tears down.
package unnamed;

import java.util.concurrent.Executor;

import kotlin.Lazy;

public class CameraShutdownState {
    public final Coordinator coordinator = new Coordinator();
    public final Lazy<RotationMonitor> rotationMonitor;
    public final CameraRegistry cameraRegistry;
    public final Executor executor;

    public CameraShutdownState(Lazy<RotationMonitor> rotationMonitor, CameraRegistry cameraRegistry, Executor executor) {
        this.rotationMonitor = rotationMonitor;
        this.cameraRegistry = cameraRegistry;
        this.executor = executor;
    }

    public static final class Coordinator {
        public boolean shutDown;

        public void shutdown() { shutDown = true; }
    }
}
