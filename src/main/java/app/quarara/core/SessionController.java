package app.quarara.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import co.solvonix.quarara.SolvonixQuarara;
import co.solvonix.quarara.QuararaConfig;
import co.solvonix.quarara.Constants.SessionState;
import co.solvonix.quarara.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Controller for Quarara session, handle session related actions and state,
 * communicate with Quarara server and notify update to interested listeners.
 */
public final class SessionController extends RestResource {

    /**
     * The Android application.
     */
    public final Application application;

    /**
     * Connectivity manager used to check and monitor network availability.
     */
    public ConnectivityManager connectivityManager;

    /**
     * Listeners on current session.
     */
    public final HashSet<SessionListener> listeners = new HashSet<>();

    /**
     * Current session state.
     */
    public SessionState state = SessionState.PENDING;

    /**
     * Global Quarara device ID
     */
    public static String deviceId;

    /**
     * The SessionManager component is responsible for handling session state
     * persistence (saving, loading, clearing session data).
     */
    public final SessionManager sessionManager;


    /**
     * Notification socket with signalling assistance API.
     */
    public SignalRClient notificationSocket;

    /**
     * ConnectionId of an agent to be used to monitor presence after guest has joined the session.
     */
    public String agentConnectionId = "";


    /**
     * ConnectionId of a guest to be used as a marker if guest has joined the session.
     */
    public String guestConnectionId = "";

    /**
     * Static device information gathered automatically at initialization.
     * Contains details about the device platform, OS version, app info, language, and timezone.
     * This information is sent to the Quarara server to help agents understand the device context.
     */
    public final JSONObject deviceInfo;
    /**
     * Built once in the constructor from the config at that time; it is an empty object when the
     * config could not be read, so it is never null. It is sent with every device-info event.
     */
    public final JSONObject sessionInfo;

    /**
     * Runs only after the agent disconnects from an active session. An agent joining, the guest
     * leaving or the session ending cancels it and sets it to null.
     */
    public Timer disconnectTimer;
    /**
     * A cancelled Timer cannot schedule again, so each successful session request with an expiry
     * cancels this Timer and replaces it with a new one.
     */
    public Timer expiryTimer;

