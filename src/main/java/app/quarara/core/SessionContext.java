package app.quarara.core;

import android.app.Application;

/**
 * Creates the session components, wires them together and logs session updates.
 */

public final class SessionContext extends SessionComponent implements SessionListener {
    /**
     * Presents the consent dialogs and the on-screen overlay for the session state.
     */

    public final ConsentDialogPresenter consentPresenter;
    public final RedactionManager redactionManager;
    public final ActivityRegistry activityRegistry;
    public final SessionMonitor sessionMonitor;

    /**
     * Initializes the context with the application and session controller,
     * then creates the session components and registers them as observers.
     */
    public SessionContext(Application application, SessionController session) {
        super(application, session);
        Logger.info("SessionContext", "SessionContext initialized.");

        // Registered before the components are created, so this context is notified first.
        session.listeners.add(this);
        sessionDidUpdate(session);

        // sessionMonitor must exist first because ActivityRegistry takes it as an argument.
        sessionMonitor = new SessionMonitor(application, session);
        activityRegistry = new ActivityRegistry(application, sessionMonitor);
        consentPresenter = new ConsentDialogPresenter(application, session);
        redactionManager = new RedactionManager(application, session);
        // The redaction manager follows activity changes reported by the registry.
        activityRegistry.observers.add(redactionManager);
        sessionMonitor.observers.add(this);
    }

    @Override
    public final void sessionDidUpdate(SessionController session) {
        Logger.debug("SessionContext", "Session updated: " + session);
    }

    @Override
    public final void sessionDidEnd(SessionController session) {
        Logger.debug("SessionContext", "Session ended.");
    }
}
