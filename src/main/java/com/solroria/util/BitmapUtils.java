/*
 * Renders drawables into bitmaps and trims dark borders from bitmaps, using PixelScanner from each
 * of the four corners to find where the content starts.
 */
package com.solroria.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapUtils {

    private static float cropThreshold = -1;

    public static Bitmap drawableToBitmap(Drawable drawable, Bitmap.Config config) {
        // Sized by the drawable's intrinsic dimensions; Bitmap.createBitmap throws
        // IllegalArgumentException when either is zero or negative, as with drawables that have no
        // intrinsic size.
        final Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                config);

        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap cropBorders(Bitmap bitmap) {
        // find preview bounds
        if (0 == bitmap.getWidth() || 0 == bitmap.getHeight()) {
            return bitmap;
        }
        final PixelScanner leftTop = new PixelScanner(bitmap, PixelScanner.Corner.LEFT_TOP);
        final PixelScanner leftBottom = new PixelScanner(bitmap, PixelScanner.Corner.LEFT_BOTTOM);
        final PixelScanner rightTop = new PixelScanner(bitmap, PixelScanner.Corner.RIGHT_TOP);
        final PixelScanner rightBottom = new PixelScanner(bitmap, PixelScanner.Corner.RIGHT_BOTTOM);
        // Takes the innermost edge found by each pair of scanners. Example: a 100x100 bitmap with
        // a 10-pixel black frame gives left = top = 10 and right = bottom = 89, so the crop is
        // 79x79 starting at (10,10). Math.max keeps each side at least 1 pixel.
        final int left = Math.max(leftTop.x, leftBottom.x);
        final int right = Math.min(rightTop.x, rightBottom.x);
        final int top = Math.max(leftTop.y, rightTop.y);
        final int bottom = Math.min(leftBottom.y, rightBottom.y);
        bitmap = Bitmap.createBitmap(
                bitmap,
                left,
                top,
                Math.max(1, right - left),
                Math.max(1, bottom - top));
        return bitmap;
    }


}
