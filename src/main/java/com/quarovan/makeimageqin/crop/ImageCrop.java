/*
 * Loads a picture from the file path passed in the launching intent, shows it in a crop view, and
 * on the save button returns the saved crop's path as the activity result. onCreate must run
 * first, because onClick uses the bitmap and helper it sets.
 */
package com.quarovan.makeimageqin.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.quarovan.makeimageqin.R;

import java.io.FileInputStream;

public class ImageCrop extends Activity {
    private CropImageView cropImageView;
    private Bitmap bitmap;
    private CropHelper cropHelper;
    private String imagePath = null;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // The cropped bitmap is saved, and its returned path goes back under the same
                // "path" key the caller used.
                String saveBitmap = CropHelper
                        .saveBitmap(cropHelper.cropBitmap(bitmap));

                Intent intent = new Intent();
                intent.putExtra("path", saveBitmap);
                setResult(Activity.RESULT_OK, intent);
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_view);

        Intent intent = getIntent();

        String path = intent.getStringExtra("path");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // RGB_565 stores two bytes per pixel instead of four, which halves memory, while a sample
        // size of 1 keeps full resolution.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[4 * 1024];
        // The stream closes after decoding, and any failure, including a null path, leaves bitmap
        // null.
        try (FileInputStream fis = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
                    options);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a readable picture there is nothing to crop; the screen closes cancelled.
        if (bitmap == null) {
            finish();
            return;
        }

        cropImageView = (CropImageView) findViewById(R.id.image);
        cropImageView
                .setImageBitmap(bitmap);
        cropImageView.setCropBitmap(bitmap, true);

        // The helper gets the same bitmap the view shows, so the crop matches what the user
        // framed.
        cropHelper = new CropHelper(this, cropImageView);
        cropHelper.setBitmap(bitmap);
    }
}
