// Stand-in for a library callback that consumes a successful result.
package unnamed;

public interface SuccessConsumer {
    void invoke(Object value);
}
