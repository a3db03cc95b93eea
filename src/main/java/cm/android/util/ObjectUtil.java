package cm.android.util;

import java.util.HashMap;
import java.util.HashSet;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <T> HashSet<T> newHashSet() {
        return new HashSet<T>();
    }
}
