/*
 * Holds the grid test for the style picker and the static helpers that the style screen tests
 * share. The helpers act like a user on a Robolectric device. device prepares storage, and tile
 * and open reach a screen through the grid's own intent. click and await pace input and background
 * work by wall clock plus main looper idling, and pick plays the picture picker and the crop
 * screen. The 360 × 640 dp xhdpi qualifier gives a 720 × 1280 pixel screen.
 */
package com.quarovan.makeimageqin.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HstyleTest {

    @Test
    public void tilesOpenTheStyleScreens() {
        // Grid positions 0 to 5, in order, must start these activities; each tile call builds a
        // fresh grid.
        Class<?>[] screens = {MainActivity.class, HstyleTwo.class, HstyleThere.class,
                HstyleFour.class, HstyleFive.class, HstyleSix.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), tile(i).getComponent().getClassName());
        }
        Hstyle grid = Robolectric.buildActivity(Hstyle.class).setup().get();
        GridView gv = grid.findViewById(R.id.gv_pick_style);
        // The second tile's image view holds a drawable, so grid items are loaded with pictures.
        assertNotNull(((ImageView) gv.getChildAt(1).findViewById(R.id.iv_style_item_pick)).getDrawable());
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        // Clicking a tile also finishes the grid.
        assertTrue(grid.isFinishing());
    }

    // ---- shared by the style screen tests ----

    /** Card mounted, storage granted, and the app folders MainActivity makes at its start. */
    static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemUtils.createAppDirs();
    }

    /**
     * Builds a new grid, clicks the given position and returns the intent it started, or null if
     * the click started nothing.
     */
    static Intent tile(int position) {
        Hstyle grid = Robolectric.buildActivity(Hstyle.class).setup().get();
        GridView gv = grid.findViewById(R.id.gv_pick_style);
        gv.performItemClick(gv.getChildAt(position), position, position);
        return shadowOf(grid).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, int position) {
        // The screen is built from the tile's intent, so it starts with whatever extras the grid
        // sends.
        return Robolectric.buildActivity(screen, tile(position)).setup().get();
    }

    static void idle() {
        // Runs posted main-looper tasks so click results and dialogs are in place before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens drop clicks that come within 317 ms (wall clock) of the last one. */
    static void click(View v) {
        try {
            // 330 ms keeps each click just past the 317 ms window, so every click costs about a
            // third of a second.
            Thread.sleep(330);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        v.performClick();
        idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** The content of the popup shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Work done on a worker thread reports through the main looper. */
    static void await(BooleanSupplier done) {
        // Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each time so
        // results posted from worker threads run. It fails with no message if the condition is
        // still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Share: the worker opens the chooser, then the waiting popup closes. */
    static Intent share(Activity a) {
        click(a, R.id.btn_h_share);
        // A one-slot array lets the lambda keep the chooser it finds across polls.
        Intent[] chooser = new Intent[1];
        await(() -> {
            // Each poll drains all started activities, keeping the first chooser and skipping the
            // others. It counts as done only once the latest popup has also closed.
            for (Intent i; chooser[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            }
            return chooser[0] != null && !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
        });
        return chooser[0];
    }

    static File write(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality of 100; any write failure becomes an assertion error.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * Picks a picture as the user does: the permission notice (忽略), the picker, then the crop
     * screen, which writes its crop to the style crop path and returns RESULT_OK.
     */
    static void pick(Activity a, int cropRequest, Bitmap crop) {
        click(a, R.id.iv_h_choose_main);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity screen = shadowOf(a);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // One bitmap serves as both the picked file and the crop. The crop screen is not run, so
        // the test writes its output itself at the handle-back path before returning RESULT_OK
        // with an empty intent.
        File picked = write(new File(a.getCacheDir(), "picked.png"), crop);
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropping = screen.getNextStartedActivityForResult();
        // The crop must be started with the request code the caller passes, which differs per
        // screen.
        assertEquals(cropRequest, cropping.requestCode);
        write(new File(StoragePaths.getHandleBackHPath()), crop);
        screen.receiveResult(cropping.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The picture saved last under Pictures/Hydrogen. */
    static File saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/Hydrogen").listFiles();
        // Exactly one file must be in the folder, so each test saves once; listFiles yields null,
        // and so a NullPointerException, if the folder is missing.
        assertEquals(1, files.length);
        return files[0];
    }

    static void assertNear(int expected, int actual) {
        // Colour distance is the largest of the red, green and blue differences, with alpha
        // ignored. Up to 24 passes: 0xFF2196F3 against 0xFF2A90F0 differs by at most 9.
        int d = Math.max(Math.abs(Color.red(expected) - Color.red(actual)),
                Math.max(Math.abs(Color.green(expected) - Color.green(actual)),
                        Math.abs(Color.blue(expected) - Color.blue(actual))));
        assertTrue(String.format("%08x vs %08x", expected, actual), d <= 24);
    }
}
