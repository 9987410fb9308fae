/*
 * Drives the crop screen end to end under Robolectric with native graphics: it opens ImageCrop on
 * a 200 by 100 picture file, takes the crop frame from the image view, shrinks it with a simulated
 * drag, then presses save and checks the result intent and the decoded output file. Creating the
 * picture, waiting for the frame and dragging all use CropImageActivityTest's helpers, so this
 * test depends on how they behave.
 */
package com.quarovan.makeimageqin.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;

import com.quarovan.makeimageqin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropTest {

    // Opened with a "path", a corner dragged in, save returns the path of that crop.
    @Test
    public void saveReturnsThePathOfTheCrop() throws Exception {
        // Set before the activity is built, so the storage state holds from its first lifecycle
        // call through the save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = CropImageActivityTest.picture(RuntimeEnvironment.getApplication(), 200, 100).getPath();
        ImageCrop activity = Robolectric.buildActivity(ImageCrop.class, new Intent().putExtra("path", path)).setup().get();
        CropImageView view = CropImageActivityTest.waitForFrame(activity, R.id.image);
        // The view must already hold at least one frame when the wait returns; get(0) throws on an
        // empty list.
        CropHighlight frame = view.highlights.get(0);
        // Before any drag the frame covers the whole 200 by 100 picture.
        assertEquals(new Rect(0, 0, 200, 100), frame.getCropRect(1));
        Rect r = frame.computeLayout();
        // Dragging the bottom-right corner of the frame's on-screen rectangle to its centre halves
        // both sides, so 200 by 100 becomes the top-left 100 by 50.
        CropImageActivityTest.drag(view, r.right, r.bottom, r.centerX(), r.centerY());
        Rect crop = frame.getCropRect(1);
        assertEquals(new Rect(0, 0, 100, 50), crop);

        activity.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The path extra of the result must name a decodable file; (90, 40) lies inside the 100 by
        // 50 crop, so the red check relies on the picture being red there.
        Bitmap out = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
        assertEquals(Color.RED, out.getPixel(90, 40));
        assertTrue(activity.isFinishing());
    }
}
