package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Finds the activity that is in front, from the records of the host's ActivityThread.
 */
final class ActivityUtils {
    private static final String TAG = ActivityUtils.class.getSimpleName();

    private ActivityUtils() {}

    /** @return true when some activity of the application is already resumed (in front) */
    static boolean hasFocusedWindow(Application application) {
        return findCurrentActivity(application) != null;
    }

    /** @return the resumed activity of the application, or null */
    static Activity findCurrentActivity(Application application) {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            if (thread == null) {
                return null;
            }
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> records = (Map<?, ?>) activitiesField.get(thread);
            for (Object record : records.values()) {
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (pausedField.getBoolean(record)) {
                    continue;
                }
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && activity.getApplication() == application) {
                    return activity;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Cannot read the current activity", e);
        }
        return null;
    }
}
