package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.quarara.core.BitmapScaler;
import app.quarara.core.H264FrameEncoder;
import app.quarara.core.ScreenCapturer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStreamTest extends SdkTestBase {

    @Test
    public void aMaskedInputStreamsBlack() throws Exception {
        assertTrue(darkShareOfTheField(true) > 0.95);
    }

    @Test
    public void anUnmaskedInputStreamsItsText() throws Exception {
        final double dark = darkShareOfTheField(false);
        assertTrue(dark > 0.005 && dark < 0.5);
    }

    @Test
    public void h264FramesComeThroughTheDevicesEncoder() throws Exception {
        // A stand-in video/avc encoder that passes its NV12 input through. The shadow finds it by
        // the name the encoder is created with.
        ShadowMediaCodec.addEncoder("stand-in.avc.encoder",
                new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("stand-in.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(H264FrameEncoder.MIME_TYPE, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        final Agent agent = activeSession(true);

        final byte[] frame = nextFrame(agent).toByteArray();
        final DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels - metrics.widthPixels % 16;
        int height = (int) (metrics.heightPixels * ((float) width / metrics.widthPixels));
        height -= height % 16;
        assertEquals(width * height * 3 / 2, frame.length);
        final int[] center = fieldCenter();
        // BT.601 black is Y 16.
        assertEquals(16, frame[center[1] * width + center[0]] & 0xFF);
    }

    @Test
    public void scalingHalvesStepByStepToTheGridAndReusesItsBuffers() {
        final BitmapScaler scaler = new BitmapScaler();
        final Bitmap original = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.BLUE);
        final Bitmap scaled = scaler.scale(original, 100, 800, new Point(16, 16));
        assertEquals(96, scaled.getWidth());
        assertEquals(64, scaled.getHeight());
        assertEquals(Color.BLUE, scaled.getPixel(48, 32));
        assertSame(scaled, scaler.scale(original, 100, 800, new Point(16, 16)));
    }

    /** The share of dark pixels where the text field stands in the JPEG frames an agent receives. */
    private double darkShareOfTheField(boolean mask) throws Exception {
        final Agent agent = activeSession(mask);
        final byte[] jpeg = nextFrame(agent).toByteArray();
        final Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(frame);
        final int[] location = new int[2];
        field.getLocationOnScreen(location);
        int dark = 0;
        for (int y = location[1] + 4; y < location[1] + field.getHeight() - 4; y++) {
            for (int x = location[0] + 4; x < location[0] + field.getWidth() - 4; x++) {
                final int pixel = frame.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 120) dark++;
            }
        }
        final double share = (double) dark / ((field.getWidth() - 8) * (field.getHeight() - 8));

        // After the session ends, nothing more is streamed.
        sdk.session.dispatchEndSession(true);
        idle();
        for (Object observer : ActivityWatcher.observers) {
            assertFalse(observer instanceof ScreenCapturer);
        }
        Thread.sleep(300);
        agent.frames.clear();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(agent.frames.poll(300, TimeUnit.MILLISECONDS));
        return share;
    }

    private Agent activeSession(boolean mask) throws Exception {
        final Agent agent = grantedSession(mask);
        accept(agent);
        // The first frame was taken while the consent dialog was still on screen.
        nextFrame(agent);
        Thread.sleep(300);
        agent.frames.clear();
        return agent;
    }

    private ByteString nextFrame(Agent agent) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final ByteString frame = agent.frames.poll(20, TimeUnit.MILLISECONDS);
            if (frame != null) return frame;
        }
        throw new AssertionError("No frame arrived");
    }

    private int[] fieldCenter() {
        final int[] location = new int[2];
        field.getLocationOnScreen(location);
        return new int[] {location[0] + field.getWidth() / 2, location[1] + field.getHeight() / 2};
    }
}
