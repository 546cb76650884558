package app.quarara.core;

import android.view.Display;

/**
 * StreamFrameSink - the FrameSink of a screen stream: its frame source (the RedactionManager) is
 * asked before each capture and told after it, so masks are in the captured frame and nowhere
 * else.
 */
public final class StreamFrameSink implements FrameSink {
    public final StreamProtocol protocol;
    public final FrameSource source;

    public StreamFrameSink(StreamProtocol protocol, FrameSource source) {
        this.protocol = protocol;
        this.source = source;
    }

    @Override
    public boolean canCapture(Display display) {
        return source.canCapture(display);
    }

    @Override
    public void deliverFrame(Display display, Frame frame) {
        source.deliverFrame(display, frame);
    }
}
