package app.quarara.core;

import java.util.HashMap;

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * StreamProtocol - sends each encoded frame to the agent as one binary message over the
 * session's notification socket.
 */
public final class StreamProtocol implements ByteSink {
    public final SignalRClient socket;
    /**
     * The encoder of each display, by display id.
     */
    public final HashMap<Integer, Encoder> encoders = new HashMap<>();

    public StreamProtocol(SignalRClient socket) {
        this.socket = socket;
    }

    @Override
    public void write(byte[] data) {
        final WebSocket webSocket = socket.socket;
        if (socket.connected && webSocket != null) {
            webSocket.send(ByteString.of(data));
        }
    }
}
