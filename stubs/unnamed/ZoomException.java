// Stand-in for the camera library's error for a zoom request without a bound camera.
package unnamed;

public class ZoomException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZoomException() {}
}
