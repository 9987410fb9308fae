/*
 * Builds an editor screen that stamps a watermark onto a chosen picture, then saves it, shares it
 * or sets it as wallpaper. The user picks a main image through a system picker and a square crop
 * step, then picks a preset, custom or text watermark. Each watermark choice scales the mark to
 * waterSize pixels wide, keeping its aspect ratio, and composites it onto originalBitmap into
 * resultBitmap, which the preview shows. One click listener routes every button, and the save,
 * share and wallpaper actions run on worker threads that report back through messageHandler.
 * Sizes, color and flags are loaded from the "info" preferences in initViews and written back by
 * saveSettings when the screen is left.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.quarovan.makeimageqin.crop.CropBuilder2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The activity owns all editor state in its fields: the three bitmaps, the size and color values,
 * and the popups. Handlers read and replace these fields as the user works, so any handler can see
 * what an earlier one left behind. For example, a watermark picked before any main image stays in
 * waterBitmap and is applied later, once a main image arrives and the size changes.
 */
public class HstyleSix extends Activity {
    private Activity activity;
    private ImageView mainImageView;
    private ImageView chooseMainButton;
    private ImageView saveButton;
    private ImageView chooseColorButton;
    private ImageView leftButton;
    private ImageView shareButton;
    private ImageView wallpaperButton;
    private PopupWindow picColorPopup;
    private PopupWindow blurColorPopup;
    private PopupWindow waterTextPopup;
    private PopupWindow waitingPopup;
    private PopupWindow backDialogPopup;
    private ImageView colorsButton;
    private ImageView mainColorView1;
    private ImageView mainColorView2;
    private ImageView mainColorView3;
    private ImageView mainColorView4;
    private ImageView mainColorView5;
    private ImageView mainColorView6;
    private ImageView mainColorView7;
    private ImageView mainColorView8;
    private ImageView mainColorView9;
    private ImageView mainColorView10;
    private ImageView mainColorView11;
    private ImageView mainColorView12;
    private ImageView waterImageView1;
    private ImageView waterImageView2;
    private ImageView waterImageView3;
    private ImageView waterImageView4;
    private ImageView waterImageView5;
    private ImageView addWaterButton;
    private HorizontalScrollView waterScrollView;
    private Button picColorSureButton;
    private Button picColorCancelButton;
    private Button waterTextSureButton;
    private Button waterTextCancelButton;
    private Button colorSureButton;
    private Button colorCancelButton;
    private Button colorPikButton;
    private ColorPicker colorPicker;
    private LinearLayout controlLayout;
    private LinearLayout imageLayout;
    private LinearLayout paramLayout;
    private LinearLayout mainHeightLayout;
    private LinearLayout waterSizeLayout;
    private TextView imageTab;
    private TextView paramTab;
    private TextView waterSizeTab;
    private TextView waterTextTab;
    private TextView virView;
    private TextView waterSizeValueText;
    private TextView waterSizeLessText;
    private TextView waterSizePlusText;
    private TextView mainHeightValueText;
    private TextView mainHeightLessText;
    private TextView mainHeightPlusText;
    private EditText topTextEdit;
    private EditText bottomTextEdit;
    private EditText colorHexEdit;
    private Button defaultSureButton;
    private Button defaultCancelButton;

    private ImageView waterSizeButton;
    private ImageView waterTextButton;
    private SeekBar waterSizeSeekBar;
    private SeekBar mainHeightSeekBar;

    private WindowManager windowManager;
    private int screenHeight;
    private int screenWidth;
    /**
     * Height value kept between 1 and screenHeight by the seek bar and the plus/minus buttons, and
     * persisted under "twomainHight"; nothing shown here draws with it.
     */
    private int mainHeight;
    /**
     * Target watermark width in pixels, kept in 100..2100 so it maps one to one onto the seek
     * bar's 0..2000 progress.
     */
    private int waterSize;
    /**
     * Color chosen in the color popup; the picker listener updates it live while the popup is
     * open, and it is persisted under "hImageColor".
     */
    private int blurColor;
    /**
     * Snapshot of blurColor taken when the color popup opens or a hex value is accepted, so Cancel
     * can restore the color the popup started with.
     */
    private int oldColor;
    /**
     * False while the current edits are unsaved; the back button and back key then ask for
     * confirmation instead of leaving directly.
     */
    private Boolean isSaved;
    private Boolean highQuality;
    private Boolean isVirtual;
    /**
     * While true, picking an image first shows the permission dialog; either dialog button clears
     * it in memory, and saveSettings persists it.
     */
    private Boolean isFirstPermission;
    private Boolean isPanelVisible;
    private Boolean isDoubleWall;
    private Boolean isMainAspect;
    /**
     * Value of isMainAspect as read at start-up; saveSettings writes this back, so the false set
     * by the choose-main button does not outlive the screen.
     */
    private Boolean initialMainAspect;
    private Boolean mainOrBlur;
    /**
     * Path the last save wrote to; the handler's save-finished message passes it to the media
     * scanner.
     */
    private String savedPath;
    private Boolean isSixStyle;

