// Stand-in for the camera library's image info that also carries the capture result of the frame.
package unnamed;

public class CaptureResultInfo extends FrameInfo {
    public final CaptureMetadata captureResult;

    public CaptureResultInfo(int rotationDegrees, CaptureMetadata captureResult) {
        super(rotationDegrees);
        this.captureResult = captureResult;
    }
}
