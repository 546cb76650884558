/*
 * Handles OkHttp WebSocket callbacks for one SignalRClient. On open it marks the client connected,
 * sends the JSON handshake and posts the open actions. Incoming records become events only for
 * SendMessage invocations whose payload matches the current session. On close or failure it marks
 * the client disconnected and schedules a reconnect.
 */
package app.quarara.core;

import android.text.TextUtils;

import co.solvonix.quarara.SolvonixQuarara;

import java.util.HashSet;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignalRListener extends WebSocketListener {

    public final SignalRClient client;

    public SignalRListener(SignalRClient client) {
        this.client = client;
    }

    // Handle connection open
    @Override
    public void onOpen(WebSocket socket, Response response) {
        client.connected = true;
        // Resetting the count makes the next reconnect after a later drop start again from the
        // shortest delay.
        client.retryCount = 0;

        try {
            // SignalR handshake message
            JSONObject handshake = new JSONObject();
            handshake.put("protocol", "json");
            handshake.put("version", 1);

            // The handshake is sent through client.socket rather than the callback's socket, so it
            // is skipped if disconnect has already nulled that field.
            if (client.socket != null && client.connected) {
                client.socket.send(handshake + client.delimiter);
                Logger.debug("SignalRSocket", "Handshake sent");
            } else {
                Logger.warn("SignalRSocket", "Cannot send handshake, not connected");
            }
        } catch (Exception e) {
            Logger.error("SignalRSocket", "Failed to send handshake: " + e.getMessage());
        }

        // Execute all registered open actions on main thread
        for (Runnable action : new HashSet<>(client.openActions)) {
            // Actions are copied from a set when the socket opens, so they run later on the main
            // thread in no fixed order.
            client.mainHandler.post(action);
        }
    }

    // Handle incoming message
    @Override
    public void onMessage(WebSocket socket, String data) {
        // Records are parsed one at a time, so a malformed record is only logged by the catch
        // below and the others still go through. String.split drops a trailing empty record.
        String[] records = data.split(client.delimiter);

        for (String raw : records) {
            try {
                JSONObject json = new JSONObject(raw);
                // A missing type reads as 0, so any record other than an invocation (type 1) is
                // ignored.
                int type = json.optInt("type");

                if (type == 1) {
                    // SignalR invocation message
                    String target = json.optString("target"); // e.g., "SendMessage"
                    JSONArray arguments = json.optJSONArray("arguments");

                    if (target.equalsIgnoreCase("SendMessage") && arguments != null && arguments.length() > 1) {
                        // The second argument holds a JSON string, which is parsed a second time
                        // to reach the event envelope.
                        JSONObject innerData = new JSONObject(arguments.getString(1));
                        String eventType = innerData.optString("eventType");
                        String event = innerData.optString("event");
                        JSONObject eventData = innerData.optJSONObject("data");

                        // When both fields are present, event wins and eventType is ignored.
                        if (!TextUtils.isEmpty(event)) {
                            if (eventData != null) {
                                // Safely check session ID
                                if (SolvonixQuarara.getInstance().session != null) {
                                    String incomingSessionId = eventData.optString("sessionID", "");
                                    // In the nested shape, data.sessionID must equal the session's
                                    // code value. A missing session or code drops the event, and a
                                    // non-string value throws into the catch.
                                    String currentSessionId = (String) SolvonixQuarara.getInstance().session.getValue("code");

                                    if (currentSessionId != null &&
                                            currentSessionId.equals(incomingSessionId)) {
                                        Logger.error("SignalRSocket", "event: " + event + ", data: " + eventData);
                                        client.dispatchEvent(event, eventData);
                                    }
                                }
                            }
                        } else if (!TextUtils.isEmpty(eventType)) { // Flat event structure
                            Logger.error("SignalRSocket", "eventType: " + eventType);
                            Logger.error("SignalRSocket", "dataPayload: " + innerData);
                            
                            // For flat event structure, check if the event is for the current session
                            String sessionIdFromEvent = innerData.optString("sessionId", "");
                            // In the flat shape, innerData.sessionId is compared with the
                            // session's sessionId value. A missing session gives an empty id,
                            // which never matches.
                            String currentSessionId = SolvonixQuarara.getInstance().session != null ? 
                                (String) SolvonixQuarara.getInstance().session.getValue("sessionId") : "";
                            
                            // Only dispatch if sessionId matches current session
                            if (!TextUtils.isEmpty(currentSessionId) && currentSessionId.equals(sessionIdFromEvent)) {
                                Logger.error("SignalRSocket", "Flat event matched session: " + sessionIdFromEvent);
                                // The whole inner object, including its eventType field, becomes
                                // the dispatched payload.
                                client.dispatchEvent(eventType, innerData);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.warn("SignalRSocket", "Invalid SignalR message: " + e.getMessage());
            }
        }
    }

    // Handle WebSocket close
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        client.connected = false;
        SignalRClient.scheduleReconnect(client);
    }

    // Handle WebSocket failure
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        client.connected = false;
        SignalRClient.scheduleReconnect(client);

        client.mainHandler.post(() -> {
            // The set is copied when the posted task runs. The response may be null, since OkHttp
            // can report a failure with no reply.
            for (FailureListener listener : new HashSet<>(client.failureListeners)) {
                listener.onError(t, response);
            }
        });
    }

}
