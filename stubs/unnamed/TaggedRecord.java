// Stand-in for the Flutter engine's small record type: a method call, a notification style or a frame queue.
package unnamed;

import java.util.ArrayDeque;
import java.util.Map;

public final class TaggedRecord {
    public final int kind;
    public Object target;
    public Object payload;

    public TaggedRecord(int kind) { this.kind = kind; }

    public TaggedRecord(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /** Reads one argument of a method call; null when the arguments are not a map. */
    public Object argument(String key) {
        return payload instanceof Map ? ((Map<?, ?>) payload).get(key) : null;
    }

    /** Removes and returns the oldest entry of a frame queue. */
    public Object pollOldest() {
        return ((ArrayDeque<?>) target).pollLast();
    }
}
