// Stand-in for a task library's shared executors.
package unnamed;

public final class TaskExecutor {
    public static final MainThreadExecutor mainThread = new MainThreadExecutor();
}
