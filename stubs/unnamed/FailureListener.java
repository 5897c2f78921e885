// Stand-in for a task library's failure listener.
package unnamed;

public interface FailureListener {
    void onFailure(Exception e);
}
