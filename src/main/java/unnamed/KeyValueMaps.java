package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyValueMaps {
    /** A map of the pairs in their order. */
    public static Map<String, Object> mapOf(KeyValue[] pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) map.put(pair.key, pair.value);
        return map;
    }
}
