// Stand-in for a futures library's completer: the one writer of a PendingFuture.
package unnamed;

public class ShutdownCallback {
    public final PendingFuture future = new PendingFuture();
    public Object tag;

    /** Each method returns false when the future was already done. */
    public boolean set(Object value) { return future.future.complete(value); }

    public boolean setException(Throwable t) { return future.future.completeExceptionally(t); }

    public boolean setCancelled() { return future.future.cancel(false); }
}
