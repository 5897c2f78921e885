// Stand-in for a futures library's executors: the direct executor.
package unnamed;

import java.util.concurrent.Executor;

public final class Executors2 {
    public static Executor directExecutor() {
        return Runnable::run;
    }
}
