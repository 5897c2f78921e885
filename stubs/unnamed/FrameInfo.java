// Stand-in for the camera library's image info: how far a frame must be turned to stand upright.
package unnamed;

public class FrameInfo {
    private final int rotationDegrees;

    public FrameInfo(int rotationDegrees) { this.rotationDegrees = rotationDegrees; }

    public int getRotationDegrees() { return rotationDegrees; }
}
