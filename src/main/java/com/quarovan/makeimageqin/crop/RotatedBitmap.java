/*
 * Pairs a bitmap with a rotation in degrees and derives the on-screen size and the drawing matrix
 * for that rotation. Width and height swap for odd multiples of 90, and getMatrix uses those
 * swapped sizes to re-center the image.
 */
package com.quarovan.makeimageqin.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class RotatedBitmap {

  private Bitmap bitmap;
  private int rotation;

  public RotatedBitmap(Bitmap bitmap, int rotation) {
    this.bitmap = bitmap;
    // Only the constructor reduces the angle: 450 becomes 90, while -90 stays -90. setRotation
    // stores its value unchanged.
    this.rotation = rotation % 360;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public Matrix getMatrix() {
    Matrix matrix = new Matrix();
    if (bitmap == null || rotation == 0) {
      return matrix;
    }
    // Rotates about the bitmap's center, then moves that center to the display center. For 200x100
    // at 90: (0,0) becomes (100,0) and (200,100) becomes (0,200), filling 100x200.
    matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
    matrix.postRotate(rotation);
    matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
    return matrix;
  }

  public boolean isSwapped() {
    // 270 gives 3, which is odd, so swapped; -90 gives -1, and -1 % 2 is -1, so also swapped.
    return rotation / 90 % 2 != 0;
  }

  public int getDisplayHeight() {
    if (bitmap == null) {
      return 0;
    }
    if (isSwapped()) {
      return bitmap.getWidth();
    }
    return bitmap.getHeight();
  }

  public int getDisplayWidth() {
    if (bitmap == null) {
      return 0;
    }
    if (isSwapped()) {
      return bitmap.getHeight();
    }
    return bitmap.getWidth();
  }

  public void recycle() {
    if (bitmap != null) {
      // Nulling the field afterwards makes the display sizes report 0 and getMatrix return
      // identity.
      bitmap.recycle();
      bitmap = null;
    }
  }
}
