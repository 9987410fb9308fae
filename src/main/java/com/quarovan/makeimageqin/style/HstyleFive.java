/*
 * Lets the user pick and crop an image, lays a tinted shade mask over it, and renders the pair at
 * a chosen output size to save, set as wallpaper or share. Every button, swatch and popup button
 * goes through one debounced click listener that branches on the view id. Save, wallpaper and
 * share run on worker threads and report back through handler messages 2 to 5, which open and
 * close a waiting popup. The shared state is imageColor, which refreshShade uses to retint
 * shadeBitmap, sourceBitmap, which the crop result fills, and isSaved, which decides whether
 * leaving asks for confirmation. initViews reads the settings from the "info" preferences, and
 * savePreferences writes them back on leaving.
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
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import java.io.InputStream;
import java.lang.reflect.Method;

public class HstyleFive extends Activity {

    /**
     * Each handled branch returns. Only save, wallpaper or share pressed with no image loaded
     * falls through to the toast at the end of the method.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore clicks that follow too quickly after the previous one
            if (System.currentTimeMillis() - lastClickTime > 317L) {
                // lastClickTime starts at zero, so the first click passes. A click within 317 ms
                // of the last accepted one is dropped, not queued.
                lastClickTime = System.currentTimeMillis();


                int viewId = v.getId();
                if (viewId == R.id.btn_left) {
                    // isSaved is true only right after start-up or after a render (save,
                    // wallpaper, share). Recoloring or loading an image clears it, so the confirm
                    // dialog appears only when there may be changes that have not been rendered.
                    if (!isSaved) {
                        showBackDialog();
                        return;
                    } else {
                        // Preferences are written before finishing so initViews reads the current
                        // color and permission flag next time.
                        savePreferences();
                        finish();
                        return;
                    }
                }
                // Confirm button of the back popup. Leaving this way still writes the preferences
                // and drops only the unrendered result.
                if (viewId == R.id.btn_back_sure) {
                    backPopup.dismiss();
                    savePreferences();
                    finish();
                    return;
                }
                if (viewId == R.id.btn_back_cancel) {
                    backPopup.dismiss();
                    return;
                }

                // Opening the picker popup hides the control panel. Both its confirm and cancel
                // branches make the panel visible again.
                if (viewId == R.id.iv_colors) {
                    showBlurColorPopup();
                    controlLayout.setVisibility(View.GONE);
                    return;
                }
                if (viewId == R.id.btn_color_sure) {
                    colorPopup.dismiss();
                    controlLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (viewId == R.id.btn_color_cancel) {
                    // oldColor holds the color the picker opened with, or the last confirmed hex
                    // value. Restoring it and calling refreshShade undoes the live previews drawn
                    // by onColorChanged.
                    imageColor = oldColor;
                    colorPopup.dismiss();
                    controlLayout.setVisibility(View.VISIBLE);
                    colorPopup = null;
                    refreshShade();
                    return;
                }
                if (viewId == R.id.btn_color_pik) {
                    showPicColorPopup();
                    return;
                }
                if (viewId == R.id.btn_color_sure_pik) {
                    // The typed text gets an opaque alpha prefix. Color.parseColor takes '#' plus
                    // 6 or 8 hex digits, so "336699" becomes "#ff336699", an opaque color. "1234"
                    // becomes "#ff1234", read as red ff, green 12, blue 34. Any other length or a
                    // non-hex character throws and reaches the catch.
                    String colorHex = "#ff" + hexInput.getText().toString().trim();
                    try {
                        imageColor = Color.parseColor(colorHex);
                        // Setting the picker, its old center and oldColor makes the typed color
                        // the new baseline that cancel returns to.
                        colorPicker.setColor(imageColor);
                        colorPicker.setOldCenterColor(imageColor);
                        oldColor = imageColor;
                        pickColorPopup.dismiss();
                        return;
                    } catch (Exception e) {
                        // The hex popup stays open after a parse error, so the user can correct
                        // the text.
                        Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT)
                                .show();
                        e.printStackTrace();
                        return;
                    }
                }
                if (viewId == R.id.btn_color_cancel_pik) {
                    pickColorPopup.dismiss();
                    return;
                }

                if (viewId == R.id.btn_h_save) {
                    // Without a loaded image this branch skips its return and control reaches the
                    // toast at the end.
                    if (sourceBitmap != null) {

                        // Rendering and writing run off the main thread. Message 2 shows the
                        // waiting popup first, and message 3 closes it and announces the file. The
                        // handler runs both on the main thread in the order they were sent.
                        Thread saveThread = new Thread() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                                // saveImage assigns savedPath before message 3 is sent, so the
                                // handler's media scan sees the new path.
                                saveImage();

                                handler.sendEmptyMessage(3);
                                super.run();
                            }
                        };
                        saveThread.start();
                        return;
                    }
                } else if (viewId == R.id.btn_h_wallpaper) {
                    if (sourceBitmap != null) {

                        // Rendering, scaling and setting the wallpaper all happen on this thread.
                        // Only the popup and toast go through the handler.
                        Thread wallpaperThread = new Thread() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                                // A failed set sends 5, which closes the popup without the toast.
                                handler.sendEmptyMessage(setAsWallpaper() ? 4 : 5);
                                super.run();
                            }
                        };
                        wallpaperThread.start();
                        return;
                    }
                } else if (viewId == R.id.btn_h_share) {
                    if (sourceBitmap != null) {

                        // shareImage starts the chooser itself, so message 5 only closes the
                        // waiting popup.
                        Thread shareThread = new Thread() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                                shareImage();

                                handler.sendEmptyMessage(5);
                                super.run();
                            }
                        };
                        shareThread.start();
                        return;
                    }
                } else if (viewId == R.id.iv_five_main || viewId == R.id.iv_five_shade) {

                    toggleFullScreen();
                    return;
                } else if (viewId == R.id.iv_h_choose_color) {

                    colorScroll.setVisibility(View.VISIBLE);
                    return;
                } else if (viewId == R.id.iv_h_choose_main) {
                    // firstPermissionAsk comes from preferences and starts true. Either dialog
                    // button sets it false, and savePreferences stores that on leaving, so later
                    // sessions go straight to pickImage.
                    if (firstPermissionAsk) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        AlertDialog alertDialog = builder.setTitle("权限申请").setMessage(
                                "打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片")
                                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Request code 12345 matches neither PICK nor CROP, so
                                        // onActivityResult does nothing on return from settings,
                                        // and the user taps again to pick.
                                        openAppSettings(12345);
                                        firstPermissionAsk = false;
                                    }
                                }).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        firstPermissionAsk = false;
                                        pickImage();
                                    }
                                }).create();
                        // The dialog cannot be dismissed without a button, and both buttons clear
                        // the flag.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        return;
                    } else {
                        pickImage();
                    }
                    return;
                } else {
                    // isNull stays true when the tapped swatch holds 0. initViews zeroes all
                    // twelve, so swatch taps do nothing until sampleColors runs. A sampled pixel
                    // equal to 0, which is fully transparent black, also counts as empty.
                    boolean isNull = true;

                    switch (viewId) {
                        case R.id.iv_m_color1:
                            if (swatchColor1 != 0) {
                                imageColor = swatchColor1;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color2:
                            if (swatchColor2 != 0) {
                                imageColor = swatchColor2;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color3:
                            if (swatchColor3 != 0) {
                                imageColor = swatchColor3;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color4:
                            if (swatchColor4 != 0) {
                                imageColor = swatchColor4;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color5:
                            if (swatchColor5 != 0) {
                                imageColor = swatchColor5;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color6:
                            if (swatchColor6 != 0) {
                                imageColor = swatchColor6;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color7:
                            if (swatchColor7 != 0) {
                                imageColor = swatchColor7;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color8:
                            if (swatchColor8 != 0) {
                                imageColor = swatchColor8;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color9:
                            if (swatchColor9 != 0) {
                                imageColor = swatchColor9;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color10:
                            if (swatchColor10 != 0) {
                                imageColor = swatchColor10;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color11:
                            if (swatchColor11 != 0) {
                                imageColor = swatchColor11;
                                isNull = false;
                            }
                            break;
                        case R.id.iv_m_color12:
                            if (swatchColor12 != 0) {
                                imageColor = swatchColor12;
                                isNull = false;
                            }
                            break;
                    }
                    if (isNull) {
                        return;
                    }
                    // The chosen swatch color retints the shade and marks the screen as changed.
                    refreshShade();
                    return;
                }

                // Reached only when saving, sharing or setting the wallpaper without an image
                Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };


    /**
     * Created on the main thread, so messages from the worker threads run here. Message 2 shows
     * the waiting popup. Messages 3, 4 and 5 close it after save, wallpaper and share. A failed
     * wallpaper sends 5.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    showWaitingPopup();
                    break;
                case 3:
                    waitingPopup.dismiss();
                    // Before KitKat the whole external storage is rescanned through a
                    // media-mounted broadcast. From KitKat on only the saved file is scanned.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        broadcastMediaMounted();
                    } else {
                        scanMediaFile(savedPath);
                    }

                    Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下",
                            Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    waitingPopup.dismiss();
                    Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_LONG).show();

                    // The scaled copy is needed only for setBitmap, so it is released once the
                    // wallpaper is set.
                    wallpaperBitmap.recycle();
                    break;
                case 5:
                    waitingPopup.dismiss();
                    break;
            }
        }
    };


    /**
     * Request codes for the image picker and the crop screen. onActivityResult uses them to tell
     * the two results apart.
     */
    private static final int PICK = 916200;
    private static final int CROP = 670900;
    /**
     * A boxed flag loaded in initViews. The click listener and savePreferences unbox it, so they
     * rely on initViews having run first.
     */
    private Boolean firstPermissionAsk;

    /**
     * Written by saveImage on the save thread and read by handler message 3.
     */
    private String savedPath;
    private WindowManager windowManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout mainLayout;
    private Activity activity;
    private LinearLayout controlLayout;
    private LinearLayout shadeHeightLayout;
    private LinearLayout mainHeightLayout;
    private ImageView saveView;
    private ImageView chooseColorView;
    private ImageView chooseMainView;
    private ImageView leftView;
    private ImageView wallpaperView;
    private ImageView shareView;
    private TextView virView;

    private ImageView shadeView;
    private ImageView mainView;

    private int shadeHeight;

    /**
     * Baseline color for the picker's cancel button. It is set when the picker popup opens and
     * when a hex value is confirmed.
     */
    private int oldColor;
    /**
     * Current shade tint. Every change is followed by refreshShade and is stored under
     * "hImageColor" on leaving.
     */
    private int imageColor;
    /**
     * Starts as the mask loaded from resources. Each refreshShade replaces it with a newly tinted
     * copy of the same shape.
     */
    private Bitmap shadeBitmap;
    /**
     * Rebuilt by each renderResult call. Save, wallpaper and share read it right after rendering
     * on the same thread.
     */
    private Bitmap resultBitmap;
    private Bitmap wallpaperBitmap;
    private long lastClickTime;
    private Boolean isVirtualNav;

    private PopupWindow colorPopup;
    private ColorPicker colorPicker;

    private PopupWindow pickColorPopup;
    private EditText hexInput;
    private Button colorSurePickButton;
    private Button colorCancelPickButton;
    private Button backSureButton;
    private Button backCancelButton;
    /**
     * Output size choice from preferences, handled as 1 to 4 in initViews.
     */
    private int picQuality;
    /**
     * Output dimensions, computed once in initViews from the screen size and either use4K or
     * picQuality.
     */
    private int outWidth;
    private int outHeight;
    /**
     * Null until a crop result is decoded. While it is null, save, wallpaper and share only show a
     * toast.
     */
    private Bitmap sourceBitmap;
    /**
     * Chooses ARGB_8888 or RGB_565 for the rendered canvas and is passed to every bitmap helper
     * call.
     */
    private Boolean highQuality;
    /**
     * True while the control panel shows. toggleFullScreen flips it.
     */
    private Boolean panelVisible;

    /**
     * doubleWallpaperBackup keeps the value read at start-up. savePreferences copies it back over
     * doubleWallpaper, undoing what pickImage stored.
     */
    private Boolean doubleWallpaper;
    private Boolean doubleWallpaperBackup;
    private PopupWindow backPopup;
    /**
     * screenHeight includes the navigation bar height, as computed in initViews.
     */
    private int screenHeight;
    private int screenWidth;


    private ImageView colorsView;
    private HorizontalScrollView colorScroll;
    private ImageView colorView1;
    private ImageView colorView2;
    private ImageView colorView3;
    private ImageView colorView4;
    private ImageView colorView5;
    private ImageView colorView6;
    private ImageView colorView7;
    private ImageView colorView8;
    private ImageView colorView9;
    private ImageView colorView10;
    private ImageView colorView11;
    private ImageView colorView12;

    /**
     * Twelve sampled swatch colors. A value of 0 means empty, and the click listener ignores it.
     */
    private int swatchColor1;
    private int swatchColor2;
    private int swatchColor3;
    private int swatchColor4;
    private int swatchColor5;
    private int swatchColor6;
    private int swatchColor7;
    private int swatchColor8;
    private int swatchColor9;
    private int swatchColor10;
    private int swatchColor11;
    private int swatchColor12;
    private int mainHeight;
    private PopupWindow waitingPopup;
    private Button colorSureButton;
    private Button colorCancelButton;
    private Button colorPickButton;
    private Boolean use4K;
    /**
     * True right after start-up and after any render. Recoloring or loading an image clears it,
     * and leaving checks it.
     */
    private Boolean isSaved;


    // Samples a 4x3 grid of colors from the source image into the swatches
    private void sampleColors(int width, int height) {
        // If width and height are no larger than the bitmap, every sample point lies inside it,
        // because the largest coordinates are width*4/5 and height*3/4.
        Boolean isCorrect = true;
        isCorrect &= (width <= sourceBitmap.getWidth());
        isCorrect &= (height <= sourceBitmap.getHeight());

        if (isCorrect) {
            // Columns sit at fifths of the width and rows at quarters of the height. For a
            // 1000x800 image, x is 200, 400, 600, 800 and y is 200, 400, 600. Swatches 1 to 3 run
            // down the first column, 4 to 6 down the second, and so on.
            swatchColor1 = sourceBitmap.getPixel(width / 5, height / 4);
            swatchColor2 = sourceBitmap.getPixel(width / 5, height * 2 / 4);
            swatchColor3 = sourceBitmap.getPixel(width / 5, height * 3 / 4);

            swatchColor4 = sourceBitmap.getPixel(width * 2 / 5, height / 4);
            swatchColor5 = sourceBitmap.getPixel(width * 2 / 5, height * 2 / 4);
            swatchColor6 = sourceBitmap.getPixel(width * 2 / 5, height * 3 / 4);

            swatchColor7 = sourceBitmap.getPixel(width * 3 / 5, height / 4);
            swatchColor8 = sourceBitmap.getPixel(width * 3 / 5, height * 2 / 4);
            swatchColor9 = sourceBitmap.getPixel(width * 3 / 5, height * 3 / 4);

            swatchColor10 = sourceBitmap.getPixel(width * 4 / 5, height / 4);
            swatchColor11 = sourceBitmap.getPixel(width * 4 / 5, height * 2 / 4);
            swatchColor12 = sourceBitmap.getPixel(width * 4 / 5, height * 3 / 4);

            // Each swatch view gets a new circle bitmap in its sampled color.
            Bitmap bitmap = BitmapHelper.createCircleBitmap(swatchColor1);
            colorView1.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor2);
            colorView2.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor3);
            colorView3.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor4);
            colorView4.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor5);
            colorView5.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor6);
            colorView6.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor7);
            colorView7.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor8);
            colorView8.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor9);
            colorView9.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor10);
            colorView10.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor11);
            colorView11.setImageBitmap(bitmap);

            bitmap = BitmapHelper.createCircleBitmap(swatchColor12);
            colorView12.setImageBitmap(bitmap);
        }
    }

    /**
     * Scans only the given file. Its MIME type comes from MimeTypeMap for the "png" extension.
     */
    private void scanMediaFile(String picPath) {
        MediaScanHelper msh = new MediaScanHelper(this);
        msh.scanFiles(new String[]{picPath}, new String[]{
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")});
    }

    /**
     * Opens the system details page for this app's package through a "package:" URI. Returns false
     * if starting it throws, and the caller does not check the result.
     */
    private boolean openAppSettings(int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }


    @SuppressLint("ServiceCast")
    private boolean setAsWallpaper() {

        // Renders first so the wallpaper reflects the current source, shade and color.
        renderResult();

        // Scaled to the full screen width and to a height that includes the navigation bar.
        wallpaperBitmap = BitmapHelper.scaleBitmap(resultBitmap, screenWidth, screenHeight);

        WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
        try {
            // True leads to message 4 with a toast. An IOException returns false, which leads to
            // message 5.
            wpm.setBitmap(wallpaperBitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void toggleFullScreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // panelVisible starts true. The first tap hides the panel and enters full screen, and the
        // next tap restores both.
        if (panelVisible) {
            panelVisible = false;

            controlLayout.setVisibility(View.GONE);
            // FLAG_FULLSCREEN is changed on the attributes copy and then applied through
            // setAttributes. FLAG_LAYOUT_NO_LIMITS is toggled with it.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            panelVisible = true;

            controlLayout.setVisibility(View.VISIBLE);
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Asks the system to rescan the whole external storage root. Handler message 3 uses it only
     * below KitKat.
     */
    private void broadcastMediaMounted() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);
    }


    public void savePreferences() {
        // Nothing is written while external storage is not mounted, so that session's color and
        // flags are not kept.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putInt("mainHight", mainHeight);
            prefsEditor.putInt("shadeHight", shadeHeight);

            prefsEditor.putInt("hImageColor", imageColor);
            prefsEditor.putBoolean("isFirstPem", firstPermissionAsk);
            // Restores the start-up value. For example, a flag of true at start becomes false when
            // pickImage stores it, and true again here on leaving.
            doubleWallpaper = doubleWallpaperBackup;
            prefsEditor.putBoolean("isDoubleWall", doubleWallpaper);
            // commit writes synchronously, so the values are stored before the finish that
            // follows.
            prefsEditor.commit();
        }
    }

    /**
     * Stores only the double wallpaper flag. pickImage calls it right after clearing the flag.
     */
    public void saveDoubleWallpaper() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("isDoubleWall", doubleWallpaper);
            prefsEditor.commit();
        }
    }

    // Difference between the real display height and the usable height, read via reflection
    public int getNavigationBarHeight() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int navBarHeight = 0;
        try {
            // getRealMetrics is looked up and called by reflection. If the lookup or the call
            // throws, the method returns 0.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            // Real height minus usable height. For example, 2340 minus 2214 gives 126.
            navBarHeight = metrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navBarHeight;
    }

    // Recolors the shade mask with the current image color
    public void refreshShade() {
        // New ARGB_4444 bitmap the same size as the current mask.
        Bitmap bitmap = Bitmap.createBitmap(shadeBitmap.getWidth(), shadeBitmap.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(imageColor);
        // extractAlpha keeps only the alpha channel, and drawing an alpha-only bitmap fills it
        // with the Paint's color. Every visible pixel takes imageColor while the mask keeps its
        // shape and transparency. The next call extracts from this tinted copy, so repeated
        // recolors keep the same shape.
        canvas.drawBitmap(shadeBitmap.extractAlpha(), 0, 0, paint);
        shadeBitmap = bitmap;
        shadeView.setImageBitmap(shadeBitmap);
        // Any recolor counts as unrendered.
        isSaved = false;
    }


    /**
     * Hex-entry popup, opened from the picker popup. It is focusable so the EditText can take
     * input, and it is placed at 0,0 with no gravity.
     */
    protected void showPicColorPopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_color_pik, null);

        pickColorPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        pickColorPopup.setContentView(popupView);
        initPicColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        pickColorPopup.setBackgroundDrawable(null);
        pickColorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }


    /**
     * Picker popup. initBlurColorPopup wires its controls and records oldColor before it is shown.
     */
    protected void showBlurColorPopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_color, null);

        colorPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        colorPopup.setContentView(popupView);
        initBlurColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        colorPopup.setBackgroundDrawable(null);
        colorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Runs on the save thread: renders, takes a new path from StoragePaths, then writes the bitmap
     * there.
     */
    public void saveImage() {
        renderResult();
        savedPath = StoragePaths.getImagePath();
        SystemUtils.saveBitmap(resultBitmap, savedPath);
    }

    // Composes the source image and the scaled shade into the output bitmap
    public void renderResult() {
        Bitmap.Config conf =
                highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        // A blank canvas at output size. Source and shade are both scaled to this size so they
        // line up at 0,0.
        resultBitmap = Bitmap.createBitmap(outWidth, outHeight, conf);

        // The source goes on first and the shade second, so the shade is drawn over the image.
        resultBitmap = BitmapHelper.overlayAt(getApplicationContext(), resultBitmap,
                BitmapHelper.scaleBitmap(sourceBitmap, outWidth, outHeight), 0, 0, false, highQuality);
        Bitmap scaledShade = BitmapHelper.scaleBitmap(shadeBitmap, outWidth, outHeight);
        resultBitmap = BitmapHelper.overlayAt(getApplicationContext(), resultBitmap, scaledShade, 0, 0,
                true, highQuality);
        // Marks the current state as rendered, so leaving now skips the confirm dialog.
        isSaved = true;

    }

    /**
     * Runs on the share thread. It renders, writes to the share path, then offers the file through
     * a chooser.
     */
    public void shareImage() {
        renderResult();
        String path = StoragePaths.getSharePath();
        SystemUtils.saveBitmap(resultBitmap, path);

        // A file Uri to the bitmap just written, passed as EXTRA_STREAM.
        Uri imageUri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share successful");

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }

    /**
     * Links the saturation and value bars to the picker. It starts the picker on the current
     * color, and copies that color into oldColor so cancel can return to it.
     */
    public void initBlurColorPopup(View v) {
        colorPicker = (ColorPicker) v.findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) v.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar) v.findViewById(R.id.valuebar);

        colorSureButton = (Button) v.findViewById(R.id.btn_color_sure);
        colorCancelButton = (Button) v.findViewById(R.id.btn_color_cancel);
        colorPickButton = (Button) v.findViewById(R.id.btn_color_pik);

        colorSureButton.setOnClickListener(clickListener);
        colorCancelButton.setOnClickListener(clickListener);
        colorPickButton.setOnClickListener(clickListener);


        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);

        colorPicker.setColor(imageColor);
        colorPicker.setOldCenterColor(imageColor);
        oldColor = imageColor;


        // Every picker movement recolors the shade live, which also clears isSaved.
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {

                imageColor = color;
                refreshShade();
            }
        });
    }


    /**
     * Binds the hex popup's buttons and input field. Its confirm button reads hexInput in the
     * click listener.
     */
    public void initPicColorPopup(View v) {
        colorSurePickButton = (Button) v.findViewById(R.id.btn_color_sure_pik);
        colorCancelPickButton = (Button) v.findViewById(R.id.btn_color_cancel_pik);

        hexInput = (EditText) v.findViewById(R.id.et_color);

        colorSurePickButton.setOnClickListener(clickListener);
        colorCancelPickButton.setOnClickListener(clickListener);
    }


    /**
     * Binds the back popup's confirm and cancel buttons to the shared listener.
     */
    public void initPicDefaultPopup(View v) {
        backSureButton = (Button) v.findViewById(R.id.btn_back_sure);
        backCancelButton = (Button) v.findViewById(R.id.btn_back_cancel);
        backSureButton.setOnClickListener(clickListener);
        backCancelButton.setOnClickListener(clickListener);
    }


    /**
     * Full-screen focusable popup that covers the UI while a worker runs. Each message 2 makes a
     * new instance, and messages 3 to 5 dismiss whichever one the field holds.
     */
    protected void showWaitingPopup() {


        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.pic_waiting, null);
        waitingPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        waitingPopup.setContentView(popupView);

        View parent = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);


        waitingPopup.setBackgroundDrawable(null);
        waitingPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    @SuppressLint("WrongConstant")
    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Usable height plus navigation bar. For example, 2214 plus 126 gives 2340.
        screenHeight = windowManager.getDefaultDisplay().getHeight() + getNavigationBarHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();

        // Besides the keys savePreferences writes, this reads "isHighQuality", "isVir", "picHD"
        // and "is4K", which are not written in the shown code.
        prefs = getSharedPreferences("info", MODE_APPEND);
        // Defaults scale from the screen. A 2340 screen height gives mainHeight 780 and
        // shadeHeight 260.
        mainHeight = prefs.getInt("mainHight", screenHeight / 3);
        shadeHeight = prefs.getInt("shadeHight", mainHeight / 3);
        highQuality = prefs.getBoolean("isHighQuality", true);

        isVirtualNav = prefs.getBoolean("isVir", false);
        imageColor = prefs.getInt("hImageColor", 0xff343434);
        picQuality = prefs.getInt("picHD", 1);
        firstPermissionAsk = prefs.getBoolean("isFirstPem", true);
        panelVisible = true;
        use4K = prefs.getBoolean("is4K", false);
        doubleWallpaper = prefs.getBoolean("isDoubleWall", false);
        doubleWallpaperBackup = doubleWallpaper;


        // 4K output is only allowed when the total memory lies in this range
        double totalMemory = SystemUtils.getTotalMemory();
        // The non-short-circuit & evaluates both sides. The range is 2.5 inclusive to 28.0
        // exclusive.
        Boolean memoryInRange = (totalMemory < 28.0) & (2.5 <= totalMemory);
        if (!memoryInRange) {
            use4K = false;
        }

        if (use4K) {
            outWidth = 2160;

            // Keeps the screen's aspect ratio at three times the 720 base. On a 1080x2340 screen
            // this gives 2160x4680.
            outHeight = 720 * screenHeight * 3 / screenWidth;
        } else {

            // On a 1080x2340 screen, case 1 gives 720x1560, case 2 gives 1080x2340 and case 3
            // gives 1440x3120. The height is computed from the 720 base, then scaled by the same
            // factor as the width.
            switch (picQuality) {
                case 1:
                    outWidth = 720;

                    outHeight = 720 * screenHeight / screenWidth;
                    break;
                case 2:
                    outWidth = 1080;

                    outHeight = 720 * screenHeight * 3 / screenWidth / 2;
                    break;
                case 3:
                    outWidth = 1440;

                    outHeight = 720 * screenHeight * 2 / screenWidth;
                    break;
                // Case 4 shows a toast and falls back to the case 1 size. The toast uses activity,
                // which onCreate assigns before initViews.
                case 4:

                    Toast.makeText(activity, "软件更新，需重新选择下图片尺寸", Toast.LENGTH_LONG)
                            .show();

                    outWidth = 720;

                    outHeight = 720 * screenHeight / screenWidth;
                    break;
            }
        }

        shadeView = (ImageView) findViewById(R.id.iv_five_shade);
        mainView = (ImageView) findViewById(R.id.iv_five_main);
        controlLayout = (LinearLayout) findViewById(R.id.ll_h_control);
        mainLayout = (RelativeLayout) findViewById(R.id.re_main);

        shadeHeightLayout = (LinearLayout) findViewById(R.id.ll_shade_hight);
        mainHeightLayout = (LinearLayout) findViewById(R.id.ll_main_hight);
        virView = (TextView) findViewById(R.id.v_h_vir);


        // With isVirtualNav the spacer is screenHeight/13, for example 2340/13 = 180. Otherwise it
        // takes the measured navigation bar height.
        if (isVirtualNav) {
            virView.setHeight(screenHeight / 13);
        } else {
            virView.setHeight(getNavigationBarHeight());
        }


        chooseMainView = (ImageView) findViewById(R.id.iv_h_choose_main);

        saveView = (ImageView) findViewById(R.id.btn_h_save);

        chooseColorView = (ImageView) findViewById(R.id.iv_h_choose_color);

        leftView = (ImageView) findViewById(R.id.btn_left);
        wallpaperView = (ImageView) findViewById(R.id.btn_h_wallpaper);
        shareView = (ImageView) findViewById(R.id.btn_h_share);

        colorsView = (ImageView) findViewById(R.id.iv_colors);
        colorView1 = (ImageView) findViewById(R.id.iv_m_color1);
        colorView2 = (ImageView) findViewById(R.id.iv_m_color2);
        colorView3 = (ImageView) findViewById(R.id.iv_m_color3);
        colorView4 = (ImageView) findViewById(R.id.iv_m_color4);
        colorView5 = (ImageView) findViewById(R.id.iv_m_color5);
        colorView6 = (ImageView) findViewById(R.id.iv_m_color6);
        colorView7 = (ImageView) findViewById(R.id.iv_m_color7);
        colorView8 = (ImageView) findViewById(R.id.iv_m_color8);
        colorView9 = (ImageView) findViewById(R.id.iv_m_color9);
        colorView10 = (ImageView) findViewById(R.id.iv_m_color10);
        colorView11 = (ImageView) findViewById(R.id.iv_m_color11);
        colorView12 = (ImageView) findViewById(R.id.iv_m_color12);
        colorScroll = (HorizontalScrollView) findViewById(R.id.hsh_m_color);
        colorsView.setOnClickListener(clickListener);
        colorView1.setOnClickListener(clickListener);
        colorView2.setOnClickListener(clickListener);
        colorView3.setOnClickListener(clickListener);
        colorView4.setOnClickListener(clickListener);
        colorView5.setOnClickListener(clickListener);
        colorView6.setOnClickListener(clickListener);
        colorView7.setOnClickListener(clickListener);
        colorView8.setOnClickListener(clickListener);
        colorView9.setOnClickListener(clickListener);
        colorView10.setOnClickListener(clickListener);
        colorView11.setOnClickListener(clickListener);
        colorView12.setOnClickListener(clickListener);

        // Zero marks each swatch as empty until sampleColors fills them from an image.
        swatchColor1 = 0;
        swatchColor2 = 0;
        swatchColor3 = 0;
        swatchColor4 = 0;
        swatchColor5 = 0;
        swatchColor6 = 0;
        swatchColor7 = 0;
        swatchColor8 = 0;
        swatchColor9 = 0;
        swatchColor10 = 0;
        swatchColor11 = 0;
        swatchColor12 = 0;

        shadeView.setOnClickListener(clickListener);
        mainView.setOnClickListener(clickListener);
        chooseMainView.setOnClickListener(clickListener);

        saveView.setOnClickListener(clickListener);
        chooseColorView.setOnClickListener(clickListener);

        leftView.setOnClickListener(clickListener);
        wallpaperView.setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);

        // Loads the shade mask as a classpath resource. try-with-resources closes the stream after
        // decoding.
        try (InputStream shadeStream = getClass()
                .getResourceAsStream("/res/drawable/style_5_shade.png")) {
            shadeBitmap = BitmapFactory.decodeStream(shadeStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // refreshShade clears isSaved, so it is set back to true here. A freshly opened screen
        // can then be left without the confirm dialog.
        refreshShade();
        isSaved = true;

    }

    /**
     * Clears the double wallpaper flag and stores it at once, before the content picker opens.
     * savePreferences later restores the start-up value.
     */
    public void pickImage() {
        doubleWallpaper = false;
        saveDoubleWallpaper();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any result code other than RESULT_OK and 404 is ignored, including a cancelled picker or
        // crop.
        if (resultCode == RESULT_OK) {

            if (result != null) {
                // The crop result is decoded from StoragePaths.getHandleBackHPath(), with
                // highQuality passed to the decoder. The swatches are then sampled using the
                // bitmap's own size.
                if (requestCode == CROP) {
                    String path = StoragePaths.getHandleBackHPath();
                    if (path != null) {
                        sourceBitmap = BitmapHelper.decodeFile(path, highQuality);

                        int width = sourceBitmap.getWidth();
                        int height = sourceBitmap.getHeight();
                        mainView.setImageBitmap(sourceBitmap);

                        sampleColors(width, height);
                        // A new image counts as unrendered, so leaving now asks for confirmation.
                        isSaved = false;
                    }
                    return;
                }
                if (requestCode == PICK) {

                    Uri sourceUri = result.getData();

                    // Crop output goes to a cache file named "cropped", limited to the screen
                    // size. Its result returns with CROP.
                    Uri croppedUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    CropBuilder2.of(sourceUri, croppedUri).withMaxSize(screenWidth, screenHeight).startForResult(this, CROP);
                }
            }
        } else if (resultCode == 404) {
            // A 404 result is treated as a crop failure, and CropBuilder2.getError supplies the
            // message shown.
            Toast.makeText(this, CropBuilder2.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Only delegates. The back key itself is handled in onKeyDown.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView.
        setTranslucentFlags();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.h_style_5);
        // activity must be set before initViews, which uses it for a toast. The permission dialog
        // uses it later.
        activity = this;
        initViews();
    }

    /**
     * Confirmation popup shown when leaving with unrendered changes. Its buttons route through the
     * shared listener.
     */
    protected void showBackDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_back_dialog, null);

        backPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        backPopup.setContentView(popupView);
        initPicDefaultPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.h_style_2, null);
        backPopup.setBackgroundDrawable(null);
        backPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here. Preferences are saved before the check, even if the user
        // then cancels the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            savePreferences();
            if (!isSaved) {
                showBackDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * From KitKat on, content is laid out behind translucent status and navigation bars. The
     * virView spacer sized in initViews keeps the controls clear of the navigation bar.
     */
    public void setTranslucentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
