// Stand-in for the camera library's auto-white-balance state.
package unnamed;

public enum WhiteBalanceState {
    SEARCHING, CONVERGED, LOCKED
}
