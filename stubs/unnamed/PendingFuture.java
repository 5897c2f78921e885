// Stand-in for a futures library's listenable future, backed by a CompletableFuture.
package unnamed;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class PendingFuture {
    public final CompletableFuture<Object> future;

    public PendingFuture() { this(new CompletableFuture<>()); }

    public PendingFuture(CompletableFuture<Object> future) { this.future = future; }

    /** Runs listener through executor once the future is done in any way; at once if it already is. */
    public void addListener(Runnable listener, Executor executor) {
        if (future.isDone()) {
            executor.execute(listener);
        } else {
            future.whenComplete((value, failure) -> executor.execute(listener));
        }
    }

    public boolean isDone() { return future.isDone(); }
}
