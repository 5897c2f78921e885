// Stand-in for the camera library's capture result: the 3A states of one frame.
package unnamed;

public class CaptureMetadata {
    private final FocusState focusState;
    private final ExposureState exposureState;
    private final WhiteBalanceState whiteBalanceState;

    public CaptureMetadata(FocusState focusState, ExposureState exposureState, WhiteBalanceState whiteBalanceState) {
        this.focusState = focusState;
        this.exposureState = exposureState;
        this.whiteBalanceState = whiteBalanceState;
    }

    public FocusState getFocusState() { return focusState; }

    public ExposureState getExposureState() { return exposureState; }

    public WhiteBalanceState getWhiteBalanceState() { return whiteBalanceState; }
}
