package common.graphics.utils.image;

import android.graphics.Bitmap;

public final class BlurUtils {
    private BlurUtils() {
    }

    /**
     * Returns a blurred copy of the bitmap, the same size: a box blur of the given radius, first
     * along the rows, then along the columns. The source is left as it is.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] rowsBlurred = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        boxBlur(pixels, rowsBlurred, height, width, width, 1, radius);
        boxBlur(rowsBlurred, pixels, width, height, 1, width, radius);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // Averages each pixel of every line with up to radius neighbours on either side, per channel.
    // A line starts at line * lineStep, and its pixels are step apart.
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep, int step, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int color = in[start + k * step];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                int count = to - from + 1;
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
