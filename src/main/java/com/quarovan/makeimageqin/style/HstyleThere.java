/*
 * Lets the user pick and crop a picture, then composes a wallpaper from it: a blurred or pixelated
 * copy fills the background, and the sharp picture covers the top mainHeight rows, faded through a
 * shade mask over the bottom shadeHeight of them. initViews loads settings from the "info"
 * preferences, derives the screen and output sizes and wires every control. A picked image passes
 * through onActivityResult, which sets sourceBitmap and draws the first preview. Sliders and
 * plus/minus buttons change mainHeight, shadeHeight and blurRadius and redraw through
 * refreshPreview or applyBlur. Save, share and wallpaper run buildFinalBitmap at output size on
 * worker threads and report to the UI-thread handler by message codes, while isSaved decides
 * whether leaving asks for confirmation.
 */
package com.quarovan.makeimageqin.style;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.BitmapHelper;
import com.quarovan.makeimageqin.util.MediaScanHelper;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;
import com.quarovan.makeimageqin.crop.CropBuilder2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Keeps all editor state in fields that are shared by the UI thread and by the worker threads
 * started for save, share and wallpaper.
 */
public class HstyleThere extends Activity {
    private ImageView blurredImageView;
    private ImageView mainImageView;
    private ImageView chooseImageButton;
    private LinearLayout controlLayout;
    private LinearLayout mainHeightLayout;
    private LinearLayout shadeHeightLayout;
    private LinearLayout imageLayout;
    private LinearLayout paramLayout;

    private TextView imageTabText;
    private TextView paramTabText;

    private ImageView mainHeightIcon;
    private ImageView shadeHeightIcon;

    private TextView mainHeightTabText;
    private TextView shadeHeightTabText;

    private TextView shadeHeightValue;
    private TextView shadeHeightMinus;
    private TextView shadeHeightPlus;
    private TextView mainHeightValue;
    private TextView mainHeightMinus;
    private TextView mainHeightPlus;

    private TextView virtualBar;

    /**
     * Full display height: the reported height plus getVirtualBarHeight(), so it includes the
     * navigation bar when the reflective measure works. Together with screenWidth it is the
     * coordinate space for mainHeight, shadeHeight and the preview.
     */
    private int screenHeight;
    private int screenWidth;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Pixel size of the saved, shared or wallpaper image, chosen in initViews from the
     * double-wall, 4K and picQuality settings.
     */
    private int outputHeight;
    private int outputWidth;
    /**
     * Read from "picHD". It picks the output width in initViews and is added to the blur
     * down-scale ratio in applyBlur, so a higher value shrinks the image more before blurring.
     */
    private int picQuality;
    /**
     * Screen-pixel heights: the sharp image covers the top mainHeight rows, and the last
     * shadeHeight of those rows are faded. The controls keep them within 2..screenHeight and
     * 1..mainHeight.
     */
    private int mainHeight;
    private int shadeHeight;
    private Boolean isFirstPermission;
    private Boolean isDoubleWall;
    private Boolean isMosaic;
    private Boolean isHighQuality;
    private Boolean isVirtualNav;
    private Boolean areBarsVisible;
    /**
     * sourceBitmap is the cropped picture and stays null until one is chosen; the preview and blur
     * handlers check it first.
     */
    private Bitmap sourceBitmap;
    private Bitmap shadeBitmap;
    private Bitmap previewBitmap;
    private Bitmap finalBitmap;
    private String savedPath;
    /**
     * Cleared by applyBlur and buildPreview, set by initViews and buildFinalBitmap. When it is
     * false, leaving the screen shows the confirm popup instead of finishing.
     */
    private Boolean isSaved;

    private float blurRadius;
    private Bitmap blurredBitmap;
    private TextView blurTabText;
    private LinearLayout blurLayout;
    private TextView blurValue;
    private TextView blurMinus;
    private TextView blurPlus;

    private SeekBar shadeHeightSeekBar;
    private SeekBar mainHeightSeekBar;
    private SeekBar blurSeekBar;

    private ImageView backButton;
    private ImageView wallpaperButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private ImageView blurIcon;

    /**
     * Canvas target of the last buildPreview or buildFinalBitmap. Save, share and wallpaper treat
     * it being non-null as proof that an image was chosen.
     */
    private Bitmap renderBitmap;
    private Bitmap wallpaperBitmap;

    /**
     * Time of the last click that clickListener accepted, used to drop clicks that come within 317
     * ms of it.
     */
    private long lastClickTime = 0;

    private Activity activity;

    private PopupWindow waitingPopup;

    private WindowManager windowManager;

    private PopupWindow backDialogPopup;
    private Button backSureButton;
    private Button backCancelButton;

