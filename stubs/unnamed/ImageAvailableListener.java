// Stand-in for the camera library's image reader listener.
package unnamed;

public interface ImageAvailableListener {
    void onImageAvailable(FrameReader reader);
}
