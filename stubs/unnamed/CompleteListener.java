// Stand-in for a task library's completion listener.
package unnamed;

public interface CompleteListener {
    void onComplete(PendingTask task);
}
