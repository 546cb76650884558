package app.quarara.core;

/**
 * The type Shared lock.
 */
public abstract class SharedLock {

    /**
     * The constant lock.
     */
    public static final Object lock = new Object();
}
