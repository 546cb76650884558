/*
 * Keeps one WebSocket connection that carries SignalR-style JSON messages. The constructor opens
 * the socket at once, and its SignalRListener writes back into the connected, retryCount and
 * socket fields. Events reach subscribers through dispatchEvent on the main thread. Reconnects go
 * through a Timer that is guarded by lock, together with disconnect.
 */
package app.quarara.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONObject;

public final class SignalRClient {

    public final OkHttpClient client;
    public final RequestFactory requestFactory;
    public final Object lock = new Object();

    public final HashMap<String, Set<EventCallback>> eventListeners = new HashMap<>();
    public final HashSet<Runnable> openActions = new HashSet<>();
    public final HashSet<FailureListener> failureListeners = new HashSet<>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final SignalRListener listener;
    public WebSocket socket;
    public boolean connected = false;
    public int retryCount = 0;

    public Timer reconnectTimer;
    public double maxDelay = 30000.0;
    /**
     * Added to the end of every outgoing message, and used by the listener to split incoming
     * frames into records.
     */
    public final String delimiter = String.valueOf((char) 0x1E);

    public SignalRClient(OkHttpClient client, RequestFactory requestFactory) {
        // The listener is created before the socket, so it already holds this client when OkHttp
        // starts calling it.
        this.listener = new SignalRListener(this);
        this.client = client;
        this.requestFactory = requestFactory;
        this.socket = client.newWebSocket(requestFactory.createRequest(), listener);
    }

    public static void scheduleReconnect(SignalRClient client) {
        synchronized (client.lock) {
            // A null socket means disconnect already ran, and a non-null timer means a reconnect
            // is already pending; in either case nothing is scheduled.
            if (client.socket != null && client.reconnectTimer == null) {
                Timer timer = new Timer();
                client.reconnectTimer = timer;

                TimerTask task = new ReconnectTask(client);

                // Growing backoff with random jitter, capped at maxDelay
                int retry = client.retryCount++;
                double jitter = 1 + Math.random() * 0.5;
                // Example: retry 1 gives 300^1.2, about 939 ms, times jitter of 1 to 1.5, so 939
                // to 1408 ms. Retry 0 fires at once.
                long delay = (long) Math.min(Math.pow(retry * 300, 1.2) * jitter, client.maxDelay);
                timer.schedule(task, delay);
            }
        }
    }

    public void dispatchEvent(String event, JSONObject data) {
        Map<String, Object> map = new HashMap<>();

        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = data.opt(key);
            map.put(key, value);
        }

        // An event with no subscribers is dropped, and every callback for an event receives the
        // same map instance.
        Set<EventCallback> callbacks = eventListeners.get(event);
        if (callbacks != null) {
            for (EventCallback callback : callbacks) {
                mainHandler.post(() -> callback.onEvent(map));
            }
        }
    }

    public void subscribe(String event, EventCallback callback) {
        Set<EventCallback> callbacks = eventListeners.get(event);
        if (callbacks == null) {
            callbacks = new HashSet<>();
            eventListeners.put(event, callbacks);
        }
        // Callbacks are kept in a set, so registering the same callback twice for one event still
        // calls it only once.
        callbacks.add(callback);
    }

    public void disconnect() {
        synchronized (lock) {
            eventListeners.clear();
            failureListeners.clear();
            openActions.clear();

            if (socket != null) {
                socket.close(1001, "client disconnect");
                // Nulling the socket under the lock makes scheduleReconnect ignore the close
                // callback that this call triggers.
                socket = null;
            }

            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
                reconnectTimer = null;
            }
        }
    }

    public void sendGroupMessage(String message, String groupName) {
        if (connected && socket != null) {
            HashMap<String, Object> map = new HashMap<>();
            // Arguments go in the order group, fixed user name, message text. If the socket is not
            // connected, the message is only logged and then lost.
            map.put("arguments", Arrays.asList(groupName, "guest_user", message));
            map.put("invocationId", "1");
            map.put("target", "SendMessageToGroup");
            map.put("type", 1);
            JSONObject json = new JSONObject(map);
            String jsonString = json.toString();
            Logger.warn("SignalRSocket", jsonString);
            socket.send(jsonString + delimiter);
        } else {
            Logger.warn("SignalRSocket", "Cannot send group message: not connected or socket is null");
        }
    }
}
