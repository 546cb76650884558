/*
 * Converts packed ARGB int pixels, stored row by row with width*height entries, into byte buffers
 * in RGBA, NV12 or I420 layout. Each method first checks the destination length, then walks the
 * pixels once. It writes luma for every pixel and, for the YUV layouts, takes chroma from one
 * pixel per sampled position using integer BT.601 limited-range coefficients.
 */
package app.quarara.core;

/**
 * Converts ARGB pixels into the byte layouts that encoders take.
 */
public abstract class YuvConverter {

    /**
     * Writes each pixel as four bytes: red, green, blue, alpha.
     */
    public static void toRgba(int[] src, byte[] dst, int width, int height) {
        // Only dst is checked; src must hold at least width*height entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        if (dst.length != width * height * 4) {
            throw new IllegalArgumentException("Destination array length must be " + (width * height * 4) + " (width * height * 4).");
        }

        int dstIndex = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int rgb = src[index];

                int red = (rgb & 0xFF0000) >> 16;
                int green = (rgb & 0xFF00) >> 8;
                int blue = rgb & 0xFF;

                dst[dstIndex++] = (byte) red;       // Red
                dst[dstIndex++] = (byte) green;     // Green
                dst[dstIndex++] = (byte) blue;      // Blue
                // The unsigned shift brings the top byte down without sign extension.
                dst[dstIndex++] = (byte) (rgb >>> 24); // Alpha
            }
        }
    }

    /**
     * Writes a Y plane followed by one plane of interleaved U,V pairs (NV12).
     */
    public static void toNv12(int[] src, byte[] dst, int width, int height) {
        int frameSize = width * height;
        // For a 4x2 frame, 8 Y bytes plus 4 chroma bytes give 12.
        int expectedLength = frameSize * 3 / 2;
        
        if (dst.length != expectedLength) {
            throw new IllegalArgumentException("Destination array length must be " + expectedLength + " (width * height * 3 / 2).");
        }

        int yIndex = 0;
        // Interleaved U,V pairs begin directly after the Y plane.
        int uvIndex = frameSize;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int rgb = src[index];

                int r = (rgb & 0xFF0000) >> 16; // red
                int g = (rgb & 0xFF00) >> 8;    // green
                int b = rgb & 0xFF;             // blue

                // BT.601 limited range ITU-R
                int Y = (( 66 * r + 129 * g +  25 * b + 128) >> 8) + 16;
                // Worked values: white (255,255,255) gives Y=235 and U=V=128; black gives Y=16 and
                // U=V=128.
                int U = ((-38 * r -  74 * g + 112 * b + 128) >> 8) + 128;
                int V = ((112 * r -  94 * g -  18 * b + 128) >> 8) + 128;

                // The clamp keeps the value in 0..255 before it is narrowed to a byte.
                dst[yIndex++] = (byte) Math.max(0, Math.min(255, Y));

                // Only even rows add chroma, one U,V pair per sampled pixel; in a 4x2 frame,
                // pixels 0 and 2 supply the two pairs.
                if (y % 2 == 0 && index % 2 == 0) {
                    dst[uvIndex++] = (byte) Math.max(0, Math.min(255, U));
                    dst[uvIndex++] = (byte) Math.max(0, Math.min(255, V));
                }
            }
        }
    }

    /**
     * Writes a Y plane, then a U plane, then a V plane (I420).
     */
    public static void toI420(int[] src, byte[] dst, int width, int height) {
        int frameSize = width * height;
        int expectedLength = frameSize * 3 / 2;

        if (dst.length != expectedLength) {
            throw new IllegalArgumentException("Destination array length must be " + expectedLength + " (width * height * 3 / 2).");
        }

        int yIndex = 0;
        int uIndex = frameSize;
        // The U plane takes frameSize/4 bytes, so V starts at frameSize*5/4; for 4x2 that puts U
        // at 8 and V at 10.
        int vIndex = frameSize * 5 / 4;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int rgb = src[index];

                int r = (rgb & 0xFF0000) >> 16; // red
                int g = (rgb & 0xFF00) >> 8;    // green
                int b = rgb & 0xFF;             // blue

                // BT.601 limited range ITU-R
                int Y = (( 66 * r + 129 * g +  25 * b + 128) >> 8) + 16;
                int U = ((-38 * r -  74 * g + 112 * b + 128) >> 8) + 128;
                int V = ((112 * r -  94 * g -  18 * b + 128) >> 8) + 128;

                dst[yIndex++] = (byte) Math.max(0, Math.min(255, Y));

                // The pixel at each even row and even column supplies one U and one V sample; the
                // other three pixels of its 2x2 block are skipped, not averaged.
                if (y % 2 == 0 && x % 2 == 0) {
                    dst[uIndex++] = (byte) Math.max(0, Math.min(255, U));  // Add U plane
                    dst[vIndex++] = (byte) Math.max(0, Math.min(255, V));  // Add V plane
                }
            }
        }
    }

}
