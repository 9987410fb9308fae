/*
 * Holds the HstyleFour screen tests and the static helpers that HstyleFiveTest also imports. The
 * helpers drive the screen as a user would under Robolectric: clicks wait out real time, pick
 * answers the content picker and then the crop request with files written to disk, and waitFor
 * polls until work done off the main thread posts its result. shown, value and backColor read the
 * preview back. The tests cover the slanted band over a blurred or coloured back, heights and
 * rotation, saving, wallpaper, the guard for a missing picture and the confirm-on-back popup.
 */
package com.quarovan.makeimageqin.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HstyleFourTest {
    /**
     * Pure opaque red and blue: the colours redBlue paints and the targets near compares against.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage, both storage permissions and the app folders are set before every test, because
        // saved() reads files from under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemUtils.createAppDirs();
    }

    // the style screens share these steps: the click gate of the screens is 317 ms of real time
    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        // 330 ms leaves a margin over that gate. performClick returns true only when a click
        // listener ran, so a tap on a view without one fails here; idle then runs the work the
        // listener posted.
        try { Thread.sleep(330); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms of real time for up to 30 seconds, idling the main looper on each pass
        // so that results posted from worker threads are delivered; once the deadline passes the
        // assert fails as timed out.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void writePng(Bitmap b, String path) throws Exception {
        // Parent folders are created first; getParentFile is non-null only because every caller
        // passes a path that contains a folder.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // a picture red on the left half and blue on the right
    static Bitmap redBlue(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(RED);
        // Columns w / 2 to w - 1 turn blue: for a width of 320, columns 0 to 159 stay red and 160
        // to 319 turn blue.
        for (int y = 0; y < h; y++) for (int x = w / 2; x < w; x++) b.setPixel(x, y, BLUE);
        return b;
    }

    // the picker answers, then the crop screen writes its crop to cropPath and returns RESULT_OK
    static void pick(Activity a, Bitmap crop, String cropPath, int cropRequest) throws Exception {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // A notice dialog may be showing before the picker starts; its negative button dismisses
        // it, and idle lets the picker start.
        if (notice != null && notice.isShowing()) {
            notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getNextStartedActivityForResult consumes the started intent, so each call returns the
        // next one: the picker must come first, then the crop.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picked = new File(a.getCacheDir(), "picked.png");
        writePng(crop, picked.getPath());
        // Answering the picker with a file Uri of the written picture makes the screen start the
        // crop with that same Uri, checked below.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult cropStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cropRequest, cropStart.requestCode);
        assertEquals(Uri.fromFile(picked), cropStart.intent.getData());
        // The crop output is written to cropPath before the crop result is delivered, so the file
        // exists when the screen handles RESULT_OK.
        writePng(crop, cropPath);
        shadowOf(a).receiveResult(cropStart.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shown(Activity a, int id) {
        // A null drawable or one that is not a BitmapDrawable throws here.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // the one picture saved under Pictures/Hydrogen
    static Bitmap saved() {
        // Exactly one file may exist, so each test saves at most once; a missing folder makes
        // listFiles return null, which also fails.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/Hydrogen").listFiles();
        assertEquals(1, files.length);
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    // a drag along the palette's colour wheel, from its right to its bottom
    static void dragWheel(View palette) {
        View wheel = palette.findViewById(R.id.picker);
        // Both measure specs are 0, which is UNSPECIFIED with size 0, so the popup content takes
        // its own size; the layout then gives the wheel a width to aim at.
        palette.measure(0, 0);
        palette.layout(0, 0, palette.getMeasuredWidth(), palette.getMeasuredHeight());
        int c = wheel.getWidth() / 2, ring = c - 26; // the wheel's radius with the picker's default sizes
        // Down on the right of the ring at (c + ring, c), then a move to its bottom at (c, c +
        // ring); the wheel's height is taken to equal its width.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c + ring, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, c, c + ring, 0));
    }

    static int value(Activity a, int id) {
        // The label must hold a plain integer; anything else throws NumberFormatException.
        return Integer.parseInt(((TextView) a.findViewById(id)).getText().toString());
    }

    static int backColor(Activity a, int id) {
        // Valid only while the view's background is a ColorDrawable, as it is after a swatch or
        // palette colour.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    static boolean near(int c, int want) {
        // Red, green and blue must each differ by less than 40, and alpha is ignored. For example
        // 0xffdd1010 is near RED: 255 - 221 = 34 in red and 16 in each of the other two channels.
        return Math.abs(Color.red(c) - Color.red(want)) < 40 && Math.abs(Color.green(c) - Color.green(want)) < 40
                && Math.abs(Color.blue(c) - Color.blue(want)) < 40;
    }

    @Test
    public void slantedBandOverBlurIsPickedAdjustedAndSaved() throws Exception {
        HstyleFour a = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        click(a, R.id.iv_h_choose_main);
        pick(a, redBlue(320, 470), StoragePaths.getHandleBackHPath(), 6709003);
        Bitmap band = shown(a, R.id.iv_g_main);
        int top = value(a, R.id.tv_top_hight_show), mid = value(a, R.id.tv_main_hight_show);
        // The middle row of the band: the top height plus half the main height; x = 10 and x = 310
        // then fall in the red and blue halves.
        int row = top + mid / 2;
        assertTrue(near(band.getPixel(10, row), RED));
        assertTrue(near(band.getPixel(310, row), BLUE));
        // In blur mode the back view shows a drawable of its own.
        assertNotNull(((ImageView) a.findViewById(R.id.iv_g_back)).getDrawable());

        // heights: each step re-composes the band off the main thread
        click(a, R.id.tv_param);
        click(a, R.id.tp2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_top_hight).getVisibility());
        click(a, R.id.tv_top_hight_plus);
        // Each step replaces the shown bitmap, so waitFor compares by identity to see the new one
        // arrive.
        waitFor(() -> shown(a, R.id.iv_g_main) != band);
        assertEquals(top + 1, value(a, R.id.tv_top_hight_show));
        // One step of the top height adds exactly one pixel row to the band.
        assertEquals(band.getHeight() + 1, shown(a, R.id.iv_g_main).getHeight());
        click(a, R.id.tp4);
        Bitmap before = shown(a, R.id.iv_g_main);
        click(a, R.id.tv_g_hight_plus);
        waitFor(() -> shown(a, R.id.iv_g_main) != before);

        // rotate mirrors the band: the top right corner is photo, the top left is not, then swapped
        Bitmap straight = shown(a, R.id.iv_g_main);
        assertEquals(255, Color.alpha(straight.getPixel(315, 2)));
        click(a, R.id.iv_rotate_hight);
        waitFor(() -> shown(a, R.id.iv_g_main) != straight);
        Bitmap rotated = shown(a, R.id.iv_g_main);
        assertTrue(near(rotated.getPixel(4, 2), RED));
        assertNotEquals(straight.getPixel(4, 2), rotated.getPixel(4, 2));

        // blur
        click(a, R.id.tp5);
        Bitmap blur = shown(a, R.id.iv_g_back);
        click(a, R.id.tv_blur_plus);
        assertEquals(26, value(a, R.id.tv_blur_show));
        // The blur is rebuilt at the new value, so the view no longer shows the same bitmap.
        assertNotEquals(blur, shown(a, R.id.iv_g_back));

        // a swatch takes a colour of the picture
        click(a, R.id.tv_image);
        click(a, R.id.iv_choose_color);
        click(a, R.id.iv_m_color10);
        // Choosing a colour clears the back view's drawable and paints its background instead,
        // which backColor reads.
        assertNull(((ImageView) a.findViewById(R.id.iv_g_back)).getDrawable());
        assertTrue(near(backColor(a, R.id.iv_g_back), BLUE));

        // the palette: a drag on the wheel repaints live, then a hex colour, then sure
        click(a, R.id.iv_colors);
        // Taken before the hex popup opens, because popup() returns only the latest window.
        View palette = popup().getContentView();
        dragWheel(palette);
        assertFalse(near(backColor(a, R.id.iv_g_back), BLUE));
        click(palette.findViewById(R.id.btn_color_pik));
        View hex = popup().getContentView();
        ((EditText) hex.findViewById(R.id.et_color)).setText("12ab34");
        click(hex.findViewById(R.id.btn_color_sure_pik));
        // Here the hex colour is matched exactly, not through near.
        assertEquals(0xff12ab34, backColor(a, R.id.iv_g_back));
        click(palette.findViewById(R.id.btn_color_sure));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_g_control).getVisibility());

        // save: a PNG of the output size as previewed, the band's photo scaled over the colour
        top = value(a, R.id.tv_top_hight_show);
        click(a, R.id.btn_h_save);
        waitFor(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = saved();
        assertEquals(720, saved.getWidth());
        assertEquals(470 * 720 / 320, saved.getHeight());
        // Preview rows scale by the saved height over 470: a preview row of 100 maps to 100 * 1057
        // / 470 = 224.
        int y = (top + mid / 2) * saved.getHeight() / 470;
        assertTrue(near(saved.getPixel(20, y), RED));
        assertTrue(near(saved.getPixel(700, y), BLUE));
        // Five rows above the bottom lies the chosen colour behind the band.
        assertTrue(near(saved.getPixel(360, saved.getHeight() - 5), 0xff12ab34));

        // back to blur shows the blurred picture again
        click(a, R.id.iv_add_blur_4);
        Bitmap back = shown(a, R.id.iv_g_back);
        // At the middle of the left edge the red half shows through the blur.
        assertTrue(near(back.getPixel(0, back.getHeight() / 2), RED));

        // back with unsaved work asks first
        Bitmap last = shown(a, R.id.iv_g_main);
        // A change made after the save, so back has unsaved work to confirm.
        click(a, R.id.tv_top_hight_less);
        waitFor(() -> shown(a, R.id.iv_g_main) != last);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        click(popup().getContentView().findViewById(R.id.btn_back_sure));
        assertTrue(a.isFinishing());
    }

    @Test
    public void wallpaperInColourModeHasTheColourBehindTheBand() throws Exception {
        HstyleFour a = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        click(a, R.id.iv_h_choose_main);
        pick(a, redBlue(320, 470), StoragePaths.getHandleBackHPath(), 6709003);
        click(a, R.id.iv_choose_color);
        click(a, R.id.iv_m_color10);
        click(a, R.id.btn_h_wallpaper);
        waitFor(() -> "已设置为壁纸".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the system wallpaper bitmap the screen set.
        Bitmap wall = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Two pixels in from the bottom-left corner lies the swatch colour behind the band.
        assertTrue(near(wall.getPixel(2, wall.getHeight() - 2), BLUE));
    }

    @Test
    public void heightsOrARotateBeforeAPictureStillAskForOne() {
        HstyleFour a = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        click(a, R.id.tv_param);
        click(a, R.id.tp2);
        click(a, R.id.tv_top_hight_plus);
        click(a, R.id.iv_rotate_hight);
        click(a, R.id.btn_h_save);
        click(a, R.id.btn_h_share);
        click(a, R.id.btn_h_wallpaper);
        // Three toasts, one each from save, share and wallpaper, show that the height and rotate
        // taps raised none; the last one asks for a picture.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("先选择图片噢", ShadowToast.getTextOfLatestToast());
    }

    // a drag of a height bar to progress p, let go
    static void drag(Activity a, int id, int p) {
        SeekBar bar = a.findViewById(id);
        // Calls the bar's listener directly, first with fromUser true and then stop-tracking, in
        // the order a user drag produces; the bar must have a listener set.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, p, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSlantOfNoHeightIsPreviewedSavedAndReopened() throws Exception {
        HstyleFour a = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        click(a, R.id.iv_h_choose_main);
        pick(a, redBlue(320, 470), StoragePaths.getHandleBackHPath(), 6709003);
        Bitmap band = shown(a, R.id.iv_g_main);
        drag(a, R.id.sb_g_hight, 0);
        waitFor(() -> shown(a, R.id.iv_g_main) != band);
        // a flat band: photo across the whole width from the top height down
        int top = value(a, R.id.tv_top_hight_show), mid = value(a, R.id.tv_main_hight_show);
        // Two rows inside each edge of the flat band: red near its top on the left, blue near its
        // bottom on the right.
        assertTrue(near(shown(a, R.id.iv_g_main).getPixel(10, top + 2), RED));
        assertTrue(near(shown(a, R.id.iv_g_main).getPixel(310, top + mid - 2), BLUE));
        click(a, R.id.btn_h_save);
        waitFor(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        // Saved rows scale by 720 / 320 = 2.25, because a 320 wide picture is saved at width 720.
        assertTrue(near(saved().getPixel(20, (top + mid / 2) * 720 / 320), RED));
        // the stored slant of 0 opens the screen again
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        HstyleFour again = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        // A fresh activity shows the slant of 0 that the first one stored.
        assertEquals(0, value(again, R.id.tv_g_hight_show));
    }

    @Test
    public void noBandAtAllTakesAPictureAndReopensToLeave() throws Exception {
        HstyleFour a = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        // Both bars are set to 0 before any picture is picked.
        drag(a, R.id.sb_g_hight, 0);
        drag(a, R.id.sb_main_hight, 0);
        click(a, R.id.iv_h_choose_main);
        pick(a, redBlue(320, 470), StoragePaths.getHandleBackHPath(), 6709003);
        // Even with no band height, the picture reaches the back view.
        assertNotNull(((ImageView) a.findViewById(R.id.iv_g_back)).getDrawable());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the pick, back shows the confirm popup; without it this lookup would throw.
        click(popup().getContentView().findViewById(R.id.btn_back_sure));
        // opened again with no band and nothing done, back leaves at once
        HstyleFour again = Robolectric.buildActivity(HstyleFour.class, new Intent(app, HstyleFour.class)).setup().get();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }
}
