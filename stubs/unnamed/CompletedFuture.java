// Stand-in for a futures library's immediate future: already completed with a value.
package unnamed;

import java.util.concurrent.CompletableFuture;

public class CompletedFuture extends PendingFuture {
    public static final PendingFuture EMPTY = new CompletedFuture(null);

    private CompletedFuture(Object value) { super(CompletableFuture.completedFuture(value)); }
}
