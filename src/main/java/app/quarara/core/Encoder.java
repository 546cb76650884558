package app.quarara.core;

import android.os.Handler;

/** Encoder - base class for encoding captured frames and passing the bytes to the stream */
public abstract class Encoder {

    public Encoder(StreamProtocol transport) {
        this.transport = transport;
    }

    /**
     * Like the other constructor, this one leaves handler null until it is assigned, so emit
     * writes on the calling thread.
     */
    public Encoder(StreamProtocol transport, int ignored) {
        this.transport = transport;
        this.handler = null;
    }

    public abstract void encode(Frame frame);

    public abstract String getMimeType();

    /** Number of frames the encoder can take now; frames are only encoded while it is positive */
    public abstract int getAvailableSlots();

    /**
     * After release, emit and reportError do nothing.
     */
    public void release() {
        transport = null;
    }

    /**
     * Writes posted earlier captured the transport, so they still go out after release.
     */
    public final void emit(final byte[] data) {
        if (transport != null) {
            if (handler == null) {
                transport.write(data);
            } else {
                final ByteSink t = transport;
                handler.post(
                        new Runnable() {
                            public void run() {
                                t.write(data);
                            }
                        });
            }
        }
    }

    /**
     * Errors are only logged, and only while a transport is set. With a handler, logging runs on
     * its thread.
     */
    public final void reportError(final Error error) {
        if (transport != null) {
            if (handler == null) {
                Logger.error("StreamProtocol", "Encoder error " + error);
            } else {
                final ByteSink t = transport;
                handler.post(
                        new Runnable() {
                            public void run() {
                                reportErrorTo(t, error);
                            }
                        });
            }
        }
    }

    public final void reportErrorTo(ByteSink t, Error error) {
        Logger.error("StreamProtocol", "Encoder error " + error);
    }

    public ByteSink transport;
    public Handler handler;
}
