package unnamed;

import java.util.function.Supplier;

/** Lazy value: made once by its supplier on first use, thread-safe. */
public final class g11 {
    private Supplier<?> supplier;
    private volatile Object value;
    private volatile boolean initialized;

    public g11(Supplier<?> supplier) { this.supplier = supplier; }

    public Object getValue() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = supplier.get();
                    initialized = true;
                    supplier = null;
                }
            }
        }
        return value;
    }

    public boolean isInitialized() { return initialized; }
}
