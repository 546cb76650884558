package app.quarara.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the background executor that API requests run on.
 */
public abstract class AsyncExecutor {

    /**
     * Single background thread that runs queued work.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

}
