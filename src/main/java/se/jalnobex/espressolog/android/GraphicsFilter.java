/*
 * Produces new bitmaps from existing images and never changes its input. setFilter runs a 3x3
 * convolution pixel by pixel with getPixel and setPixel. setGhostFilter renders a drawable as one
 * flat colour whose alpha follows the drawable's brightness.
 */
package se.jalnobex.espressolog.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class GraphicsFilter {
    public static final int FILTER_TYPE_NEGATIVE = 3;
    public static final int FILTER_TYPE_PENCIL_SKETCH = 4;
    public static final int FILTER_TYPE_COLOR_PENCIL_SKETCH = 5;

    public GraphicsFilter() {
    }

    /**
     * Applies a 3x3 filter: the centre pixel weighted by factor minus its four diagonal
     * neighbours, plus value, clamped to 0..255 per channel.
     */
    public static Bitmap setFilter(Bitmap src, int factor, int value) {

        int width = src.getWidth();
        int height = src.getHeight();
        // The result has the source's size and config. The loops below write only columns
        // 1..width-2 and rows 1..height-2, so the one-pixel border is never copied from the
        // source. A source narrower or shorter than 3 pixels comes back with no pixel written.
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        int[][] pixels = new int[3][3];

        // Despite the names, x walks rows and y walks columns. pixels[i][j] is the pixel i columns
        // right of and j rows below the window's top-left corner.
        for(int x = 0; x < height - 2; ++x) {
            for(int y = 0; y < width - 2; ++y) {
                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 3; ++j) {
                        pixels[i][j] = src.getPixel(y + i, x + j);
                    }
                }

                int A = Color.alpha(pixels[1][1]);
                // With factor 5 and value 0, a centre red of 100 and diagonal reds of 20 each give
                // 500 - 80 = 420, which the clamp below cuts to 255. Edge neighbours carry no
                // weight, and alpha passes through unchanged.
                int R = factor * Color.red(pixels[1][1]) - Color.red(pixels[0][0]) - Color.red(pixels[0][2]) - Color.red(pixels[2][0]) - Color.red(pixels[2][2]);
                int G = factor * Color.green(pixels[1][1]) - Color.green(pixels[0][0]) - Color.green(pixels[0][2]) - Color.green(pixels[2][0]) - Color.green(pixels[2][2]);
                int B = factor * Color.blue(pixels[1][1]) - Color.blue(pixels[0][0]) - Color.blue(pixels[0][2]) - Color.blue(pixels[2][0]) - Color.blue(pixels[2][2]);

                R = R + value;
                if(R < 0) {
                    R = 0;
                }
                else if(R > 255) {
                    R = 255;
                }

                G = G + value;
                if(G < 0) {
                    G = 0;
                }
                else if(G > 255) {
                    G = 255;
                }

                B = B + value;
                if(B < 0) {
                    B = 0;
                }
                else if(B > 255) {
                    B = 255;
                }

                result.setPixel(y + 1, x + 1, Color.argb(A, R, G, B));
            }
        }
        return result;
    }

    /**
     * Rejects drawables whose intrinsic width or height is not positive, since the bitmap is sized
     * from them.
     */
    private Bitmap setGhostFilter(Drawable source, int color, boolean invert) {

        int width = source.getIntrinsicWidth();
        int height = source.getIntrinsicHeight();

        if (width <= 0 || height <= 0) {
            throw new UnsupportedOperationException("Source drawable needs an intrinsic size.");
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        ColorMatrix colorMatrix = new ColorMatrix();
        Paint paint = new Paint();

        // RGB become the given colour; alpha is derived from the source luminance
        final int direction = invert ? -1 : 1;

        // RGB becomes the given colour. Alpha is 0.213R + 0.715G + 0.072B, and these weights sum
        // to 1. A white pixel gives alpha 255, or 0 when inverted; a black pixel gives 0, or 255
        // when inverted.
        float[] values = new float[] {
                0, 0, 0, 0, Color.red(color),
                0, 0, 0, 0, Color.green(color),
                0, 0, 0, 0, Color.blue(color),
                direction * .213f, direction * .715f, direction * .072f, 0, invert ? 0xFF : 0
        };

        colorMatrix.set(values);

        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);

        // The paint's filter is applied when the layer is composited at restore, so the background
        // and the drawable are filtered together. The background is black normally and white when
        // inverted, so uncovered areas end with alpha 0 in both modes.
        canvas.saveLayer(0, 0, width, height, paint);
        canvas.drawColor(invert ? Color.WHITE : Color.BLACK);
        source.setBounds(0, 0, width, height);
        source.draw(canvas);
        canvas.restore();

        return bitmap;
    }

}
