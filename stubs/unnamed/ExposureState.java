// Stand-in for the camera library's auto-exposure state.
package unnamed;

public enum ExposureState {
    SEARCHING, CONVERGED, LOCKED
}
