// Stand-in for a task library's task: an operation that completes later with one outcome.
package unnamed;

public interface PendingTask {
}
