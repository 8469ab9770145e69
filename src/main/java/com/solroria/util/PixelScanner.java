/*
 * Walks diagonally inward from one bitmap corner and records in x and y the first pixel whose red,
 * green or blue value exceeds 20. BitmapUtils.cropBorders combines four of these scans.
 */
package com.solroria.util;

import android.graphics.Bitmap;

public final class PixelScanner {

    public enum Corner {
        /**
         * dx and dy choose the side: 0 starts at column or row 0, and 1 starts at the last one.
         */
        LEFT_TOP(0, 0), RIGHT_TOP(1, 0), LEFT_BOTTOM(0, 1), RIGHT_BOTTOM(1, 1);

        public final int dx;
        public final int dy;

        Corner(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

    }

    public int x, y;

    public PixelScanner(final Bitmap bitmap, final Corner corner) {
        int incX, incY;
        // For a 100x60 bitmap with RIGHT_TOP this gives x = 99 and y = 0. The step then goes
        // toward the opposite side: -1 for x and +1 for y.
        x = Math.max(0, bitmap.getWidth() * corner.dx - 1);
        y = Math.max(0, bitmap.getHeight() * corner.dy - 1);
        incX = x == 0 ? 1 : -1;
        incY = y == 0 ? 1 : -1;

        // find first non-black dot
        while (true) {
            if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
                break;
            }
            final int c = bitmap.getPixel(x, y);
            // Alpha is ignored, so a transparent pixel with bright color bits still stops the
            // scan.
            final int r = (c & 0xff0000) >> 16;
            final int g = (c & 0x00ff00) >> 8;
            final int b = c & 0x0000ff;

            if (r > 20 || g > 20 || b > 20) {
                break;
            }

            x += incX;
            y += incY;
        }
        // rollback if went out of bounds
        if (x >= bitmap.getWidth() || y >= bitmap.getHeight() || x < 0 || y < 0) {
            // An all-dark diagonal runs off the bitmap, so the result falls back to the starting
            // corner.
            x = Math.max(0, bitmap.getWidth() * corner.dx - 1);
            y = Math.max(0, bitmap.getHeight() * corner.dy - 1);
        }
    }

}