    private Bitmap wallpaperBitmap;
    /**
     * Unscaled watermark source; it is kept so refreshPreview can rescale it each time waterSize
     * changes.
     */
    private Bitmap waterBitmap;
    /**
     * Main picture as decoded from the crop output; watermarks are always composited onto this and
     * never onto resultBitmap, so they do not pile up.
     */
    private Bitmap originalBitmap;
    /**
     * Composited picture shown in the preview; null means nothing can be saved, shared or set as
     * wallpaper yet.
     */
    private Bitmap resultBitmap;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Time of the last accepted click, used by clickListener to drop taps closer together than 317
     * ms.
     */
    private long lastClickTime;

    /**
     * Tells the media scanner about one saved file, passing the MIME type that MimeTypeMap gives
     * for the "png" extension.
     */
    private void scanFile(String path) {
        MediaScanHelper msh = new MediaScanHelper(this);
        msh.scanFiles(new String[]{path}, new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")});
    }

    /**
     * Opens the system App Info page for this package so the user can grant storage permission;
     * returns false instead of throwing if the settings activity cannot be started.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            // Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                    .parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // onActivityResult has no case for request code 12345, so returning from the settings
            // page changes nothing here.
            activity.startActivityForResult(intent, requestCode);

            return true;

        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Routes every button on the screen and in its popups by view id; the popup buttons are wired
     * through the init*Popup methods each time a popup is created.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore clicks that follow each other too quickly
            if (System.currentTimeMillis() - lastClickTime > 317L) {
                // The timestamp moves only when a click is accepted, so a burst of fast taps runs
                // one action at most.
                lastClickTime = System.currentTimeMillis();
                switch (v.getId()) {
                    // Image tab: hides both size panels and the parameter panel, and highlights
                    // this tab in pink while dimming the other to translucent white.
                    case R.id.tv_image:
                        hideWaterSizePanels();
                        paramLayout.setVisibility(View.GONE);
                        imageLayout.setVisibility(View.VISIBLE);
                        paramTab.setTextColor(0x88FFFFFF);
                        imageTab.setTextColor(0xFFE91E63);
                        break;
                    // Parameter tab: mirrors the image tab and also hides the watermark strip.
                    case R.id.tv_param:
                        imageLayout.setVisibility(View.GONE);
                        paramLayout.setVisibility(View.VISIBLE);
                        waterScrollView.setVisibility(View.GONE);
                        imageTab.setTextColor(0x88FFFFFF);
                        paramTab.setTextColor(0xFFE91E63);
                        break;
                    case R.id.iv_s_main:
                        toggleFullScreen();
                        break;
                    // Choosing a new main image first stores isMainAspect false, mainOrBlur true
                    // and the isSix flag, so these preferences are written before the picker
                    // opens.
                    case R.id.iv_h_choose_main:
                        isMainAspect = false;
                        mainOrBlur = true;
                        saveBlurSettings();
                        // On the first pick, a dialog that cannot be dismissed offers the settings
                        // page or a direct pick; either button clears the flag, so the dialog
                        // appears once per stored flag value.
                        if (isFirstPermission) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("权限申请").setMessage(
                                    "打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openAppSettings(12345);
                                            isFirstPermission = false;
                                        }
                                    }).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            isFirstPermission = false;
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                                            startActivityForResult(intent, 91620);
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            // Request code 91620 sends the picked image to the square crop step in
                            // onActivityResult.
                            startActivityForResult(intent, 91620);
                        }

                        break;
                    case R.id.btn_h_save:
                        if (resultBitmap != null) {
                            // Saving writes a file, so it runs off the main thread; the worker
                            // only posts messages and never touches views itself.
                            new Thread() {
                                @Override
                                public void run() {
                                    messageHandler.sendEmptyMessage(2);
                                    // Message 6 is a delayed hint. SystemUtils.getSlowHintDelay()
                                    // is the delay in milliseconds. Message 3 or 5 removes it, so
                                    // the hint appears only if the work outlasts the delay.
                                    messageHandler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
                                    saveImage();
                                    // Sent after saveImage returns, so message 3 finds savedPath
                                    // already set.
                                    messageHandler.sendEmptyMessage(3);
                                    super.run();
                                }
                            }.start();
                        } else Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        break;
                    // The text watermark needs a main image because its Confirm button composites
                    // onto originalBitmap immediately.
                    case R.id.iv_water_text:
                    case R.id.tp4:
                        if (originalBitmap != null) showWaterTextPopup();
                        else Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.iv_h_choose_color:
                        // Only shows the strip of watermark choices; the strip is hidden again by
                        // the parameter tab.
                        waterScrollView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.iv_water_size:
                    case R.id.tp3:
                        hideWaterSizePanels();
                        waterSizeLayout.setVisibility(View.VISIBLE);
                        break;
                    // Same rule as the back key: unsaved edits open the confirmation popup;
                    // otherwise settings are stored and the screen closes.
                    case R.id.btn_left:
                        if (!isSaved) showBackDialog();
                        else {
                            saveSettings();
                            finish();
                        }
                        break;
                    case R.id.btn_h_share:
                        if (resultBitmap != null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    messageHandler.sendEmptyMessage(2);
                                    messageHandler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
                                    // shareImage also writes a file and starts the chooser, and
                                    // message 5 then drops the pending hint and closes the waiting
                                    // popup.
                                    shareImage();
                                    messageHandler.sendEmptyMessage(5);
                                    super.run();
                                }
                            }.start();
                        } else Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.btn_h_wallpaper:
                        if (resultBitmap != null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    messageHandler.sendEmptyMessage(2);
                                    // A failed set only closes the waiting popup.
                                    messageHandler.sendEmptyMessage(setAsWallpaper() ? 4 : 5);
                                    super.run();
                                }
                            }.start();
                        } else Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.btn_back_sure:
                        // Confirming leaves without saving the image but still stores the
                        // settings.
                        backDialogPopup.dismiss();
                        saveSettings();
                        finish();
                        break;
                    case R.id.btn_back_cancel:
                        backDialogPopup.dismiss();
                        break;
                    case R.id.btn_color_sure_pik:
                        // The user types only the six RGB digits; the "#ff" prefix forces full
                        // opacity. "E91E63" becomes "#ffE91E63", while eight digits give eleven
                        // characters, which parseColor rejects, so the toast shows.
                        String colorHex = "#ff";
                        colorHex += colorHexEdit.getText().toString().trim();
                        try {
                            blurColor = Color.parseColor(colorHex);
                            // Moves the open picker and its old-color half to the typed color and
                            // makes it the new cancel target, because oldColor is also set.
                            colorPicker.setColor(blurColor);
                            colorPicker.setOldCenterColor(blurColor);
                            oldColor = blurColor;
                            picColorPopup.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_color_cancel_pik:
                        picColorPopup.dismiss();
                        break;
                    case R.id.btn_color_sure:
                        // Confirm keeps whatever blurColor the picker listener last wrote, and
                        // brings back the control panel that opening the popup hid.
                        blurColorPopup.dismiss();
                        controlLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.btn_color_cancel:
                        // Cancel restores the color from when the popup opened or from the last
                        // accepted hex value.
                        blurColor = oldColor;
                        blurColorPopup.dismiss();
                        controlLayout.setVisibility(View.VISIBLE);
                        blurColorPopup = null;
                        break;
                    case R.id.btn_color_pik:
                        showPicColorPopup();
                        break;
                    // Renders two lines of user text into a 480x120 strip, lays it over the
                    // bundled base image and composites the result onto the main image as the
                    // current watermark.
                    case R.id.btn_text_sure:
                        waterTextPopup.dismiss();
                        String textLineOne = topTextEdit.getText().toString().trim();
                        String textLineTwo = bottomTextEdit.getText().toString().trim();
                        Bitmap.Config config;
                        // The highQuality preference picks 32-bit pixels, or 16-bit pixels to use
                        // half the memory.
                        if (highQuality) {
                            config = Bitmap.Config.ARGB_8888;
                        } else config = Bitmap.Config.ARGB_4444;

                        // The base image is read as a classpath resource stream, not through the
                        // Resources API, and is decoded afresh on each confirm.
                        Bitmap source = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/waterpic.png"));
                        Bitmap textSourceBitmap = Bitmap.createBitmap(480, 120, config);
                        Canvas textCanvas = new Canvas(textSourceBitmap);
                        Paint textPaint = new Paint();
                        // Shadow of both text lines, one pixel offset
                        textPaint.setColor(0x50000000);
                        textPaint.setTypeface(Typeface.createFromAsset(getAssets(), "lg.ttf"));
                        textPaint.setAntiAlias(true);
                        textPaint.setFilterBitmap(true);

                        // Both lines use size 26; the shadow baselines 57 and 91 sit one pixel
                        // below and right of the white baselines 56 and 90, so the white pass
                        // drawn after them leaves a thin dark edge.
                        textPaint.setTextSize(26);
                        textCanvas.drawText(textLineOne, 166, 57, textPaint);
                        textCanvas.drawText(textLineTwo, 166, 91, textPaint);

                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextSize(26);
                        textCanvas.drawText(textLineOne, 165, 56, textPaint);
                        textCanvas.drawText("0000000000000000000000000000000", 0, 0, textPaint);
                        textCanvas.drawText(textLineTwo, 165, 90, textPaint);
                        // Places the text strip over the base image at offset 0,0, and the
                        // combined picture becomes waterBitmap, so later size changes rescale the
                        // text watermark too.
                        waterBitmap = BitmapHelper.overlayAt(getApplicationContext(), textSourceBitmap, source, 0, 0, false, highQuality);
                        int x = waterBitmap.getWidth();
                        int y = waterBitmap.getHeight();
                        // The whole expression is int arithmetic, widened to double only
                        // afterwards, so the height is truncated. A 960x240 mark with waterSize
                        // 480 gives 480*240/960 = 120; a 500x333 mark gives 159840/500 = 319, not
                        // 319.68.
                        double markHeight = waterSize * y / x;

                        // The scaled copy is made from the unscaled waterBitmap each time, so
                        // repeated resizing does not blur the mark.
                        Bitmap scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    case R.id.btn_text_cancel:
                        waterTextPopup.dismiss();
                        break;
                    case R.id.iv_colors:
                        showBlurColorPopup();
                        controlLayout.setVisibility(View.GONE);
                        break;
                    // Preset watermark; the next four cases are the same except for the resource
                    // they decode. Without a main image the click does nothing, and the preset is
                    // not remembered.
                    case R.id.iv_m_water1:
                        if (originalBitmap == null) {
                            break;
                        }
                        // Kept as waterBitmap so the size buttons and the seek bar can rescale
                        // this preset later.
                        waterBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/huaweip10.png"));
                        x = waterBitmap.getWidth();
                        y = waterBitmap.getHeight();
                        markHeight = waterSize * y / x;

                        scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    case R.id.iv_m_water2:
                        if (originalBitmap == null) {
                            break;
                        }
                        waterBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/oppor11.png"));
                        x = waterBitmap.getWidth();
                        y = waterBitmap.getHeight();
                        markHeight = waterSize * y / x;
                        scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    case R.id.iv_m_water3:
                        if (originalBitmap == null) {
                            break;
                        }
                        waterBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/oneplus.png"));
                        x = waterBitmap.getWidth();
                        y = waterBitmap.getHeight();
                        markHeight = waterSize * y / x;

                        scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    case R.id.iv_m_water4:
                        if (originalBitmap == null) {
                            break;
                        }
                        waterBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/oppo.png"));
                        x = waterBitmap.getWidth();
                        y = waterBitmap.getHeight();
                        markHeight = waterSize * y / x;

                        scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    case R.id.iv_m_water5:
                        if (originalBitmap == null) {
                            break;
                        }
                        waterBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/huawei.png"));
                        x = waterBitmap.getWidth();
                        y = waterBitmap.getHeight();
                        markHeight = waterSize * y / x;

                        scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                        resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                        mainImageView.setImageBitmap(resultBitmap);
                        break;
                    // A custom watermark comes from the system picker under request code 7, behind
                    // the same one-time permission dialog as the main image.
                    case R.id.iv_add_water:
                        if (isFirstPermission) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("权限申请").setMessage(
                                    "打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openAppSettings(12345);
                                            isFirstPermission = false;
                                        }
                                    }).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            isFirstPermission = false;
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                                            startActivityForResult(intent, 7);
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            startActivityForResult(intent, 7);
                        }
                        break;
                    // Minus stops at 100, the bottom of the seek bar range, and setProgress keeps
                    // the bar in step: 480 goes to 479 and progress to 379.
                    case R.id.tv_shade_hight_less:
                        if (waterSize <= 100 || waterSize > 2100) break;
                        waterSize -= 1;
                        // A programmatic setProgress reports fromUser as false, so the seek bar
                        // listener does not refresh a second time; refreshPreview is called
                        // directly instead.
                        waterSizeSeekBar.setProgress(waterSize - 100);
                        refreshPreview();
                        break;
                    case R.id.tv_shade_hight_plus:
                        // Plus stops at 2100, which is progress 2000, the seek bar maximum.
                        if (waterSize < 100 || waterSize >= 2100) break;
                        waterSize += 1;
                        waterSizeSeekBar.setProgress(waterSize - 100);
                        refreshPreview();
                        break;
                    // The main-height buttons only move the value and the bar; unlike the
                    // watermark buttons they neither redraw the preview nor clear isSaved.
                    case R.id.tv_main_hight_less:
                        if (mainHeight <= 1 || mainHeight > screenHeight) break;
                        mainHeight -= 1;
                        mainHeightSeekBar.setProgress(mainHeight - 1);
                        break;
                    case R.id.tv_main_hight_plus:
                        if (mainHeight < 1 || mainHeight >= screenHeight) break;
                        mainHeight += 1;
                        mainHeightSeekBar.setProgress(mainHeight - 1);
                        break;
                }
            }
        }
    };

    /**
     * Reads the screen size and the stored preferences, then binds every view and listener. The
     * seek bar setup depends on mainHeight, waterSize and screenHeight, so those must be loaded
     * first.
     */
    @SuppressLint("WrongConstant")
    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Adds the navigation bar height to the display height. With the display reporting 2160
        // and a 180-pixel bar, screenHeight is 2340.
        screenHeight = (windowManager.getDefaultDisplay().getHeight() + getNavigationBarHeight());
        screenWidth = (windowManager.getDefaultDisplay().getWidth());
        prefs = getSharedPreferences("info", Context.MODE_APPEND);
        // With no stored value, the height starts at a third of the screen, such as 780 for a
        // 2340-pixel screen.
        mainHeight = prefs.getInt("twomainHight", screenHeight / 3);
        waterSize = prefs.getInt("waterSizeNum", 480);
        highQuality = prefs.getBoolean("isHighQuality", true);
        isVirtual = prefs.getBoolean("isVir", false);
        blurColor = prefs.getInt("hImageColor", 0xFFBDBDBD);
        isFirstPermission = prefs.getBoolean("isFirstPem", true);
        isPanelVisible = true;
        isDoubleWall = prefs.getBoolean("isDoubleWall", false);
        isMainAspect = prefs.getBoolean("isMainAspect", true);
        // Captured before any click can change isMainAspect, so saveSettings can put back the
        // value the screen started with.
        initialMainAspect = isMainAspect;
        mainOrBlur = prefs.getBoolean("mainOrBlur", true);
        mainImageView = (ImageView) findViewById(R.id.iv_s_main);
        controlLayout = (LinearLayout) findViewById(R.id.ll_h_control);
        waterSizeButton = (ImageView) findViewById(R.id.iv_water_size);
        waterTextButton = (ImageView) findViewById(R.id.iv_water_text);
        imageLayout = (LinearLayout) findViewById(R.id.ll_image);
        paramLayout = (LinearLayout) findViewById(R.id.ll_param);
        mainHeightLayout = (LinearLayout) findViewById(R.id.ll_main_hight);
        waterSizeLayout = (LinearLayout) findViewById(R.id.ll_water_size);
        imageTab = (TextView) findViewById(R.id.tv_image);
        paramTab = (TextView) findViewById(R.id.tv_param);
        virView = (TextView) findViewById(R.id.v_h_vir);
        // Spacer height: a thirteenth of the screen when isVirtual is set (180 for 2340),
        // otherwise the measured navigation bar height, which may be 0.
        virView.setHeight(isVirtual ? screenHeight / 13 : getNavigationBarHeight());
        waterSizeTab = (TextView) findViewById(R.id.tp3);
        waterTextTab = (TextView) findViewById(R.id.tp4);
        waterSizeSeekBar = (SeekBar) findViewById(R.id.sb_water_size);
        mainHeightSeekBar = (SeekBar) findViewById(R.id.sb_main_hight);
        chooseMainButton = (ImageView) findViewById(R.id.iv_h_choose_main);
        saveButton = (ImageView) findViewById(R.id.btn_h_save);
        chooseColorButton = (ImageView) findViewById(R.id.iv_h_choose_color);
        leftButton = (ImageView) findViewById(R.id.btn_left);
        wallpaperButton = (ImageView) findViewById(R.id.btn_h_wallpaper);
        shareButton = (ImageView) findViewById(R.id.btn_h_share);
        waterSizeValueText = (TextView) findViewById(R.id.tv_shade_hight_show);
        waterSizeLessText = (TextView) findViewById(R.id.tv_shade_hight_less);
        waterSizePlusText = (TextView) findViewById(R.id.tv_shade_hight_plus);
        mainHeightValueText = (TextView) findViewById(R.id.tv_main_hight_show);
        mainHeightLessText = (TextView) findViewById(R.id.tv_main_hight_less);
        mainHeightPlusText = (TextView) findViewById(R.id.tv_main_hight_plus);
        colorsButton = (ImageView) findViewById(R.id.iv_colors);
        mainColorView1 = (ImageView) findViewById(R.id.iv_m_color1);
        mainColorView2 = (ImageView) findViewById(R.id.iv_m_color2);
        mainColorView3 = (ImageView) findViewById(R.id.iv_m_color3);
        mainColorView4 = (ImageView) findViewById(R.id.iv_m_color4);
        mainColorView5 = (ImageView) findViewById(R.id.iv_m_color5);
        mainColorView6 = (ImageView) findViewById(R.id.iv_m_color6);
        mainColorView7 = (ImageView) findViewById(R.id.iv_m_color7);
        mainColorView8 = (ImageView) findViewById(R.id.iv_m_color8);
        mainColorView9 = (ImageView) findViewById(R.id.iv_m_color9);
        mainColorView10 = (ImageView) findViewById(R.id.iv_m_color10);
        mainColorView11 = (ImageView) findViewById(R.id.iv_m_color11);
        mainColorView12 = (ImageView) findViewById(R.id.iv_m_color12);
        waterScrollView = (HorizontalScrollView)findViewById(R.id.hs_m_water);

        colorsButton.setOnClickListener(clickListener);
        mainColorView1.setOnClickListener(clickListener);
        mainColorView2.setOnClickListener(clickListener);
        mainColorView3.setOnClickListener(clickListener);
        mainColorView4.setOnClickListener(clickListener);
        mainColorView5.setOnClickListener(clickListener);
        mainColorView6.setOnClickListener(clickListener);
        mainColorView7.setOnClickListener(clickListener);
        mainColorView8.setOnClickListener(clickListener);
        mainColorView9.setOnClickListener(clickListener);
        mainColorView10.setOnClickListener(clickListener);
        mainColorView11.setOnClickListener(clickListener);
        mainColorView12.setOnClickListener(clickListener);

        waterImageView1 = (ImageView) findViewById(R.id.iv_m_water1);
        waterImageView2 = (ImageView) findViewById(R.id.iv_m_water2);
        waterImageView3 = (ImageView) findViewById(R.id.iv_m_water3);
        waterImageView4 = (ImageView) findViewById(R.id.iv_m_water4);
        waterImageView5 = (ImageView) findViewById(R.id.iv_m_water5);
        addWaterButton= (ImageView) findViewById(R.id.iv_add_water);

        waterImageView1.setOnClickListener(clickListener);
        waterImageView2.setOnClickListener(clickListener);
        waterImageView3.setOnClickListener(clickListener);
        waterImageView4.setOnClickListener(clickListener);
        waterImageView5.setOnClickListener(clickListener);
        addWaterButton.setOnClickListener(clickListener);

        // Both seek bars read screenHeight, mainHeight and waterSize, so these calls must stay
        // after the preference reads above.
        initMainHeightSeekBar();
        initWaterSizeSeekBar();
        imageTab.setOnClickListener(clickListener);
        paramTab.setOnClickListener(clickListener);
        mainImageView.setOnClickListener(clickListener);
        waterSizeButton.setOnClickListener(clickListener);
        waterTextButton.setOnClickListener(clickListener);
        chooseMainButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        chooseColorButton.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        wallpaperButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        waterSizeLessText.setOnClickListener(clickListener);
        waterSizePlusText.setOnClickListener(clickListener);
        mainHeightLessText.setOnClickListener(clickListener);
        mainHeightPlusText.setOnClickListener(clickListener);
        waterSizeTab.setOnClickListener(clickListener);
        waterTextTab.setOnClickListener(clickListener);

        // The size label is filled once here; after that only refreshPreview updates it, and only
        // when both bitmaps exist.
        waterSizeValueText.setText("" + waterSize);
        // A freshly opened screen counts as saved, so leaving right away skips the confirmation
        // popup.
        isSaved = true;
    }

