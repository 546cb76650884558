package app.quarara.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import co.solvonix.quarara.ActivityWatcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * ActivityRegistry - tells its observers of activity changes and, while the session the monitor
 * follows is ACTIVE, streams the screen with the frame source among them (the RedactionManager)
 * masking the frames. Stopped, it does neither again.
 */
public final class ActivityRegistry extends SessionComponent implements ActivityWatcher.Observer, SessionListener {
    public final HashSet<ActivityWatcher.Observer> observers = new HashSet<>();
    public final SessionMonitor sessionMonitor;
    public boolean stopped;
    public FrameScheduler scheduler;
    public ScreenCapturer capturer;
    public StreamProtocol protocol;

    public ActivityRegistry(Application application, SessionMonitor sessionMonitor) {
        super(application, sessionMonitor.session);
        this.sessionMonitor = sessionMonitor;
        sessionMonitor.observers.add(this);
        ActivityWatcher.observers.add(this);
    }

    @Override
    public void onActivityChanged(Activity next, Activity previous) {
        for (ActivityWatcher.Observer observer : new ArrayList<>(observers)) {
            observer.onActivityChanged(next, previous);
        }
    }

    @Override
    public void sessionDidUpdate(SessionController session) {
        if (session.isActive()) {
            startStream();
        } else {
            stopStream();
        }
    }

    @Override
    public void sessionDidEnd(SessionController session) {
        stopStream();
    }

    public void startStream() {
        if (stopped || scheduler != null) return;
        FrameSource masks = null;
        for (ActivityWatcher.Observer observer : observers) {
            if (observer instanceof FrameSource) masks = (FrameSource) observer;
        }
        if (masks == null) return;
        final Display display = ((DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        protocol = new StreamProtocol(session.notificationSocket);
        capturer = new ScreenCapturer();
        scheduler = new FrameScheduler(display, new StreamFrameSink(protocol, masks));
        Logger.info("ActivityRegistry", "Screen stream started.");
        scheduler.start(capturer);
    }

    public void stopStream() {
        if (scheduler == null) return;
        synchronized (scheduler) {
            scheduler.handler.removeCallbacks(scheduler.tick);
            scheduler.tick = null;
            scheduler.target = null;
        }
        ActivityWatcher.observers.remove(capturer);
        capturer.release();
        for (Encoder encoder : protocol.encoders.values()) {
            encoder.release();
        }
        protocol.encoders.clear();
        scheduler = null;
        Logger.info("ActivityRegistry", "Screen stream stopped.");
    }

    public void stop() {
        stopped = true;
        sessionMonitor.observers.remove(this);
        ActivityWatcher.observers.remove(this);
        stopStream();
    }
}
