/*
 * Composes a picked picture with a color-tinted shade mask, previews the result and can save it,
 * share it or set it as wallpaper. Most taps go through one debounced click listener, and two seek
 * bars handle dragging; each changes mainHeight, shadeHeight or currentColor and then calls
 * refreshPreview to rebuild the on-screen bitmap. Picking a picture goes through a content
 * chooser, then a crop activity, then onActivityResult, which also samples a twelve-color palette
 * from it. Save, share and wallpaper call renderImage on a worker thread and report to the main
 * thread through messageHandler, which shows and dismisses a waiting popup. Heights, color and a
 * first-run flag are read from SharedPreferences in initialize and written back by savePreferences
 * when leaving.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import java.io.IOException;
import java.lang.reflect.Method;

public class HstyleTwo extends Activity {
    /**
     * When true, output uses the screen size, renderImage makes the canvas twice as wide, and the
     * wallpaper is set from the render without rescaling; read from the isDoubleWall preference.
     */
    private Boolean doubleWallpaper;
    private Boolean highQuality;
    private Boolean hasVirtualNav;
    /**
     * Requested through the is4K preference, but initialize turns it off unless total memory is in
     * range; it is only consulted when doubleWallpaper is false.
     */
    private Boolean use4K;
    /**
     * False after any preview change, true after renderImage and at the end of initialize; the
     * back button and back key ask for confirmation only while it is false.
     */
    private Boolean isSaved;
    /**
     * True until the user answers the storage-permission dialog once; persisted as isFirstPem.
     */
    private Boolean firstPermission;
    /**
     * Records which way toggleFullscreen last went; true means the control layout is visible and
     * the fullscreen flags are clear.
     */
    private Boolean controlsShown;

    /**
     * Height in screen pixels of the picture band and of sourceBitmap, kept in 1..screenHeight by
     * the seek bar range and the plus and minus guards.
     */
    private int mainHeight;
    /**
     * Height in screen pixels of the tinted shade; the shade seek bar max is mainHeight - 1, so
     * dragging keeps it in 1..mainHeight.
     */
    private int shadeHeight;
    private int screenWidth;
    /**
     * Full display height including the navigation bar, computed once in initialize.
     */
    private int screenHeight;
    /**
     * Resolution step from the picHD preference: 1, 2 and 3 select output widths of 720, 1080 and
     * 1440; 4 shows a notice and uses 720.
     */
    private int picQuality;
    /**
     * Output size used by renderImage; the height keeps the screen's aspect ratio, so a 1080 by
     * 2340 screen at step 1 gives 720 by 1560.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Tint for the shade and fill color of the render canvas; changed by palette taps, the color
     * wheel and hex entry.
     */
    private int currentColor;
    /**
     * Color restored when the color popup is cancelled; set when that popup opens and when a hex
     * value is accepted.
     */
    private int savedColor;
    /**
     * The twelve palette colors are sampled from the picked picture by samplePalette;
     * paletteColor1 also becomes currentColor right after a pick.
     */
    private int paletteColor1;
    private int paletteColor2;
    private int paletteColor3;
    private int paletteColor4;
    private int paletteColor5;
    private int paletteColor6;
    private int paletteColor7;
    private int paletteColor8;
    private int paletteColor9;
    private int paletteColor10;
    private int paletteColor11;
    private int paletteColor12;

    /**
     * Time of the last accepted click; clicks within 317 ms of it are ignored.
     */
    private long lastClickTime;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ImageView previewImage;
    private ColorPicker colorPicker;
    private Button backSureButton;
    private Button backCancelButton;
    /**
     * Written by saveImage on the worker thread and read by the message 3 handler to scan the new
     * file.
     */
    private String savedPath;
    private Activity activity;
    /**
     * Full-size output built by renderImage and used by saveImage, shareImage and setAsWallpaper.
     */
    private Bitmap renderedBitmap;
    /**
     * Screen-wide bitmap mainHeight tall that the preview is drawn from; either a flat gray from
     * createSourceBitmap or the cropped picture scaled to that size.
     */
    private Bitmap sourceBitmap;
    /**
     * Set once a cropped picture loads; save, share and wallpaper only show a toast until then.
     */
    private boolean imagePicked;
    /**
     * Untinted mask decoded once in initialize; refreshPreview scales it into a new bitmap each
     * time and does not draw onto it.
     */
    private Bitmap shadeMask;
    /**
     * Tinted shade at screen scale from the last refreshPreview; renderImage rescales it to output
     * scale.
     */
    private Bitmap shadeBitmap;
    private Bitmap previewBitmap;
    /**
     * Its background always shows currentColor; every color change path updates it.
     */
    private ImageView colorSwatch;
    private EditText hexColorEdit;
    private WindowManager windowManager;
    private ImageView shadeHeightIcon;
    private ImageView mainHeightIcon;
    private LinearLayout imageLayout;
    private LinearLayout paramLayout;
    private LinearLayout shadeLayout;
    private LinearLayout mainLayout;
    private TextView imageTab;
    private TextView paramTab;
    private TextView virtualBar;
    private TextView mainTabText;
    private TextView shadeTabText;
    private TextView shadeValueText;
    private SeekBar shadeSeekBar;
    private SeekBar mainSeekBar;
    private TextView mainValueText;
    private LinearLayout controlLayout;
    private ImageView shareButton;
    private PopupWindow backPopup;
    private PopupWindow pickerPopup;
    private PopupWindow colorPopup;
    private TextView shadeLessText;
    private TextView shadePlusText;
    private TextView mainLessText;
    private TextView mainPlusText;
    private ImageView colorsButton;
    private HorizontalScrollView paletteScroll;
    private ImageView paletteView1;
    private ImageView paletteView2;
    private ImageView paletteView3;
    private ImageView paletteView4;
    private ImageView paletteView5;
    private ImageView paletteView6;
    private ImageView paletteView7;
    private ImageView paletteView8;
    private ImageView paletteView9;
    private ImageView paletteView10;
    private ImageView paletteView11;
    private ImageView paletteView12;
    private ImageView backButton;
    private Button colorSureButton;
    private Button colorCancelButton;
    private Button colorPickButton;
    private PopupWindow waitingPopup;
    /**
     * Bitmap handed to WallpaperManager by setAsWallpaper; the message 4 handler recycles it
     * afterwards.
     */
    private Bitmap wallpaperBitmap;
    private Button pickerSureButton;
    private Button pickerCancelButton;
    private ImageView chooseImageButton;
    private ImageView saveButton;
    private ImageView chooseColorButton;
    private ImageView wallpaperButton;

    /**
     * Runs on the main thread and receives progress from the worker threads: 2 shows the waiting
     * popup, 3 ends a save and gets the gallery to pick up the file, 4 ends a wallpaper set, 5
     * ends a share, and 6 is the delayed slow-save hint. Popup and toast work is done here because
     * views may only be touched from the thread that created them.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2://等待
                    showWaitingPopup();
                    break;
                case 3://保存了
                    // Message 6 is removed so the slow-save hint does not show after the save has
                    // already finished.
                    waitingPopup.dismiss();
                    messageHandler.removeMessages(6);
                    // Before KitKat the whole external storage is announced as remounted; from
                    // KitKat on only the saved file is scanned through MediaScanHelper.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                        broadcastMediaMounted();
                    } else {
                        scanFile(savedPath);
                    }
                    Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下", Toast.LENGTH_LONG).show();
                    break;
                case 4://壁纸了
                    waitingPopup.dismiss();
                    Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_LONG).show();
                    wallpaperBitmap.recycle();
                    break;
                case 5://分享了
                    // Sharing posts message 6 like saving does, so it is removed here too; the
                    // wallpaper thread never posts 6, so message 4 has nothing to remove.
                    messageHandler.removeMessages(6);
                    waitingPopup.dismiss();
                    break;
                case 6:
                    Toast.makeText(activity,
                            "如果长时间不能保存，试试设置里调低一档图片分辨率",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Single listener for every view this activity wires up, popup buttons included, dispatching
     * on the view id. The 317 ms window drops rapid repeat taps, which also keeps a double tap
     * from starting two worker threads.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: taps at 1000 ms and 1200 ms are 200 ms apart, so the second is ignored and
            // lastClickTime stays 1000; a tap at 1400 ms is 400 ms later and passes.
            if ((System.currentTimeMillis() - (HstyleTwo.this.lastClickTime)) > 317) {
                HstyleTwo.this.lastClickTime = System.currentTimeMillis();
                switch (v.getId()) {
                    case R.id.btn_color_sure: {
                        // Confirming keeps whatever currentColor the wheel last set; the preview
                        // already shows it.
                        colorPopup.dismiss();
                        controlLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.btn_color_cancel: {
                        // Restoring savedColor undoes any live wheel changes made since the popup
                        // opened, then the preview and swatch are redrawn with it.
                        currentColor = savedColor;
                        colorPopup.dismiss();
                        controlLayout.setVisibility(View.VISIBLE);
                        colorPopup = null;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.btn_color_pik: {
                        showPickerPopup();
                        break;
                    }
                    case R.id.btn_left: {
                        // Unsaved changes bring up the leave dialog; otherwise settings are stored
                        // and the activity finishes at once.
                        if (!isSaved) {
                            showBackDialog();
                        } else {
                            savePreferences();
                            finish();
                        }
                        break;
                    }
                    case R.id.btn_back_sure: {
                        backPopup.dismiss();
                        savePreferences();
                        finish();
                        break;
                    }
                    case R.id.btn_color_cancel_pik: {
                        pickerPopup.dismiss();
                        break;
                    }
                    case R.id.btn_back_cancel: {
                        backPopup.dismiss();
                        break;
                    }
                    case R.id.btn_color_sure_pik: {
                        // The field takes six hex digits and the #ff prefix forces full opacity,
                        // so e91e63 becomes #ffe91e63. Anything Color.parseColor rejects ends in
                        // the catch, shows a format toast and leaves the popup open.
                        String colorText = "#ff" + hexColorEdit.getText().toString().trim();
                        try {
                            currentColor = Color.parseColor(colorText);
                            // Setting both the wheel and savedColor makes the typed value the new
                            // baseline, so a later cancel in the color popup returns to it rather
                            // than to the color the popup opened with.
                            colorPicker.setColor(currentColor);
                            colorPicker.setOldCenterColor(currentColor);
                            savedColor = currentColor;
                            pickerPopup.dismiss();
                        } catch (Exception exception) {
                            Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT).show();
                            exception.printStackTrace();
                        }
                        break;
                    }
                    // The icon and its caption both open the main-height panel; resetTabs clears
                    // the highlight from both tabs first so only this one ends up highlighted.
                    case R.id.iv_main_hight:
                    case R.id.tp3: {
                        resetTabs();
                        mainHeightIcon.setImageResource(R.drawable.main_hight_down);
                        mainTabText.setTextColor(0xffe91e63);
                        hideTabPanels();
                        mainLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Switching to the parameter page also hides the palette strip, which the
                    // image-choice button shows.
                    case R.id.tv_param: {
                        imageLayout.setVisibility(View.GONE);
                        paramLayout.setVisibility(View.VISIBLE);
                        paletteScroll.setVisibility(View.GONE);
                        imageTab.setTextColor(0x88ffffff);
                        paramTab.setTextColor(0xffe91e63);
                        break;
                    }
                    case R.id.tv_image: {
                        hideTabPanels();
                        paramLayout.setVisibility(View.GONE);
                        imageLayout.setVisibility(View.VISIBLE);
                        paramTab.setTextColor(0x88ffffff);
                        imageTab.setTextColor(0xffe91e63);
                        break;
                    }
                    case R.id.tv_main_hight_less: {
                        // Keeps mainHeight at least 1; a value above screenHeight is left as it is
                        // rather than stepped down.
                        if ((mainHeight <= 1)
                                || (mainHeight > screenHeight)) {
                            break;
                        } else {
                            mainHeight = mainHeight - 1;
                        }
                        // Seek bar progress is height minus one, and the shade bar max follows the
                        // new main height so shadeHeight cannot be dragged past it.
                        mainSeekBar.setProgress(mainHeight - 1);
                        shadeSeekBar.setMax(mainHeight - 1);
                        // updateMainHeightUI must run before refreshPreview because it rebuilds
                        // sourceBitmap at the new height, and the preview is drawn from that
                        // bitmap.
                        updateMainHeightUI();
                        refreshPreview();
                        break;
                    }
                    case R.id.tv_main_hight_plus: {
                        // Mirror of the minus case: stepping stops at screenHeight, the top value
                        // of the main seek bar.
                        if ((mainHeight < 1)
                                || (mainHeight >= screenHeight)) {
                            break;
                        } else {
                            mainHeight = mainHeight + 1;
                        }
                        mainSeekBar.setProgress(mainHeight - 1);
                        shadeSeekBar.setMax(mainHeight - 1);
                        updateMainHeightUI();
                        refreshPreview();
                        break;
                    }
                    case R.id.iv_h_choose_main: {
                        // Only the first tap shows the permission dialog; either answer clears the
                        // flag, and the ignore button goes straight on to the image chooser.
                        if (firstPermission) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle("权限申请").setMessage("打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens this app's system settings page;
                                            // onActivityResult has no case for request 12345, so
                                            // nothing happens when the user returns.
                                            openAppSettings(12345);
                                            firstPermission = false;
                                        }
                                    }).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    firstPermission = false;
                                    // Request 916200 is handled in onActivityResult, which passes
                                    // the chosen image on to the crop step.
                                    Intent imageGetIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                                    startActivityForResult(imageGetIntent, 916200);
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                        } else {
                            Intent imageGetIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            startActivityForResult(imageGetIntent, 916200);
                        }
                        break;
                    }
                    // Same as the tp4 case: the shade icon and its caption both open the shade
                    // panel with the same highlight steps.
                    case R.id.iv_shade_hight: {
                        resetTabs();
                        shadeHeightIcon.setImageResource(R.drawable.main_hight_down);
                        shadeTabText.setTextColor(0xffe91e63);
                        hideTabPanels();
                        shadeLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.tp4: {
                        resetTabs();
                        shadeHeightIcon.setImageResource(R.drawable.main_hight_down);
                        shadeTabText.setTextColor(0xffe91e63);
                        hideTabPanels();
                        shadeLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.tv_shade_hight_less: {
                        // Keeps shadeHeight at least 1; the upper check mirrors the main-height
                        // guard.
                        if ((shadeHeight <= 1)
                                || (shadeHeight > mainHeight)) {
                            break;
                        } else {
                            shadeHeight = shadeHeight - 1;
                        }
                        // Only the shade changes, so sourceBitmap is reused and just the preview
                        // is rebuilt.
                        shadeSeekBar.setProgress(shadeHeight - 1);
                        refreshPreview();
                        break;
                    }
                    case R.id.tv_shade_hight_plus: {
                        // Stepping stops at mainHeight, matching the shade seek bar's top value.
                        if ((shadeHeight < 1)
                                || (shadeHeight >= mainHeight)) {
                            break;
                        } else {
                            shadeHeight = shadeHeight + 1;
                        }
                        shadeSeekBar.setProgress(shadeHeight - 1);
                        refreshPreview();
                        break;
                    }
                    // Tapping the preview or the color swatch hides or shows the controls.
                    case R.id.iv_h_colord:
                    case R.id.iv_h_mained: {
                        toggleFullscreen();
                        break;
                    }
                    case R.id.iv_colors: {
                        showColorPopup();
                        // The controls stay hidden while the color popup is open; both of its
                        // confirm and cancel buttons make them visible again.
                        controlLayout.setVisibility(View.GONE);
                        break;
                    }
                    case R.id.iv_h_choose_color: {
                        // Shows the strip of sampled palette colors; the parameter tab hides it
                        // again.
                        paletteScroll.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.btn_h_save: {
                        // Without a picked picture there is nothing to render, so only a toast is
                        // shown.
                        if (imagePicked) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // Message 2 is queued before the work and 3 after it, and the
                                    // handler runs them in order, so waitingPopup exists before it
                                    // is dismissed. Message 6 is a delayed hint; message 3 removes
                                    // it, so the hint only appears if saving outlasts the delay
                                    // from SystemUtils.getSlowHintDelay().
                                    messageHandler.sendEmptyMessage(2);
                                    messageHandler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
                                    saveImage();
                                    messageHandler.sendEmptyMessage(3);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.btn_h_wallpaper: {
                        if (imagePicked) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // Same pattern as saving without the slow hint: 2 is queued
                                    // before the work and 4 after it, and the main thread handles
                                    // them in that order.
                                    messageHandler.sendEmptyMessage(2);
                                    setAsWallpaper();
                                    messageHandler.sendEmptyMessage(4);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.btn_h_share: {
                        if (imagePicked) {
                            new Thread() {
                                @Override
                                public void run() {
                                    messageHandler.sendEmptyMessage(2);
                                    // As with saving, message 5 removes this hint when sharing
                                    // finishes within the delay.
                                    messageHandler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
                                    shareImage();
                                    messageHandler.sendEmptyMessage(5);
                                    super.run();
                                }
                            }.start();
                        } else {
                            Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.iv_m_color1: {
                        // Each palette tap copies one sampled color into currentColor and redraws;
                        // the twelve cases differ only in which sample they use.
                        currentColor = paletteColor1;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color2: {
                        currentColor = paletteColor2;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color3: {
                        currentColor = paletteColor3;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color4: {
                        currentColor = paletteColor4;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color5: {
                        currentColor = paletteColor5;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color6: {
                        currentColor = paletteColor6;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color7: {
                        currentColor = paletteColor7;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color8: {
                        currentColor = paletteColor8;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color9: {
                        currentColor = paletteColor9;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color10: {
                        currentColor = paletteColor10;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color11: {
                        currentColor = paletteColor11;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        break;
                    }
                    case R.id.iv_m_color12: {
                        currentColor = paletteColor12;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                    }
                }
            }
        }
    };

    /**
     * Samples a 4 by 3 grid from sourceBitmap at x of one to four fifths of width and y of one to
     * three quarters of height, then shows each color as a circle on its palette view. With width
     * 1080 and height 780 the first sample is at (216, 195) and the last at (864, 585). Nothing
     * changes when the requested size is larger than the bitmap; otherwise the fractions keep
     * every sample inside it.
     */
    private void samplePalette(int width, int height) {
        if ((width <= sourceBitmap.getWidth()) & (height <= sourceBitmap.getHeight())) {
            paletteColor1 = sourceBitmap.getPixel(width / 5, height / 4);
            paletteColor2 = sourceBitmap.getPixel(width / 5, (height * 2) / 4);
            paletteColor3 = sourceBitmap.getPixel(width / 5, (height * 3) / 4);

            paletteColor4 = sourceBitmap.getPixel((width * 2) / 5, height / 4);
            paletteColor5 = sourceBitmap.getPixel((width * 2) / 5, (height * 2) / 4);
            paletteColor6 = sourceBitmap.getPixel((width * 2) / 5, (height * 3) / 4);

            paletteColor7 = sourceBitmap.getPixel((width * 3) / 5, height / 4);
            paletteColor8 = sourceBitmap.getPixel((width * 3) / 5, (height * 2) / 4);
            paletteColor9 = sourceBitmap.getPixel((width * 3) / 5, (height * 3) / 4);

            paletteColor10 = sourceBitmap.getPixel((width * 4) / 5, height / 4);
            paletteColor11 = sourceBitmap.getPixel((width * 4) / 5, (height * 2) / 4);
            paletteColor12 = sourceBitmap.getPixel((width * 4) / 5, (height * 3) / 4);

            paletteView1.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor1));
            paletteView2.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor2));
            paletteView3.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor3));
            paletteView4.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor4));
            paletteView5.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor5));
            paletteView6.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor6));
            paletteView7.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor7));
            paletteView8.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor8));
            paletteView9.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor9));
            paletteView10.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor10));
            paletteView11.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor11));
            paletteView12.setImageBitmap(BitmapHelper.createCircleBitmap(paletteColor12));
        }
    }

    /**
     * Tells the media scanner about one file, typed with the MIME type looked up for the png
     * extension.
     */
    private void scanFile(String path) {
        MediaScanHelper mediaScanner = new MediaScanHelper(HstyleTwo.this);
        mediaScanner.scanFiles(new String[]{path},
                new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")});
    }

    /**
     * Opens the system app-details screen for this package; any Throwable from building or
     * starting the intent makes it return false, and the one caller ignores the result.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reads screen size and saved settings, derives the output size, binds views and listeners,
     * then draws the first preview. It has to run after setContentView because every findViewById
     * depends on the layout, and refreshPreview needs shadeMask, sourceBitmap and the views, which
     * is why those steps come last.
     */
    @SuppressLint("WrongConstant")
    private void initialize() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Adding the navigation bar height to the usable display height gives the full physical
        // height, for example 2200 + 140 = 2340.
        screenHeight = windowManager.getDefaultDisplay().getHeight() + getNavigationBarHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();

        prefs = getSharedPreferences("info", MODE_APPEND);
        // Defaults are a third of the screen for the picture band and a third of that for the
        // shade, so a 2340 pixel screen gives 780 and 260.
        mainHeight = prefs.getInt("twomainHight", screenHeight / 3);
        shadeHeight = prefs.getInt("twoshadeHight", mainHeight / 3);
        highQuality = prefs.getBoolean("isHighQuality", true);
        hasVirtualNav = prefs.getBoolean("isVir", false);
        currentColor = prefs.getInt("hImageColor", 0xFFbdbdbd);
        picQuality = prefs.getInt("picHD", 1);
        firstPermission = prefs.getBoolean("isFirstPem", true);

        controlsShown = true;

        doubleWallpaper = prefs.getBoolean("isDoubleWall", false);
        use4K = prefs.getBoolean("is4K", false);


        double mem = SystemUtils.getTotalMemory();
        // use4K is kept only when total memory is at least 2.5 and below 28.0, in whatever unit
        // SystemUtils.getTotalMemory returns.
        if (!((mem < 28.0) & (2.5 <= mem))) {
            use4K = false;
        }

        // Double wallpaper uses the screen size itself; renderImage then doubles the width.
        if (doubleWallpaper) {
            imageWidth = screenWidth;
            imageHeight = screenHeight;
        } else {
            if (use4K) {
                imageWidth = 2160;
                // The height keeps the screen aspect, so a 1080 by 2340 screen gives 2160 × 2340 /
                // 1080 = 4680.
                imageHeight = 2160 * screenHeight / screenWidth;
            } else {
                switch (picQuality) {
                    case 1: {
                        imageWidth = 720;
                        imageHeight = 720 * screenHeight / screenWidth;
                        break;
                    }
                    case 2: {
                        imageWidth = 1080;
                        // 720 × 3 / 2 equals 1080, so this keeps the aspect at width 1080: for a
                        // 1080 by 2340 screen, 2340 × 720 × 3 = 5054400, divided by 1080 gives
                        // 4680, and halved gives 2340.
                        imageHeight = screenHeight * 720 * 3 / screenWidth / 2;
                        break;
                    }
                    case 3: {
                        imageWidth = 1440;
                        imageHeight = 1440 * screenHeight / screenWidth;
                        break;
                    }
                    case 4: {
                        // Step 4 shows a notice asking the user to choose the image size again and
                        // falls back to the 720 width.
                        Toast.makeText(activity,
                                "软件更新，需重新选择下图片尺寸",
                                Toast.LENGTH_LONG).show();
                        imageWidth = 720;
                        imageHeight = 720 * screenHeight / screenWidth;
                        break;
                    }
                }
            }
        }

        previewImage = (ImageView) findViewById(R.id.iv_h_mained);
        colorSwatch = (ImageView) findViewById(R.id.iv_h_colord);
        controlLayout = (LinearLayout) findViewById(R.id.ll_h_control);
        mainHeightIcon = (ImageView) findViewById(R.id.iv_main_hight);
        shadeHeightIcon = (ImageView) findViewById(R.id.iv_shade_hight);
        imageLayout = (LinearLayout) findViewById(R.id.ll_image);
        paramLayout = (LinearLayout) findViewById(R.id.ll_param);
        shadeLayout = (LinearLayout) findViewById(R.id.ll_shade_hight);
        mainLayout = (LinearLayout) findViewById(R.id.ll_main_hight);
        imageTab = (TextView) findViewById(R.id.tv_image);
        paramTab = (TextView) findViewById(R.id.tv_param);
        virtualBar = (TextView) findViewById(R.id.v_h_vir);
        // The spacer under the controls takes a fixed thirteenth of the screen height when the
        // isVir preference is set, and the measured navigation bar height otherwise.
        if (hasVirtualNav) {
            virtualBar.setHeight(screenHeight / 13);
        } else {
            virtualBar.setHeight(getNavigationBarHeight());
        }
        mainTabText = (TextView) findViewById(R.id.tp3);
        shadeTabText = (TextView) findViewById(R.id.tp4);
        shadeSeekBar = (SeekBar) findViewById(R.id.sb_shade_hight);
        mainSeekBar = (SeekBar) findViewById(R.id.sb_main_hight);
        chooseImageButton = (ImageView) findViewById(R.id.iv_h_choose_main);
        saveButton = (ImageView) findViewById(R.id.btn_h_save);
        chooseColorButton = (ImageView) findViewById(R.id.iv_h_choose_color);
        backButton = (ImageView) findViewById(R.id.btn_left);
        wallpaperButton = (ImageView) findViewById(R.id.btn_h_wallpaper);
        shareButton = (ImageView) findViewById(R.id.btn_h_share);
        shadeValueText = (TextView) findViewById(R.id.tv_shade_hight_show);
        shadeLessText = (TextView) findViewById(R.id.tv_shade_hight_less);
        shadePlusText = (TextView) findViewById(R.id.tv_shade_hight_plus);
        mainValueText = (TextView) findViewById(R.id.tv_main_hight_show);
        mainLessText = (TextView) findViewById(R.id.tv_main_hight_less);
        mainPlusText = (TextView) findViewById(R.id.tv_main_hight_plus);
        colorsButton = (ImageView) findViewById(R.id.iv_colors);
        paletteView1 = (ImageView) findViewById(R.id.iv_m_color1);
        paletteView2 = (ImageView) findViewById(R.id.iv_m_color2);
        paletteView3 = (ImageView) findViewById(R.id.iv_m_color3);
        paletteView4 = (ImageView) findViewById(R.id.iv_m_color4);
        paletteView5 = (ImageView) findViewById(R.id.iv_m_color5);
        paletteView6 = (ImageView) findViewById(R.id.iv_m_color6);
        paletteView7 = (ImageView) findViewById(R.id.iv_m_color7);
        paletteView8 = (ImageView) findViewById(R.id.iv_m_color8);
        paletteView9 = (ImageView) findViewById(R.id.iv_m_color9);
        paletteView10 = (ImageView) findViewById(R.id.iv_m_color10);
        paletteView11 = (ImageView) findViewById(R.id.iv_m_color11);
        paletteView12 = (ImageView) findViewById(R.id.iv_m_color12);
        paletteScroll = (HorizontalScrollView) findViewById(R.id.hsh_m_color);

        colorsButton.setOnClickListener(clickListener);
        paletteView1.setOnClickListener(clickListener);
        paletteView2.setOnClickListener(clickListener);
        paletteView3.setOnClickListener(clickListener);
        paletteView4.setOnClickListener(clickListener);
        paletteView5.setOnClickListener(clickListener);
        paletteView6.setOnClickListener(clickListener);
        paletteView7.setOnClickListener(clickListener);
        paletteView8.setOnClickListener(clickListener);
        paletteView9.setOnClickListener(clickListener);
        paletteView10.setOnClickListener(clickListener);
        paletteView11.setOnClickListener(clickListener);
        paletteView12.setOnClickListener(clickListener);

        setupMainSeekBar();
        setupShadeSeekBar();
        imageTab.setOnClickListener(clickListener);
        paramTab.setOnClickListener(clickListener);
        previewImage.setOnClickListener(clickListener);
        colorSwatch.setOnClickListener(clickListener);
        mainHeightIcon.setOnClickListener(clickListener);
        shadeHeightIcon.setOnClickListener(clickListener);
        chooseImageButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        chooseColorButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        wallpaperButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        shadeLessText.setOnClickListener(clickListener);
        shadePlusText.setOnClickListener(clickListener);
        mainLessText.setOnClickListener(clickListener);
        mainPlusText.setOnClickListener(clickListener);
        mainTabText.setOnClickListener(clickListener);
        shadeTabText.setOnClickListener(clickListener);

        showColorSwatch();
        // The mask is read as a class-path resource and decoded once here, so every refreshPreview
        // reuses the same bitmap.
        shadeMask = BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/h_shade.png"));
        // Builds the blank gray sourceBitmap at mainHeight before the first preview is drawn from
        // it.
        updateMainHeightUI();
        refreshPreview();
        // Set after refreshPreview, which clears it, so a freshly opened screen counts as saved
        // and back exits without the dialog.
        isSaved = true;
    }

    //设置壁纸
    @SuppressLint("ServiceCast")
    private void setAsWallpaper() {
        // Renders the full image on the calling worker thread, then gives WallpaperManager either
        // the double-width render as it is or the result of scaling it to the screen size. An
        // IOException from setBitmap is only printed.
        renderImage();
        if (doubleWallpaper) {
            wallpaperBitmap = renderedBitmap;
        } else {
            wallpaperBitmap = BitmapHelper.scaleBitmap(renderedBitmap, screenWidth, screenHeight);
        }

        WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
        try {
            wpm.setBitmap(wallpaperBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Flips controlsShown and applies the matching window state: hiding the controls also sets the
     * fullscreen and no-limits flags, and showing them clears both. The edited params only take
     * effect once written back with setAttributes.
     */
    private void toggleFullscreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (controlsShown) {
            controlsShown = false;
            controlLayout.setVisibility(ImageView.GONE);
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            controlsShown = true;
            controlLayout.setVisibility(ImageView.VISIBLE);
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }


    /**
     * Broadcasts that the whole external storage was mounted so the gallery rescans it; used only
     * before KitKat after a save.
     */
    private void broadcastMediaMounted() {
        //广播刷新相册
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);
    }

    /**
     * Persists heights, color and the permission flag, but only while external storage is mounted;
     * commit writes synchronously, so the values are stored before the callers call finish.
     */
    public void savePreferences() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putInt("twomainHight", mainHeight);
            prefsEditor.putInt("twoshadeHight", shadeHeight);
            prefsEditor.putInt("hImageColor", currentColor);
            prefsEditor.putBoolean("isFirstPem", firstPermission);
            prefsEditor.commit();
        }
    }

    /**
     * Replaces sourceBitmap with a flat light-gray RGB_565 bitmap of screen width by the given
     * height.
     */
    public void createSourceBitmap(int height) {
        sourceBitmap = Bitmap.createBitmap(screenWidth, height, Bitmap.Config.RGB_565);
        sourceBitmap.eraseColor(0xffededed);
    }

    /**
     * Measures the navigation bar as the real display height minus the usable height, calling
     * getRealMetrics through reflection. On any exception it prints the trace and returns 0, so
     * screenHeight then equals the usable height.
     */
    public int getNavigationBarHeight() {
        int navigationBarHeight = 0;
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            navigationBarHeight = metrics.heightPixels - manager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navigationBarHeight;
    }

    /**
     * Rebuilds the preview from the current heights and color. The mask is scaled to screen width
     * by shadeHeight, then extractAlpha keeps only its coverage, and drawing that with a paint of
     * currentColor fills the covered area with the color while keeping the mask's transparency.
     * The tinted shade is combined with sourceBitmap through BitmapHelper.overlayBottom and shown,
     * and every call marks the work unsaved.
     */
    public void refreshPreview() {
        shadeValueText.setText("" + shadeHeight);
        shadeBitmap = BitmapHelper.scaleBitmap(shadeMask, screenWidth, shadeHeight);

        Bitmap tintedShade = Bitmap.createBitmap(shadeBitmap.getWidth(), shadeBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tintedShade);
        Paint paint = new Paint();
        paint.setColor(currentColor);
        canvas.drawBitmap(shadeBitmap.extractAlpha(), 0, 0, paint);
        shadeBitmap = tintedShade;
        previewBitmap = BitmapHelper.overlayBottom(activity, sourceBitmap, shadeBitmap, 0, 0, false, highQuality);
        previewImage.setImageBitmap(previewBitmap);
        isSaved = false;
    }

    public void showColorSwatch() {
        colorSwatch.setBackgroundColor(currentColor);
    }

    /**
     * Shows the new main height and recreates sourceBitmap at that height; every caller follows
     * with refreshPreview.
     */
    public void updateMainHeightUI() {
        mainValueText.setText("" + mainHeight);
        createSourceBitmap(mainHeight);
    }

    /**
     * Progress runs from 0 to screenHeight - 1 and maps to mainHeight = progress + 1, so the band
     * is never zero pixels tall. Only user drags act; setProgress calls from the plus and minus
     * buttons report fromUser false and are ignored here, so those taps are not redrawn twice.
     */
    public void setupMainSeekBar() {
        mainSeekBar.setMax(screenHeight - 1);
        mainSeekBar.setProgress(mainHeight - 1);
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mainHeight = progress + 1;
                    shadeSeekBar.setMax(mainHeight - 1);
                    updateMainHeightUI();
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
     * Same offset as the main bar: progress 0..mainHeight-1 gives shadeHeight 1..mainHeight. The
     * max set here is updated by the main bar and the main-height buttons whenever mainHeight
     * changes.
     */
    public void setupShadeSeekBar() {
        shadeSeekBar.setMax(mainHeight - 1);
        shadeSeekBar.setProgress(shadeHeight - 1);
        shadeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    shadeHeight = progress + 1;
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
     * Opens the hex entry popup over the color popup; the true argument makes it focusable so its
     * text field can take keyboard input. The anchor is a newly inflated copy of the activity
     * layout, used only to supply a view to showAtLocation.
     */
    protected void showPickerPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_color_pik, null);
        pickerPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        pickerPopup.setContentView(popupView);
        initPicColorPopup(popupView);
        View rootview = LayoutInflater.from(HstyleTwo.this).inflate(R.layout.h_style_2, null);
        pickerPopup.setBackgroundDrawable(null);
        pickerPopup.showAtLocation(rootview, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Opens the color wheel popup, built afresh on every open, so initBlurColorPopup rebinds the
     * picker and resets savedColor each time.
     */
    protected void showColorPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_color, null);
        colorPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        colorPopup.setContentView(popupView);
        initBlurColorPopup(popupView);
        View rootview = LayoutInflater.from(HstyleTwo.this).inflate(R.layout.h_style_2, null);
        colorPopup.setBackgroundDrawable(null);
        colorPopup.showAtLocation(rootview, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Binds the wheel, its saturation and value bars and the three buttons. The wheel starts at
     * currentColor and savedColor records it so cancel can revert; each wheel change then updates
     * currentColor, the preview and the swatch immediately.
     */
    public void initBlurColorPopup(View view) {
        colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) view.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar) view.findViewById(R.id.valuebar);
        colorSureButton = (Button) view.findViewById(R.id.btn_color_sure);
        colorCancelButton = (Button) view.findViewById(R.id.btn_color_cancel);
        colorPickButton = (Button) view.findViewById(R.id.btn_color_pik);

        colorSureButton.setOnClickListener(clickListener);
        colorCancelButton.setOnClickListener(clickListener);
        colorPickButton.setOnClickListener(clickListener);

        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setColor(currentColor);
        colorPicker.setOldCenterColor(currentColor);
        savedColor = currentColor;
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                currentColor = color;
                refreshPreview();
                colorSwatch.setBackgroundColor(currentColor);
            }
        });
    }

    /**
     * Hooks up the hex popup's two buttons; hexColorEdit is read by the confirm case in
     * clickListener.
     */
    public void initPicColorPopup(View view) {
        pickerSureButton = (Button) view.findViewById(R.id.btn_color_sure_pik);
        pickerCancelButton = (Button) view.findViewById(R.id.btn_color_cancel_pik);
        hexColorEdit = (EditText) view.findViewById(R.id.et_color);

        pickerSureButton.setOnClickListener(clickListener);
        pickerCancelButton.setOnClickListener(clickListener);
    }

    /**
     * Hooks up the leave-confirmation popup's two buttons.
     */
    public void initPicDefaultPopup(View view) {
        backSureButton = (Button) view.findViewById(R.id.btn_back_sure);
        backCancelButton = (Button) view.findViewById(R.id.btn_back_cancel);

        backSureButton.setOnClickListener(clickListener);
        backCancelButton.setOnClickListener(clickListener);
    }

    /**
     * Runs on a worker thread: renders, takes a new path from StoragePaths and writes the bitmap
     * there, leaving savedPath for the message 3 handler.
     */
    public void saveImage() {
        renderImage();
        savedPath = StoragePaths.getImagePath();
        SystemUtils.saveBitmap(renderedBitmap, savedPath);
    }

    /**
     * Builds the output on a canvas of imageWidth by imageHeight, twice as wide when
     * doubleWallpaper is set, filled with currentColor. The picture is decoded from
     * StoragePaths.getHandleBackHPath(), the same file onActivityResult loads, combined with the
     * rescaled shade, and placed from (0, 0). ARGB_8888 is used for high quality and RGB_565
     * otherwise, and isSaved is set because each caller then saves, shares or applies the result.
     */
    public void renderImage() {
        Bitmap.Config quality;
        if (highQuality) {
            quality = Bitmap.Config.ARGB_8888;
        } else {
            quality = Bitmap.Config.RGB_565;
        }
        Bitmap newBitmap;
        if (doubleWallpaper) {
            renderedBitmap = Bitmap.createBitmap(imageWidth * 2, imageHeight, quality);
            renderedBitmap.eraseColor(currentColor);
            newBitmap = BitmapHelper.decodeFile(StoragePaths.getHandleBackHPath(), highQuality);
            // The shade height is converted from screen pixels to output pixels: shadeHeight 260
            // with imageHeight 1560 and screenHeight 2340 gives 260 × 1560 / 2340 = 173.
            // Multiplying before dividing keeps the integer result from collapsing to 0.
            Bitmap scaledShade = BitmapHelper.scaleBitmap(shadeBitmap, imageWidth, shadeHeight *
                    imageHeight / screenHeight);
            newBitmap = BitmapHelper.overlayBottom(activity, newBitmap, scaledShade, 0, 0, true,
                    highQuality);
            renderedBitmap = BitmapHelper.overlayAt(getApplicationContext(), renderedBitmap, newBitmap,
                    0, 0, true, highQuality);
        } else {
            renderedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, quality);
            renderedBitmap.eraseColor(currentColor);
            newBitmap = BitmapHelper.decodeFile(StoragePaths.getHandleBackHPath(), highQuality);
            // Same conversion as in the double-width branch; only the canvas width differs between
            // the two branches.
            Bitmap scaledShade = BitmapHelper.scaleBitmap(shadeBitmap, imageWidth, shadeHeight *
                    imageHeight / screenHeight);
            newBitmap = BitmapHelper.overlayBottom(activity, newBitmap, scaledShade, 0, 0, true,
                    highQuality);
            renderedBitmap = BitmapHelper.overlayAt(getApplicationContext(), renderedBitmap, newBitmap,
                    0, 0, true, highQuality);
        }
        isSaved = true;
    }

    /**
     * Renders, writes the image to the share path from StoragePaths, and offers that file through
     * a chooser as an ACTION_SEND stream with a file URI, subject and text.
     */
    public void shareImage() {
        renderImage();
        String sharePath = StoragePaths.getSharePath();
        SystemUtils.saveBitmap(renderedBitmap, sharePath);
        Uri uri = Uri.fromFile(new File(sharePath));
        Intent shareInt = new Intent(Intent.ACTION_SEND);
        shareInt.putExtra(Intent.EXTRA_STREAM, uri);
        shareInt.setType("image/*");
        shareInt.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareInt.putExtra(Intent.EXTRA_TEXT, "Share successful");
        shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareInt, "分享图片"));
    }

    /**
     * Puts both height tabs back to the plain icon and white caption before the caller highlights
     * one of them.
     */
    protected void resetTabs() {
        mainHeightIcon.setImageResource(R.drawable.main_hight);
        shadeHeightIcon.setImageResource(R.drawable.main_hight);
        mainTabText.setTextColor(0xffffffff);
        shadeTabText.setTextColor(0xffffffff);
    }

    /**
     * Hides both height panels so that only the panel the caller then shows is visible.
     */
    protected void hideTabPanels() {
        shadeLayout.setVisibility(ImageView.GONE);
        mainLayout.setVisibility(ImageView.GONE);
    }

    /**
     * Full-screen focusable popup shown while a worker thread runs; a new one is created for each
     * message 2 and dismissed by message 3, 4 or 5.
     */
    protected void showWaitingPopup() {
        View rootView = LayoutInflater.from(HstyleTwo.this).inflate(R.layout.pic_waiting, null);
        waitingPopup = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        waitingPopup.setContentView(rootView);
        View rootview = LayoutInflater.from(HstyleTwo.this).inflate(R.layout.h_style_2, null);
        waitingPopup.setBackgroundDrawable(null);
        waitingPopup.showAtLocation(rootview, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Two-step pick: 916200 returns the chosen image and starts the crop, and 670900 returns
        // after cropping. A result code of 404 is read as a crop failure and its error message is
        // shown.
        if (resultCode == RESULT_OK && result != null) {
            switch (requestCode) {
                // The cropped picture is read from the handle-back path and scaled to screen width
                // by mainHeight so it matches the preview band, then its palette is sampled and
                // the first sample becomes the tint.
                case 670900: {
                    String handleBackPath = StoragePaths.getHandleBackHPath();
                    if (handleBackPath != null) {
                        sourceBitmap = BitmapHelper.decodeFile(handleBackPath, highQuality);
                        imagePicked = true;
                        sourceBitmap = BitmapHelper.scaleBitmap(sourceBitmap, screenWidth, mainHeight);
                        samplePalette(screenWidth, mainHeight);
                        currentColor = paletteColor1;
                        refreshPreview();
                        colorSwatch.setBackgroundColor(currentColor);
                        isSaved = false;
                    }
                    break;
                }
                case 916200: {
                    Uri imageUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    // The crop is limited to screenWidth by mainHeight and writes to a cache file
                    // named cropped; its result comes back under 670900.
                    CropBuilder2.of(result.getData(), imageUri).withMaxSize(screenWidth, mainHeight).startForResult(this, 670900);
                }
            }
        } else if (resultCode == 404) {
            Throwable cropError = CropBuilder2.getError(result);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        // Window flags are set before super.onCreate and the layout; initialize runs only after
        // setContentView and after activity is assigned, because its lookups, toasts and popups
        // use both.
        setWindowFlags();
        super.onCreate(paramBundle);
        setContentView(R.layout.h_style_2);
        activity = this;
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down so that unsaved work gets the same confirmation as the
        // on-screen back button; returning true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    if (!isSaved) {
                        showBackDialog();
                    } else {
                        savePreferences();
                        finish();
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On KitKat and later, makes the status and navigation bars translucent and lets the layout
     * extend under them.
     */
    public void setWindowFlags() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Shown when leaving with unsaved changes; its confirm button saves preferences and finishes,
     * and cancel only closes the popup.
     */
    protected void showBackDialog() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_back_dialog, null);
        backPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        backPopup.setContentView(popupView);
        initPicDefaultPopup(popupView);
        View rootview = LayoutInflater.from(HstyleTwo.this).inflate(R.layout.h_style_2, null);
        backPopup.setBackgroundDrawable(null);
        backPopup.showAtLocation(rootview, Gravity.NO_GRAVITY, 0, 0);
    }
}
