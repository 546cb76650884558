package app.quarara.core;

import android.graphics.Bitmap;

/** Frame - wrapper for a single captured frame */
public final class Frame {
    public final Bitmap bitmap;
    public boolean fresh = true;
    public float scale = 1.0f;

    public Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Compares dimensions and scale only, not pixels. Returns false for null.
     */
    public final boolean matches(Frame other) {
        return other != null
                && other.bitmap.getWidth() == bitmap.getWidth()
                && other.bitmap.getHeight() == bitmap.getHeight()
                && other.scale == scale;
    }
}
