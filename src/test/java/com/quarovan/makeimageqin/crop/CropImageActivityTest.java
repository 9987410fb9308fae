/*
 * Runs the crop screen on synthetic red-and-blue pictures and checks the crop frame, how it
 * resizes, moves and rotates, which file it writes and at what size for each caller's settings,
 * and cancel and error handling. Each test first commits the preferences that choose the mode,
 * then builds the intent with CropBuilder2 and starts the screen, waiting for its single
 * highlight. The frame is read in picture coordinates through the highlight, and done clicks the
 * button and polls until the save thread finishes the screen and returns the written path.
 */
package com.quarovan.makeimageqin.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.StoragePaths;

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
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    /**
     * Set fresh in setUp before every test.
     */
    private Application app;
    /**
     * Output URI in the cache dir, given to every CropBuilder2 intent.
     */
    private Uri cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted and permissions are granted before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        cache = Uri.fromFile(new File(app.getCacheDir(), "b"));
    }

    // A picture, its left half red and its right half blue, handed over as the picker does.
    static File picture(Context context, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Integer division: for w = 400 blue covers x 200..400, and for an odd w the red half is
        // the smaller one.
        new Canvas(b).drawRect(w / 2, 0, w, h, blue);
        File f = new File(context.getCacheDir(), "pick_" + w + "x" + h + ".png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private void prefs(boolean mainOrBlur, boolean mainAspect, boolean six) {
        // Tests call this before starting the screen; commit writes synchronously, so the values
        // are stored before the activity is built.
        app.getSharedPreferences("info", Context.MODE_PRIVATE).edit().putBoolean("mainOrBlur", mainOrBlur)
                .putBoolean("isMainAspect", mainAspect).putBoolean("isSix", six).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits (in real time, the clock stays) until the crop screen shows its one frame.
    static CropImageView waitForFrame(Activity activity, int id) throws Exception {
        CropImageView view = (CropImageView) activity.findViewById(id);
        // Polls up to 500 times with 10 ms sleeps (about 5 s of real time) until exactly one
        // highlight exists; the looper clock is not moved on.
        for (int i = 0; i < 500 && view.highlights.size() != 1; i++) {
            idle();
            Thread.sleep(10);
        }
        // One more idle after the loop, then the assertion fails if the frame never appeared.
        idle();
        assertEquals(1, view.highlights.size());
        return view;
    }

    private CropImageActivity start(Intent intent) throws Exception {
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitForFrame(activity, R.id.crop_image);
        return activity;
    }

    private static Rect frame(Activity activity) {
        // The crop rectangle of the only highlight, in the picture's own pixels, as the Rect
        // assertions show.
        return ((CropImageView) activity.findViewById(R.id.crop_image)).highlights.get(0).getCropRect(1);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events carry time t and there is a single move, so the view sees one jump from
        // the start point to the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // Done, then waits for the save thread to finish the screen; the path it returns.
    private String done(CropImageActivity activity) throws Exception {
        activity.findViewById(R.id.btn_done).performClick();
        // Polls up to about 5 s for the save thread to finish the screen, running the looper each
        // time.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // Asserting RESULT_OK first means a cancel or a failed save fails here, not as a null
        // path.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("path");
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_crop_width)).getText().toString();
    }

    // As the main screen starts it (main image at the shown main size's aspect).
    @Test
    public void mainCropShowsMovesResizesRotatesAndWritesTheMainCrop() throws Exception {
        prefs(true, true, false);
        // A 400x300 picture at aspect 600:400 = 1.5 gives a full-width frame of height 400 / 1.5 =
        // 266, centred at (300 - 266) / 2 = 17, which is Rect(0, 17, 400, 283).
        Intent intent = CropBuilder2.of(Uri.fromFile(picture(app, 400, 300)), cache).withAspect(600, 400).buildIntent(app);
        CropImageActivity activity = start(intent);
        CropImageView view = (CropImageView) activity.findViewById(R.id.crop_image);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_crop).getVisibility());
        assertEquals(new Rect(0, 17, 400, 283), frame(activity));
        // The size label updates after a delay, so looper time moves on 800 ms before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(label(activity), label(activity).contains("宽度：400 高度：266"));

        // The right edge dragged in: narrower, same ratio, still centred up and down.
        Rect r = view.highlights.get(0).computeLayout();
        // Grabbing the right edge and pulling it 60 px in resizes the frame; the aspect lock keeps
        // it at 1.5.
        drag(view, r.right, r.centerY(), r.right - 60, r.centerY());
        Rect resized = frame(activity);
        assertEquals(0, resized.left);
        assertTrue(resized.width() < 400);
        assertEquals(1.5, resized.width() / (double) resized.height(), 0.03);
        // A drag inside moves it, as far as the picture allows.
        r = view.highlights.get(0).computeLayout();
        // A drag 500 px to the right is more than the free space, so the frame stops with its
        // right edge at 400.
        drag(view, r.centerX(), r.centerY(), r.centerX() + 500, r.centerY());
        Rect moved = frame(activity);
        assertEquals(400, moved.right, 1.0);
        assertEquals(resized.width(), moved.width(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(label(activity), label(activity).contains("宽度：" + moved.width() + " "));

        // Rotated, the 300x400 picture gets a new full-width frame.
        activity.findViewById(R.id.btn_rotate).performClick();
        waitForFrame(activity, R.id.crop_image);
        // Rotation turns the picture into 300x400: a full-width frame at 1.5 is 300x200, centred
        // at (400 - 200) / 2 = 100.
        assertEquals(new Rect(0, 100, 300, 300), frame(activity));

        String path = done(activity);
        // A main crop is written to the main image's handle-back path.
        assertEquals(StoragePaths.getHandleBackPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(1.5, out.getWidth() / (double) out.getHeight(), 0.05);
    }

    // A camera photo stored on its side (EXIF turn 90): the crop is cut from the picture as shown,
    // red above blue.
    @Test
    public void exifTurnedPhotoIsCutAsShown() throws Exception {
        prefs(true, true, false);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Re-encoded as JPEG so the EXIF orientation tag can be written.
        BitmapFactory.decodeFile(picture(app, 400, 300).getPath()).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        CropImageActivity activity = start(CropBuilder2.of(Uri.fromFile(photo), cache).withAspect(1, 1).buildIntent(app));
        // Shown upright, the picture is 300x400, so a square frame is 300x300 centred at (400 -
        // 300) / 2 = 50.
        assertEquals(new Rect(0, 50, 300, 350), frame(activity));
        Bitmap cut = BitmapFactory.decodeFile(done(activity));
        // Top-middle must be strongly red and bottom-middle strongly blue; JPEG colours are not
        // exact, so only the channel is checked, against 200.
        assertTrue(Color.red(cut.getPixel(cut.getWidth() / 2, 10)) > 200);
        assertTrue(Color.blue(cut.getPixel(cut.getWidth() / 2, cut.getHeight() - 10)) > 200);
    }

    // The main screen's background crop: the screen's aspect, written at the output size.
    @Test
    public void backgroundCropIsWrittenAtTheOutputSize() throws Exception {
        prefs(false, true, false);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Intent intent = CropBuilder2.of(Uri.fromFile(picture(app, 400, 600)), cache)
                .withAspect(dm.widthPixels, dm.heightPixels).buildIntent(app);
        CropImageActivity activity = start(intent);
        // The screen height counts the navigation bar as well as the display height.
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight() + activity.getNavigationBarHeight();
        String path = done(activity);
        assertEquals(StoragePaths.getBlurTempPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(720, out.getWidth());
        // The height keeps the screen's aspect at width 720, in integer division: 720 *
        // screenHeight / widthPixels.
        assertEquals(720 * screenHeight / dm.widthPixels, out.getHeight());
    }

    // HstyleSix's watermark base is saved while the view shows it: the view can still draw it
    // when the save has finished the screen (the main looper, which frees it, is not run here).
    @Test
    public void watermarkCropIsStillDrawnAfterItsSave() throws Exception {
        // isSix on and isMainAspect off puts the screen in the watermark-base mode.
        prefs(true, false, true);
        CropImageActivity activity = start(CropBuilder2.of(Uri.fromFile(picture(app, 400, 300)), cache).withAspect(1, 1).buildIntent(app));
        CropImageView view = (CropImageView) activity.findViewById(R.id.crop_image);
        activity.findViewById(R.id.btn_done).performClick();
        // Waits in real time only and never runs the main looper, so whatever the looper would run
        // after the finish has not run yet.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // Left of the view's centre the red half of the picture is still drawn.
        assertEquals(Color.RED, shot.getPixel(view.getWidth() / 2 - 10, view.getHeight() / 2));
    }

    // HstyleSix's watermark base: the ratio bar shows, a tap on 1:1 makes the frame square.
    @Test
    public void watermarkCropTakesTheTappedRatio() throws Exception {
        prefs(true, false, true);
        Intent intent = CropBuilder2.of(Uri.fromFile(picture(app, 400, 300)), cache).withAspect(1, 1).buildIntent(app);
        CropImageActivity activity = start(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_crop).getVisibility());
        // In ratio-bar mode the frame starts as the whole picture.
        assertEquals(new Rect(0, 0, 400, 300), frame(activity));
        activity.findViewById(R.id.iv_crop_1).performClick();
        waitForFrame(activity, R.id.crop_image);
        // 1:1 on a 400x300 picture gives a 300 square centred at (400 - 300) / 2 = 50.
        assertEquals(new Rect(50, 0, 350, 300), frame(activity));

        String path = done(activity);
        assertEquals(StoragePaths.getWaterBackPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        // The watermark base keeps the frame's own pixel size, 300x300, with red on the left and
        // blue on the right.
        assertEquals(300, out.getWidth());
        assertEquals(300, out.getHeight());
        assertEquals(Color.RED, out.getPixel(10, 150));
        assertEquals(Color.BLUE, out.getPixel(290, 150));
    }

    // HstyleTwo's crop (withMaxSize): fixed frame at that aspect, no ratio bar, written
    // target_width wide where the style screens read it.
    @Test
    public void styleCropIsWrittenAtTheMaxSizeAspect() throws Exception {
        prefs(true, false, false);
        Intent intent = CropBuilder2.of(Uri.fromFile(picture(app, 400, 300)), cache).withMaxSize(320, 200).buildIntent(app);
        CropImageActivity activity = start(intent);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_crop).getVisibility());
        // withMaxSize(320, 200) fixes the aspect at 1.6: 400 / 1.6 = 250 high, centred at (300 -
        // 250) / 2 = 25.
        assertEquals(new Rect(0, 25, 400, 275), frame(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        String size = ((TextView) activity.findViewById(R.id.tv_crop_hight)).getText().toString();
        // The output size shown is 720 wide and 720 * 200 / 320 = 450 high.
        assertTrue(size, size.contains("宽度：720 高度：450"));
        String path = done(activity);
        assertEquals(StoragePaths.getHandleBackHPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(720, out.getWidth());
        assertEquals(450, out.getHeight());
    }

    @Test
    public void cancelGivesResultCanceled() throws Exception {
        prefs(true, true, false);
        // The frame has to be up before cancel, since start waits for it.
        CropImageActivity activity = start(CropBuilder2.of(Uri.fromFile(picture(app, 400, 300)), cache).withAspect(4, 3).buildIntent(app));
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    // The signature check is in force here: it warns (and 3.2 s later ends the app).
    @Test
    public void signatureCheckWarns() throws Exception {
        prefs(true, true, false);
        start(CropBuilder2.of(Uri.fromFile(picture(app, 40, 30)), cache).withAspect(4, 3).buildIntent(app));
        String warning = "您可能用了假软件，请从酷安网下载正版，程序即将退出";
        // Polls up to about 5 s for the warning toast, running the looper between checks.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(warning); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.showedToast(warning));
    }

    // A picture too flat for the screen's aspect leaves a frame 0 pixels wide: done only toasts.
    @Test
    public void tooSmallFrameToasts() throws Exception {
        prefs(false, true, false);
        // A 300x1 picture at aspect 320:470 gives a frame 1 px high and 1 * 320 / 470 wide, which
        // rounds down to 0 px.
        CropImageActivity activity = start(CropBuilder2.of(Uri.fromFile(picture(app, 300, 1)), cache).withAspect(320, 470).buildIntent(app));
        activity.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("裁剪框太小辣,返回重新裁剪"));
        // The screen stays open and no background crop file is written.
        assertFalse(activity.isFinishing());
        assertFalse(new File(StoragePaths.getBlurTempPath()).exists());
    }
}
