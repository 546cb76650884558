package co.solvonix.quarara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.quarara.core.Logger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;

/** ActivityWatcher - watch for current activity, etc */
public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Observer interface for receiving notifications when the current activity changes.
     */
    public interface Observer {

        /**
         * Called when the active Activity changes.
         *
         * @param next The newly active activity.
         * @param previous The previously active activity.
         */
        void onActivityChanged(final Activity next, final Activity previous);

    }

    /**
     * Raw set, but changeCurrentActivity casts its elements to Observer, so only Observer
     * instances may be added. FrameScheduler.start adds its capturer here.
     */
    public static final HashSet observers = new HashSet();

    /**
     * All tracked state is static, so every instance shares it and each one registers its own
     * callbacks.
     */
    public ActivityWatcher(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Return the current Activity */
    public static final Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }

    /** Return the tracked Activity instances that are still referenced */
    public static final HashSet<Activity> getAliveActivities() {
        HashSet<Activity> alive = new HashSet<>();
        // Cleared references are skipped here but stay in the list.
        for (WeakReference<Activity> reference : activities) {
            Activity activity;
            if ((activity = reference.get()) != null) {
                alive.add(activity);
            }
        }
        return alive;
    }

    // Make the given activity current (unless it is finishing or destroyed) and notify observers
    public static void changeCurrentActivity(Activity activity) {
        // The activity is tracked even when it is finishing. In that case it is not made current.
        if (activity != null && !getAliveActivities().contains(activity)) {
            activities.addLast(new WeakReference<>(activity));
        }
        Activity was = getCurrentActivity();
        current = activity == null ||
                            activity.isFinishing() ||
                            activity.isDestroyed()
                ? null
                : new WeakReference<>(activity);
        // Observers get the activity that was passed in, even when current became null. The
        // previous value was read before the update.
        for (Observer observer : (HashSet<Observer>) observers) {
            observer.onActivityChanged(activity, was);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info("ActivityWatcher", "Activity created: " + activity);
        if (activity != null && !getAliveActivities().contains(activity)) {
            activities.addLast(new WeakReference<>(activity));
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Logger.info("ActivityWatcher", "Activity started: " + activity);
        if (activity != null && !getAliveActivities().contains(activity)) {
            activities.addLast(new WeakReference<>(activity));
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Logger.info("ActivityWatcher", "Activity resumed: " + activity);
        changeCurrentActivity(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Logger.info("ActivityWatcher", "Activity paused: " + activity);
        if (activity.equals(getCurrentActivity())) {
            changeCurrentActivity(null);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Logger.info("ActivityWatcher", "Activity stopped: " + activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Logger.info("ActivityWatcher", "Activity destroyed: " + activity);
        // Only the first match is removed. The add paths keep at most one reference per live
        // activity.
        WeakReference<Activity> toDelete = null;
        for (WeakReference<Activity> activityRef : activities) {
            if (activity.equals(activityRef.get())) {
                toDelete = activityRef;
                break;
            }
        }
        if (toDelete != null) {
            activities.remove(toDelete);
        }
        if (activity.equals(getCurrentActivity())) {
            changeCurrentActivity(null);
        }
    }

    /**
     * Weak references keep the watcher from holding activities alive. The order is the order in
     * which activities were first seen.
     */
    public static final LinkedList<WeakReference<Activity>> activities = new LinkedList<>();
    public static WeakReference<Activity> current;
}
