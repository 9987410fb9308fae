/*
 * Checks the screen that keeps a sharp band of the picked picture over a blurred copy. The band
 * height, its fade and the blur strength can be stepped, and save, share and wallpaper write the
 * result at the output size. Row sharpness in the saved file, measured on a striped picture, shows
 * where the band ends and the blur begins. Some tests write picHD, mainHight or gHight into the
 * info preferences before opening the screen, so it starts from those values.
 */
package com.quarovan.makeimageqin.style;

import static com.quarovan.makeimageqin.style.HstyleTest.assertNear;
import static com.quarovan.makeimageqin.style.HstyleTest.await;
import static com.quarovan.makeimageqin.style.HstyleTest.click;
import static com.quarovan.makeimageqin.style.HstyleTest.popup;
import static com.quarovan.makeimageqin.style.HstyleTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovan.makeimageqin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HstyleThereTest {
    // 720 x 1280 screen and output: the sharp band is 960 high and fades out over its last 512 rows.
    private HstyleThere screen;

    @Before
    public void setUp() {
        HstyleTest.device();
    }

    /** Opens the screen from the grid and picks black and white stripes, 8 pixels each. */
    private void openAndPick() {
        // Grid position 2 opens this screen. The crop is screen-sized, 720 × 1280, with 8-pixel
        // black and white stripes, so any blur shows as lost contrast.
        screen = HstyleTest.open(HstyleThere.class, 2);
        Bitmap crop = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int x = 0; x < 720; x += 16) {
            new Canvas(crop).drawRect(x, 0, x + 8, 1280, black);
        }
        // 6709003 is the crop request code this screen must use.
        HstyleTest.pick(screen, 6709003, crop);
    }

    /** How sharp a row is: the mean difference between pixels 8 apart (255 for the stripes). */
    private static int sharpness(Bitmap b, int y) {
        int sum = 0;
        // x stops at 703 so that x + 8 stays inside the 720 width. Stripe pixels 8 apart always
        // differ by 255, so a sharp row scores 255 and a fully blurred one scores near 0.
        for (int x = 0; x < 704; x++) {
            sum += Math.abs(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x + 8, y)));
        }
        return sum / 704;
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void prefs(int picHD, int mainHight) {
        // commit writes synchronously, so the next screen opened reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE)
                .edit().putInt("picHD", picHD).putInt("mainHight", mainHight).commit();
    }

    private Bitmap save() {
        click(screen, R.id.btn_h_save);
        // Saving finishes on a worker thread, so the test waits for the saved toast before
        // decoding the file.
        await(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        return BitmapFactory.decodeFile(saved().getPath());
    }

    @Test
    public void savedPictureShowsTheSharpBandFadingIntoTheBlur() {
        openAndPick();
        // At default settings the preview band is 960 high.
        assertEquals(960, shown(R.id.iv_g_main).getHeight());
        Bitmap out = save();
        assertEquals(720, out.getWidth());
        assertEquals(1280, out.getHeight());
        // Row 100 lies in the sharp part and row 900 in the fade over rows 448 to 959. Row 1200
        // lies below the band, so sharpness falls from row 100 to row 900 and again to row 1200.
        assertTrue(sharpness(out, 100) > 200);
        assertTrue(sharpness(out, 900) < 100);
        assertTrue(sharpness(out, 900) > sharpness(out, 1200));
    }

    @Test
    public void lowQualitySaveKeepsTheFade() {
        // With isHighQuality false, the save must still keep a sharp top and a softened row 900.
        RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE)
                .edit().putBoolean("isHighQuality", false).commit();
        openAndPick();
        Bitmap out = save();
        assertTrue(sharpness(out, 100) > 200);
        assertTrue(sharpness(out, 900) < 100);
    }

    @Test
    public void heightsAndBlurChangeThePreview() {
        openAndPick();
        Bitmap blurred = shown(R.id.iv_g_back);
        click(screen, R.id.tv_param);
        click(screen, R.id.tp3);
        click(screen, R.id.tv_main_hight_plus);
        // One plus step makes the band 961 high.
        assertEquals(961, shown(R.id.iv_g_main).getHeight());
        Bitmap preview = shown(R.id.iv_g_main);
        click(screen, R.id.tp4);
        click(screen, R.id.tv_g_hight_less);
        assertEquals("511", ((TextView) screen.findViewById(R.id.tv_g_hight_show)).getText().toString());
        // assertNotSame compares identity, so this proves only that a new preview bitmap was made.
        assertNotSame(preview, shown(R.id.iv_g_main));
        click(screen, R.id.tp5);
        click(screen, R.id.tv_blur_less);
        // One blur less step shows 24, and the blurred back must then be a new bitmap object.
        assertEquals("24", ((TextView) screen.findViewById(R.id.tv_blur_show)).getText().toString());
        assertNotSame(blurred, shown(R.id.iv_g_back));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void mainHeightButtonsKeepToTheScreenHeight() {
        // 1080 x 2340 screen: 720 wide gives a 1560-high output, below the default main height 1755.
        screen = HstyleTest.open(HstyleThere.class, 2);
        click(screen, R.id.tv_param);
        click(screen, R.id.tp3);
        click(screen, R.id.tv_main_hight_less);
        // 1754 and then 1755 shows the main height is not held to the 1560-high output.
        assertEquals("1754", text(R.id.tv_main_hight_show));
        click(screen, R.id.tv_main_hight_plus);
        assertEquals("1755", text(R.id.tv_main_hight_show));
        // 1440 wide gives a 3120-high output; the main height still stops at the screen's 2340.
        prefs(3, 2340);
        screen = HstyleTest.open(HstyleThere.class, 2);
        click(screen, R.id.tv_param);
        click(screen, R.id.tp3);
        click(screen, R.id.tv_main_hight_plus);
        assertEquals("2340", text(R.id.tv_main_hight_show));
    }

    @Test
    public void mainHeightDraggedBelowTheShadeTakesTheShadeDown() {
        openAndPick();
        SeekBar bar = screen.findViewById(R.id.sb_main_hight);
        bar.setProgress(298);
        // Setting the progress and calling the listener by hand, with fromUser true, stands in for
        // a drag by the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 298, true);
        // The shade drops to 300 with the main height, and afterwards still steps down from there,
        // to 299.
        assertEquals("300", text(R.id.tv_g_hight_show));
        click(screen, R.id.tv_param);
        click(screen, R.id.tp4);
        click(screen, R.id.tv_g_hight_less);
        assertEquals("299", text(R.id.tv_g_hight_show));
    }

    @Test
    public void saveScalesThePictureToTheOutputSize() {
        // 1440 wide: the screen-sized picture, red left half and blue right half, is saved at twice
        // its size, as the preview stretches it over the screen.
        prefs(3, 960);
        screen = HstyleTest.open(HstyleThere.class, 2);
        Bitmap crop = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(crop).drawRect(360, 0, 720, 1280, blue);
        HstyleTest.pick(screen, 6709003, crop);
        Bitmap out = save();
        // The output is twice the 720 width, so the red/blue edge at 360 lands at 720; columns 700
        // and 740 sit 20 either side of it.
        assertEquals(1440, out.getWidth());
        assertNear(Color.RED, out.getPixel(700, 100));
        assertNear(Color.BLUE, out.getPixel(740, 100));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void thinnestBandStillSaves() {
        // 1600 x 2560 screen at 720 wide: the 2-pixel main height and 1-pixel shade fall below one
        // output pixel.
        RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE)
                .edit().putInt("mainHight", 2).putInt("gHight", 1).commit();
        openAndPick();
        assertEquals(1152, save().getHeight());
    }

    @Test
    public void shareOpensTheChooserAndWallpaperIsSet() {
        openAndPick();
        HstyleTest.share(screen);
        click(screen, R.id.btn_h_wallpaper);
        await(() -> "已设置为壁纸".equals(ShadowToast.getTextOfLatestToast()));
        // The wallpaper keeps the 1280 output height.
        assertEquals(1280, shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
    }

    @Test
    public void backWithUnsavedWorkAsksFirst() {
        openAndPick();
        // With a picture picked, the left button opens the confirm popup rather than finishing.
        click(screen, R.id.btn_left);
        assertFalse(screen.isFinishing());
        click(popup().findViewById(R.id.btn_back_sure));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveWithNothingPickedToasts() {
        screen = HstyleTest.open(HstyleThere.class, 2);
        click(screen, R.id.btn_h_save);
        assertEquals("先选择图片噢", ShadowToast.getTextOfLatestToast());
    }
}