    private Boolean is4K;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before super.onCreate and setContentView, so the first layout
        // already uses the translucent bars.
        setTranslucentBars();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_style_3);
        activity = this;
        // initViews needs the inflated layout for its findViewById calls, so it runs after
        // setContentView.
        initViews();
    }

    /**
     * Shrinks the original by downScaleRatio, then blurs or pixelates the small copy into
     * blurredBitmap; the ImageView or buildFinalBitmap scales it back up later. The ratio is
     * blurRadius + picQuality below radius 8, else 8 + picQuality. Radius 25 with picQuality 1
     * gives 9, so a 1080x2340 source becomes 120x260; radius 3 with picQuality 2 gives 5.
     * Bitmap.createBitmap needs both sizes to be at least 1, so each side of the source must be at
     * least the ratio in pixels.
     */
    private void applyBlur(Bitmap original) {
        if (blurRadius != 0) {
            float downScaleRatio = 1;
            if (blurRadius < 8) {
                downScaleRatio = blurRadius + picQuality;
            } else {
                downScaleRatio = 8 + picQuality;
            }
            // The cast truncates, so for example 1000 / 9 gives 111.
            int shrunkWidth = (int) (original.getWidth() / downScaleRatio);
            int shrunkHeight = (int) (original.getHeight() / downScaleRatio);
            Bitmap.Config config = null;
            if (isHighQuality) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = Bitmap.Config.RGB_565;
            }
            // creating modifiable (mutable) bitmap
            Bitmap shrunkBitmap = Bitmap.createBitmap(shrunkWidth, shrunkHeight, config);
            Canvas canvas = new Canvas(shrunkBitmap);
            // Scaling the canvas by the inverse factor makes the full original, drawn at 0,0, fill
            // the smaller shrunkBitmap.
            canvas.scale(1 / downScaleRatio, 1 / downScaleRatio);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(original, 0, 0, paint);
            // Pixelation is passed the integer radius plus one, while the blur is passed the
            // integer radius itself.
            if (isMosaic) {
                blurredBitmap = BitmapHelper.pixelate(shrunkBitmap, (int) blurRadius+1, config);
            } else {
                blurredBitmap = BitmapHelper.blurBitmap(shrunkBitmap, (int) blurRadius, true);
            }
        } else {
            // Radius 0 skips the work, and blurredBitmap becomes the source object itself.
            blurredBitmap = original;
        }
        // Any new blur marks the result as unsaved.
        isSaved = false;

    }

    /**
     * Asks MediaScanHelper to index the saved file, passing the MIME type the platform maps to the
     * png extension.
     */
    private void scanFile(String path) {
        new MediaScanHelper(HstyleThere.this).scanFiles(new String[]{path},
                new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")});
    }

    /**
     * Opens this app's system details page with startActivityForResult and returns false if
     * building or starting the intent throws. onActivityResult has no case for the request code
     * passed from the picker dialog, so the result of that page is ignored.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                    "package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Reads the saved settings, derives the screen and output sizes, binds every view to the
     * shared listeners and loads the shade mask. The seek-bar setup uses screenHeight, mainHeight
     * and shadeHeight, so it comes after they are read.
     */
    @SuppressLint("WrongConstant")
    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getVirtualBarHeight returns the real height minus the reported height, so the sum is the
        // real display height, or just the reported height if reflection failed.
        screenHeight = windowManager.getDefaultDisplay().getHeight() + getVirtualBarHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        prefs = getSharedPreferences("info", MODE_APPEND);
        picQuality = prefs.getInt("picHD", 1);
        blurRadius = prefs.getFloat("radiusSize", 25);
        isFirstPermission = prefs.getBoolean("isFirstPem", true);
        isDoubleWall = prefs.getBoolean("isDoubleWall", false);
        isMosaic = prefs.getBoolean("isMosaic", false);
        is4K = prefs.getBoolean("is4K", false);
        // is4K is kept only for a total memory of at least 2.5 and below 28, in the units
        // SystemUtils.getTotalMemory returns; otherwise it is forced off.
        double totalMemory = SystemUtils.getTotalMemory();
        if (totalMemory < 28 & 2.5 <= totalMemory) {
        } else {
            is4K = false;
        }
        // Each mode fixes the output width, and the height keeps the screen aspect ratio,
        // truncated. On a 1080x2340 screen, 4K gives 2160x4680, picQuality 1 gives 720x1560, 2
        // gives 1080x2340 and 3 gives 1440x3120, while double-wall keeps 1080x2340.
        if (isDoubleWall) {
            outputWidth = screenWidth;
            outputHeight = screenHeight;
        } else {
            if (is4K) {
                outputWidth = 2160;
                outputHeight = (screenHeight * 720 * 3) / screenWidth;
            } else {
                switch (picQuality) {
                    case 1:
                        outputWidth = 720;
                        outputHeight = (screenHeight * 720) / screenWidth;
                        break;
                    case 2:
                        outputWidth = 1080;
                        outputHeight = (screenHeight * 720 * 3) / screenWidth / 2;
                        break;
                    case 3:
                        outputWidth = 1440;
                        outputHeight = (screenHeight * 720 * 2) / screenWidth;
                        break;
                    // Value 4 shows a long toast and falls back to the 720 width.
                    case 4:
                        Toast.makeText(activity, "软件更新，需重新选择下图片尺寸", Toast.LENGTH_LONG).show();
                        outputWidth = 720;
                        outputHeight = (screenHeight * 720) / screenWidth;
                        break;
                }
            }
        }
        // Defaults are three quarters and two fifths of the screen height, which is 1755 and 936
        // on a 2340-pixel screen.
        mainHeight=prefs.getInt("mainHight", screenHeight * 3 / 4);
        shadeHeight=prefs.getInt("gHight", screenHeight * 2 / 5);
        isHighQuality = prefs.getBoolean("isHighQuality", true);
        isVirtualNav = prefs.getBoolean("isVir", false);
        areBarsVisible = true;
        virtualBar = (TextView) findViewById(R.id.v_h_vir);
        // With isVirtualNav the spacer is screenHeight / 13 high, which is 180 on a 2340-pixel
        // screen. Otherwise it uses the measured bar height, which may be 0.
        if (isVirtualNav) {
            virtualBar.setHeight(screenHeight / 13);
        } else {
            virtualBar.setHeight(getVirtualBarHeight());
        }

        blurredImageView = (ImageView) findViewById(R.id.iv_g_back);
        mainImageView = (ImageView) findViewById(R.id.iv_g_main);
        chooseImageButton = (ImageView) findViewById(R.id.iv_h_choose_main);
        controlLayout = (LinearLayout) findViewById(R.id.ll_g_control);
        mainHeightLayout = (LinearLayout) findViewById(R.id.ll_main_hight);
        shadeHeightLayout = (LinearLayout) findViewById(R.id.ll_g_hight);
        blurLayout = (LinearLayout) findViewById(R.id.ll_blur);

        imageTabText = (TextView) findViewById(R.id.tv_image);
        paramTabText = (TextView) findViewById(R.id.tv_param);
        imageLayout = (LinearLayout) findViewById(R.id.ll_image);
        paramLayout = (LinearLayout) findViewById(R.id.ll_param);

        mainHeightIcon = (ImageView) findViewById(R.id.iv_main_hight);
        shadeHeightIcon = (ImageView) findViewById(R.id.iv_g_hight);
        mainHeightTabText = (TextView) findViewById(R.id.tp3);
        shadeHeightTabText = (TextView) findViewById(R.id.tp4);
        blurTabText = (TextView) findViewById(R.id.tp5);

        shadeHeightValue = (TextView) findViewById(R.id.tv_g_hight_show);
        shadeHeightMinus = (TextView) findViewById(R.id.tv_g_hight_less);
        shadeHeightPlus = (TextView) findViewById(R.id.tv_g_hight_plus);
        mainHeightValue = (TextView) findViewById(R.id.tv_main_hight_show);
        mainHeightMinus = (TextView) findViewById(R.id.tv_main_hight_less);
        mainHeightPlus = (TextView) findViewById(R.id.tv_main_hight_plus);
        blurValue = (TextView) findViewById(R.id.tv_blur_show);
        blurMinus = (TextView) findViewById(R.id.tv_blur_less);
        blurPlus = (TextView) findViewById(R.id.tv_blur_plus);
        // The value labels show the loaded numbers before any slider or button changes them.
        shadeHeightValue.setText(shadeHeight + "");
        mainHeightValue.setText(mainHeight + "");
        blurValue.setText((int) blurRadius + "");

        shadeHeightSeekBar = (SeekBar) findViewById(R.id.sb_g_hight);
        mainHeightSeekBar = (SeekBar) findViewById(R.id.sb_main_hight);
        blurSeekBar = (SeekBar) findViewById(R.id.sb_blur);

        backButton = (ImageView) findViewById(R.id.btn_left);
        wallpaperButton = (ImageView) findViewById(R.id.btn_h_wallpaper);
        shareButton = (ImageView) findViewById(R.id.btn_h_share);
        saveButton = (ImageView) findViewById(R.id.btn_h_save);
        blurIcon = (ImageView) findViewById(R.id.iv_blur);

        initMainHeightSeekBar();
        initShadeHeightSeekBar();
        initBlurSeekBar();

        // All clickable views share one listener, which dispatches by view id and applies the
        // double-click guard.
        blurredImageView.setOnClickListener(clickListener);
        mainImageView.setOnClickListener(clickListener);
        chooseImageButton.setOnClickListener(clickListener);
        imageTabText.setOnClickListener(clickListener);
        paramTabText.setOnClickListener(clickListener);
        mainHeightIcon.setOnClickListener(clickListener);
        shadeHeightMinus.setOnClickListener(clickListener);
        shadeHeightPlus.setOnClickListener(clickListener);
        mainHeightMinus.setOnClickListener(clickListener);
        mainHeightPlus.setOnClickListener(clickListener);
        shadeHeightIcon.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        wallpaperButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        blurIcon.setOnClickListener(clickListener);
        blurMinus.setOnClickListener(clickListener);
        blurPlus.setOnClickListener(clickListener);

        mainHeightTabText.setOnClickListener(clickListener);
        shadeHeightTabText.setOnClickListener(clickListener);
        blurTabText.setOnClickListener(clickListener);

        // The shade mask is read as a class-path resource rather than through Resources. An
        // IOException from the stream is only logged.
        try (InputStream shadeStream = this.getClass().getResourceAsStream("/res/drawable/h_shade.png")) {
            shadeBitmap = BitmapFactory.decodeStream(shadeStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The mask is flipped once here, and buildPreview and buildFinalBitmap then scale this
        // flipped copy.
        shadeBitmap = BitmapHelper.flipBitmap(shadeBitmap, 1);
        // Nothing has been edited yet, so leaving right away finishes without the confirm popup.
        isSaved = true;
    }


    @SuppressLint("ServiceCast")
    private boolean setWallpaper() {
        buildFinalBitmap();
        wallpaperBitmap = isDoubleWall ? finalBitmap : BitmapHelper.scaleBitmap(finalBitmap, screenWidth, screenHeight);
        WallpaperManager wallpaperManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
        try {
            // A failure is logged and returns false, so the caller sends message 5 instead of 4.
            wallpaperManager.setBitmap(wallpaperBitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the media store to rescan external storage by broadcasting ACTION_MEDIA_MOUNTED;
     * handler message 3 uses this below API 19 and scanFile from API 19 on.
     */
    private void broadcastMediaMounted() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);
    }

    /**
     * Switches between showing the control panel with normal window flags and hiding it with the
     * full-screen and no-limits flags; areBarsVisible records which state is active. Restoring
     * also clears FLAG_LAYOUT_NO_LIMITS, including the one setTranslucentBars added.
     */
    private void toggleFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (areBarsVisible) {
            areBarsVisible = false;
            controlLayout.setVisibility(View.GONE);
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            areBarsVisible = true;
            controlLayout.setVisibility(View.VISIBLE);
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Persists the three editor values and the first-permission flag with a synchronous commit,
     * but only while external storage is mounted. The other keys read in initViews are left
     * unchanged.
     */
    public void saveSettings() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            prefsEditor = prefs.edit();
            prefsEditor.putInt("mainHight", mainHeight);
            prefsEditor.putInt("gHight", shadeHeight);
            prefsEditor.putFloat("radiusSize", blurRadius);
            prefsEditor.putBoolean("isFirstPem", isFirstPermission);
            prefsEditor.commit();
        }
    }

    //虚拟键高度
    public int getVirtualBarHeight() {
        // Calls Display.getRealMetrics by reflection and subtracts the reported display height, so
        // a real 2340 minus 2208 gives 132. Any reflection failure is logged and 0 is returned.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int virtualBarHeight = 0;
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            virtualBarHeight = dm.heightPixels - manager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return virtualBarHeight;
    }


    /**
     * Progress is mainHeight - 2, so the bar spans mainHeight 2..screenHeight, and progress 0
     * means 2 rows.
     */
    public void initMainHeightSeekBar() {
        mainHeightSeekBar.setMax(screenHeight - 2);
        mainHeightSeekBar.setProgress(mainHeight - 2);
        mainHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. The setProgress calls from the plus and minus
                // buttons report fromUser false and are skipped, so the preview is not rebuilt
                // twice.
                if (fromUser) {
                    mainHeight = progress + 2;
                    // The shadeHeight bar range follows mainHeight so shadeHeight cannot exceed it. A
                    // shadeHeight above the new mainHeight comes down to it, as the bar does.
                    shadeHeightSeekBar.setMax(mainHeight - 1);
                    shadeHeight = Math.min(shadeHeight, mainHeight);
                    shadeHeightValue.setText(shadeHeight + "");
                    mainHeightValue.setText(mainHeight + "");
                    // refreshPreview does nothing until a source image exists, so moving the
                    // slider before that only changes the numbers.
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Blur radius 0..50 maps one to one onto the progress.
     */
    public void initBlurSeekBar() {
        blurSeekBar.setMax(50);
        blurSeekBar.setProgress((int) blurRadius);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without a source image the drag moves the bar, but blurRadius and its label keep
                // their values.
                if (fromUser && sourceBitmap != null) {
                    blurRadius = progress;
                    blurValue.setText(((int) blurRadius) + "");
                    applyBlur(sourceBitmap);
                    // Only the background view changes. The sharp preview does not depend on the
                    // radius, so buildPreview is not run.
                    blurredImageView.setImageBitmap(blurredBitmap);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void initShadeHeightSeekBar() {
        // The progress is offset by 1, so shadeHeight stays in 1..mainHeight.
        shadeHeightSeekBar.setMax(mainHeight - 1);
        shadeHeightSeekBar.setProgress(shadeHeight - 1);
        shadeHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 gives shadeHeight 1, and the top of the range, mainHeight - 1,
                    // gives mainHeight.
                    shadeHeight = progress + 1;
                    shadeHeightValue.setText(shadeHeight + "");
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Runs on a worker thread: it builds the output image, writes it to the share path and opens a
     * chooser with an ACTION_SEND intent that carries a file Uri. FLAG_ACTIVITY_NEW_TASK is set on
     * the send intent, and the chooser is started from this activity.
     */
    public void shareImage() {
        buildFinalBitmap();
        String savedSharePath = StoragePaths.getSharePath();
        SystemUtils.saveBitmap(finalBitmap, savedSharePath);
        Uri bmpUri = Uri.fromFile(new File(savedSharePath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share successful");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }


    /**
     * Runs on a worker thread. savedPath has to be set before message 3 is sent, because that
     * handler case scans it.
     */
    public void saveImage() {
        buildFinalBitmap();
        savedPath = StoragePaths.getImagePath();
        SystemUtils.saveBitmap(finalBitmap, savedPath);
    }

    /**
     * Renders the composition at output size: a mainHeight-high sharp layer masked by the scaled
     * shade, laid over the blurred image scaled to outputWidth x outputHeight. In double-wall mode
     * the result is drawn at 0,0 on a bitmap twice as wide, and overlayRight then adds the blurred
     * image. It repeats the steps of buildPreview in output pixels and replaces renderBitmap,
     * previewBitmap and blurredBitmap.
     */
    public void buildFinalBitmap() {
        Bitmap.Config config=null;
        if (isHighQuality) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.ARGB_4444;
        }
        // The product is computed in int before widening, so the scaled heights are truncated. For
        // example, mainHeight 1755, outputHeight 1560 and screenHeight 2340 give 1170. Here
        // mainHeight and shadeHeight are in screen pixels and are mapped onto the output height. Each
        // keeps at least one output row, as a bitmap cannot be 0 high.
        double outputMainHeight = Math.max(1, mainHeight * outputHeight / screenHeight);
        double outputShadeHeight = Math.max(1, shadeHeight * outputHeight / screenHeight);
        // The shade is scaled to the full output width and to the output shade height.
        Bitmap scaledShade = BitmapHelper.scaleBitmapPrecise(shadeBitmap, outputWidth, outputShadeHeight);
        renderBitmap = Bitmap.createBitmap(outputWidth, (int) outputMainHeight, config);
        // overlayBottom combines the empty render bitmap with the scaled shade. Its result is
        // drawn onto renderBitmap next, so scaledShade can be recycled at once.
        Bitmap shadeOverlay = BitmapHelper.overlayBottom(getApplicationContext(), renderBitmap, scaledShade, 0, 0, false, isHighQuality);
        scaledShade.recycle();
        //设置剪切区域
        Canvas canvas = new Canvas(renderBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The combined shade is drawn first, with no paint, so that its alpha is in place for the
        // SRC_IN pass.
        canvas.drawBitmap(shadeOverlay, 0, 0, null);
        shadeOverlay.recycle();
        // With SRC_IN the source image appears only where the shade already has alpha, so it fades
        // out through the bottom shadeHeight band.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is scaled to the output size, as buildPreview scales it to the screen, and
        // then sampled at output pixel coordinates.
        Bitmap scaledSource = BitmapHelper.scaleBitmap(sourceBitmap, outputWidth, outputHeight);
        // The masked pass covers all mainHeight rows, using the same rectangle as source and
        // destination, so pixels are copied 1:1 with no scaling.
        canvas.drawBitmap(scaledSource, new Rect(0, 0, outputWidth, (int) outputMainHeight), new Rect(0, 0, outputWidth, (int) outputMainHeight), paint);
        // This unmasked pass then paints the rows above the shade band at full opacity. For
        // example, 1170 main rows with a 624-row shade leave rows 0..545 fully sharp.
        canvas.drawBitmap(scaledSource, new Rect(0, 0, outputWidth, (int) outputMainHeight - (int) outputShadeHeight), new Rect(0, 0, outputWidth, (int) outputMainHeight - (int) outputShadeHeight), null);
        previewBitmap = renderBitmap;
        // blurredBitmap is replaced by its output-size copy, and the sharp layer is then put over
        // it at 0,0, so the rows below mainHeight show only the blurred image.
        blurredBitmap = BitmapHelper.scaleBitmap(blurredBitmap, outputWidth, outputHeight);
        finalBitmap = BitmapHelper.overlayAt(getApplicationContext(), blurredBitmap, previewBitmap, 0, 0, false, isHighQuality);
        if (isDoubleWall) {
            Bitmap bitmap = Bitmap.createBitmap(outputWidth * 2, outputHeight, config);
            finalBitmap = BitmapHelper.overlayAt(getApplicationContext(), bitmap, finalBitmap, 0, 0, false, isHighQuality);
            finalBitmap = BitmapHelper.overlayRight(getApplicationContext(), finalBitmap, blurredBitmap, 0, 0, false, isHighQuality);
        }
        // Building the output marks the work as saved, so back then leaves without the popup,
        // whether the build was for save, share or wallpaper.
        isSaved =true;
    }

    /**
     * Shows a full-screen, focusable popup and keeps it in waitingPopup so that handler messages
     * 3, 4 and 5 can dismiss it. A new popup is created on each call.
     */
    protected void showWaitingPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pic_waiting, null);
        waitingPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        waitingPopup.setContentView(contentView);
        View rootView = LayoutInflater.from(this).inflate(R.layout.h_style_3, null);
        waitingPopup.setBackgroundDrawable(null);
        waitingPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Wires the confirm and cancel buttons of the back popup to the shared clickListener. There
     * btn_back_sure saves the settings and finishes, and btn_back_cancel only closes the popup.
     */
    public void initPicDefaultPopup(View view) {
        backSureButton = (Button) view.findViewById(R.id.btn_back_sure);
        backCancelButton = (Button) view.findViewById(R.id.btn_back_cancel);
        backSureButton.setOnClickListener(clickListener);
        backCancelButton.setOnClickListener(clickListener);
    }



    /**
     * Puts all three parameter tabs back to their normal icons and white text; the click cases
     * call it before highlighting the chosen tab.
     */
    protected void resetTabs() {
        mainHeightIcon.setImageResource(R.drawable.main_hight);
        shadeHeightIcon.setImageResource(R.drawable.shade_hight);
        blurIcon.setImageResource(R.drawable.blur);
        mainHeightTabText.setTextColor(0xffffffff);
        shadeHeightTabText.setTextColor(0xffffffff);
        blurTabText.setTextColor(0xffffffff);
    }

    /**
     * Hides the three parameter panels, so only the chosen one is visible afterwards.
     */
    protected void hideParamLayouts() {
        shadeHeightLayout.setVisibility(View.GONE);
        mainHeightLayout.setVisibility(View.GONE);
        blurLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the sharp foreground at screen size: a screenWidth x mainHeight bitmap in which the
     * source, scaled to the full screen, shows through the shade mask in the bottom shadeHeight
     * rows and fully above them. The blurred background is shown by a separate ImageView, so
     * unlike buildFinalBitmap this method does not merge it in. The source must be non-null, which
     * refreshPreview checks first.
     */
    public void buildPreview() {
        Bitmap.Config config = null;
        if (isHighQuality) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.ARGB_4444;
        }
        // The shade band is shadeHeight screen pixels high, 936 by default on a 2340-pixel screen.
        Bitmap scaledShade = BitmapHelper.scaleBitmap(shadeBitmap, screenWidth, shadeHeight);
        renderBitmap = Bitmap.createBitmap(screenWidth, mainHeight, config);
        Bitmap shadeOverlay = BitmapHelper.overlayBottom(getApplicationContext(), renderBitmap, scaledShade, 0, 0, false, isHighQuality);
        scaledShade.recycle();
        //设置剪切区域
        Canvas canvas = new Canvas(renderBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(shadeOverlay, 0, 0, null);
        shadeOverlay.recycle();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // previewBitmap briefly holds the screen-size source. The sampled rectangles start at 0,0,
        // so the top mainHeight rows of the scaled source are used.
        previewBitmap = BitmapHelper.scaleBitmap(sourceBitmap, screenWidth, screenHeight);
        canvas.drawBitmap(previewBitmap, new Rect(0, 0, screenWidth, mainHeight), new Rect(0, 0, screenWidth, mainHeight), paint);
        canvas.drawBitmap(previewBitmap, new Rect(0, 0, screenWidth, mainHeight - shadeHeight), new Rect(0, 0, screenWidth, mainHeight - shadeHeight), null);
        previewBitmap = renderBitmap;
        // A rebuilt preview marks the work as unsaved.
        isSaved = false;
    }

    /**
     * From API 19 the window extends under translucent status and navigation bars; below that no
     * flags change.
     */
    public void setTranslucentBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Redraws both image views from the current values when a source image exists; otherwise it
     * returns without doing any work.
     */
    public void refreshPreview() {
        if (sourceBitmap != null) {
            buildPreview();
            mainImageView.setImageBitmap(previewBitmap);
            blurredImageView.setImageBitmap(blurredBitmap);
        }
    }

    /**
     * Shows the leave-confirmation popup. initPicDefaultPopup wires its buttons, and
     * backDialogPopup is kept so that either button can dismiss it.
     */
    protected void showBackDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_back_dialog, null);
        backDialogPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        backDialogPopup.setContentView(contentView);
        initPicDefaultPopup(contentView);
        View rootView = LayoutInflater.from(this).inflate(R.layout.h_style_3, null);
        backDialogPopup.setBackgroundDrawable(null);
        backDialogPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }


    /**
     * One listener for all buttons, tabs and images. A click that arrives 317 ms or less after the
     * last accepted one is dropped, so a fast double tap does not start two saves.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((System.currentTimeMillis() - lastClickTime) > 317) {
                lastClickTime = System.currentTimeMillis();
                switch (v.getId()) {
                    case R.id.iv_g_back:
                    case R.id.iv_g_main:
                        // Tapping either image toggles the full-screen view.
                        toggleFullScreen();
                        break;
                    // The image tab also closes whichever parameter panel was open.
                    case R.id.tv_image:
                        hideParamLayouts();
                        paramLayout.setVisibility(View.GONE);
                        imageLayout.setVisibility(View.VISIBLE);
                        paramTabText.setTextColor(0x88ffffff);
                        imageTabText.setTextColor(0xffe91e63);
                        break;
                    case R.id.tv_param:
                        imageLayout.setVisibility(View.GONE);
                        paramLayout.setVisibility(View.VISIBLE);
                        imageTabText.setTextColor(0x88ffffff);
                        paramTabText.setTextColor(0xffe91e63);
                        break;
                    case R.id.iv_main_hight:
                    case R.id.tp3:
                        resetTabs();
                        mainHeightIcon.setImageResource(R.drawable.main_hight_down);
                        mainHeightTabText.setTextColor(0xffe91e63);
                        hideParamLayouts();
                        mainHeightLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.iv_blur:
                    case R.id.tp5:
                        resetTabs();
                        blurIcon.setImageResource(R.drawable.blur_down);
                        blurTabText.setTextColor(0xffe91e63);
                        hideParamLayouts();
                        blurLayout.setVisibility(View.VISIBLE);
                        blurValue.setText(((int) blurRadius) + "");
                        break;
                    case R.id.iv_g_hight:
                    case R.id.tp4:
                        resetTabs();
                        shadeHeightIcon.setImageResource(R.drawable.main_hight_down);
                        shadeHeightTabText.setTextColor(0xffe91e63);
                        hideParamLayouts();
                        shadeHeightLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.tv_blur_plus:
                        // Plus works from 0 to 49, so the radius tops out at 50, the seek bar
                        // maximum. A setProgress call from code does not reach the fromUser branch
                        // of the listener, so the blur runs only once, here.
                        if (blurRadius < 50 && 0 <= blurRadius) {
                            blurRadius += 1;
                            blurValue.setText(((int) blurRadius) + "");
                            blurSeekBar.setProgress((int) blurRadius);
                            if (sourceBitmap != null) {
                                applyBlur(sourceBitmap);
                                blurredImageView.setImageBitmap(blurredBitmap);
                            }
                        }
                        break;
                    case R.id.tv_blur_less:
                        // Minus works down to 1, so the radius stops at 0, where applyBlur just
                        // reuses the source.
                        if (blurRadius <= 50 && 0 < blurRadius) {
                            blurRadius -= 1;
                            blurSeekBar.setProgress((int) blurRadius);
                            blurValue.setText(((int) blurRadius) + "");
                            if (sourceBitmap != null) {
                                applyBlur(sourceBitmap);
                                blurredImageView.setImageBitmap(blurredBitmap);
                            }
                        }
                        break;
                    // Back with unsaved edits asks first; otherwise the settings are saved and the
                    // activity finishes, as onKeyDown also does.
                    case R.id.btn_left:
                        if (!isSaved) {
                            showBackDialog();
                        } else {
                            saveSettings();
                            finish();
                        }
                        break;
                    case R.id.btn_back_sure:
                        backDialogPopup.dismiss();
                        saveSettings();
                        finish();
                        break;
                    case R.id.btn_back_cancel:
                        backDialogPopup.dismiss();
                        break;
                    case R.id.tv_main_hight_plus:
                        // mainHeight is in screen pixels and kept within 2..screenHeight, as on the
                        // seek bar. buildFinalBitmap maps it onto the output height.
                        if (mainHeight >= 2 && mainHeight < screenHeight) {
                            mainHeight++;
                            mainHeightValue.setText(mainHeight + "");
                            mainHeightSeekBar.setProgress(mainHeight - 2);
                            // The shadeHeight bar range follows mainHeight, as the seek bar listener
                            // does.
                            shadeHeightSeekBar.setMax(mainHeight - 1);
                            refreshPreview();
                        }
                        break;
                    case R.id.tv_main_hight_less:
                        // Minus stops at 2 and also pulls shadeHeight down to the new mainHeight,
                        // which keeps shadeHeight at or below mainHeight; plus needs no such
                        // clamp.
                        if (mainHeight > 2 && mainHeight <= screenHeight) {
                            mainHeight--;
                            mainHeightValue.setText(mainHeight + "");
                            mainHeightSeekBar.setProgress(mainHeight - 2);
                            shadeHeightSeekBar.setMax(mainHeight - 1);
                            shadeHeight = Math.min(shadeHeight, mainHeight);
                            shadeHeightValue.setText(shadeHeight + "");
                            refreshPreview();
                        }
                        break;
                    case R.id.tv_g_hight_plus:
                        // shadeHeight is kept within 1..mainHeight.
                        if (shadeHeight >= 1 && shadeHeight < mainHeight) {
                            shadeHeight++;
                            shadeHeightValue.setText(shadeHeight + "");
                            shadeHeightSeekBar.setProgress(shadeHeight - 1);
                            refreshPreview();
                        }
                        break;
                    case R.id.tv_g_hight_less:
                        // Minus stops at 1, which is progress 0 on the bar.
                        if (shadeHeight > 1 && shadeHeight <= mainHeight) {
                            shadeHeight--;
                            shadeHeightValue.setText(shadeHeight + "");
                            shadeHeightSeekBar.setProgress(shadeHeight - 1);
                            refreshPreview();
                        }
                        break;
                    case R.id.iv_h_choose_main:
                        // The first time, a non-cancelable dialog offers either the app settings
                        // page or the picker. Both choices clear isFirstPermission and store it,
                        // so later taps open the picker directly.
                        if (isFirstPermission) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle("权限申请");
                            alert.setMessage("打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片");
                            alert.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HstyleThere.this.openAppSettings(12345);
                                    isFirstPermission = false;
                                    saveSettings();
                                }
                            });
                            alert.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isFirstPermission = false;
                                    saveSettings();
                                    Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                                    startActivityForResult(getAlbum, 9162003);
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                        } else {
                            // Opens a gallery pick for any image type. The result returns to
                            // onActivityResult under 9162003, which starts the crop.
                            Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            startActivityForResult(getAlbum, 9162003);
                        }
                        break;
                    case R.id.btn_h_save:
                        // renderBitmap is non-null once a preview has been built, and that needs a
                        // chosen image.
                        if (renderBitmap != null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // The work runs off the UI thread. Message 2 shows the waiting
                                    // popup on the handler's thread, and 7 is a delayed hint that
                                    // 3 or 5 cancels if the work ends first.
                                    handler.sendEmptyMessage(2);
                                    handler.sendEmptyMessageDelayed(7, SystemUtils.getSlowHintDelay());
                                    saveImage();
                                    handler.sendEmptyMessage(3);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btn_h_share:
                        if (renderBitmap != null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(2);
                                    handler.sendEmptyMessageDelayed(7, SystemUtils.getSlowHintDelay());
                                    shareImage();
                                    // Share ends with message 5, which removes the pending hint
                                    // and closes the popup without a toast.
                                    handler.sendEmptyMessage(5);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btn_h_wallpaper:
                        if (renderBitmap != null) {
                            // No delayed hint is queued for wallpaper, so message 4 only dismisses
                            // the popup. A failed set sends 5, which closes it without the toast.
                            new Thread() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(2);
                                    handler.sendEmptyMessage(setWallpaper() ? 4 : 5);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    // 1/2: show waiting, 3: saved, 4: wallpaper set, 5: share done or wallpaper failed, 7: save taking long
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created along with the activity on the main thread, so these cases
            // run on the UI thread while the worker threads only post codes.
            switch (msg.what) {
                case 1:
                case 2:
                    showWaitingPopup();
                    break;
                case 3:
                    // Dismisses the popup, cancels a slow hint that has not fired yet, and then
                    // gets the new file at savedPath indexed.
                    waitingPopup.dismiss();
                    handler.removeMessages(7);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        broadcastMediaMounted();
                    } else {
                        scanFile(savedPath);
                    }
                    Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    waitingPopup.dismiss();
                    Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_LONG).show();
                    // In double-wall mode wallpaperBitmap is finalBitmap itself, so that bitmap is
                    // recycled too.
                    wallpaperBitmap.recycle();
                    break;
                case 5:
                    handler.removeMessages(7);
                    waitingPopup.dismiss();
                    break;
                case 7:
                    // Fires only if message 3 or 5 has not removed it before the delay ends.
                    Toast.makeText(activity, "如果长时间不能保存，试试设置里调低一档图片分辨率", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // cropped image is ready
                case 6709003:
                    // The cropped image is read from StoragePaths.getHandleBackHPath(), not from
                    // the destination Uri passed to the crop. A null path leaves the screen
                    // unchanged.
                    String handleBackPath = StoragePaths.getHandleBackHPath();
                    if (handleBackPath != null) {
                        sourceBitmap = BitmapHelper.decodeFile(handleBackPath, isHighQuality);
                        // The blur runs before the preview, so both views are filled from the new
                        // source, and buildPreview marks the work as unsaved.
                        applyBlur(sourceBitmap);
                        blurredImageView.setImageBitmap(blurredBitmap);
                        buildPreview();
                        mainImageView.setImageBitmap(previewBitmap);
                    }
                    break;

                // image picked from the gallery
                case 9162003:
                    // The crop writes to a file named cropped in the cache directory, limited to
                    // the screen size, and reports back under 6709003.
                    Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    CropBuilder2.of(data.getData(), destination).withMaxSize(screenWidth, screenHeight).startForResult(HstyleThere.this, 6709003);
                    break;
            }
        } else if (resultCode == 404) {
            Toast.makeText(this, CropBuilder2.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Consumes the back key with the same save-or-confirm logic as the back button; all other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!isSaved) {
                showBackDialog();
            } else {
                saveSettings();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
