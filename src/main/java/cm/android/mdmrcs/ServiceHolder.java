package cm.android.mdmrcs;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects the SDK shares while it is initialised (its http client and preferences), looked
 * up by type.
 */
public final class ServiceHolder {

    private static final List<Object> services = new ArrayList<Object>();

    private ServiceHolder() {
    }

    public static synchronized void resetService() {
        services.clear();
    }

    public static synchronized void addService(Object service) {
        if (service != null) {
            services.add(service);
        }
    }

    /**
     * The first service that is an instance of the type, or null.
     */
    public static synchronized <T> T getService(Class<T> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public static synchronized boolean isEmpty() {
        return services.isEmpty();
    }
}
