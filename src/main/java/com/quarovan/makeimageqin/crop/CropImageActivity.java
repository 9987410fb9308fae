/*
 * Lets the user place a crop frame over a decoded image, then cuts that region out, scales it to a
 * size derived from stored preferences and the screen, and writes it as a PNG whose path goes back
 * in the result intent. onCreate runs checkLicense, initViews (reads preferences, computes
 * target_width and target_height, wires the buttons), loadImage (decodes, bakes in the EXIF turn,
 * shrinks) and startCropping, which shows the image and posts a CropRectUpdater to lay a centered
 * frame. messageHandler polls that frame every 280 ms to show its size and its scaled size, and
 * shows toasts sent from the save runnable and checkLicense. Done leads to finishCrop, which
 * copies the framed region of sourceBitmap and passes it to saveWithProgress, where
 * saveCroppedImage picks a resize and output path from the mode flags.
 */
package com.quarovan.makeimageqin.crop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.BitmapHelper;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class CropImageActivity extends LifecycleActivity {

    /**
     * Image handed to cropView. It is rebuilt after each rotate and recycled in onDestroy; when it
     * is still null after loadImage, onCreate stops before cropping starts.
     */
    private RotatedBitmap cropData;
    private CropImageView cropView;
    /**
     * Pixels the crop rect is read from in finishCrop. It is replaced by rotated or shrunk copies,
     * and is saved whole when scaling the crop fails.
     */
    private Bitmap sourceBitmap;
    /**
     * Frame ratio used when placing a new frame; it comes from the extras, a ratio button, or the
     * image's own size in free mode.
     */
    private int aspectX;
    private int aspectY;
    /**
     * From the extras. When maxX is above 0 the output is target_width wide with height
     * target_width*maxY/maxX, and the ratio buttons are hidden.
     */
    private int maxX;
    private int maxY;
    /**
     * Set when finishCrop starts a save so a second Done tap does nothing; cleared again when the
     * crop is refused.
     */
    private boolean saving;
    private Uri inputUri;
    /**
     * EXIF turn of the input. loadImage rotates the pixels by it and then sets it to 0, so later
     * RotatedBitmaps are built unturned.
     */
    private int orientation;
    /**
     * Passed to CropHighlight.setup; false lets the frame be dragged to any shape.
     */
    private boolean fixedAspect;
    private int screenWidth;
    /**
     * Set to false in onCreate before message 1001 is first sent; true stops the 1001 polling
     * loop.
     */
    private Boolean destroyed;
    private Boolean highQuality;
    private LinearLayout cropLayout;
    private ImageView freeCropView;
    private ImageView cropOneToOneView;
    private ImageView cropThreeToTwoView;
    private ImageView cropFourToThreeView;
    private ImageView cropSixteenToNineView;
    private ImageView cropNineToSixteenView;
    private ImageView cropThreeToFourView;
    private ImageView rotateButton;
    /**
     * 0 is free crop and 1 to 6 are the ratio buttons; stored under "cropChooseSize" in onDestroy
     * and read back in initViews.
     */
    private int cropChoice;
    private SharedPreferences prefs;
    private WindowManager windowManager;
    private int screenHeight;
    private SharedPreferences.Editor ed;
    private Boolean isVirtual;
    private Boolean mainAspect;
    private Boolean mainOrBlur;
    private int mainImageShowWidth;
    private Boolean doubleWall;
    private TextView widthText;
    private TextView heightText;
    private int picHd;
    /**
     * Output size for the saved image, computed in initViews from the screen size and preferences.
     */
    private int target_width;
    private int target_height;
    private Boolean is4K;
    private TextView vir;
    private Activity activity;
    private Boolean six;
    /**
     * The single frame on cropView, set by CropRectUpdater.scheduleUpdate. It stays null until
     * then, so finishCrop and message 1001 depend on the first frame having been placed.
     */
    private CropHighlight cropOverlay;
    /**
     * Created with the activity on the main thread, so its posted runnables run on the UI thread;
     * it is also passed to CropUtils.showProgress.
     */
    private final Handler handler = new Handler();
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1001:
                    Rect rect = cropOverlay.getCropRect(1);
                    int width = rect.width();
                    int height = rect.height();
                    // Keeps width above 0 so the division in the scaled-size branch below cannot
                    // divide by zero.
                    if (width<1) width=1;
                    if (height<1) height=1;
                    widthText.setText("裁剪图片宽度："+width+" 高度："+height);
                    // Example: max_x 1080, max_y 1920 and target_width 720 show 720 by
                    // 720*1920/1080 = 1280, the same size saveCroppedImage resizes to.
                    if (maxX > 0) {
                        heightText.setText("  按比例调整后宽度："+target_width+" 高度："+target_width*maxY/maxX);
                    } else if (!six){
                        // Same arithmetic as the mainOrBlur branch of saveCroppedImage. Example: a
                        // 300x400 frame with mainImageShowWidth 600 becomes 600x800; with target
                        // 720x1280 on a 1080x1920 screen that gives 600*720/1080 = 400 and
                        // 800*1280/1920 = 533.
                        height=mainImageShowWidth*height/width;
                        width=mainImageShowWidth;
                        double resizeWidth = width*target_width/screenWidth;
                        double resizeHeight = height*target_height/screenHeight;
                        if (mainOrBlur){
                            heightText.setText("  按比例调整后宽度："+(int) resizeWidth +" 高度："+(int) resizeHeight);
                        } else {
                            heightText.setText("  按比例调整后宽度："+target_width+" 高度："+target_height);
                        }
                    } else {
                        // In six mode the frame is saved at its own size, so the raw frame size is
                        // shown again.
                        heightText.setText("  按比例调整后宽度："+width+" 高度："+height);
                    }
                    // Re-arms the poll every 280 ms; removing pending 1001 messages first keeps at
                    // most one queued.
                    if (!destroyed){
                        messageHandler.removeMessages(1001);
                        messageHandler.sendEmptyMessageDelayed(1001,280);
                    }
                    break;
                case 1002:
                    Toast.makeText(getApplicationContext(), "内存溢出，尝试其他图片质量或尺寸", Toast.LENGTH_LONG).show();
                    break;
                case 1003:
                    Toast.makeText(getApplicationContext(), "如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片", Toast.LENGTH_LONG).show();
                    break;
                // Sent by checkLicense's thread; the toast is shown here on the main thread and 17
                // is queued 3200 ms later.
                case 16:
                    Toast.makeText(activity, "您可能用了假软件，请从酷安网下载正版，程序即将退出", Toast.LENGTH_LONG).show();
                    messageHandler.sendEmptyMessageDelayed(17,3200);
                    break;
                case 17:
                    // Ends the activity and then the whole process.
                    finish();
                    System.exit(0);
                    break;
            }
        }
    };

    /**
     * Builds a fresh CropHighlight, centered and as large as the current aspect allows, over the
     * display size of cropData. aspectX and aspectY must be nonzero because both ratios divide by
     * them.
     */
    private class CropRectUpdater {

        private void updateCropRect(){
            if (cropData == null) return;
            CropHighlight overlay = new CropHighlight(cropView);

            int imageWidth = cropData.getDisplayWidth();
            int imageHeight = cropData.getDisplayHeight();
            Rect bounds = new Rect(0, 0, imageWidth, imageHeight);

            // Ratios are height/width times 10000 in integer math. Example: a 1000x2000 image
            // gives 20000 and 16:9 gives 9*10000/16 = 5625; the image is taller, so the frame is
            // 1000 wide, 9*1000/16 = 562 high, and offsetY is (2000-562)/2 = 719.
            double imageWHRatio = imageHeight*10000/imageWidth;
            double cropWhRatio = aspectY*10000/aspectX;
            RectF crop;
            if (imageWHRatio-cropWhRatio>0){
                int cropWidth = imageWidth;
                int cropHeight = aspectY*imageWidth/aspectX;
                int offsetX = 0;
                int offsetY = (imageHeight - cropHeight) / 2;
                crop = new RectF(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight);
            } else {
                int cropWidth = aspectX*imageHeight/aspectY;
                int cropHeight = imageHeight;
                int offsetX = (imageWidth - cropWidth) / 2;
                int offsetY = 0;
                crop = new RectF(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight);
            }
            // The unrotated matrix maps image coordinates to the view, so the frame lines up with
            // the shown picture.
            overlay.setup(cropView.getUnrotatedMatrix(), bounds, crop, fixedAspect);
            cropView.setHighlight(overlay);
        }

        /**
         * Posts the update to the main handler so it runs on the UI thread after earlier posted
         * work such as fit. Callers clear highlights first, so the new frame is normally the only
         * one and becomes cropOverlay with focus.
         */
        public void scheduleUpdate() {
            handler.post(new Runnable() {
                @Override public void run() {
                    updateCropRect();
                    cropView.invalidate();
                    if (cropView.highlights.size() == 1) {
                        cropOverlay = cropView.highlights.get(0);
                        cropOverlay.setFocused(true);
                    }
                }
            });
        }
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each ratio button resets every icon, drops the old frame, sets the aspect, marks its
            // own icon, schedules a new frame and records cropChoice for saveCropChoice.
            int id = v.getId();
            switch (id){
                case R.id.iv_crop_free:
                    resetCropIcons();
                    cropView.highlights.clear();
                    // aspectX and aspectY keep their previous values, so the first free frame has
                    // the last shape, but the user can then resize it freely.
                    fixedAspect = false;
                    freeCropView.setImageResource(R.drawable.crop_free_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 0;
                    break;
                case R.id.iv_crop_1:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 1;
                    aspectY = 1;
                    fixedAspect = true;
                    cropOneToOneView.setImageResource(R.drawable.crop_1_1_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 1;
                    break;
                case R.id.iv_crop_2:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 3;
                    aspectY = 2;
                    fixedAspect = true;
                    cropThreeToTwoView.setImageResource(R.drawable.crop_3_2_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 2;
                    break;
                case R.id.iv_crop_3:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 4;
                    aspectY = 3;
                    fixedAspect = true;
                    cropFourToThreeView.setImageResource(R.drawable.crop_4_3_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 3;
                    break;
                case R.id.iv_crop_4:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 16;
                    aspectY = 9;
                    fixedAspect = true;
                    cropSixteenToNineView.setImageResource(R.drawable.crop_16_9_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 4;
                    break;
                case R.id.iv_crop_5:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 9;
                    aspectY = 16;
                    fixedAspect = true;
                    cropNineToSixteenView.setImageResource(R.drawable.crop_9_16_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 5;
                    break;
                case R.id.iv_crop_6:
                    resetCropIcons();
                    cropView.highlights.clear();
                    aspectX = 3;
                    aspectY = 4;
                    fixedAspect = true;
                    cropThreeToFourView.setImageResource(R.drawable.crop_3_4_down);
                    new CropRectUpdater().scheduleUpdate();
                    cropChoice = 6;
                    break;
                // Turns sourceBitmap by 90 degrees and reruns startCropping, which shows the
                // turned image and lays a new frame with the current aspect. If the turn throws,
                // cropData is unchanged and the old image is shown again.
                case R.id.btn_rotate:
                    cropView.highlights.clear();
                    try {
                        sourceBitmap=BitmapHelper.rotateBitmap(sourceBitmap,90f);
                        cropData = new RotatedBitmap(sourceBitmap, orientation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startCropping();
                    break;
            }
        }
    };

    /**
     * The save runs inside the runnable given to CropUtils.showProgress with a saving message; a
     * null bitmap just finishes the activity.
     */
    private void saveWithProgress(final Bitmap croppedImage) {
        if (croppedImage != null) {
            CropUtils.showProgress(this, null, getResources().getString(R.string.crop__saving), new Runnable() {
                public void run() {
                    saveCroppedImage(croppedImage);
                }
            }, handler);
        } else {
            finish();
        }
    }

    /**
     * Puts the throwable in the "error" extra with result code 404; the activity is not finished
     * here.
     */
    private void setErrorResult(Throwable t) {
        setResult(404, new Intent().putExtra("error", t));
    }

    /**
     * Chooses one of four outputs: max-size style, main picture, six mode, or blur. The result
     * intent and finish are set at the end whatever branch ran.
     */
    private void saveCroppedImage(Bitmap cropped) {
        File picFile = new File(StoragePaths.getTempDir());
        // mkdirs is tried once; if the directory still does not exist nothing is written and no
        // result is set before finish.
        if (!picFile.exists()) picFile.mkdirs();
        if (!picFile.exists()) {
            // The toast is posted to the main thread, so this thread ends once finish is requested.
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "检查下存储卡有没有正确挂载，确保软件能够获取SD卡根目录+/Android/data/路径", Toast.LENGTH_LONG).show();
                }
            });
            finish();
        } else {
            String fileName=null;
            if (maxX > 0) {
                // The style screens' crop: target_width wide at the max size's aspect.
                cropped = BitmapHelper.resizeBitmap(cropped, target_width, target_width*maxY/maxX);
                fileName = saveBitmapAsPng(cropped, StoragePaths.getHandleBackHPath());
            } else if (mainOrBlur){
                // Main-picture path: the crop is scaled as in message 1001, first to
                // mainImageShowWidth wide at its own aspect, then by target_width/screenWidth and
                // target_height/screenHeight.
                if (!six){
                    int cropImageWidth = cropped.getWidth();
                    int cropImageHeight = cropped.getHeight();
                    // Keeps the width nonzero for the division below.
                    if (cropImageWidth<1) cropImageWidth=1;
                    if (cropImageHeight<1) cropImageHeight=1;
                    cropImageHeight=mainImageShowWidth*cropImageHeight/cropImageWidth;
                    cropImageWidth=mainImageShowWidth;
                    double resizeWidth = cropImageWidth*target_width/screenWidth;
                    double resizeHeight = cropImageHeight*target_height/screenHeight;
                    try {
                        cropped = BitmapHelper.scaleBitmap(cropped, resizeWidth, resizeHeight);
                    } catch (Exception | OutOfMemoryError e){
                        // If scaling throws or runs out of memory, the whole sourceBitmap is saved
                        // instead and message 1002 shows the memory toast.
                        cropped = sourceBitmap;
                        messageHandler.sendEmptyMessage(1002);
                        e.printStackTrace();
                    }

                    try {
                        fileName = saveBitmapAsPng(cropped, StoragePaths.getHandleBackPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(1003);
                    }
                } else {
                    // The non-short-circuit & still evaluates both sides; a bitmap with a zero
                    // side is not written.
                    if (cropped.getWidth()>=1 & cropped.getHeight()>=1){
                        try {
                            fileName = saveBitmapAsPng(cropped, StoragePaths.getWaterBackPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageHandler.sendEmptyMessage(1003);
                        }
                    }
                }
            } else {
                try {
                    // The blur path is resized to exactly target_width x target_height, whatever
                    // the crop aspect.
                    cropped = BitmapHelper.resizeBitmap(cropped, target_width, target_height);
                } catch (Exception | OutOfMemoryError e){
                    // Same fallback as the main-picture branch: the whole sourceBitmap is saved
                    // and message 1002 shows the memory toast.
                    cropped = sourceBitmap;
                    messageHandler.sendEmptyMessage(1002);
                    e.printStackTrace();
                }
                try {
                    fileName = saveBitmapAsPng(cropped, StoragePaths.getBlurTempPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(1003);
                }
            }

            Intent intent = new Intent();
            // fileName stays null when the six branch skips a bitmap with a zero side or the PNG
            // could not be written. The result is then RESULT_CANCELED.
            intent.putExtra("path", fileName);
            setResult(fileName != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
            // Final copy so the posted runnable can reach the bitmap that was saved.
            final Bitmap b = cropped;

            // The view is reset before the bitmap is recycled, and both run on the main thread so
            // the view is not drawing the bitmap when it is freed.
            handler.post(new Runnable() {
                public void run() {
                    cropView.reset();
                    b.recycle();
                }
            });
            finish();
        }
    }

    private void initViews() {
        setContentView(R.layout.crop__activity_crop);

        // Reads the "info" preferences. Defaults: main-picture mode, picHD 1, high quality, a 600
        // px shown width, main aspect on, free crop.
        prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
        mainOrBlur = prefs.getBoolean("mainOrBlur", true);
        picHd = prefs.getInt("picHD", 1);
        highQuality = prefs.getBoolean("isHighQuality", true);
        mainImageShowWidth = prefs.getInt("mainImgShowWidth", 600);
        mainAspect = prefs.getBoolean("isMainAspect", true);
        isVirtual = prefs.getBoolean("isVir", false);
        cropChoice = prefs.getInt("cropChooseSize", 0);
        doubleWall = prefs.getBoolean("isDoubleWall", false);
        six = prefs.getBoolean("isSix", false);
        is4K = prefs.getBoolean("is4K",false);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Adds the navigation bar height so screenHeight approximates the full display height
        // rather than the usable height.
        screenHeight = windowManager.getDefaultDisplay().getHeight()+getNavigationBarHeight();
        try{
            final Intent intent = getIntent();
            final Bundle extras = intent.getExtras();
            inputUri = intent.getData();
            if (extras != null) {
                // Without an aspect, a max size (withMaxSize) gives the frame its aspect.
                aspectX = extras.getInt("aspect_x", extras.getInt("max_x"));
                aspectY = extras.getInt("aspect_y", extras.getInt("max_y"));
                maxX = extras.getInt("max_x");
                maxY = extras.getInt("max_y");
            }
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), "打开图片错误，尝试换个管理器打开图片", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        cropLayout = (LinearLayout) findViewById(R.id.ll_crop);

        // is4K is honored only while the total memory reported by SystemUtils is at least 2.5 and
        // below 28.
        double totalMemory = SystemUtils.getTotalMemory();
        if (!(2.5 <= totalMemory&totalMemory < 28)){
            is4K = false;
        }
        // Target height keeps the screen aspect. Example on a 1080x2340 screen: picHD 1 gives 720
        // by 720*2340/1080 = 1560, picHD 2 gives 1080 by 2340, and 4K gives 2160 by 4680.
        if (doubleWall){
            target_width = screenWidth;
            target_height = screenHeight;
        } else {
            if (is4K){
                target_width = 2160;
                target_height = 720*screenHeight*3/screenWidth;
            } else {
                switch (picHd){
                    case 1:
                        target_width = 720;
                        target_height = 720*screenHeight/screenWidth;
                        break;
                    case 2:
                        target_width = 1080;
                        target_height = 720*screenHeight*3/screenWidth/2;
                        break;
                    case 3:
                        target_width = 1440;
                        target_height = 720*screenHeight*2/screenWidth;
                        break;
                    case 4:
                        // activity is assigned in onCreate before initViews runs, so the toast has
                        // a context here.
                        Toast.makeText(activity,"软件更新，需重新选择下图片尺寸",Toast.LENGTH_LONG).show();
                        target_width = 720;
                        target_height = 720*screenHeight/screenWidth;
                        break;
                }
            }
        }

        widthText = (TextView) findViewById(R.id.tv_crop_width);
        heightText = (TextView) findViewById(R.id.tv_crop_hight);
        freeCropView = (ImageView) findViewById(R.id.iv_crop_free);
        cropOneToOneView = (ImageView) findViewById(R.id.iv_crop_1);
        cropThreeToTwoView = (ImageView) findViewById(R.id.iv_crop_2);
        cropFourToThreeView = (ImageView) findViewById(R.id.iv_crop_3);
        cropSixteenToNineView = (ImageView) findViewById(R.id.iv_crop_4);
        cropNineToSixteenView = (ImageView) findViewById(R.id.iv_crop_5);
        cropThreeToFourView = (ImageView) findViewById(R.id.iv_crop_6);
        vir = (TextView) findViewById(R.id.v_vir);
        rotateButton = (ImageView) findViewById(R.id.btn_rotate);

        freeCropView.setOnClickListener(clickListener);
        cropOneToOneView.setOnClickListener(clickListener);
        cropThreeToTwoView.setOnClickListener(clickListener);
        cropFourToThreeView.setOnClickListener(clickListener);
        cropSixteenToNineView.setOnClickListener(clickListener);
        cropNineToSixteenView.setOnClickListener(clickListener);
        cropThreeToFourView.setOnClickListener(clickListener);
        rotateButton.setOnClickListener(clickListener);

        // Sets the height of the spacer at the bottom of the layout: a thirteenth of screenHeight
        // when isVir is set, otherwise the navigation bar height.
        if (isVirtual){
            vir.setHeight(screenHeight/13);
        } else {
            vir.setHeight(getNavigationBarHeight());
        }

        // In blur mode, main-aspect mode or max-size mode the ratio buttons are hidden, and the
        // aspect comes from the intent extras aspect_x and aspect_y (or max_x and max_y).
        if (!mainOrBlur | mainAspect | maxX > 0) {
            cropLayout.setVisibility(View.GONE);
            fixedAspect = true;
        } else {
            // Restores the last chosen ratio button. For case 0 the aspect from the extras stays,
            // and loadImage may later replace it with the image's own size.
            switch (cropChoice){
                case 0:
                    fixedAspect = false;
                    freeCropView.setImageResource(R.drawable.crop_free_down);
                    break;
                case 1:
                    aspectX = 1;
                    aspectY = 1;
                    fixedAspect = true;
                    cropOneToOneView.setImageResource(R.drawable.crop_1_1_down);
                    break;
                case 2:
                    aspectX = 3;
                    aspectY = 2;
                    fixedAspect = true;
                    cropThreeToTwoView.setImageResource(R.drawable.crop_3_2_down);
                    break;
                case 3:
                    aspectX = 4;
                    aspectY = 3;
                    fixedAspect = true;
                    cropFourToThreeView.setImageResource(R.drawable.crop_4_3_down);
                    break;
                case 4:
                    aspectX = 16;
                    aspectY = 9;
                    fixedAspect = true;
                    cropSixteenToNineView.setImageResource(R.drawable.crop_16_9_down);
                    break;
                case 5:
                    aspectX = 9;
                    aspectY = 16;
                    fixedAspect = true;
                    cropNineToSixteenView.setImageResource(R.drawable.crop_9_16_down);
                    break;
                case 6:
                    aspectX = 3;
                    aspectY = 4;
                    fixedAspect = true;
                    cropThreeToFourView.setImageResource(R.drawable.crop_3_4_down);
                    break;
            }
        }

        cropView = (CropImageView) findViewById(R.id.crop_image);
        // Gives the view a reference back to this activity.
        cropView.host = this;
        cropView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        // Cancel sets RESULT_CANCELED and closes without saving.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishCrop();
            }
        });
    }

    private void loadImage() {
        if (inputUri != null) {
            // Reads the EXIF orientation from the input before decoding.
            orientation = CropUtils.getExifOrientation(CropUtils.readExif(this, getContentResolver(), inputUri));
            try {
                sourceBitmap = BitmapHelper.decodeUri(getApplicationContext(), inputUri, highQuality);
                // A photo's EXIF turn goes into the pixels, so the frame, laid on the turned
                // picture, cuts the same region from sourceBitmap.
                if (orientation != 0) {
                    sourceBitmap = BitmapHelper.rotateBitmap(sourceBitmap, orientation);
                    orientation = 0;
                }
                int sourceWidth = sourceBitmap.getWidth();
                int sourceHeight = sourceBitmap.getHeight();

                // Free crop with no max size: the first frame takes the image's own ratio, so it
                // can cover the whole picture.
                if(mainOrBlur&!mainAspect&cropChoice==0&maxX==0){
                    aspectX = sourceWidth;
                    aspectY = sourceHeight;
                }

                // Shrink large images so the shorter side fits the target size
                if (Math.min(sourceWidth,sourceHeight) > Math.max(target_width, target_height)) {
                    // Example: a 3000x4000 source with a 1080x2340 target: 3000 exceeds 2340, the
                    // ratios are 13333 and 21666, so the else branch gives 3000*2340/4000 = 1755
                    // by 2340.
                    double scaleRatio = sourceHeight * 10000 / sourceWidth;
                    if(scaleRatio - target_height * 10000 / target_width > 0){
                        sourceHeight = sourceHeight * target_width / sourceWidth;
                        sourceWidth = target_width;
                    } else {
                        sourceWidth = sourceWidth * target_height / sourceHeight;
                        sourceHeight = target_height;
                    }
                    sourceBitmap = BitmapHelper.resizeBitmap(sourceBitmap, sourceWidth, sourceHeight);
                }

                // Built last, so any exception above leaves cropData null and onCreate stops
                // before cropping. A null inputUri also leaves it null, without any result being
                // set.
                cropData = new RotatedBitmap(sourceBitmap, orientation);
            } catch (Exception e) {
                setErrorResult(e);
            }
        }
    }

    private void startCropping() {
        // Rotate can be tapped while the activity is closing; then nothing is shown.
        if (isFinishing()) {
            return;
        }

        cropView.show(cropData, true);

        // The latch makes the progress runnable wait until the posted fit has run on handler's
        // thread, so the frame is laid only after the image is fitted.
        CropUtils.showProgress(this, null, getResources().getString(R.string.crop__wait), new Runnable() {
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                handler.post(new Runnable() {
                    public void run() {
                        // fit is called only when getScale still reports 1.
                        if (cropView.getScale() == 1f) {
                            cropView.fit();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                new CropRectUpdater().scheduleUpdate();
            }
        }, handler);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The non-short-circuit & checks both conditions; nothing happens until a frame exists or
     * while a save is already running.
     */
    private void finishCrop() {
        if (cropOverlay != null & !saving){
            saving = true;
            // The rect is used as the source rect into sourceBitmap below, so it is in
            // sourceBitmap's pixel space.
            Rect rect = cropOverlay.getCropRect(1);
            int width = rect.width();
            int height = rect.height();

            if (width > 0 && height > 0) {
                Bitmap croppedImage;
                Bitmap.Config con;
                // ARGB_8888 keeps transparency and full color; RGB_565 takes half the memory per
                // pixel.
                if(highQuality){
                    con = Bitmap.Config.ARGB_8888;
                }else{
                    con = Bitmap.Config.RGB_565;
                }

                try {
                    croppedImage = Bitmap.createBitmap(width, height, con);
                } catch (Exception | OutOfMemoryError e) {
                    // If allocation throws or runs out of memory, the fallback is half size at
                    // RGB_565.
                    croppedImage = Bitmap.createBitmap(width/2, height/2, Bitmap.Config.RGB_565);
                    e.printStackTrace();
                }

                // drawBitmap scales the framed region into whatever size was allocated, so the
                // half-size fallback gets a downscaled copy.
                Canvas canvas = new Canvas(croppedImage);
                Rect dstRect = new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight());
                canvas.drawBitmap(sourceBitmap, rect, dstRect, null);

                if (croppedImage != null) {
                    // Shows the cropped result in the view and drops the frame while the save
                    // runs.
                    cropView.show(new RotatedBitmap(croppedImage, orientation), true);
                    cropView.fit();
                    cropView.highlights.clear();
                }

                // Without write permission the crop is not saved and saving is cleared, so Done
                // can be tapped again.
                if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveWithProgress(croppedImage);
                } else {
                    saving = false;
                    Toast.makeText(getApplicationContext(), "如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片", Toast.LENGTH_LONG).show();
                }
            } else {
                // A frame with a zero side is refused and the user is told the frame is too small.
                saving = false;
                Toast.makeText(getApplicationContext(), "裁剪框太小辣,返回重新裁剪", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This returns null when writing failed. The bitmap is not recycled here, since the view may
     * still draw it; saveCroppedImage frees it on the main thread after cropView.reset.
     */
    public String saveBitmapAsPng(Bitmap bitmapImage, String path) {
        // Overwrites any file at path; try-with-resources closes the stream on every exit. The
        // quality value is ignored for PNG, which is lossless.
        File picFile = new File(path);
        try (FileOutputStream fos = new FileOutputStream(picFile)) {
            if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)) return null;
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: setupWindow precedes setContentView in initViews, and activity is set
        // before checkLicense and initViews use it. The first size refresh comes 780 ms after
        // cropping starts.
        super.onCreate(savedInstanceState);
        setupWindow();
        destroyed=false;
        activity=CropImageActivity.this;

        checkLicense();

        initViews();
        loadImage();
        if (cropData == null) {
            return;
        }
        startCropping();
        messageHandler.sendEmptyMessageDelayed(1001,780);
    }

    @Override
    protected void onDestroy() {
        // Frees the image, stops the 1001 polling loop and stores the last ratio button.
        super.onDestroy();
        if (cropData!=null){
            cropData.recycle();
        }
        destroyed=true;
        saveCropChoice();
    }
    // Compares the app signature with the expected one on a background thread
    public void checkLicense(){
        new Thread() {
            @Override
            public void run() {
                // The signature check runs on a new thread; a mismatch sends message 16 to
                // messageHandler, which shows the toast and quits on the main thread.
                String signature= SystemUtils.getAppSignature(activity);
                String rightSignature="72a09caf44205b41cdcafd69b75967d2";
                if (!signature.equals(rightSignature)){
                    messageHandler.sendEmptyMessage(16);
                }
                super.run();
            }
        }.start();
    }
    // Real display height minus usable height, read via reflection
    public int getNavigationBarHeight(){
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Stays 0 if the reflective call throws, so callers then add or use no navigation bar
        // height.
        int realHeight=0;
        try {
            Class<?> displayClass = Class.forName("android.view.Display");

            Method getRealMetrics = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(display, realDisplayMetrics);
            realHeight = realDisplayMetrics.heightPixels;

            int displayHeight = manager.getDefaultDisplay().getHeight();
            realHeight=realHeight-displayHeight;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight;
    }
    /**
     * Puts all seven ratio buttons back to their unpressed icons before one is marked pressed.
     */
    public void resetCropIcons(){
        freeCropView.setImageResource(R.drawable.crop_free);
        cropOneToOneView.setImageResource(R.drawable.crop_1_1);
        cropThreeToTwoView.setImageResource(R.drawable.crop_3_2);
        cropFourToThreeView.setImageResource(R.drawable.crop_4_3);
        cropSixteenToNineView.setImageResource(R.drawable.crop_16_9);
        cropNineToSixteenView.setImageResource(R.drawable.crop_9_16);
        cropThreeToFourView.setImageResource(R.drawable.crop_3_4);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * The choice is written only when external storage reports MEDIA_MOUNTED; commit writes
     * synchronously.
     */
    public void saveCropChoice(){
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            ed= prefs.edit();
            ed.putInt("cropChooseSize",cropChoice);
            ed.commit();
        }
    }
}
