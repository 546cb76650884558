package app.quarara.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    public final Bitmap scale(Bitmap original, float y0, float y1, Point size) {
        float target = y0;
        if (y0 > y1) {
            target = y1;
        }
        float h2 = y1 / 2.0f;
        return h2 > target
                ? scale(drawScaled(original, 0.5f, new Point(1, 1)), target, h2, size)
                : drawScaled(original, target / y1, size);
    }

    // Draw the bitmap scaled so that its size is a multiple of the grid, into a reused buffer
    public final Bitmap drawScaled(Bitmap bitmap, float scale, Point grid) {
        // Width is truncated to a multiple of grid.x, and height follows that factor. For width
        // 1000, scale 0.3 and grid 16: 300 becomes 288, factor 0.288.
        int intScale = (int) (bitmap.getWidth() * scale);
        intScale -= intScale % grid.x;
        float scaleWidth = ((float) intScale) / bitmap.getWidth();
        float newBitmapWidth = scaleWidth;
        int intScale2 = (int) (bitmap.getHeight() * newBitmapWidth);
        intScale2 -= intScale2 % grid.y;
        float bitmapScaledHeight = ((float) intScale2) / bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        Bitmap bm = null;
        Iterator it = buffers.iterator();
        while (true) {
            if (!it.hasNext()) {
                bm = Bitmap.createBitmap(intScale, intScale2, config);
                buffers.add(bm);
                break;
            }
            bm = (Bitmap) it.next();
            if (bm.getWidth() == intScale
                    && bm.getHeight() == intScale2
                    && bm.getConfig() == config) {
                break;
            }
        }
        Bitmap bitmap2 = bm;
        // A reused buffer still holds its last drawing, so it is cleared to transparent first.
        bitmap2.eraseColor(0);
        Canvas c = new Canvas(bitmap2);
        c.scale(newBitmapWidth, bitmapScaledHeight);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        c.drawBitmap(bitmap, 0.0f, 0.0f, p);
        return bitmap2;
    }
}
