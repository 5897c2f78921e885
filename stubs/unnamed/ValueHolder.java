// Stand-in for a language runtime's mutable reference cell, shared between a lambda and its caller.
package unnamed;

public final class ValueHolder {
    public Object value;
}
