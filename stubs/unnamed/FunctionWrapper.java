// Stand-in for a coroutine library's function wrapper: runs an action and returns nothing.
package unnamed;

import java.util.function.Consumer;

public class FunctionWrapper {
    private final Consumer<Object> action;

    public FunctionWrapper(Consumer<Object> action) { this.action = action; }

    public Object invoke(Object input) {
        action.accept(input);
        return null;
    }
}
