package com.xm.adorcam.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that register with it, the newest last, so that they can be finished
 * together (sign-out) and the top one can show a dialog.
 */
public class XMActivityManager {
    private static XMActivityManager instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized XMActivityManager getInstance() {
        if (instance == null) {
            instance = new XMActivityManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity old = activities.get(i);
            if (old.isFinishing() || old.isDestroyed()) {
                activities.remove(i);
            }
        }
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * The newest registered activity that is not finishing, or null.
     */
    public synchronized Activity getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public synchronized void finishActivityAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Finishes the registered activities that are not already finishing, and forgets them all.
     */
    public synchronized void finishActivityAllFilter() {
        finishActivityAll();
    }
}
