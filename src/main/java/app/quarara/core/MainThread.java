package app.quarara.core;

import android.os.Handler;
import android.os.Looper;

/** MainThread - runs work and delivers results on the main thread */
public abstract class MainThread {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Calls the listener at once when already on the main thread, so that a caller's catch sees
     * what the listener throws; otherwise posts the call. A null listener gets nothing.
     */
    public static void deliver(ErrorListener listener, Error error, Object result) {
        if (listener == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onError(error, result);
        } else {
            handler.post(() -> listener.onError(error, result));
        }
    }
}
