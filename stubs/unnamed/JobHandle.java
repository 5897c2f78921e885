// Stand-in for a coroutine library's job: finishes once and tells its completion handlers.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class JobHandle {
    private final List<ScheduledTaskBase> handlers = new ArrayList<>();
    private boolean finished;
    private Throwable cause;

    public void invokeOnCompletion(ScheduledTaskBase handler) {
        synchronized (this) {
            if (!finished) {
                handlers.add(handler);
                return;
            }
        }
        handler.invoke(cause);
    }

    public void complete() { finish(null); }

    public void completeExceptionally(Throwable cause) { finish(cause); }

    public void cancel() { finish(new CancellationException("Job was cancelled")); }

    /** Only the first call finishes the job; handlers run outside the lock. */
    private void finish(Throwable finalCause) {
        List<ScheduledTaskBase> toRun;
        synchronized (this) {
            if (finished) return;
            finished = true;
            cause = finalCause;
            toRun = new ArrayList<>(handlers);
            handlers.clear();
        }
        for (ScheduledTaskBase handler : toRun) handler.invoke(finalCause);
    }
}
