package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the notification hub (a SignalR hub over WebSocket at /hub), on a loopback port.
 * It refuses a connection without an access token (401), answers the JSON protocol's handshake,
 * and relays: a SendMessageToGroup invocation [group, sender, message] from one connection reaches
 * the other connections as a SendMessage invocation [sender, message], and a binary message (a
 * screen frame) reaches them unchanged. An agent is just another connection. The invocations it got
 * are in invocations.
 */
public final class HubStandIn {
    public static final String SEPARATOR = "\u001e";

    public volatile MockWebServer server;
    /** The connections that completed the handshake. */
    public final List<WebSocket> connections = new CopyOnWriteArrayList<>();
    public final BlockingQueue<JSONObject> invocations = new LinkedBlockingQueue<>();

    public final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            final HttpUrl url = request.getRequestUrl();
            if (!"/hub".equals(url.encodedPath())) {
                return SessionsApiStandIn.error(404, "Not found");
            }
            final String token = url.queryParameter("access_token");
            if (token == null || token.isEmpty()) {
                return SessionsApiStandIn.error(401, "Access token is missing");
            }
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
    };

    public HubStandIn() throws IOException {
        // A port given by number, as only then may a restart bind it again at once.
        final int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        start(port);
    }

    void start(int port) throws IOException {
        final MockWebServer fresh = new MockWebServer();
        fresh.setDispatcher(dispatcher);
        fresh.start(InetAddress.getLoopbackAddress(), port);
        server = fresh;
    }

    /** Restarts on the same port: every connection drops, as when a hub goes away. */
    public void restart() throws IOException {
        final int port = server.getPort();
        server.shutdown();
        connections.clear();
        start(port);
    }

    final class Connection extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (String record : text.split(SEPARATOR)) {
                try {
                    final JSONObject message = new JSONObject(record);
                    if (!connections.contains(webSocket)) {
                        if (message.has("protocol")) {
                            connections.add(webSocket);
                            webSocket.send("{}" + SEPARATOR);
                        }
                    } else if (message.optInt("type") == 1 && "SendMessageToGroup".equals(message.optString("target"))) {
                        invocations.add(message);
                        final JSONArray arguments = message.getJSONArray("arguments");
                        final String relayed = new JSONObject()
                                .put("type", 1)
                                .put("target", "SendMessage")
                                .put("arguments", new JSONArray().put(arguments.getString(1)).put(arguments.getString(2)))
                                + SEPARATOR;
                        for (WebSocket other : connections) {
                            if (other != webSocket) other.send(relayed);
                        }
                    }
                } catch (Exception e) {
                    webSocket.close(1003, "Invalid message");
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            for (WebSocket other : connections) {
                if (other != webSocket) other.send(bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connections.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connections.remove(webSocket);
        }
    }
}
