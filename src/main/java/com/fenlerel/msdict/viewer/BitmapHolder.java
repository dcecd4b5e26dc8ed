/*
 * Reports image size for layout from its own bitmap, else from the shared static placeholder, else
 * 0, so a holder still waiting for its bitmap takes the placeholder's size.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.layout.ImageData;

public class BitmapHolder implements ImageData {
    public Bitmap bitmap = null;

    /**
     * Shared by all holders; while it is null, an empty holder measures 0 by 0.
     */
    public static Bitmap placeholderBitmap;

    public BitmapHolder() {
    }

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        if (bitmap != null)
            return bitmap.getWidth();

        if (placeholderBitmap != null)
            return placeholderBitmap.getWidth();
        return 0;
    }

    @Override
    public int getHeight() {
        if (bitmap != null)
            return bitmap.getHeight();

        if (placeholderBitmap != null)
            return placeholderBitmap.getHeight();
        return 0;
    }
}
