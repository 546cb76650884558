package app.quarara.core;

import android.app.Application;

/**
 * Base class for all session related components, exposes session and application context.
 */

public abstract class SessionComponent {
    /**
     * The Android application.
     */

    public final Application application;
    /**
     * The SessionController instance that owns this component.
     */
    public final SessionController session;

    /**
     * Initializes the component with the application and session controller
     */
    public SessionComponent(Application application, SessionController session) {
        // Both are fixed for the component's lifetime. Subclasses use session to read state and to
        // register as listeners.
        this.application = application;
        this.session = session;
    }
}
