package com.quarovan.makeimageqin.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builder class for starting the CropImageActivity.
 */
public class CropBuilder2 {

  private Intent intent;

  /**
   * The source goes in the intent data and the destination in MediaStore.EXTRA_OUTPUT, where the
   * crop activity is expected to read them.
   */
  private CropBuilder2(Uri source, Uri destination) {
    intent = new Intent();
    intent.setData(source);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
  }

  /**
   * Create a crop specification with the given input and output URLs.
   *
   * @param source the path of an image to crop.
   * @param destination the path to which the result should be written.
   * @return a new crop spec with the source and destination specified.
   */
  public static CropBuilder2 of(Uri source, Uri destination) {
    return new CropBuilder2(source, destination);
  }

  /**
   * This returns the same intent the builder holds, so later builder calls also change an intent
   * already returned.
   */
  public Intent buildIntent(Context context){
    intent.setClass(context, CropImageActivity.class);
    return intent;
  }

  /**
   * Set the aspect ratio of the CropImageActivity frame.
   * 
   * @param x the X value of the aspect ratio.
   * @param y the Y value of the aspect ratio.
   */
  public CropBuilder2 withAspect(int x, int y) {
    // These extra keys must match the ones the crop activity reads.
    intent.putExtra("aspect_x", x);
    intent.putExtra("aspect_y", y);
    return this;
  }

  /**
   * Set the maximum size of the output; the frame keeps this aspect.
   *
   * @param width the maximum width of the output.
   * @param height the maximum height of the output.
   */
  public CropBuilder2 withMaxSize(int width, int height) {
    intent.putExtra("max_x", width);
    intent.putExtra("max_y", height);
    return this;
  }

  /**
   * The error of a crop that ended with result code 404.
   *
   * @param result the result intent of the crop activity.
   */
  public static Throwable getError(Intent result) {
    return (Throwable) result.getSerializableExtra("error");
  }

  /**
   * Starts the crop with the default request code.
   *
   * @param activity the activity to which the result should be delivered.
   */
  public void start(Activity activity) {
    // Results arrive in onActivityResult with request code 67090, so callers using start() must
    // check for that value.
    startForResult(activity, 67090);
  }

  /**
   * Starts the crop with the given request code.
   *
   * @param activity the activity to which the result should be delivered.
   * @param requestCode the request code to be delivered to onActivityResult.
   */
  public void startForResult(Activity activity, int requestCode) {
    activity.startActivityForResult(buildIntent(activity), requestCode);
  }

}
