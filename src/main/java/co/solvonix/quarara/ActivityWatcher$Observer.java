package co.solvonix.quarara;

import android.app.Activity;

/**
 * Observer interface for receiving notifications when the current activity changes.
 */
public interface ActivityWatcher$Observer {

    /**
     * Called when the active Activity changes.
     *
     * @param prev The previously active activity.
     * @param next The newly active activity.
     */
    void onActivityChanged(final Activity prev, final Activity next);

}
