package app.quarara.core;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * SessionMonitor - follows the session for the session's components and tells its observers of
 * each update and end, until stopped.
 */
public final class SessionMonitor extends SessionComponent implements SessionListener {
    public final HashSet<SessionListener> observers = new HashSet<>();

    public SessionMonitor(Application application, SessionController session) {
        super(application, session);
        session.listeners.add(this);
    }

    @Override
    public void sessionDidUpdate(SessionController session) {
        for (SessionListener observer : new ArrayList<>(observers)) {
            observer.sessionDidUpdate(session);
        }
    }

    @Override
    public void sessionDidEnd(SessionController session) {
        for (SessionListener observer : new ArrayList<>(observers)) {
            observer.sessionDidEnd(session);
        }
    }

    public void stop() {
        session.listeners.remove(this);
        observers.clear();
    }
}
