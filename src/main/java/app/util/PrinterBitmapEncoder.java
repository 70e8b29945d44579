/*
 * Turns a bitmap into a dot raster and streams it to a printer's output stream. All the work
 * happens in the constructor: the image is optionally scaled to 380 pixels wide, copied into a
 * matrix of ARGB ints, then written in 24-row bands, one three-byte column after another. A dot is
 * dark only for a fully opaque pixel whose luminance is under 127. A write failure is shown in the
 * status views passed in and is not rethrown, so the constructor returns normally.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvilix.bussewaoperator.R;

import java.io.IOException;
import java.io.OutputStream;

public class PrinterBitmapEncoder {
    private OutputStream output;
    private static byte[] bandPrefix = new byte[]{};
    private static byte[] initCommand = new byte[]{};
    private ImageView statusImage;
    private TextView statusText;

    public PrinterBitmapEncoder(boolean needToScale, OutputStream output, ImageView statusImage, TextView statusText, Bitmap bitmap) {
        this.output = output;
        this.statusText = statusText;
        this.statusImage = statusImage;
        if (needToScale)
            bitmap = scaleToWidth(bitmap);
        printBitmap(bitmap);
    }

    private int[][] toPixelMatrix(Bitmap bitmap) {
        int height = bitmap.getHeight(), width = bitmap.getWidth();
        int[][] pixels = new int[height][width];
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                pixels[h][w] = getRgbPixel(bitmap, w, h);
            }
        }
        return pixels;
    }

    private int getRgbPixel(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Rebuilds the same ARGB int from its four channels.
        return Color.argb(Color.alpha(pixel), Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }

    private Bitmap scaleToWidth(Bitmap bitmap) {
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        int newWidth = 380;
        // Height follows the aspect ratio; e.g. 760x1000 gives a ratio of 0.76 and a height of
        // round(380/0.76) = 500.
        int newHeight = Math.round(newWidth / aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    private void printBitmap(Bitmap bitmap) {
        try {
            writeRaster(toPixelMatrix(bitmap));
        } catch (IOException e) {
            e.printStackTrace();
            statusImage.setImageResource(R.drawable.connection_broken);
            statusText.setText(R.string.connectionFailed);
        }
    }

    private void writeRaster(int[][] picture) throws IOException {
        output.write(initCommand);
        // Each pass covers rows blockN to blockN+23. A final short band is padded with blank dots
        // by packColumnBytes.
        for (int blockN = 0; blockN < picture.length; blockN += 24) {
            output.write(bandPrefix);
            // Column count, low byte first and then high byte; e.g. 380 gives 124 and 1, since
            // 1*256 + 124 = 380.
            output.write(new byte[]{
                    (byte) (picture[blockN].length & 0xFF),
                    (byte) ((picture[blockN].length & 0xFF00) >> 8)
            });
            for (int x = 0; x < picture[blockN].length; x++) {
                output.write(packColumnBytes(blockN, x, picture));
            }
            output.write(LineBreak.newlineBytes);
        }
    }

    /**
     * Each of the three bytes holds eight stacked dots, with the top dot in the high bit; e.g. if
     * only rows blockN and blockN+9 are dark, the result is 0x80, 0x40, 0x00.
     */
    private byte[] packColumnBytes(int blockN, int columnN, int picture[][]) {
        byte[] bytes = {0, 0, 0};
        int y = 0;
        for (int blockI = blockN; blockI < (blockN + 24) && y < 3; blockI += 8, y++) {
            for (int i = 0; i < 8; i++) {
                int dotY = blockI + i;
                if (dotY < picture.length) {
                    int pixel = picture[dotY][columnN];
                    boolean isDark = isDarkPixel(pixel);
                    bytes[y] |= (byte) ((isDark ? 1 : 0) << (7 - i));
                } else {
                    // Rows past the image stay as 0 bits. The next group of eight starts even
                    // lower, so it also stops at once.
                    break;
                }
            }
        }
        return bytes;
    }

    private boolean isDarkPixel(int pixel) {
        int alpha = (pixel >> 24) & 0xFF;
        // Any transparency, even partial, counts as light, so transparent areas print blank.
        if (alpha != 255)
            return false;
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        int brightness = (int) (0.299 * r + 0.587 * g + 0.114 * b);  // standard luminance weights
        int brightnessThreshold = 127;
        // e.g. pure red weighs 0.299*255, which is 76 after truncation and under 127, so it prints
        // dark; white gives 255 and stays blank.
        return brightness < brightnessThreshold;
    }
}
