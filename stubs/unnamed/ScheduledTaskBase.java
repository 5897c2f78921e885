// Stand-in for a coroutine library's completion handler: completes a completer or applies a function.
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.function.Function;

public class ScheduledTaskBase {
    private final int kind;
    private final Object target;

    public ScheduledTaskBase(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 1 maps a job's completion cause onto a ShutdownCallback; other kinds apply a Function. */
    @SuppressWarnings("unchecked")
    public Object invoke(Object input) {
        if (kind == 1) {
            ShutdownCallback completer = (ShutdownCallback) target;
            if (input == null) {
                completer.set(null);
            } else if (input instanceof CancellationException) {
                completer.setCancelled();
            } else {
                completer.setException((Throwable) input);
            }
            return null;
        }
        return ((Function<Object, Object>) target).apply(input);
    }
}