    /**
     * Builds the device and session info sent to the server, creates the
     * SessionManager and registers a callback for network availability.
     * */
    public SessionController(Application app, OkHttpClient okHttpClient) {
        super(okHttpClient);
        application = app;
        expiryTimer = new Timer();
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        sessionManager = new SessionManager(app);

        // Initialize device info
        JSONObject devInfo = new JSONObject();
        // Any failure leaves devInfo holding only the keys put before it, so deviceInfo is never
        // null but may lack "os", "language" or "timezone".
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            String appName = app.getApplicationContext().getApplicationInfo()
                    .loadLabel(app.getPackageManager()).toString();

            JSONObject os = new JSONObject()
                    .put("name", "Android")
                    .put("deviceType", 4)
                    .put("deviceName", Build.BRAND + " " + Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("appName", appName)
                    .put("appVersion", appVersion);

            devInfo.put("os", os)
                    .put("language", Locale.getDefault().toLanguageTag())
                    .put("timezone", TimeZoneInfo.describe());
        } catch (Exception e) {
            Logger.error("Session", "Failed to build device info: " + e.getMessage());
        }
        deviceInfo = devInfo;

        // Initialize session info
        JSONObject sessInfo;
        try {
            QuararaConfig cfg = SolvonixQuarara.getInstance().config;
            sessInfo = new JSONObject()
                    .put("license", cfg.getLicense())
                    .put("reference", cfg.getReference())
                    .put("autoInitiate", cfg.isAutoInitiate())
                    .put("debugLogs", cfg.isEnableLogs());
        } catch (Exception e) {
            Logger.error("Session", "Failed to build session info: " + e.getMessage());
            // Falls back to an empty object so sessionInfo is never null and device-info can still
            // be sent.
            sessInfo = new JSONObject();
        }
        sessionInfo = sessInfo;
        // Assigned before registration because registerNetworkCallback needs the callback
        // instance.
        networkCallback = new NetworkSessionTrigger(this);

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Without a connectivity service no callback is registered, so network changes never
        // trigger a session.
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Executor that repeatedly sends "replay-session" messages while auto-initiate is enabled.
     */
    public ScheduledExecutorService autoInitiateExecutor;

    /**
     * Network callback registered with the connectivity manager.
     */
    public NetworkSessionTrigger networkCallback;


    /**
     * Get global Quarara device ID.
     */
    public static synchronized String getDeviceId(Application app) {
        // Cached for the process lifetime. The method is synchronized so two first calls cannot
        // each generate a different ID.
        if (deviceId != null) {
            return deviceId;
        }

        if (DeviceKeyStore.instance == null) {
            DeviceKeyStore.instance = new DeviceKeyStore();
        }

        deviceId = DeviceKeyStore.instance.getDeviceId(app);

        // With nothing stored, a new UUID is used for this process even if saving it fails. In
        // that case the next launch generates a different ID.
        if (deviceId == null) {
            deviceId = SessionManager.generateUuid();

            if (DeviceKeyStore.instance == null) {
                DeviceKeyStore.instance = new DeviceKeyStore();
            }

            if (!DeviceKeyStore.instance.saveDeviceId(app, deviceId)) {
                Logger.error("Session", "Failed to persist Quarara device ID");
            }
        }

        return deviceId;
    }

    /**
     * Creates and connects a SignalR/WebSocket client to the Quarara backend
     * using the active access token from the session. If a socket already
     * exists, nothing happens. Once opened or failed, the appropriate callbacks
     * handle the connection lifecycle.
     */
    public final synchronized void connectSocket() {

        // Only one socket exists at a time. Later calls do nothing until disconnectSocket clears
        // the field.
        if (notificationSocket != null) {
            return;
        }

        notificationSocket = new SignalRClient(httpClient, this::buildSocketRequest);
        // Sets the client's maxDelay to 60000 ms, which is one minute.
        notificationSocket.maxDelay = 60000L;
        notificationSocket.openActions.add(this::onSocketOpened);
        registerSocketHandlers(notificationSocket);

        notificationSocket.failureListeners.add((t, response) -> {
            Logger.error("Session", "Notification socket error: " + t);

            if (response != null) {
                int statusCode = response.code();
                Logger.error("Session", "Response code: " + statusCode);

                // A 4xx response disposes of the socket entirely. 5xx responses and failures
                // without a response keep it.
                if (statusCode >= 400 && statusCode < 500) {
                    disconnectSocket();
                }
            }
        });
    }

    /**
     * Closes and disposes the WebSocket connection. Safe to call multiple times.
     * After disconnection, the socket instance is cleared so a new one can be
     * created cleanly if needed.
     */
    public final synchronized void disconnectSocket() {
        if (notificationSocket != null) {
            notificationSocket.disconnect();
            // Clearing the field lets connectSocket build a fresh client and lets
            // sendReplaySession see that there is no socket.
            notificationSocket = null;
        }
    }


    /**
     * Sends a "replay-session" message to the backend with the current session state.
     * Used for auto-initiate mode.
     */
    public final void sendReplaySession() {
        // Without a socket the executor is shut down, so a later scheduleAutoInitiate (when the
        // socket opens) can start a new one.
        if (notificationSocket == null) {
            shutdownExecutor();
            return;
        }
        try {
            JSONObject replayData = new JSONObject()
                    .put("user", sessionManager.getUserId())
                    .put("sessionID", sessionManager.getSessionId())
                    .put("deviceInfo", deviceInfo)
                    .put("device_id", sessionManager.getDeviceId())
                    .put("session_identifier", sessionManager.getSessionIdentifier())
                    .put("reference", SolvonixQuarara.getInstance().config.getReference());

            JSONObject replay = new JSONObject()
                    .put("event", "replay-session")
                    .put("data", replayData);
            notificationSocket.sendGroupMessage(replay.toString(), "domain");

        } catch (Exception e) {
            shutdownExecutor();
            Logger.error("Session", "Failed to join group: " + e.getMessage());
        }
    }


    /**
     * shutdownNow may interrupt a replay in progress. Clearing the field allows auto-initiate to
     * be scheduled again.
     */
    public final void shutdownExecutor() {
        if (autoInitiateExecutor != null) {
            autoInitiateExecutor.shutdownNow();
            autoInitiateExecutor = null;
        }
    }

    /**
     * Starts a scheduled background task that sends a recurring "replay-session" message
     * every second. Only runs if auto-initiate mode is enabled in QuararaConfig.
     */
    public final void scheduleAutoInitiate() {
        // The non-null check prevents a second executor and a doubled replay rate. Auto-initiate
        // off means no replay at all.
        if (autoInitiateExecutor != null || !SolvonixQuarara.getInstance().config.isAutoInitiate()) {
            return;
        }
        autoInitiateExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first replay is sent immediately. After that, each one starts one second after the
        // previous one finished, so slow sends never overlap.
        autoInitiateExecutor.scheduleWithFixedDelay(this::sendReplaySession, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Listeners are notified only when the state actually changes to PENDING.
     */
    public final void markPending() {
        SessionState next = SessionState.PENDING;

        if (this.state != next) {
            this.state = next;
            this.fillParams(this.data);
        }
    }


    /**
     * Sends 'session-acknowledge' message to server after reconnect
     */
    public final void sendAcknowledge() {
        // Unlike the other session events, this one goes to the "domain" channel rather than the
        // session ID channel.
        sendEvent("session-acknowledge", "domain", data -> {
                    data.put("connectTime", System.currentTimeMillis());
                }, null
        );
    }

    /**
     * Sends 'device-info' message to server after reconnect
     */
    public final void sendDeviceInfo() {
        sendEvent("device-info", sessionManager.getSessionId(), data -> {
                    data.put("deviceInfo", deviceInfo);
                    data.put("sessionInfo", sessionInfo);
                }, null
        );

    }


    /**
     * Registers SignalRClient event listeners.
     */
    public final void registerSocketHandlers(SignalRClient notificationSocket) {
        notificationSocket.subscribe("reference-updated", this::onReferenceUpdated);
        notificationSocket.subscribe("session-selected", this::onSessionSelected);
        notificationSocket.subscribe("session-request-cancelled", this::onSessionRequestCancelled);
        notificationSocket.subscribe("session-stop", this::onSessionStop);
        // Both events take the reconnect path: the payload is saved, the session is acknowledged,
        // device info is sent and replay stops.
        notificationSocket.subscribe("check-availability-guest", this::onSessionReconnect);
        notificationSocket.subscribe("session-reconnect", this::onSessionReconnect);
        notificationSocket.subscribe("participant-joined", this::onParticipantJoined);
        notificationSocket.subscribe("disconnected", this::onDisconnected);
    }

    public final void onReferenceUpdated(Map data) {
        String ref = (String) data.get("reference");
        QuararaConfig config = SolvonixQuarara.getInstance().config;
        // The config keeps the normalized reference while SessionManager stores the raw value. A
        // missing key gives null to both.
        config.reference = QuararaConfig.sanitizeReference(ref);
        sessionManager.updateReference(ref);
    }

    public final void onSessionSelected(Map data) {
        // String.valueOf turns a missing agentID into the text "null".
        String agentId = String.valueOf(data.get("agentID"));

        if (this.state == SessionState.AUTHORIZING) {
            notifyInProgress(agentId, false);

        } else if (isActive()) {
            notifyInProgress(agentId, true);

        } else {
            // This is the first selection. The session is attached before the state change so that
            // listeners (the consent dialog) see it, and the payload is then persisted.
            SolvonixQuarara.getInstance().attachSession(SolvonixQuarara.getInstance().session);
            SessionState next = SessionState.AUTHORIZING;

            if (this.state != next) {
                this.state = next;
                this.fillParams(this.data);
            }
            sessionManager.saveActiveSession(new JSONObject(data));
        }
    }

    public final void onSessionRequestCancelled(Map data) {
        // The session request was cancelled, we set pending state
        this.markPending();
    }

    public final void onSessionStop(Map data) {
        this.dispatchEndSession(false);
    }

    public final void onSessionReconnect(Map data) {
        sessionManager.saveActiveSession(new JSONObject(data));
        sendAcknowledge();
        sendDeviceInfo();
        // Once the server has the session back, the auto-initiate replay is no longer needed.
        shutdownExecutor();
    }

    public final void onParticipantJoined(Map data) {
        // Only a value that parses as "true" (case-insensitive) marks an agent. A missing flag
        // counts as a guest.
        boolean isAgent = Boolean.parseBoolean(String.valueOf(data.get("isAgent")));
        String connectionId = String.valueOf(data.get("connectionId"));

        if (isAgent) {
            agentConnectionId = connectionId;

            // An agent rejoining within the grace period cancels the pending disconnect task.
            if (this.disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer.purge();
                disconnectTimer = null;
            }
        } else {
            guestConnectionId = connectionId;
        }
    }

    public final void onDisconnected(Map data) {
        String connectionId = String.valueOf(data.get("connectionId"));

        if (!TextUtils.isEmpty(this.guestConnectionId) && this.guestConnectionId.equals(connectionId)) {
            // When the guest leaves, the session ends and session-stop is sent.
            this.dispatchEndSession(true);

            if (this.disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer.purge();
                disconnectTimer = null;
            }

        } else if (isActive() && !TextUtils.isEmpty(this.agentConnectionId) &&
                this.agentConnectionId.equals(connectionId)) {

            // Clearing the ID makes a repeated disconnect for the same agent a no-op, so the timer
            // is not restarted.
            this.agentConnectionId = null;

            if (this.disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer.purge();
                disconnectTimer = null;
            }
            this.disconnectTimer = new Timer();
            // Grace period of 90 * 1000 = 90 000 ms (90 seconds) before AgentDisconnectTask runs.
            this.disconnectTimer.schedule(new AgentDisconnectTask(this), 90 * 1000L);
        }
    }


    /**
     * Sends an event over the WebSocket using a common payload structure.
     */
    public final void sendEvent(String eventName, String channel, JsonCallback data, Runnable then) {

        // Without a socket the event is dropped, and the then callback does not run either.
        if (this.notificationSocket == null) {
            Logger.error("Session", "Cannot send event " + eventName + ": notification socket is null");
            return;
        }
        try {
            long userId = sessionManager.getUserId();
            String sessionId = sessionManager.getSessionId();

            if (sessionId == null) {
                Logger.error("Session", "Cannot send event " + eventName + ": userId or sessionId is null");
                return;
            }

            // then runs before the payload is built. It runs only when a socket and a session ID
            // exist, even if building or sending fails afterwards.
            if (then != null) {
                then.run();
            }

            JSONObject socketData = new JSONObject()
                    .put("user", userId)
                    .put("sessionID", sessionId);
            // The callback may add fields or overwrite "user" and "sessionID".
            data.onResult(socketData);

            JSONObject message = new JSONObject()
                    .put("event", eventName)
                    .put("data", socketData);

            this.notificationSocket.sendGroupMessage(message.toString(), channel);

        } catch (Exception e) {
            Logger.error("Session", "Failed to send event " + eventName + ": " + e.getMessage());
        }
    }

    public final void endSession(boolean sendStop) {

        if (sendStop) {
            // The stop is sent first, while the session ID used as its channel is still available.
            sendStop();
        }
        SessionState next = SessionState.ENDED;

        if (state != next) {
            this.state = next;
            this.fillParams(data);
        }

        SolvonixQuarara.getInstance().destroySession();
        // Notifies listeners a second time, after destroySession has run.
        fillParams(data);
        // With auto-initiate on, the socket stays open and replay resumes after the session ends.
        scheduleAutoInitiate();

        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer.purge();
            disconnectTimer = null;
        }

        if (!SolvonixQuarara.getInstance().config.isAutoInitiate()) {
            data = null;
            disconnectSocket();
            // Set directly, without fillParams, so listeners are not told about this return to
            // PENDING.
            state = SessionState.PENDING;
            shutdownExecutor();
            expiryTimer.cancel();
        }
    }

    /**
     * Called after a co-browsing session request finishes.
     * Handles saving session data, managing WebSocket connection,
     * setting up expiration timers if successful.
     * Also checks network connectivity before notifying the listener.
     */
    public final void onSessionRequestComplete(ErrorListener listener, Error error, SessionController result) {

        if (error == null) {
            this.shutdownExecutor();
            // Entering PENDING before saving lets listeners react, for example with the code
            // consent dialog.
            this.markPending();    // session request sent successfully
            sessionManager.saveSession(
                    (String) this.getValue("code"),
                    getDeviceId(application),
                    (String) this.getValue("sessionId"),
                    SolvonixQuarara.getInstance().config.getReference()
            );

            // connect the notification socket only when an access token was issued
            synchronized (this) {
                // Read under the same lock as connectSocket and disconnectSocket, so a concurrent
                // call cannot interleave between the check and the connect.
                String token = (String) this.getValue("token");

                if (token != null) {
                    this.connectSocket();
                } else {
                    this.disconnectSocket();
                }
            }
            String expireAt = (String) this.getValue("expireAt");

            if (expireAt != null) {
                this.expiryTimer.cancel();
                this.expiryTimer = new Timer();
                // Runs immediately, then every 60 * 1000 = 60 000 ms (one minute).
                this.expiryTimer.schedule(new SessionExpiryTask(this, expireAt), 0, 60 * 1000L);
            }
        }

        boolean noInternet;

        // A missing connectivity service is treated as being offline.
        if (this.connectivityManager == null) {
            noInternet = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = this.connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork == null
                    ? null : this.connectivityManager.getNetworkCapabilities(activeNetwork);
            noInternet = capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            noInternet = activeNetworkInfo == null || !activeNetworkInfo.isConnected();
        }
        if (noInternet) {
            // Offline destroys the session, but the listener still receives the original error,
            // which is null on success.
            SolvonixQuarara.getInstance().destroySession();
            Logger.error("Session", "Cannot proceed: no internet connection available");
        }

        // The listener gets its result on the main thread, while session listeners below are
        // called on the current thread.
        MainThread.deliver(listener, error, result);

        // Iterates over a copy so that a listener can add or remove itself during the callback.
        for (SessionListener sessionListener : new ArrayList<>(listeners)) {
            sessionListener.sessionDidUpdate(this);
        }
    }

    public final void onSocketOpened() {

        if (isActive()) {
            this.sendAcknowledge();
            this.sendDeviceInfo();
            shutdownExecutor();

        } else {
            this.scheduleAutoInitiate();
        }
    }


    public final Request buildSocketRequest() {
        Request.Builder builder = new Request.Builder();
        String token = (String) getValue("token");
        // LicenseParams are added first, so entries in headers with the same key replace them.
        var map = new HashMap<>(new LicenseParams());
        map.putAll(headers);

        for (var entry : map.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        String url = "wss://notify.example/hub?access_token=" + token;
        return builder.url(url).build();
    }

    /**
     * Starts a new session request by sending device-specific data to the backend,
     * then completes the flow when the backend responds.
     */
    public final void startSession(ErrorListener listener) {

        // The stored reference is restored before it is read into deviceData below.
        if (sessionManager.hasActiveSession()) {
            sessionManager.loadSession();
            // added saved reference to SolvonixQuarara.getInstance().config.reference
            QuararaConfig config = SolvonixQuarara.getInstance().config;
            String reference = sessionManager.getReference();
            config.reference = QuararaConfig.sanitizeReference(reference);
        }

        HashMap<String, String> deviceData = new HashMap<>();
        Application app = this.application;
        String deviceId = getDeviceId(app);

        deviceData.put("deviceId", deviceId);
        deviceData.put("reference", SolvonixQuarara.getInstance().config.getReference());
        deviceData.put("appName", app.getApplicationContext().getApplicationInfo()
                .loadLabel(app.getPackageManager()).toString());
        deviceData.put("appID", app.getPackageName());
        deviceData.put("platform", "Android");
        deviceData.put("deviceName", Build.BRAND + " " + Build.MODEL);
        deviceData.put("sdkVersion", "1.0.0");

        String sessionIdentifier = sessionManager.getSessionIdentifier();

        // Notify server of session identifier to reuse
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            deviceData.put("sessionId", sessionIdentifier);
        }

        this.createSession(deviceData, (error, controller) -> {
            onSessionRequestComplete(listener, error, (SessionController) controller);
        });
    }


    public final boolean isActive() {
        return state == SessionState.ACTIVE;
    }

    /**
     * Sends a "session-rejected" event to the server; the state is set to PENDING before sending.
     */
    public final void rejectSession() {
        // PENDING is set only if the event can actually be sent.
        sendEvent("session-rejected", sessionManager.getSessionId(), data -> {
                }, this::markPending
        );
    }

    /**
     * Tells the server that a session is already in progress ("session-inprogress")
     * or that a session request is in progress ("session-request-inprogress") for the given agent.
     */
    public final void notifyInProgress(String agentId, boolean inProgress) {
        String eventName = inProgress ? "session-inprogress" : "session-request-inprogress";
        sendEvent(eventName, sessionManager.getSessionId(), data -> {
                    data.put("agentID", agentId);
                }, null
        );
    }

    /**
     * Sends "session-stop" event over WebSocket with session context.
     */
    public final void sendStop() {
        sendEvent("session-stop", sessionManager.getSessionId(), data -> {
        }, null);

    }

    /**
     * Sends a "session-request-timeout" event via the WebSocket with session context.
     * Marks the session state as PENDING before sending.
     */
    public final void requestTimeout() {
        sendEvent("session-request-timeout", sessionManager.getSessionId(), data -> {
                }, this::markPending
        );
    }

    /**
     * Whether the listeners were last told of an ENDED session.
     */
    public boolean endReported;

    @Override
    public final void fillParams(Map data) {
        // Callers change the state before this runs, so the ENDED status is compared with the one
        // the listeners were last told of. sessionDidEnd fires once, when the session is newly
        // ENDED after the update callbacks.
        boolean ended = this.endReported;
        this.data = data;

        for (SessionListener listener : new ArrayList<>(this.listeners)) {
            listener.sessionDidUpdate(this);
        }
        this.endReported = this.state == SessionState.ENDED;
        if (this.endReported && !ended) {

            for (SessionListener listener : new ArrayList<>(this.listeners)) {
                listener.sessionDidEnd(this);
            }
        }
    }

    public final void dispatchEndSession(boolean sendStop) {
        // Socket handlers end the session through this method, so endSession and the listener
        // callbacks it causes run on the main thread.
        MainThread.post(() -> {
            this.endSession(sendStop);
        });
    }
}