    @SuppressLint("ServiceCast")
    private boolean setAsWallpaper() {
        WallpaperManager wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
        try {
            wpm.setBitmap(resultBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // isSaved becomes true only when setBitmap succeeded.
        isSaved = true;
        return true;
    }

    /**
     * Toggles between the normal layout and a full-screen preview with the control panel hidden;
     * the preview image's click handler calls this, so one tap enters and the next tap leaves.
     */
    private void toggleFullScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (isPanelVisible) {
            isPanelVisible = false;
            controlLayout.setVisibility(View.GONE);
            // FLAG_FULLSCREEN is set by editing the window attributes, so they must be written
            // back with setAttributes before it takes effect; clearing it below uses the same
            // path.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            isPanelVisible = true;
            controlLayout.setVisibility(View.VISIBLE);
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Before KitKat, the handler uses this broadcast instead of a per-file scan so the gallery
     * picks up the new picture.
     */
    private void notifyMediaMounted() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread, the only thread allowed to touch waitingPopup and show toasts.
     * Message 2 shows the waiting popup. Message 3 ends a save, 4 ends the wallpaper step, 5 ends
     * a share or a failed wallpaper step, and 6 is the slow-save hint.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    showWaitingPopup();
                    break;
                case 3:
                    // Message 2 was queued before this one by the same worker, and the queue
                    // delivers in order, so waitingPopup has already been created and shown.
                    waitingPopup.dismiss();
                    // Removing the delayed message 6 keeps the slow-save hint from appearing after
                    // a save has already finished.
                    messageHandler.removeMessages(6);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        notifyMediaMounted();
                    } else scanFile(savedPath);
                    Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    waitingPopup.dismiss();
                    Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_LONG).show();
                    // Only recycled if something else set wallpaperBitmap; the wallpaper step
                    // itself uses resultBitmap.
                    if (wallpaperBitmap != null) wallpaperBitmap.recycle();
                    break;
                case 5:
                    messageHandler.removeMessages(6);
                    waitingPopup.dismiss();
                    break;
                case 6:
                    // Saving is taking long
                    Toast.makeText(activity, "如果长时间不能保存，试试设置里调低一档图片分辨率", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Persists sizes, color and the permission flag, marks the isSix flag false and restores
     * isMainAspect to its start-up value. Nothing is written unless external storage reports
     * MEDIA_MOUNTED, and commit writes synchronously on the caller's thread.
     */
    public void saveSettings() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putInt("twomainHight", mainHeight);
            prefsEditor.putInt("waterSizeNum", waterSize);
            prefsEditor.putInt("hImageColor", blurColor);
            prefsEditor.putBoolean("isFirstPem",isFirstPermission);
            isSixStyle=false;
            prefsEditor.putBoolean("isSix",isSixStyle);
            isMainAspect=initialMainAspect;
            prefsEditor.putBoolean("isMainAspect",isMainAspect);

            prefsEditor.commit();
        }
    }

