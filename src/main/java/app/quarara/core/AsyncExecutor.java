package app.quarara.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The type Async executor.
 */
public abstract class AsyncExecutor {

    /**
     * Single background thread that runs queued work.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

}
