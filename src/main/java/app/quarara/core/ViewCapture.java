/*
 * Draws the last captured frame of each TextureView and SurfaceView in a view tree onto a caller's
 * canvas, then starts a fresh capture. Each call therefore paints the frame taken on the previous
 * call. Frames are kept in bitmapCache, keyed by view hash code. Captures run on a background
 * HandlerThread that is started lazily, and release stops that thread and empties the cache.
 */
package app.quarara.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

public final class ViewCapture {


    public HandlerThread captureThread;
    public Handler captureHandler;

    public final ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<>();


    /**
     * Returns the bitmap before PixelCopy has filled it. The copy finishes later on
     * captureHandler, so a failed copy only logs and leaves an unfilled bitmap in the cache.
     */
    public Bitmap captureSurface(SurfaceView surfaceView) {
        try {
            Bitmap target = Bitmap.createBitmap(
                    surfaceView.getWidth(),
                    surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888);

            PixelCopy.OnPixelCopyFinishedListener listener = copyResult -> {
                if (copyResult != PixelCopy.SUCCESS) {
                    Logger.error("SurfaceCapture",
                            "Cannot capture SurfaceView pixel data; result is " + copyResult);
                }
            };
            PixelCopy.request(surfaceView, target, listener, captureHandler);
            return target;
        } catch (IllegalArgumentException ignored) {
            // Bitmap.createBitmap throws this for a zero width or height, for example when a view
            // is not yet laid out. Returning null makes the caller cache nothing.
            return null;
        }
    }


    public boolean drawWithCapture(View view, Canvas canvas) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            Bitmap previousFrame = bitmapCache.get(textureView.hashCode());
            if (previousFrame != null) {
                int[] loc = new int[2];
                textureView.getLocationOnScreen(loc);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_OVER paints the frame behind what the canvas already holds, not over it.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                Matrix matrix = new Matrix(textureView.getMatrix());
                // The view's own transform is applied first and then shifted to the view's screen
                // position, so the canvas is treated as screen coordinates.
                matrix.postTranslate(loc[0], loc[1]);

                canvas.drawBitmap(previousFrame, matrix, paint);
            }
            Runnable textureCaptureTask = () -> {
                Bitmap bitmap = textureView.getBitmap();
                if (bitmap != null) {
                    bitmapCache.put(textureView.hashCode(), bitmap);
                }
            };
            // On pre-Lollipop devices with hardware acceleration, getBitmap runs inline on the
            // calling thread; every other case uses the capture thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && textureView.isHardwareAccelerated()) {
                textureCaptureTask.run();
            }
            else {
                if (captureThread == null) {
                    captureThread = new HandlerThread("SurfaceCapture");
                    captureThread.start();
                    captureHandler = new Handler(captureThread.getLooper());
                }
                captureHandler.post(textureCaptureTask);
            }
            // Returns true even when no cached frame was drawn yet, as on the first call for a
            // view.
            return true;
        }

        if (view instanceof SurfaceView) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // PixelCopy exists only from API 24, so older devices skip SurfaceViews.
                return false;
            }

            SurfaceView surfaceView = (SurfaceView) view;
            Bitmap previousFrame = bitmapCache.get(surfaceView.hashCode());
            if (previousFrame != null) {
                int[] loc = new int[2];
                surfaceView.getLocationOnScreen(loc);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                Matrix matrix = new Matrix(surfaceView.getMatrix());
                matrix.postTranslate(loc[0], loc[1]);

                canvas.drawBitmap(previousFrame, matrix, paint);
            }
            // Kick off the asynchronous surface capture.
            Runnable surfaceCaptureTask = () -> {
                Bitmap bitmap = captureSurface(surfaceView);
                if (bitmap != null) {
                    bitmapCache.put(surfaceView.hashCode(), bitmap);
                }
            };
            if (captureThread == null) {
                captureThread = new HandlerThread("SurfaceCapture");
                captureThread.start();
                captureHandler = new Handler(captureThread.getLooper());
            }
            captureHandler.post(surfaceCaptureTask);
            return true;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            boolean result = false;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                // Returns true if any descendant was handled, and every child is still visited.
                result |= drawWithCapture(viewGroup.getChildAt(i), canvas);
            }
            return result;
        }
        return false;
    }


    public void release() {
        if (captureThread != null) {
            // quit discards tasks still queued, and nulling the fields lets the next
            // drawWithCapture start a new thread.
            captureThread.quit();
            captureThread = null;
            captureHandler = null;
        }
        bitmapCache.clear();
    }


}
