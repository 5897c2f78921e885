// Stand-in for the camera library's bound camera: exposes its control object.
package unnamed;

public class ActiveCamera {
    public final ZoomControl zoomControl = new ZoomControl();

    public Object cameraControl() { return zoomControl; }
}
