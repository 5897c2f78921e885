// Stand-in for a task library's success listener.
package unnamed;

public interface SuccessListener {
    void deliver(Object result);
}
