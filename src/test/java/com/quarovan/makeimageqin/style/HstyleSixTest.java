/*
 * Drives the watermark style screen through Robolectric on a 600 × 600 grey picture picked in
 * setUp, using the shared helpers of the fourth style screen's test. Each test clicks through the
 * mark options and reads pixels of the shown bitmap to check where the mark lands. The main test
 * then runs save, share, wallpaper and the leave prompt in turn. Save only works once a mark has
 * been applied to the picked picture, so the mark steps must come first.
 */
package com.quarovan.makeimageqin.style;

import static com.quarovan.makeimageqin.style.HstyleFourTest.click;
import static com.quarovan.makeimageqin.style.HstyleFourTest.near;
import static com.quarovan.makeimageqin.style.HstyleFourTest.pick;
import static com.quarovan.makeimageqin.style.HstyleFourTest.popup;
import static com.quarovan.makeimageqin.style.HstyleFourTest.saved;
import static com.quarovan.makeimageqin.style.HstyleFourTest.shown;
import static com.quarovan.makeimageqin.style.HstyleFourTest.waitFor;
import static com.quarovan.makeimageqin.style.HstyleFourTest.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HstyleSixTest {
    /**
     * Opaque mid grey. Pixels outside any mark keep exactly this value, so they are compared with
     * assertEquals rather than a near match.
     */
    static final int GREY = 0xff808080;
    private HstyleSix a;

    /**
     * Returns a new ARGB_8888 bitmap of the given size filled with one colour; it serves both as
     * the picked picture and as an own mark picture.
     */
    static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        // The same device preparation as HstyleTest.device, done before the activity is built so
        // it starts on a mounted card with granted storage and its folders present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemUtils.createAppDirs();
        // The activity is built from an explicit intent for itself and taken through setup, so its
        // views exist before the first click.
        a = Robolectric.buildActivity(HstyleSix.class, new Intent(RuntimeEnvironment.getApplication(), HstyleSix.class)).setup().get();
        click(a, R.id.iv_h_choose_main);
        pick(a, plain(600, 600, GREY), StoragePaths.getWaterBackPath(), 67090);
    }

    /**
     * Save pressed with no marked picture must only toast; the whole toast text is compared.
     */
    private void assertSaveAsksForAPicture() {
        click(a, R.id.btn_h_save);
        assertEquals("先选择图片噢", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markedSquareIsSavedSharedAndSetAsWallpaper() throws Exception {
        Bitmap base = shown(a, R.id.iv_s_main);
        assertEquals(600, base.getWidth());
        assertSaveAsksForAPicture(); // no mark yet

        // a bundled mark, 480 wide at the bottom left, then one step wider
        click(a, R.id.iv_h_choose_color);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hs_m_water).getVisibility());
        click(a, R.id.iv_m_water1);
        // The bundled mark ends at column 479 on the bottom row: that column is red-ish, while
        // column 480 is still the untouched grey.
        assertTrue(near(shown(a, R.id.iv_s_main).getPixel(479, 599), 0xffe53935));
        assertEquals(GREY, shown(a, R.id.iv_s_main).getPixel(480, 599));
        click(a, R.id.tv_param);
        click(a, R.id.tp3);
        // One plus step widens the mark from 480 to 481, so column 480 on the bottom row turns red
        // as well.
        click(a, R.id.tv_shade_hight_plus);
        assertEquals("481", ((TextView) a.findViewById(R.id.tv_shade_hight_show)).getText().toString());
        assertTrue(near(shown(a, R.id.iv_s_main).getPixel(480, 599), 0xffe53935));

        // an own mark picture
        click(a, R.id.tv_image);
        // Adding an own mark starts a picker for result, which the test answers with a file URI to
        // a 100 × 50 green PNG in the cache.
        click(a, R.id.iv_add_water);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File mark = new File(a.getCacheDir(), "mark.png");
        writePng(plain(100, 50, 0xff00ff00), mark.getPath());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mark)));
        // At 480 wide, a 2:1 mark on the bottom edge reaches up to row 600 - 240 = 360, so column
        // 10 of that row shows the mark picture's exact green.
        assertEquals(0xff00ff00, shown(a, R.id.iv_s_main).getPixel(10, 600 - 240));

        // a two-line text mark: the white logo on the left, the lines to its right
        click(a, R.id.tv_param);
        click(a, R.id.tp4);
        View words = popup().getContentView();
        ((EditText) words.findViewById(R.id.et_top_text)).setText("Hydrogen");
        ((EditText) words.findViewById(R.id.et_down_text)).setText("2024");
        click(words.findViewById(R.id.btn_text_sure));
        Bitmap marked = shown(a, R.id.iv_s_main);
        // The logo is checked at one point. The two lines are checked by counting pure white
        // pixels in a box to the right of the logo, since glyph shapes vary; more than 30 counts
        // as text drawn.
        assertTrue(near(marked.getPixel(60, 540), 0xffffffff));
        int white = 0;
        for (int x = 166; x < 300; x++) for (int y = 480 + 30; y < 480 + 95; y++) if (marked.getPixel(x, y) == 0xffffffff) white++;
        assertTrue(white > 30);

        // save, share, wallpaper
        click(a, R.id.btn_h_save);
        // Saving finishes off the main thread, so the test waits for the saved toast and then
        // checks the saved file against the preview at the logo point.
        waitFor(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(marked.getPixel(60, 540), saved().getPixel(60, 540));
        // Earlier started activities, such as the mark picker, are cleared so the next one seen is
        // the share chooser.
        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.btn_h_share);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The chooser carries the send intent as an extra. That intent must stream the share path
        // file, and the file must be non-empty.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(StoragePaths.getSharePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(StoragePaths.getSharePath()).length() > 0);
        click(a, R.id.btn_h_wallpaper);
        waitFor(() -> "已设置为壁纸".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wall = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(600, wall.getWidth());

        // back with unsaved work asks first; leaving keeps the main screen's crop aspect
        a.findViewById(R.id.sb_water_size).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        click(popup().getContentView().findViewById(R.id.btn_back_sure));
        assertTrue(a.isFinishing());
        assertTrue(a.getSharedPreferences("info", 0).getBoolean("isMainAspect", false));
    }

    @Test
    public void aNewPictureDropsTheOldMarkedOne() throws Exception {
        // A bundled mark is applied, then a new blue picture is picked; the marked result is
        // dropped, so save asks for a picture again.
        click(a, R.id.iv_h_choose_color);
        click(a, R.id.iv_m_water2);
        click(a, R.id.iv_h_choose_main);
        pick(a, plain(600, 600, 0xff0000ff), StoragePaths.getWaterBackPath(), 67090);
        assertSaveAsksForAPicture();
    }

    @Test
    public void mainHeightStepsLeaveTheMarkSizeBarWhole() {
        click(a, R.id.iv_h_choose_color);
        click(a, R.id.iv_m_water1);
        click(a, R.id.tv_main_hight_plus);
        SeekBar size = a.findViewById(R.id.sb_water_size);
        assertEquals(2000, size.getMax());
        // A SeekBar key step moves by max / 20, so with the 2000 maximum kept after the main
        // height step, one step takes the mark from 480 to 580.
        size.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("580", ((TextView) a.findViewById(R.id.tv_shade_hight_show)).getText().toString());
    }

    @Test
    public void aMarkFileThatIsNoPictureKeepsTheMarkShown() throws Exception {
        click(a, R.id.iv_h_choose_color);
        click(a, R.id.iv_m_water1);
        Bitmap marked = shown(a, R.id.iv_s_main);
        click(a, R.id.iv_add_water);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File notes = new File(a.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "no picture".getBytes());
        // A text file chosen as the mark does not decode, so the screen toasts and the shown
        // bitmap still equals the one from before the pick.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("水印图片打不开", ShadowToast.getTextOfLatestToast());
        assertEquals(marked, shown(a, R.id.iv_s_main));
        // the mark shown is still the one that a size step redraws
        click(a, R.id.tv_param);
        // A later width step redraws with the bundled mark, reaching column 480 again, so the
        // failed file did not replace the kept mark.
        click(a, R.id.tv_shade_hight_plus);
        assertTrue(near(shown(a, R.id.iv_s_main).getPixel(480, 599), 0xffe53935));
    }
}
