package co.solvonix.quarara;

import app.quarara.core.ConsentDialogPresenter;
import app.quarara.core.Logger;
import app.quarara.core.MainThread;
import app.quarara.core.RedactionManager;
import app.quarara.core.SessionContext;
import app.quarara.core.SessionController;
import app.quarara.core.SessionListener;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Main class for the Quarara SDK.
 * <p>
 * This class serves as the entry point for interacting with the Quarara SDK.
 * </p>
 * <p>
 * Use {@link #getInstance()} to access the SDK instance and begin managing
 * cobrowsing sessions.
 * </p>
 *
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * QuararaConfig config = new QuararaConfig.Builder()
 *         .setLicense(YOUR_LICENSE_KEY)
 *         .setRegion("us")
 *         .setReference("friendly_ref_name")
 *         .setAutoInitiate(true)
 *         .build();
 * SolvonixQuarara.getInstance().initialize(config);
 * </pre>
 */
public class SolvonixQuarara {

    /**
     * Singleton instance of the SolvonixQuarara SDK.
     */
    public static final SolvonixQuarara INSTANCE = new SolvonixQuarara();

    /**
     * The HTTP client is created lazily, on first need, by setUpSdk or getCode, and is then
     * shared.
     */
    public OkHttpClient httpClient;
    public QuararaConfig config;
    public SessionController session;
    public SessionContext sessionContext;
    public boolean initialized;
    /**
     * Set while a session that getCode started waits to be attached on the main thread.
     */
    public boolean attaching;

    /**
     * Returns the singleton instance of the SolvonixQuarara SDK.
     *
     * @return The SDK instance.
     */
    @NonNull
    public static SolvonixQuarara getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the Quarara SDK with the provided configuration.
     *
     * @param config the configuration for the Quarara SDK.
     */
    public void initialize(@NonNull final QuararaConfig config) {
        // A null or empty license fails here at once, before any state changes.
        if (TextUtils.isEmpty(config.getLicense())) {
            throw new IllegalArgumentException("License Key is missing!");
        }

        this.config = config;
        Logger.enabled = config.isEnableLogs();

        // Setup runs later on the main thread, so initialized stays false until then. Calling
        // getCode or attachSession right after initialize can throw.
        MainThread.post(this::setUpSdk);
    }

    /**
     * Creates the session context for the given session and registers the SDK's
     * session listener. Does nothing if the session is null or a context already
     * exists.
     *
     * @param session The session to be attached. If null, no session is set.
     * @throws RuntimeException If this method is called before the SDK is
     *                          initialized.
     */
    public final void attachSession(@Nullable final SessionController session) {
        if (!initialized)
            throw new RuntimeException("SDK must be initialized before setting a session.");
        // Only one context exists at a time. Later sessions are ignored until destroySession
        // clears it.
        if (session == null || sessionContext != null)
            return;

        sessionContext = new SessionContext(SolvonixQuararaInitProvider.getApplicationInstance(), session);

        QuararaSessionListener listener = new QuararaSessionListener(this);
        session.listeners.add(listener);
        // The listener is told about the session's current state immediately, not only on its next
        // update.
        listener.sessionDidUpdate(session);
    }

    /**
     * Tears down the current session context, if any.
     */
    public final synchronized void destroySession() {
        final SessionContext context = sessionContext;
        if (context == null)
            return;

        Logger.debug("SessionContext", "SessionContext destroy called.");
        // Listeners and observers are removed before the sources are stopped, so no callbacks
        // arrive during teardown.
        context.activityRegistry.observers.remove(context.redactionManager);
        context.sessionMonitor.observers.remove(context);
        context.sessionMonitor.stop();
        context.activityRegistry.stop();

        final RedactionManager redactionManager = context.redactionManager;
        Log.v("QuararaIO", "Destroying RedactionManager for activities: " + redactionManager.monitoredActivities);
        ActivityWatcher.observers.remove(redactionManager);
        // The loop runs over a copy, so it is unaffected if stopMonitoring changes the set.
        for (Activity activity : new HashSet<>(redactionManager.monitoredActivities)) {
            redactionManager.stopMonitoring(activity);
        }
        redactionManager.clearRedactions();
        // Any remaining entry makes the teardown fail with a ClassCastException.
        final Iterator<?> iterator = redactionManager.observers.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }

        final ConsentDialogPresenter presenter = context.consentPresenter;
        presenter.session.listeners.remove(presenter);
        presenter.sessionDidEnd(presenter.session);
        ActivityWatcher.observers.remove(presenter);

        // The session is cleared, and sessionContext set to null, last. After that, attachSession
        // can build a new context.
        final SessionController session = context.session;
        session.listeners.clear();
        session.sessionManager.clearSession();
        sessionContext = null;
    }

    /**
     * Creates a new session, starts it, and attaches it on the main thread.
     * <p>
     * Does nothing if auto initiate is enabled or a session is already
     * authorizing, active or waiting to be attached.
     * <p>
     * It also ensures thread safety by utilizing synchronization.
     */
    public synchronized void getCode() {
        if (!initialized)
            throw new RuntimeException("SDK must be initialized before creating a session.");
        // autoInitiate defaults to true in the Builder, so this only works if the config turned it
        // off.
        if (config.isAutoInitiate()) {
            Logger.warn("SolvonixQuarara", "Auto initiate is enabled, you cannot use this feature!.");
            return;
        }
        // A session that an earlier call started and has not attached yet counts as in progress.
        if (attaching || session != null
                && (session.state == Constants.SessionState.AUTHORIZING || session.isActive())) {
            Logger.warn("SolvonixQuarara", "You are already in a session!");
            return;
        }

        final Application application = SolvonixQuararaInitProvider.getApplicationInstance();
        if (!initialized)
            throw new RuntimeException("SDK must be initialized before accessing network client.");
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .pingInterval(60, TimeUnit.SECONDS)
                    .connectTimeout(2000, TimeUnit.MILLISECONDS)
                    .build();
        }

        SessionController session = new SessionController(application, httpClient);

        // A session that could not be started is torn down again.
        session.startSession((error, result) -> {
            if (error != null) {
                destroySession();
            }
        });

        // The new session replaces this.session on the main thread. If a context from an earlier
        // session still exists, attachSession leaves the new session unattached.
        attaching = true;
        MainThread.post(() -> {
            this.session = session;
            attachSession(session);
            attaching = false;
        });
    }

    /**
     * Marks the SDK as initialized and creates the default
     * {@link SessionController} if there is none yet.
     * <p>
     * It also ensures thread safety by utilizing synchronization.
     */
    public final synchronized void setUpSdk() {
        // Repeated initialize calls replace the config but run this setup only once.
        if (initialized)
            return;
        initialized = true;

        if (Logger.enabled) {
            Log.i("SolvonixQuarara", "Initializing SolvonixQuarara SDK v1.0.0");
        }

        if (session == null) {
            final Application application = SolvonixQuararaInitProvider.getApplicationInstance();
            if (!initialized)
                throw new RuntimeException("SDK must be initialized before accessing network client.");
            if (httpClient == null) {
                // Pings every 60 s and fails connection attempts after 2 s.
                httpClient = new OkHttpClient.Builder()
                        .pingInterval(60, TimeUnit.SECONDS)
                        .connectTimeout(2000, TimeUnit.MILLISECONDS)
                        .build();
            }
            session = new SessionController(application, httpClient);
        }
    }

    /**
     * Interface representing a delegate to receive session events.
     * <p>
     * The delegate can be used to provide custom handling for session lifecycle
     * events,
     * such as when a session is updated or ended.
     * </p>
     */
    public interface Delegate extends SessionListener {

        @Override
        void sessionDidUpdate(@NonNull SessionController session);

        @Override
        void sessionDidEnd(@NonNull SessionController session);
    }

}
