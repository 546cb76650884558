package app.quarara.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

/** JpegFrameEncoder - encodes each frame, scaled by its scale, as one JPEG image */
public final class JpegFrameEncoder extends Encoder {
    public final BitmapScaler scaler = new BitmapScaler();

    public JpegFrameEncoder(StreamProtocol transport) {
        super(transport);
    }

    @Override
    public void encode(Frame frame) {
        final int width = frame.bitmap.getWidth();
        final Bitmap scaled = scaler.scale(frame.bitmap, width * frame.scale, width, new Point(1, 1));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        emit(out.toByteArray());
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    /** Encoding is synchronous, so a frame can always be taken. */
    @Override
    public int getAvailableSlots() {
        return 1;
    }
}
