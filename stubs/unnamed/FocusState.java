// Stand-in for the camera library's auto-focus state.
package unnamed;

public enum FocusState {
    INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED, LOCKED_NOT_FOCUSED
}
