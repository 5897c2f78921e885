// Stand-in for the camera library's camera control: only the zoom ratio is kept.
package unnamed;

public class ZoomControl {
    public float zoomRatio = 1f;

    public void setZoomRatio(float ratio) { zoomRatio = ratio; }
}
