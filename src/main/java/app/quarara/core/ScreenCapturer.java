package app.quarara.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import co.solvonix.quarara.ActivityWatcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * ScreenCapturer - draws the root view of every app window at its place on the screen into one
 * frame of the display's real size, so dialogs and the overlay are in it too.
 */
public final class ScreenCapturer implements FrameTarget, ActivityWatcher.Observer {
    /**
     * Something was drawn, a window came or went, or the activity changed since the last capture.
     */
    public boolean changed;
    /**
     * When the last change was seen: an unchanged screen is captured again within a second of it.
     */
    public long nextCaptureTime;

    public final ViewCapture viewCapture = new ViewCapture();
    public final HashSet<View> windows = new HashSet<>();
    public final ViewTreeObserver.OnDrawListener drawListener = this::markChanged;
    public Bitmap bitmap;

    public void markChanged() {
        changed = true;
        nextCaptureTime = System.currentTimeMillis();
    }

    /** Follows the draws of the windows there are now. */
    public void refresh() {
        final List views = WindowViews.getWindowViews();
        for (Iterator<View> it = windows.iterator(); it.hasNext(); ) {
            final View view = it.next();
            if (!views.contains(view)) {
                view.getViewTreeObserver().removeOnDrawListener(drawListener);
                it.remove();
                markChanged();
            }
        }
        for (Object view : views) {
            if (windows.add((View) view)) {
                ((View) view).getViewTreeObserver().addOnDrawListener(drawListener);
                markChanged();
            }
        }
    }

    public Frame capture(Display display) {
        final DisplayMetrics metrics = DisplayUtils.getRealMetrics(display);
        if (bitmap == null || bitmap.getWidth() != metrics.widthPixels || bitmap.getHeight() != metrics.heightPixels) {
            bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(Color.BLACK);
        final Canvas canvas = new Canvas(bitmap);
        final int[] location = new int[2];
        for (Object item : WindowViews.getWindowViews()) {
            final View view = (View) item;
            if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) continue;
            view.getLocationOnScreen(location);
            final int saved = canvas.save();
            canvas.translate(location[0], location[1]);
            view.draw(canvas);
            canvas.restoreToCount(saved);
            // TextureView and SurfaceView content, drawn in screen coordinates.
            viewCapture.drawWithCapture(view, canvas);
        }
        changed = false;
        return new Frame(bitmap);
    }

    @Override
    public void onActivityChanged(Activity next, Activity previous) {
        markChanged();
    }

    /** Stops following the windows and quits ViewCapture's thread. */
    public void release() {
        for (View view : windows) {
            view.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
        windows.clear();
        viewCapture.release();
    }
}
