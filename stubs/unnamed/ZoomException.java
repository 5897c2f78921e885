// Stand-in for the camera library's error for a zoom request without a bound camera.
package unnamed;

public class ZoomException extends Exception {
}
