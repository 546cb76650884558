package app.quarara.core;

import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import co.solvonix.quarara.ActivityWatcher;

import okhttp3.WebSocket;

/**
 * FrameScheduler - Feedback-based scheduler that ensures streamer progresses avoiding overflowing
 * socket.
 */
public final class FrameScheduler {
    public final Display display;
    public FrameTarget target;
    public Runnable tick;
    public final FrameSink source;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Frame pendingFrame;

    public FrameScheduler(Display display, FrameSink source) {
        this.display = display;
        this.source = source;
    }

    /**
     * Does nothing if already started. Marks the capturer changed with no wait, so the first tick
     * captures.
     */
    public synchronized void start(ScreenCapturer target) {
        if (this.tick == null) {
            this.target = target;
            ActivityWatcher.observers.add(target);
            target.refresh();
            target.changed = true;
            target.nextCaptureTime = 0L;
            this.tick =
                    new Runnable() {
                        public void run() {
                            scheduleFrame();
                        }
                    };
            scheduleFrame();
        }
    }

    public synchronized void scheduleFrame() {
        Runnable local = this.tick;
        if (local != null) {
            // 100 ms per tick, so at most about 10 frames per second. The tick is posted before
            // any work, so later ticks still run if this one throws.
            long delay = 1000 / 10;
            handler.postDelayed(local, delay);
            Frame pendingFrame = this.pendingFrame;
            capture:
            {
                FrameTarget t = this.target;
                if (t != null) {
                    if (pendingFrame != null) {
                        ScreenCapturer capturer = (ScreenCapturer) t;
                        capturer.refresh();
                        long remaining;
                        // An unchanged screen is recaptured only when its due time lies within the
                        // last second. For example, due 400 ms ago captures, while due 1500 ms ago
                        // reuses the held frame.
                        if (capturer.nextCaptureTime > System.currentTimeMillis()
                                || !capturer.changed
                                        && ((remaining = capturer.nextCaptureTime - System.currentTimeMillis()) >= 0L
                                                || remaining <= -1000L)) {
                            // Nothing new to capture yet: the previous frame is sent again
                            break capture;
                        }
                    }
                    if (source.canCapture(display)) {
                        // Request frame from client window
                        pendingFrame = ((ScreenCapturer) this.target).capture(display);
                        source.deliverFrame(display, pendingFrame);
                    } else {
                        pendingFrame = null;
                    }
                } else {
                    pendingFrame = null;
                }
            }
            // Only one tick is pending at a time: the 100 ms post is cancelled before the 15 ms
            // retry.
            if (pendingFrame == null) {
                // Nothing to send, tick again shortly
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, 15);
            } else {
                // Kept so later ticks can re-encode it while nothing changed. A null result never
                // clears it.
                this.pendingFrame = pendingFrame;
                // This requires source to be a StreamFrameSink and target a ScreenCapturer.
                StreamProtocol protocol = ((StreamFrameSink) source).protocol;
                SignalRClient socket = protocol.socket;
                if (socket != null && socket.connected) {
                    long queueSize;
                    WebSocket webSocket;
                    if (socket.connected && (webSocket = socket.socket) != null) {
                        // Bytes queued on the OkHttp WebSocket and not yet transmitted.
                        queueSize = webSocket.queueSize();
                    } else {
                        Logger.warn("SignalRSocket", "Queue size requested but socket not connected");
                        // An unknown size counts as full, so the frame is skipped.
                        queueSize = Long.MAX_VALUE;
                    }
                    // Skip the frame while the socket still holds too much unsent data
                    if (queueSize <= 30000L) {
                        Encoder encoder = protocol.encoders.get(display.getDisplayId());
                        String mimeType;
                        // Falls back to JPEG when no H.264 codec is listed. The check and its log
                        // repeat on every tick that reaches here.
                        if (H264FrameEncoder.getCodecs().isEmpty()) {
                            Logger.error("H264FrameEncoder", "No codecs found for MIME type: video/avc");
                            mimeType = "image/jpeg";
                        } else {
                            mimeType = H264FrameEncoder.MIME_TYPE;
                        }
                        // Replace the display's encoder when the preferred format differs
                        if (encoder == null || !encoder.getMimeType().equals(mimeType)) {
                            if (encoder != null) {
                                // Released before replacement so it stops emitting to the
                                // protocol.
                                encoder.release();
                            }
                            if (mimeType.equals(H264FrameEncoder.MIME_TYPE)) {
                                encoder = new H264FrameEncoder(protocol);
                            } else {
                                encoder = new JpegFrameEncoder(protocol);
                            }
                            protocol.encoders.put(display.getDisplayId(), encoder);
                        }
                        // With no free slot the frame is dropped, not queued, and stays pending
                        // for the next tick.
                        if (0L < encoder.getAvailableSlots()) {
                            // Scale to density-independent size, never up
                            float scale = 1.0F / DisplayUtils.getRealMetrics(display).density;
                            if (scale > 1.0F) {
                                scale = 1.0F;
                            }
                            pendingFrame.scale = scale;
                            encoder.encode(pendingFrame);
                        }
                    }
                }
            }
        }
    }
}
