/*
 * Checks what the main screen produces: the saved picture, the shared file and its chooser intent,
 * the wallpaper, and a stored template, plus a memory-size read that must not depend on the
 * locale. Each test starts the screen and picks images with MainActivityTest's helpers, which
 * write fixed-colour PNGs where the crop screen would write them. Saving, sharing and setting the
 * wallpaper run off the main thread, so every result is polled with waitFor, which keeps the main
 * looper running while it waits for the expected toast or intent.
 */
package com.quarovan.makeimageqin;

import static com.quarovan.makeimageqin.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.quarovan.makeimageqin.templet.TempletDbHelper;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** 主界面的输出：保存、分享、设为壁纸、存为模板 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityOutputTest {

    @Test
    public void saveWritesRoundedMainOverBlurAtOutputSize() {
        MainActivity a = start();
        pickMain(a);
        pickBackground(a);
        a.findViewById(R.id.btn_save).performClick();
        // Saving finishes on a background thread, so the test polls for the success toast, with
        // the main looper running between checks.
        waitFor(() -> ShadowToast.showedToast("已保存到/Pictures/Hydrogen目录下"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Hydrogen").listFiles();
        // Exactly one file is expected, so nothing else may be written to that directory.
        assertEquals(1, saved.length);
        Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
        // The output size is 720x1280, twice the 360x640 screen.
        assertEquals(720, out.getWidth());
        assertEquals(1280, out.getHeight());
        // 主图左边距24、标题高52、670x400
        assertEquals(MAIN, out.getPixel(24 + 335, 52 + 200));
        // The main image's top-left corner pixel is rounded off, so what shows there comes from
        // the blurred background, not MAIN.
        assertNotEquals(MAIN, out.getPixel(24, 52));
        // Near the bottom-left edge only the background shows, and the left half of the picked
        // background is LEFT, which blurring leaves unchanged that far from the seam.
        assertEquals(LEFT, out.getPixel(20, 1200));
    }

    @Test
    public void memorySizeThatGatesFourKReadsAlikeInACommaLocale() {
        // The default locale is saved and restored in finally, so switching to a comma-decimal
        // locale cannot leak into later tests.
        Locale old = Locale.getDefault();
        try {
            double memory = SystemUtils.getTotalMemory();
            Locale.setDefault(Locale.GERMANY);
            // The memory figure read under a locale that writes decimals with a comma must equal
            // the one read under the default locale.
            assertEquals(memory, SystemUtils.getTotalMemory(), 0);
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void saveWithNoMainImageToastsOnPlainColourAndOnABackground() throws InterruptedException {
        MainActivity a = start();
        a.findViewById(R.id.btn_save).performClick();
        // With no main image and no background picked, save only shows this toast.
        assertTrue(ShadowToast.showedToast("先选择图片噢"));
        // Cleared so the next assertion can only pass if a second toast is shown.
        ShadowToast.reset();
        pickBackground(a);
        // Real time, not looper time: the second click comes just over two seconds after the
        // background was picked.
        Thread.sleep(2100);
        a.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast("先选择图片噢"));
    }

    @Test
    public void shareWritesTheShareFileAndOpensTheChooser() {
        MainActivity a = start();
        pickMain(a);
        tap(a, R.id.btn_share);
        // A one-element array holds the intent so the lambda can write to it; a plain local
        // variable would have to be effectively final.
        Intent[] started = new Intent[1];
        // Each poll takes one started intent off the queue, and intents that are not the chooser
        // are thrown away until the chooser shows up.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        // The chooser wraps the actual send intent, which carries the share file as its stream.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(StoragePaths.getSharePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share file is written at output width (720), not screen width.
        assertEquals(720, BitmapFactory.decodeFile(StoragePaths.getSharePath()).getWidth());
    }

    @Test
    public void wallpaperGetsTheScreenSizedPicture() {
        MainActivity a = start();
        pickMain(a);
        tap(a, R.id.btn_wallpaper);
        waitFor(() -> ShadowToast.showedToast("已设置为壁纸"));
        Bitmap wall = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper is screen sized: 360 wide, half the 720 output.
        assertEquals(360, wall.getWidth());
        // At screen scale the main image sits below a 26 px title and is 335x200, so (180, 126)
        // falls inside it.
        assertEquals(MAIN, wall.getPixel(180, 26 + 100));
    }

    @Test
    public void longPressOnSaveStoresATemplateNamedByDefault() {
        MainActivity a = start();
        // A long press on save opens the template-title popup in place of saving.
        a.findViewById(R.id.btn_save).performLongClick();
        ((EditText) latestPopup().findViewById(R.id.et_templet_title)).setText(" ");
        latestPopup().findViewById(R.id.btn_templet_title_sure).performClick();
        // try-with-resources closes the cursor; titleHight is read back as the string "26".
        try (Cursor c = new TempletDbHelper(a).getReadableDatabase().rawQuery("SELECT title, titleHight FROM user", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("我的模板", c.getString(0));
            assertEquals("26", c.getString(1));
        }
    }
}
