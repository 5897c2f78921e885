// Stand-in for the camera library's camera repository: live cameras and those being released.
package unnamed;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CameraRegistry {
    public final Object lock = new Object();
    public final Map<String, CameraHandle> cameras = new LinkedHashMap<>();
    public final Set<CameraHandle> releasingCameras = new HashSet<>();
    public PendingFuture deinitFuture;
    public ShutdownCallback deinitCompleter;
}
