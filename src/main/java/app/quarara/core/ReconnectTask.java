package app.quarara.core;

import java.util.TimerTask;

/**
 * This class is responsible for re-establishing the WebSocket connection after it closes or
 * fails. It is scheduled by SignalRClient to attempt a reconnection.
 */
public final class ReconnectTask extends TimerTask {
    /**
     * The SignalRClient instance that owns this task and whose WebSocket connection is being managed.
     */
    public final SignalRClient signalRClient;

    /**
     * Creates a new reconnection task for the given SignalRClient instance.
     */
    public ReconnectTask(SignalRClient client) {
        this.signalRClient = client;
    }

    /**
     * Entry point of the scheduled task. This method is executed by a Timer when the reconnect delay expires.
     * It acquires a lock to ensure only one thread modifies the WebSocket state at a time and clears the
     * reconnect timer. If no socket exists, reconnection is aborted.
     * Otherwise, it attempts to reconnect the WebSocket using the stored requestFactory and the same listener.
     */
    @Override
    public final void run() {
        // Holds the client's lock so reconnecting cannot interleave with other changes to the
        // socket state made under that lock.
        synchronized (this.signalRClient.lock) {
            // Cleared first so that a later failure can schedule a new reconnect.
            this.signalRClient.reconnectTimer = null;

            if (this.signalRClient.socket != null) {
                // A new request is built each time, so it carries the current token and headers.
                this.signalRClient.socket = this.signalRClient.client.newWebSocket(this.signalRClient.requestFactory.createRequest(), this.signalRClient.listener);

            } else {
                Logger.warn("SignalRSocket", "Reconnection aborted: socket was closed");
            }
        }
    }
}
