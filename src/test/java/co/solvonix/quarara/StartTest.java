/*
 * Covers what the SDK does at start and while its session waits. This includes the init provider's
 * checks, ActivityWatcher's tracking, the encrypted device id, and network callbacks that request
 * a session. It also covers the notification socket's replay, event dispatch, reconnection and
 * disposal. Most tests begin with start and grant and then watch the hub and sessions servers held
 * by standIns.
 */
package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import app.quarara.core.DeviceKeyStore;
import app.quarara.core.SessionController;
import app.quarara.core.SignalRClient;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.HubStandIn;

public class StartTest extends SdkTestBase {

    @Test
    public void theProviderCapturesTheApplicationAndTracksActivities() throws Exception {
        // The provider started in setUpHost captured the application.
        assertSame(application, SolvonixQuararaInitProvider.getApplicationInstance());
        showScreen();
        assertSame(activity, ActivityWatcher.getCurrentActivity());
        assertTrue(ActivityWatcher.getAliveActivities().contains(activity));

        // An authority built from the test package's own name, instead of a host id, is refused.
        final IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> startProvider(providerInfo(application.getPackageName())));
        assertTrue(refused.getMessage().startsWith("Incorrect provider authority"));
        SolvonixQuararaInitProvider.application = null;
        assertThrows(IllegalStateException.class, SolvonixQuararaInitProvider::getApplicationInstance);
    }

    @Test
    public void theDeviceIdIsStoredEncryptedAndReadBack() {
        // Clearing both cached values forces getDeviceId to create and store an id, and later to
        // read it back from preferences through a new key store instance.
        SessionController.deviceId = null;
        DeviceKeyStore.instance = null;
        final String id = SessionController.getDeviceId(application);
        final String stored = application.getSharedPreferences("co.solvonix.quarara", 0).getString("_quarara_device_id", null);
        assertNotNull(stored);
        // The stored string does not contain the id as plain text.
        assertTrue(!stored.contains(id));

        SessionController.deviceId = null;
        DeviceKeyStore.instance = null;
        assertEquals(id, SessionController.getDeviceId(application));
    }

    @Test
    public void anAvailableNetworkRequestsASessionWhileTheSocketIsDown() throws Exception {
        final SessionController session = start(true, false);
        // While no socket is connected, an available network sends a session request.
        available();
        assertNotNull(standIns.api.server.takeRequest(10, TimeUnit.SECONDS));

        grant(session);
        // The single takeRequest below would pick up a request from either later call. So a
        // network becoming available starts no request when the socket is connected, nor when
        // auto-initiate is off and the socket is down.
        available();
        sdk.config.autoInitiate = false;
        session.disconnectSocket();
        available();
        assertNull(standIns.api.server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    /** Tells the registered network callbacks, as Android does, that a network is available. */
    private void available() {
        final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    @Test
    public void theNotificationSocketReplaysDispatchesAndReconnects() throws Exception {
        final SessionController session = start(true, false);
        grant(session);
        // One hub connection means the SDK's handshake is done before replays are counted.
        await(() -> standIns.hub.connections.size() == 1, "the handshake");
        final JSONArray first = sent("replay-session");
        final long firstAt = System.currentTimeMillis();
        assertEquals("domain", first.getString(0));
        assertEquals("123456", data(first).getString("sessionID"));
        sent("replay-session");
        final long gap = System.currentTimeMillis() - firstAt;
        // The next replay must arrive between 0.5 and 2.5 seconds after the first.
        assertTrue("replayed after " + gap + " ms", gap > 500 && gap < 2500);

        final Agent agent = new Agent();
        // Events are addressed by sessionID matching the code, or by eventType with sessionId
        // matching sid-1. Events for other values are sent first, and the awaits wait for the ones
        // that match.
        agent.send("reference-updated", new JSONObject().put("sessionID", "654321").put("reference", "other"));
        agent.send("reference-updated", new JSONObject().put("sessionID", "123456").put("reference", "by code"));
        await(() -> "by code".equals(sdk.config.reference), "the event for the code");
        agent.send(new JSONObject().put("eventType", "reference-updated").put("sessionId", "other").put("reference", "other"));
        agent.send(new JSONObject().put("eventType", "reference-updated").put("sessionId", "sid-1").put("reference", "by id"));
        await(() -> "by id".equals(sdk.config.reference), "the event for the sessionId");

        // One frame with several records: a malformed one does not stop the others.
        final SignalRClient socket = session.notificationSocket;
        // Feeds the listener three records joined by the separator: a selection, text that is not
        // JSON, and a reference update. The last still applies, and the first leaves the session
        // AUTHORIZING.
        socket.listener.onMessage(socket.socket, invocation("session-selected", "agent-1")
                + HubStandIn.SEPARATOR + "{not json" + HubStandIn.SEPARATOR + invocation("reference-updated", "after"));
        await(() -> "after".equals(sdk.config.reference), "the last record");
        assertEquals(Constants.SessionState.AUTHORIZING, session.state);

        // After the hub restarts, the same SignalRClient reconnects and replaying starts again.
        standIns.hub.restart();
        await(() -> standIns.hub.connections.size() == 1 && socket.connected, "the reconnect");
        assertSame(socket, session.notificationSocket);
        sent("replay-session");

        // Without a socket the replay stops.
        final ScheduledExecutorService replay = session.autoInitiateExecutor;
        session.disconnectSocket();
        await(replay::isShutdown, "the replay stopped");
    }

    /**
     * These records use target SendMessage with arguments of sender and message, unlike the
     * Agent's group sends. value fills both agentID and reference, and sessionID is the code.
     */
    private static String invocation(String event, String value) throws Exception {
        final JSONObject data = new JSONObject().put("sessionID", "123456").put("agentID", value).put("reference", value);
        return new JSONObject().put("type", 1).put("target", "SendMessage")
                .put("arguments", new JSONArray().put("agent").put(new JSONObject().put("event", event).put("data", data).toString()))
                .toString();
    }

    @Test
    public void aRefusalFromTheHubDisposesOfTheSocket() throws Exception {
        final SessionController session = start(true, false);
        // Only the code and an empty token are filled, instead of a granted answer.
        // onSessionRequestComplete creates a socket, and the session then drops it once the hub
        // does not keep the connection.
        session.fillParams(new java.util.HashMap<>(java.util.Map.of("code", "123456", "token", "")));
        session.onSessionRequestComplete(null, null, session);
        assertNotNull(session.notificationSocket);
        await(() -> session.notificationSocket == null, "the socket disposed of");
    }
}
