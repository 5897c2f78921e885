// Stand-in for the camera library's image analyzer: receives each frame and must close it.
package unnamed;

public interface FrameAnalyzer {
    void analyzeImage(CameraFrame frame);
}
