package cm.android.framework.ext.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public final class MyIntent {

    private MyIntent() {
    }

    /**
     * Puts each entry of the map into the bundle under its key: strings, ints, longs, booleans
     * and doubles keep their type, other values go as their text.
     */
    public static void setData(Bundle bundle, Map<String, Object> data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value != null) {
                bundle.putString(key, value.toString());
            }
        }
    }

    /**
     * Copies all extras of one intent into another.
     */
    public static void transferData(Intent from, Intent to) {
        Bundle extras = from.getExtras();
        if (extras != null) {
            to.putExtras(extras);
        }
    }
}
