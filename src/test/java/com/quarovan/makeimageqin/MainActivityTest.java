/*
 * Covers the main screen's start, picking the main image, picking the background and restoring on
 * the next start, and holds the helpers the other main-screen test classes import statically.
 * start sets up storage and permissions, builds the activity and keeps its controller in the
 * static field screen, so a test can destroy one screen before starting the next. pickMain and
 * pickBackground imitate the system: tap the chooser, dismiss the first-time permission notice,
 * answer the gallery picker with a small PNG, then answer the crop screen by writing the crop file
 * itself and returning its path. Background work is followed with waitFor, which keeps the main
 * looper running while it polls.
 */
package com.quarovan.makeimageqin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovan.makeimageqin.crop.CropImageActivity;
import com.quarovan.makeimageqin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * 主界面：启动、选主图、选背景、下次启动的恢复，以及各测试共用的操作
 * （启动、点按、等后台线程、像系统一样回传选图和裁剪结果）。屏幕360x640，输出720x1280。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityTest {
    /**
     * The main image is all MAIN; a picked background is LEFT on its left half and RIGHT on its
     * right half, so blurring and mosaic can be checked at the seam.
     */
    static final int MAIN = 0xFFE53935, LEFT = 0xFF43A047, RIGHT = 0xFF1E88E5;

    @Test
    public void startsWithControlBar() throws Exception {
        MainActivity a = start();
        assertTrue(a.findViewById(R.id.ll_control).isShown());
        View decor = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The start screenshot goes to target/start.png for viewing; nothing asserts on it, and
        // the write throws if the target directory is missing.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartShowsTheStorageNoticeWhoseSureStoresTheFlag() {
        start();
        // The storage notice shows up after a delay, so looper time is moved on 1200 ms before the
        // popup is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        latestPopup().findViewById(R.id.btn_sd_sure).performClick();
        assertFalse(prefs().getBoolean("isFirst134", true));
    }

    @Test
    public void pickedMainImageIsRoundedAndGivesTheSwatches() {
        MainActivity a = start();
        Intent crop = pickMain(a);
        // The first pick shows the permission notice, which answerPickerAndCrop dismissed.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The crop is asked for at an x aspect of 335, the width of the main image as shown.
        assertEquals(335, crop.getIntExtra("aspect_x", 0));
        Bitmap shown = bitmap(a, R.id.iv_main);
        // (335, 200) is the centre of the 670x400 crop, so it must be MAIN; the corner (0, 0) is
        // rounded away and fully transparent.
        assertEquals(MAIN, shown.getPixel(335, 200));
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(MAIN, bitmap(a, R.id.iv_m_color12).getPixel(50, 50));
        // The main image's colour also becomes the background colour while no background picture
        // is set.
        assertEquals(MAIN, ((ColorDrawable) a.findViewById(R.id.blur_image).getBackground()).getColor());
    }

    @Test
    public void pickingWhileTheMainImageIsHiddenOnlyToasts() {
        // isFirstPem false skips the permission notice, so the tap goes straight to the
        // hidden-image check.
        prefs().edit().putBoolean("isHideMain", true).putBoolean("isFirstPem", false).commit();
        MainActivity a = start();
        tap(a, R.id.iv_choose_main);
        assertTrue(ShadowToast.showedToast("主图已被隐藏，可到设置中打开"));
        // Nothing was started, so no picker opened.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedCropToasts() {
        MainActivity a = start();
        tap(a, R.id.iv_choose_main);
        // The negative button dismisses the first-time permission notice, so the picker opens
        // next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///x.png")));
        // A result code of 404 is neither RESULT_OK nor RESULT_CANCELED, and that is the case that
        // shows the error toast.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 404, new Intent());
        assertTrue(ShadowToast.showedToast("出错惹"));
    }

    @Test
    public void undecodableCropsGiveThePlaceholderAndNoBlur() throws Exception {
        MainActivity a = start();
        File junk = new File(a.getCacheDir(), "junk.png");
        // Three bytes that no image decoder reads, used both as the picked file and as the crop
        // output.
        java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
        tap(a, R.id.iv_choose_main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", junk.getPath()));
        // The main image falls back to a placeholder whose alpha at (167, 100) is 0x66.
        assertEquals(0x66, Color.alpha(bitmap(a, R.id.iv_main).getPixel(167, 100)));
        tap(a, R.id.iv_choose_blur);
        a.findViewById(R.id.iv_add_blur).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        crop = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", junk.getPath()));
        // Real time for the blur thread to give up on the undecodable file, then the looper runs
        // what it posted.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        PopupWindow waiting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // No popup, or one already dismissed, means the waiting indicator did not stay up.
        assertTrue(waiting == null || !waiting.isShowing());
    }

    @Test
    public void pickedBackgroundIsBlurredShownAndCached() {
        MainActivity a = start();
        pickBackground(a);
        Bitmap blur = bitmap(a, R.id.blur_image);
        // Blurring mixes the two halves at the centre, so the centre pixel matches neither LEFT
        // nor RIGHT.
        int seam = blur.getPixel(blur.getWidth() / 2, blur.getHeight() / 2);
        assertTrue(seam != LEFT && seam != RIGHT);
        // The blur cached on disk is pixel-for-pixel the one on screen.
        assertTrue(BitmapFactory.decodeFile(StoragePaths.getBlurPath()).sameAs(blur));
    }

    @Test
    public void mosaicPixelatesTheBackgroundInBlocks() {
        prefs().edit().putBoolean("isMosaic", true).commit();
        MainActivity a = start();
        pickBackground(a);
        // 缩小9倍成80宽，23像素一块，第二块(23..45)取中心x=34的颜色
        Bitmap blocks = bitmap(a, R.id.blur_image);
        // Pixel 45 is still inside the second block, so it is LEFT; pixel 46 starts the third
        // block, whose centre lies in the right half and gives RIGHT.
        assertEquals(LEFT, blocks.getPixel(45, 80));
        assertEquals(RIGHT, blocks.getPixel(46, 80));
    }

    @Test
    public void nextStartRestoresSettingsMainImageAndBlur() {
        MainActivity a = start();
        pickMain(a);
        pickBackground(a);
        a.findViewById(R.id.tv_round_plus).performClick();
        // The first screen is taken all the way through destroy before the second starts, so the
        // second has only what was stored to restore from.
        screen.pause().stop().destroy();
        MainActivity b = start();
        assertEquals(MAIN, bitmap(b, R.id.iv_main).getPixel(335, 200));
        assertNotNull(bitmap(b, R.id.blur_image));
        // Clicking the round button shows the current round size, which was raised to 43 before
        // the restart.
        b.findViewById(R.id.iv_round).performClick();
        assertEquals("43", ((TextView) b.findViewById(R.id.tv_round_show)).getText().toString());
    }

    @Test
    public void changedResolutionDropsTheCachedMainImage() {
        // A cached main image already on disk before start.
        File cached = png(StoragePaths.getHandleBackPath(), 670, 400, MAIN, MAIN);
        // The extra oldPicHD is set to 2; with it the screen neither shows the cached image nor
        // keeps its file.
        MainActivity a = start(new Intent().putExtra("oldPicHD", 2));
        assertNotEquals(MAIN, bitmap(a, R.id.iv_main).getPixel(167, 100));
        assertFalse(cached.exists());
    }

    // ---- 共用操作 ----

    static ActivityController<MainActivity> screen;

    static MainActivity start() {
        // The same intent a launcher sends.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** 存储卡已挂载、存储权限已给，再启动主界面 */
    static MainActivity start(Intent intent) {
        // Storage state and permissions are set before setup, so the screen sees them from
        // creation on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        // setup takes the activity through create, start and resume to visible; the controller is
        // kept in screen so a test can destroy this instance later.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs anything the screen posted while starting, so tests begin from a settled state.
        shadowOf(getMainLooper()).idle();
        return screen.get();
    }

    static SharedPreferences prefs() {
        // The same "info" preferences file the screens use, so tests can preset flags and read
        // back stored values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    static Bitmap bitmap(Activity a, int id) {
        // Throws ClassCastException if the view does not hold a BitmapDrawable, for example a
        // colour.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /** 按下再抬起，和手指点按一样经过触摸监听器 */
    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        // Both events share t as their down time, and the up comes 50 ms after the down at the
        // same point (1, 1) inside the view, so the view sees a single tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the click work the up event posted before the caller checks results.
        shadowOf(getMainLooper()).idle();
    }

    static View latestPopup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if the latest popup has already been dismissed; throws if no popup was ever shown.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /** 后台线程做完之前，主线程照常处理它发来的消息 */
    static void waitFor(BooleanSupplier done) {
        // The deadline is 30 s of real time, since background threads run on the wall clock and
        // not the looper clock.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // The looper runs before every check so messages from the background thread are
            // handled and can change what done sees.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            // The 20 ms sleep gives the background thread time to run; an interrupt fails the
            // test.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** 左半一色、右半一色的PNG */
    static File png(String path, int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // The right half starts at w / 2 in integer division: for w = 40 the rectangle covers
        // 20..40, and with left equal to right the picture is one colour.
        new Canvas(b).drawRect(w / 2, 0, w, h, paint);
        File f = new File(path);
        // Parent folders are created because the storage paths may not exist yet in a fresh test
        // environment.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) { throw new AssertionError(e); }
        return f;
    }

    /** 第一次选图先有权限提示（点忽略），相册返回一张图，裁剪界面再返回它写下的裁剪图 */
    static Intent answerPickerAndCrop(Activity a, String cropPath, int w, int h, int left, int right) {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice only shows on the first pick, so it is dismissed only when it is up.
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked picture's content does not matter much: only the crop file written below is
        // shown.
        File picked = png(a.getCacheDir() + "/picked.png", 40, 30, left, right);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Writes the crop output just where the crop screen would, then returns its path the way
        // the crop screen does.
        png(cropPath, w, h, left, right);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", cropPath));
        // Runs the posted work that loads the crop.
        shadowOf(getMainLooper()).idle();
        return crop;
    }

    /** 主图裁剪成输出比例的670x400（显示335x200） */
    static Intent pickMain(Activity a) {
        tap(a, R.id.iv_choose_main);
        // An all-MAIN 670x400 crop, twice the 335x200 size shown.
        return answerPickerAndCrop(a, StoragePaths.getHandleBackPath(), 670, 400, MAIN, MAIN);
    }

    /** 背景裁剪成输出大小720x1280，等虚化完成并写好缓存 */
    static void pickBackground(Activity a) {
        tap(a, R.id.iv_choose_blur);
        // The background chooser first shows an add button, which opens the picker.
        a.findViewById(R.id.iv_add_blur).performClick();
        answerPickerAndCrop(a, StoragePaths.getBlurTempPath(), 720, 1280, LEFT, RIGHT);
        // Done only when the view shows a bitmap and the cache file is readable and equal to it,
        // so a cache file that is only partly written does not count.
        waitFor(() -> {
            Bitmap cache = BitmapFactory.decodeFile(StoragePaths.getBlurPath());
            return ((ImageView) a.findViewById(R.id.blur_image)).getDrawable() != null
                    && cache != null && cache.sameAs(bitmap(a, R.id.blur_image));
        });
    }
}
