package app.quarara.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * H264FrameEncoder - feeds the frames, scaled to multiples of 16 and turned into the codec's YUV
 * input, to the device's H.264 encoder and emits what it encodes.
 */
public final class H264FrameEncoder extends Encoder {
    public static final String MIME_TYPE = "video/avc";

    public final BitmapScaler scaler = new BitmapScaler();
    /**
     * Input buffers the codec has handed over and no frame has filled yet.
     */
    public final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();
    public final long startTime = System.nanoTime();
    public MediaCodec codec;
    public int colorFormat;
    public int width;
    public int height;
    /** The frame's pixels and their YUV form, sized for the codec. */
    public int[] pixels;
    public byte[] yuv;

    public H264FrameEncoder(StreamProtocol transport) {
        super(transport);
    }

    /** The device's video/avc encoders */
    public static List<MediaCodecInfo> getCodecs() {
        final List<MediaCodecInfo> codecs = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    codecs.add(info);
                    break;
                }
            }
        }
        return codecs;
    }

    @Override
    public void encode(Frame frame) {
        final int frameWidth = frame.bitmap.getWidth();
        final Bitmap scaled = scaler.scale(frame.bitmap, frameWidth * frame.scale, frameWidth, new Point(16, 16));
        if (codec == null || scaled.getWidth() != width || scaled.getHeight() != height) {
            configure(scaled.getWidth(), scaled.getHeight());
        }
        final Integer index = freeInputs.poll();
        if (index == null) return;

        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            YuvConverter.toI420(pixels, yuv, width, height);
        } else {
            YuvConverter.toNv12(pixels, yuv, width, height);
        }
        final ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        codec.queueInputBuffer(index, 0, yuv.length, (System.nanoTime() - startTime) / 1000, 0);
    }

    /** Starts a codec for frames of this size, in the first of I420 and NV12 that it lists. */
    public void configure(int width, int height) {
        releaseCodec();
        final MediaCodecInfo info = getCodecs().get(0);
        colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                colorFormat = format;
                break;
            }
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createByCodecName(info.getName());
            codec.setCallback(callback, new Handler(Looper.getMainLooper()));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
            yuv = new byte[width * height * 3 / 2];
        } catch (Exception e) {
            releaseCodec();
            reportError(new Error(e));
        }
    }

    public final MediaCodec.Callback callback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            if (mediaCodec == codec) freeInputs.add(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            if (mediaCodec != codec) return;
            final ByteBuffer output = mediaCodec.getOutputBuffer(index);
            final byte[] data = new byte[info.size];
            output.position(info.offset);
            output.get(data);
            mediaCodec.releaseOutputBuffer(index, false);
            if (data.length > 0) emit(data);
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            reportError(new Error(e));
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {}
    };

    /** A codec not yet started takes one frame, which starts it. */
    @Override
    public int getAvailableSlots() {
        return codec == null ? 1 : freeInputs.size();
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    @Override
    public void release() {
        super.release();
        releaseCodec();
    }

    public void releaseCodec() {
        if (codec != null) {
            final MediaCodec old = codec;
            codec = null;
            freeInputs.clear();
            try {
                old.stop();
            } catch (IllegalStateException ignored) {
                // A codec that never started has nothing to stop.
            }
            old.release();
        }
    }
}
