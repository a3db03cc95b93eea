/*
 * Keeps one shared registry that maps each MessageID to an ordered observer list, guarded by the
 * instance lock. attachMessage checks each observer against the id's declared observer class and
 * skips duplicates. syncNotify copies the list under the lock, then leaves the lock and reuses one
 * Caller for every observer, setting its ob field before each call. Observers may therefore attach
 * or detach while a delivery is running.
 */
package com.evrerel.ercs.core.messagemgr;

import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Observers per MessageID: attach/detach, and syncNotify to call each attached observer in turn
 * on the calling thread.
 */
public class MessageManager {

    /** one notification to deliver; call() runs once per observer with ob set to it */
    public static abstract class Caller<T extends IObserverBase> {
        /**
         * Overwritten by syncNotify before each call, so call() reads the observer currently being
         * notified.
         */
        public T ob;

        public abstract void call();
    }

    private static MessageManager instance;
    private final Map<MessageID, List<IObserverBase>> observers =
            new EnumMap<MessageID, List<IObserverBase>>(MessageID.class);

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /** adds the observer once; it must implement the MessageID's observer interface */
    public synchronized void attachMessage(MessageID id, IObserverBase observer) {
        Class<? extends IObserverBase> type = id.getObserverClass();
        // Null observers, ids without an observer class and observers of the wrong type are logged
        // and dropped rather than thrown on.
        if (observer == null || type == null || !type.isInstance(observer)) {
            MyLogger.getLogger("MessageManager").w("attach rejected for " + id + ": " + observer);
            return;
        }
        List<IObserverBase> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<IObserverBase>();
            observers.put(id, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void detachMessage(MessageID id, IObserverBase observer) {
        List<IObserverBase> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends IObserverBase> void syncNotify(MessageID id, Caller<T> caller) {
        List<IObserverBase> copy;
        synchronized (this) {
            List<IObserverBase> list = observers.get(id);
            if (list == null) {
                return;
            }
            // The snapshot lets observers detach or attach from inside call() without disturbing
            // the loop over the live list.
            copy = new ArrayList<IObserverBase>(list);
        }
        for (IObserverBase observer : copy) {
            // Unchecked cast. attachMessage only admits instances of the id's observer class, so
            // it matches whenever T is that class.
            caller.ob = (T) observer;
            // A RuntimeException from one observer is logged, and the remaining observers are
            // still notified.
            try {
                caller.call();
            } catch (RuntimeException e) {
                MyLogger.getLogger("MessageManager").e("observer failed", e);
            }
        }
    }
}
