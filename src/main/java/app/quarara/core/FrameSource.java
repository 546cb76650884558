package app.quarara.core;

import android.view.Display;

/** FrameSource - decides whether a display can be captured and receives its frames */
public interface FrameSource {
    boolean canCapture(Display display);

    /**
     * FrameScheduler calls this only after canCapture returned true for the same display.
     */
    void deliverFrame(Display display, Frame frame);
}
