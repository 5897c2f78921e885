// Stand-in for the Flutter engine's method-channel result: the one reply to a call.
package unnamed;

public interface CallResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
