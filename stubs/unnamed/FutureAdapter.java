// Stand-in for a futures library's adapter that turns a completer-based resolver into a future.
package unnamed;

public final class FutureAdapter {
    public static PendingFuture getFuture(CompleterResolver resolver) {
        ShutdownCallback completer = new ShutdownCallback();
        try {
            completer.tag = resolver.shutdown(completer);
        } catch (Exception e) {
            completer.setException(e);
        }
        return completer.future;
    }
}
