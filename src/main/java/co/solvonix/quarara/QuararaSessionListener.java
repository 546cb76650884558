package co.solvonix.quarara;

import app.quarara.core.SessionController;
import app.quarara.core.SessionListener;

// Listener for handling session events.
public final class QuararaSessionListener implements SessionListener {

    // Reference to the parent SolvonixQuarara instance.
    public final SolvonixQuarara quarara;

    /**
     * Constructs a new QuararaSessionListener for the given SolvonixQuarara instance.
     * @param quarara The parent SDK instance.
     */
    public QuararaSessionListener(SolvonixQuarara quarara) {
        // The listener keeps this instance for its whole lifetime.
        this.quarara = quarara;
    }

    @Override
    public final void sessionDidUpdate(SessionController session) {
        // Nothing to do on update.
    }

    @Override
    public final void sessionDidEnd(SessionController session) {
        // Every end reported by the session controller tears the session down through
        // destroySession.
        quarara.destroySession();
    }
}
