package cm.android.util;

import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The value under key as an int: numbers and numeric text are read, anything else (or a null
     * map) gives 0.
     */
    public static int getInt(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
