// Stand-in for a task library's task implementation: completes once, then runs matching listeners.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PendingTaskImpl implements PendingTask {
    private static final int PENDING = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;
    private static final int CANCELED = 3;

    private record Waiting(int outcome, Executor executor, Runnable action) {}

    private final List<Waiting> waiting = new ArrayList<>();
    private int state = PENDING;
    private volatile Object result;
    private volatile Exception exception;

    public void setResult(Object result) { complete(SUCCESS, result, null); }

    public void setException(Exception e) { complete(FAILURE, null, e); }

    public void cancel() { complete(CANCELED, null, null); }

    public PendingTaskImpl addSuccessListener(Executor executor, SuccessListener listener) {
        return add(SUCCESS, executor, () -> listener.deliver(result));
    }

    public PendingTaskImpl addFailureListener(Executor executor, FailureListener listener) {
        return add(FAILURE, executor, () -> listener.onFailure(exception));
    }

    public PendingTaskImpl addCanceledListener(Executor executor, Runnable listener) {
        return add(CANCELED, executor, listener);
    }

    private PendingTaskImpl add(int outcome, Executor executor, Runnable action) {
        synchronized (this) {
            if (state == PENDING) {
                waiting.add(new Waiting(outcome, executor, action));
                return this;
            }
            if (state != outcome) return this;
        }
        executor.execute(action);
        return this;
    }

    private void complete(int outcome, Object value, Exception e) {
        List<Waiting> toRun;
        synchronized (this) {
            // A second completion is ignored here, whereas the task library's completion setters
            // throw when the task is already complete.
            if (state != PENDING) return;
            state = outcome;
            result = value;
            exception = e;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Waiting w : toRun) {
            if (w.outcome() == outcome) w.executor().execute(w.action());
        }
    }
}
