package com.quarovan.makeimageqin.crop;

import android.util.Log;

/**
 * Logger shortcut for android-crop library.
 */
class CropLog {

  /**
   * Every error from this package is logged under one shared tag.
   */
  public static void logError(String message, Throwable throwable) {
    Log.e("android-crop", message, throwable);
  }

}
