package com.mitabex.cooleer.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /** Longer side of the photo size the cameras advertise. */
    private static final int PHOTO_SIZE = 1280;
    private static final int PHOTO_SIZE_1600 = 1600;

    private static final int JPEG_QUALITY = 100;

    /**
     * Rotates about the centre. The result is the bounding box of the turned image, so an angle
     * that is not a multiple of 90 gives a larger bitmap with the picture in its middle.
     */
    public static Bitmap rotateBitmap(float degrees, Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels. With a zero angle the source itself may come back,
        // so do not recycle src without checking.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Scales the photo up so its longer side is the advertised size (1280, or 1600 when is1600),
     * keeping the aspect ratio. A photo already that large is returned as it is.
     */
    public static Bitmap fakeBitmap(Bitmap src, boolean recycleSource, boolean is1600) {
        int target = is1600 ? PHOTO_SIZE_1600 : PHOTO_SIZE;
        int w = src.getWidth();
        int h = src.getHeight();
        int longer = Math.max(w, h);
        // The source is then returned unscaled and never recycled, whatever recycleSource says.
        if (longer >= target) {
            return src;
        }
        // Example: 960x720 gives scale 1280/960 = 1.333, so the result is 1280x960.
        float scale = target / (float) longer;
        Bitmap result = Bitmap.createScaledBitmap(src, Math.round(w * scale), Math.round(h * scale), true);
        // The bitmap being returned must never be recycled.
        if (recycleSource && result != src) {
            src.recycle();
        }
        return result;
    }

    public static Bitmap fakeBitmapky012(Bitmap src, boolean recycleSource) {
        return fakeBitmap(src, recycleSource, false);
    }

    /**
     * Writes the bitmap to path as a JPEG.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        // The stream is closed even when compress throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Dbug.e("BitmapUtil", "saveBitmap " + path + " failed: " + e.getMessage());
        }
    }
}
