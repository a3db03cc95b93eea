/*
 * Keeps a list of every activity from its creation to its destruction, filled by the lifecycle
 * callbacks that the application registers with the one shared instance. Lookups and changes are
 * synchronized on that instance. The list stays in creation order, so a lookup can find the newest
 * activity of a class.
 */
package com.evrerel.ercs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the live activities, fed by the application's lifecycle callbacks.
 */
public class RCSActivityManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Created lazily by getInstance, whose lock on the class makes two racing first calls produce
     * one instance.
     */
    private static RCSActivityManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized RCSActivityManager getInstance() {
        if (instance == null) {
            instance = new RCSActivityManager();
        }
        return instance;
    }

    /** the newest live activity of the class, or null */
    public synchronized Activity getActivity(Class<?> cls) {
        // Walks from the end so the most recently created match wins; the class must be equal, so
        // a subclass does not match.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass() == cls) {
                return activities.get(i);
            }
        }
        return null;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
