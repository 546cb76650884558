package app.quarara.core;

/**
 * A lock shared across the SDK.
 */
public abstract class SharedLock {

    public static final Object lock = new Object();
}