    /**
     * Writes the choice flags and marks the isSix flag true just before the image picker opens,
     * under the same external-storage check as saveSettings.
     */
    public void saveBlurSettings() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("isMainAspect",isMainAspect);
            prefsEditor.putBoolean("mainOrBlur",mainOrBlur);
            isSixStyle=true;
            prefsEditor.putBoolean("isSix",isSixStyle);
            prefsEditor.commit();
        }
    }

    /**
     * Measures the navigation bar as the real screen height minus the usable display height.
     * getRealMetrics is reached by reflection, and any failure returns 0. A real height of 2340
     * with a usable 2160 gives 180.
     */
    public int getNavigationBarHeight() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        int realHeight = 0;
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, realDisplayMetrics);
            realHeight = realDisplayMetrics.heightPixels;
            realHeight = realHeight - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight;
    }

    /**
     * Maps progress 0..screenHeight-1 onto mainHeight 1..screenHeight, so progress 0 means height
     * 1.
     */
    public void initMainHeightSeekBar() {
        mainHeightSeekBar.setMax(screenHeight-1);
        mainHeightSeekBar.setProgress(mainHeight - 1);
        mainHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the value; updates made in code by the plus/minus
                // buttons arrive with fromUser false and are ignored here.
                if (fromUser) {
                    mainHeight = progress + 1;
                    isSaved = false;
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
     * Progress 0..2000 maps to waterSize 100..2100. The default 480 puts the thumb at 380, and
     * each user drag redraws the preview and marks the edit unsaved.
     */
    public void initWaterSizeSeekBar() {
        waterSizeSeekBar.setMax(2000);
        waterSizeSeekBar.setProgress(waterSize - 100);
        waterSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    waterSize = progress + 100;
                    refreshPreview();
                    isSaved = false;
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
     * Each call builds a new focusable popup from its layout and wires its buttons to
     * clickListener. It is placed at the top-left corner using a freshly inflated copy of the
     * screen layout as the anchor.
     */
    protected void showWaterTextPopup() {
        View popupWaterTextView = LayoutInflater.from(this).inflate(R.layout.popup_water_text, null);
        waterTextPopup = new PopupWindow(popupWaterTextView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        waterTextPopup.setContentView(popupWaterTextView);

        initWaterTextPopup(popupWaterTextView);

        View rootHome = LayoutInflater.from(this).inflate(R.layout.h_style_6, null);
        waterTextPopup.setBackgroundDrawable(null);

        waterTextPopup.showAtLocation(rootHome, Gravity.NO_GRAVITY, 0, 0);
    }

    protected void showPicColorPopup() {
        View popupPicView = LayoutInflater.from(this).inflate(R.layout.popup_color_pik, null);
        picColorPopup = new PopupWindow(popupPicView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        picColorPopup.setContentView(popupPicView);

        initPicColorPopup(popupPicView);

        View rootHome = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        picColorPopup.setBackgroundDrawable(null);

        picColorPopup.showAtLocation(rootHome, Gravity.NO_GRAVITY, 0, 0);
    }

    protected void showBlurColorPopup() {
        View popupColorView = LayoutInflater.from(this).inflate(R.layout.popup_color, null);
        blurColorPopup = new PopupWindow(popupColorView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        blurColorPopup.setContentView(popupColorView);

        initBlurColorPopup(popupColorView);

        View rootHome = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        blurColorPopup.setBackgroundDrawable(null);

        blurColorPopup.showAtLocation(rootHome, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Runs on a worker thread. It writes resultBitmap to a new path from StoragePaths and records
     * that path in savedPath for the handler's media scan.
     */
    public void saveImage() {
        savedPath = StoragePaths.getImagePath();
        SystemUtils.saveBitmap(resultBitmap, savedPath);
        this.isSaved = true;
    }

    /**
     * Binds the color popup: the saturation and value bars are attached to the wheel, the wheel
     * starts at blurColor, and that color is snapshotted into oldColor for Cancel.
     */
    public void initBlurColorPopup(View view) {
        colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) view.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar) view.findViewById(R.id.valuebar);
        colorSureButton = (Button) view.findViewById(R.id.btn_color_sure);
        colorCancelButton = (Button) view.findViewById(R.id.btn_color_cancel);
        colorPikButton = (Button) view.findViewById(R.id.btn_color_pik);
        colorSureButton.setOnClickListener(clickListener);
        colorCancelButton.setOnClickListener(clickListener);
        colorPikButton.setOnClickListener(clickListener);

        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setColor(blurColor);
        colorPicker.setOldCenterColor(blurColor);
        oldColor = blurColor;

        // Each wheel movement writes blurColor at once; the popup's Cancel undoes this by
        // restoring oldColor.
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                blurColor = color;
            }
        });
    }

    /**
     * The hex popup's field and buttons are looked up again on each show, so clickListener always
     * reads the field of the popup currently open.
     */
    public void initPicColorPopup(View view) {
        picColorSureButton = (Button) view.findViewById(R.id.btn_color_sure_pik);
        picColorCancelButton = (Button) view.findViewById(R.id.btn_color_cancel_pik);
        colorHexEdit = (EditText) view.findViewById(R.id.et_color);
        picColorSureButton.setOnClickListener(clickListener);
        picColorCancelButton.setOnClickListener(clickListener);
    }

    /**
     * Wires the back-confirmation popup; its buttons reach clickListener as btn_back_sure and
     * btn_back_cancel.
     */
    public void initPicDefaultPopup(View view) {
        defaultSureButton = (Button) view.findViewById(R.id.btn_back_sure);
        defaultCancelButton = (Button) view.findViewById(R.id.btn_back_cancel);
        defaultSureButton.setOnClickListener(clickListener);
        defaultCancelButton.setOnClickListener(clickListener);
    }

    /**
     * Looks up the two text fields afresh on each show; clickListener reads them when Confirm is
     * pressed.
     */
    public void initWaterTextPopup(View view) {
        waterTextCancelButton = (Button) view.findViewById(R.id.btn_text_cancel);
        waterTextSureButton = (Button) view.findViewById(R.id.btn_text_sure);
        topTextEdit = (EditText) view.findViewById(R.id.et_top_text);
        bottomTextEdit = (EditText) view.findViewById(R.id.et_down_text);
        waterTextCancelButton.setOnClickListener(clickListener);
        waterTextSureButton.setOnClickListener(clickListener);
    }

    /**
     * Runs on a worker thread. It writes resultBitmap to the share path and opens a send chooser
     * with a file URI, and it counts a share as a save.
     */
    public void shareImage() {
        String sharePath = StoragePaths.getSharePath();
        SystemUtils.saveBitmap(resultBitmap, sharePath);
        Uri imageUri = Uri.fromFile(new File(sharePath));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share successful");
        // The chooser is started from a worker thread, and the NEW_TASK flag is set on the send
        // intent.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享图片"));
        this.isSaved = true;
    }

    /**
     * Hides the watermark-size and main-height panels so that at most one of them shows after a
     * tab switch.
     */
    protected void hideWaterSizePanels() {
        waterSizeLayout.setVisibility(View.GONE);
        mainHeightLayout.setVisibility(View.GONE);
    }

    /**
     * Creates a full-screen focusable popup that covers the editor while a worker runs; messages
     * 3, 4 and 5 dismiss it.
     */
    protected void showWaitingPopup() {
        View popupWaitingView = LayoutInflater.from(this).inflate(R.layout.pic_waiting, null);
        waitingPopup = new PopupWindow(popupWaitingView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        waitingPopup.setContentView(popupWaitingView);

        View rootHome = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        waitingPopup.setBackgroundDrawable(null);

        waitingPopup.showAtLocation(rootHome, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Called before super.onCreate in onCreate, so the window flags are set before the content
     * view exists. On KitKat and later this lets the layout reach under translucent status and
     * navigation bars.
     */
    public void enableImmersiveFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Asks whether to leave with unsaved edits; a new popup is built on each call and bound
     * through initPicDefaultPopup.
     */
    protected void showBackDialog() {
        View popupDefaultView = LayoutInflater.from(this).inflate(R.layout.popup_back_dialog, null);
        backDialogPopup = new PopupWindow(popupDefaultView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        backDialogPopup.setContentView(popupDefaultView);

        initPicDefaultPopup(popupDefaultView);

        View rootHome = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        backDialogPopup.setBackgroundDrawable(null);

        backDialogPopup.showAtLocation(rootHome, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Rescales the kept watermark to the current waterSize and rebuilds resultBitmap from
     * originalBitmap. It does nothing until both a main image and a watermark exist.
     */
    public void refreshPreview() {
        if (originalBitmap != null && waterBitmap != null) {
            int x = waterBitmap.getWidth();
            int y = waterBitmap.getHeight();
            double markHeight = waterSize * y / x;

            Bitmap scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
            waterSizeValueText.setText("" + waterSize);
            resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
            mainImageView.setImageBitmap(resultBitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == RESULT_OK && result != null) {
            Uri uri;
            switch (requestCode) {
                case 91620:
                    // The crop is fixed at 1:1 and writes into the cache file "b".
                    uri = Uri.fromFile(new File(getCacheDir(), "b"));
                    CropBuilder2.of(result.getData(), uri).withAspect(1, 1).start(this);
                    break;
                case 67090:
                    String path = StoragePaths.getWaterBackPath();
                    if (path != null) {
                        // Loads the main image from the path StoragePaths gives, at the quality
                        // the preference selects.
                        originalBitmap = BitmapHelper.decodeFile(path, highQuality);
                        mainImageView.setImageBitmap(originalBitmap);
                        // Clearing resultBitmap makes save, share and wallpaper refuse until a
                        // watermark is applied to the new picture.
                        resultBitmap = null;
                        isSaved = false;
                    }
                    break;
                case 7:
                    uri = Uri.fromFile(new File(getCacheDir(), "ggb"));
                    if (uri != null) {
                        Bitmap pickedBitmap = null;
                        try {
                            // Full-size, 32-bit decoding: inSampleSize 1 does no downsampling, and
                            // a 4 KB scratch buffer is set for the decoder.
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = 1;
                            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            opt.inPurgeable = true;
                            opt.inInputShareable = true;
                            opt.inTempStorage = new byte[4096];

                            // try-with-resources closes the descriptor after decoding, and a
                            // failure to open or decode falls to the catch and leaves pickedBitmap
                            // null.
                            try (AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(result.getData(), "r")) {
                                FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                                pickedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A file that cannot be opened or decoded leaves the previous watermark
                        // and preview as they were.
                        if (pickedBitmap == null) {
                            Toast.makeText(getApplicationContext(), "水印图片打不开", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The watermark is kept even without a main image, and its first size
                        // change applies it once a main image is chosen.
                        waterBitmap = pickedBitmap;
                        int x = waterBitmap.getWidth();
                        int y = waterBitmap.getHeight();

                        // With a main image present, the new mark is composited at the current
                        // waterSize straight away, using the same truncated height formula as the
                        // presets.
                        if ((originalBitmap != null)) {

                            double markHeight = waterSize * y / x;

                            Bitmap scaledMark = BitmapHelper.scaleBitmap(waterBitmap, waterSize, markHeight);
                            resultBitmap = BitmapHelper.overlayBottom(activity, originalBitmap, scaledMark, 0, 0, false, highQuality);
                            mainImageView.setImageBitmap(resultBitmap);
                        }
                    }
                    break;
            }
        } else if (resultCode == 404) Toast.makeText(this, CropBuilder2.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Pressing back is intercepted in onKeyDown first, so this override passes through to the
     * default only when that key handling is bypassed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableImmersiveFlags();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.h_style_6);
        activity = this;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: unsaved edits open the confirmation popup, and otherwise
        // settings are stored and the screen closes. Other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (!isSaved) showBackDialog();
                else {
                    saveSettings();
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
