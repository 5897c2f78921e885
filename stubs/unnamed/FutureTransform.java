// Stand-in for a futures library's async function, with a variant whose result is ignored.
package unnamed;

public interface FutureTransform {
    PendingFuture apply(Object input);

    Object applyAsVoid(Object input);
}
