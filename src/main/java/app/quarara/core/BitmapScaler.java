package app.quarara.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.HashSet;
import java.util.Iterator;

/** Scaler - create scaled copies of bitmaps, halving step by step to improve quality and reusing buffers */
public final class BitmapScaler {

    /**
     * Results are cached by size and config. The next call with the same size overwrites a
     * returned bitmap, so callers must be done with it first.
     */
    public final HashSet buffers = new HashSet();

    /**
     * Halves until one more halving would pass the smaller bound, then does one final fractional
     * scale. For 800 to 100 this draws 400, 200, then 100. Only the last step rounds to size.
     */
    public final Bitmap scale(Bitmap original, float targetWidth, float width, Point size) {
        float target = targetWidth;
        if (targetWidth > width) {
            target = width;
        }
        float halfWidth = width / 2.0f;
        return halfWidth > target
                ? scale(drawScaled(original, 0.5f, new Point(1, 1)), target, halfWidth, size)
                : drawScaled(original, target / width, size);
    }

    // Draw the bitmap scaled so that its size is a multiple of the grid, into a reused buffer
    public final Bitmap drawScaled(Bitmap bitmap, float scale, Point grid) {
        // Width is truncated to a multiple of grid.x, and height follows that factor. For width
        // 1000, scale 0.3 and grid 16: 300 becomes 288, factor 0.288.
        int scaledWidth = (int) (bitmap.getWidth() * scale);
        scaledWidth -= scaledWidth % grid.x;
        float scaleX = ((float) scaledWidth) / bitmap.getWidth();
        int scaledHeight = (int) (bitmap.getHeight() * scaleX);
        scaledHeight -= scaledHeight % grid.y;
        float scaleY = ((float) scaledHeight) / bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        Bitmap buffer = null;
        Iterator it = buffers.iterator();
        while (true) {
            if (!it.hasNext()) {
                buffer = Bitmap.createBitmap(scaledWidth, scaledHeight, config);
                buffers.add(buffer);
                break;
            }
            buffer = (Bitmap) it.next();
            if (buffer.getWidth() == scaledWidth
                    && buffer.getHeight() == scaledHeight
                    && buffer.getConfig() == config) {
                break;
            }
        }
        // A reused buffer still holds its last drawing, so it is cleared to transparent first.
        buffer.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(buffer);
        c.scale(scaleX, scaleY);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        c.drawBitmap(bitmap, 0.0f, 0.0f, p);
        return buffer;
    }
}
