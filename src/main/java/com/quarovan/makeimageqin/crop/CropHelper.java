/*
 * Turns the frame of a CropImageView's first highlight into a cut of a source bitmap, and saves
 * bitmaps as PNG files in the temp folder. setBitmap must be given the bitmap the view shows
 * before cropBitmap cuts a source of another size, because the scale factors come from comparing
 * the two.
 */
package com.quarovan.makeimageqin.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

/**
 * Cuts a picture to the frame of a CropImageView and saves the cut.
 */
public class CropHelper {
    private final CropImageView cropImageView;
    private Bitmap bitmap;

    public CropHelper(Activity activity, CropImageView cropImageView) {
        this.cropImageView = cropImageView;
    }

    // The picture the view shows; its frame is in this picture's pixels.
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The part of source under the view's frame, scaled from the shown picture to source when
     * their sizes differ; source itself when there is no frame.
     */
    public Bitmap cropBitmap(Bitmap source) {
        if (cropImageView.highlights.isEmpty()) {
            return source;
        }
        // Scale 1 leaves the frame in the shown picture's pixels; the rescale below moves it into
        // the source's pixels.
        Rect r = cropImageView.highlights.get(0).getCropRect(1);
        if (bitmap != null && bitmap.getWidth() != source.getWidth()) {
            float sx = (float) source.getWidth() / bitmap.getWidth();
            float sy = (float) source.getHeight() / bitmap.getHeight();
            // For example, shown 500x400 and source 1000x800 give sx = sy = 2, so frame
            // (10,20,110,220) becomes (20,40,220,440).
            r.set((int) (r.left * sx), (int) (r.top * sy), (int) (r.right * sx), (int) (r.bottom * sy));
        }
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    /**
     * Writes the bitmap as a PNG in the temp folder and returns its path.
     */
    public static String saveBitmap(Bitmap bitmap) {
        // Runs first so the temp folder exists before the write.
        SystemUtils.createAppDirs();
        String path = StoragePaths.getTempDir() + "/crop_" + System.currentTimeMillis() + ".png";
        SystemUtils.saveBitmap(bitmap, path);
        return path;
    }
}
