/*
 * Builds a wallpaper-style picture: a rounded main image sits over a blurred, pixelated or
 * solid-colour background, with optional drop shadow, status-bar shadow and status-bar colour
 * band. The activity previews the result live and can save it, share it or set it as the system
 * wallpaper. initializeUi loads settings from the "info" SharedPreferences and derives screen and
 * output sizes from them; savePreferences writes them back on pause, on exit and before moving to
 * another screen. Touch and click listeners change shared fields such as blurRadius, roundPx,
 * titleHeight and the main display size, then update layout params and the bitmaps held in fields.
 * Slow work (blurring, composing, saving, sharing, setting the wallpaper) runs on plain threads
 * that report through numbered messages to a handler, which opens and closes the waiting popup and
 * applies results on the UI thread. Long-pressing save stores the current layout parameters as a
 * row in the template database.
 */
package com.quarovan.makeimageqin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.util.BitmapHelper;
import com.quarovan.makeimageqin.util.CacheCleaner;
import com.quarovan.makeimageqin.util.MediaScanHelper;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.quarovan.makeimageqin.crop.CropBuilder2;
import com.quarovan.makeimageqin.sitting.About;
import com.quarovan.makeimageqin.sitting.ShadeStyle;
import com.quarovan.makeimageqin.sitting.Sitting;
import com.quarovan.makeimageqin.sitting.StatShadeStyle;
import com.quarovan.makeimageqin.style.Hstyle;
import com.quarovan.makeimageqin.templet.TempletActivity;
import com.quarovan.makeimageqin.templet.TempletDbHelper;

import java.io.File;
import java.io.IOException;

/**
 *  主窗口，合成毛玻璃背景与圆角主图，并保存、分享或设为壁纸
 */
public class MainActivity extends Activity {
    /**
     * Views bound in initializeUi; shareButton and wallpaperButton swap between normal and pressed
     * drawables in mainTouchListener, and mainImageView always shows roundedBitmap or a
     * placeholder.
     */
    private ImageView blurImageView,mainImageView,shareButton,wallpaperButton,shadeBackView,titleButton,
            blurIcon,roundIcon,titleHeightIcon,mainWidthIcon,mainHeightIcon;
    private Button settingsButton,finishButton,aboutButton,stylePickButton,templetButton,sdCancelButton,sdSureButton;
    private RelativeLayout dragLayout;//侧边菜单布局
    private TextView imageTab,paramTab,titleHeightTab,roundTab,mainWidthTab,mainHeightTab,blurTab,
            chooseMainLabel,chooseBlurLabel,shareLabel,wallpaperLabel,fifthLabel,settingLabelOne,settingLabelTwo,settingLabelThree,
            shadeMenuButton,blurValueText,roundValueText,mainWidthValueText,titleHeightValueText,mainHeightValueText,
            blurLessButton,blurPlusButton,roundLessButton,roundPlusButton,mainWidthLessButton,mainWidthPlusButton,
            titleHeightLessButton,titleHeightPlusButton,mainHeightLessButton,mainHeightPlusButton,
            statusBar,virtualView,songText,infoText,templetTitleInput;
    private LinearLayout imageSection,paramSection,controlBar,blurSection,titleHeightSection,roundSection,
            mainWidthSection,mainHeightSection,shadeMenuSection;
    private View titleHeightView,leftView;
    private ImageView chooseMainIcon,chooseBlurIcon,shadeStatusImage,btnSaveIcon,addBlurIcon,colorsIcon,
            mainShadeStyleIcon,statShadeStyleIcon,statColorIcon,statColorsIcon,noStatColorIcon;
    private ImageView mainColorSwatch1,mainColorSwatch2,mainColorSwatch3,mainColorSwatch4,mainColorSwatch5,mainColorSwatch6,
            mainColorSwatch7,mainColorSwatch8,mainColorSwatch9,mainColorSwatch10,mainColorSwatch11,mainColorSwatch12;
    private ImageView statColorSwatch1,statColorSwatch2,statColorSwatch3,statColorSwatch4,statColorSwatch5,statColorSwatch6,
            statColorSwatch7,statColorSwatch8,statColorSwatch9,statColorSwatch10,statColorSwatch11,statColorSwatch12;
    private SeekBar blurSeekBar,titleHeightSeekBar,roundSeekBar,mainWidthSeekBar,mainHeightSeekBar;
    /**
     * sourceBitmap is the decoded or placeholder main image and roundedBitmap its rounded copy;
     * blurSourceBitmap is the background source and blurredBitmap its blurred result, with
     * blurBuffer as the scaled working copy; outputBitmap holds the last composed picture, which
     * saveImage, shareImage and setWallpaper read after composing.
     */
    private Bitmap blurBuffer,blurredBitmap,roundedBitmap,sourceBitmap,blurSourceBitmap,composedBitmap,shadeBackBitmap,
            outputBitmap,wallpaperBitmap;//合成图片
    private WindowManager windowManager;
    private SharedPreferences prefs;//存储用户设置
    private SharedPreferences.Editor prefsEditor;
    /**
     * blurRadius stays within 0 to 50 through the seek bar and step buttons, and 0 makes
     * setBlurImage skip blurring; roundPx is a pixel radius applied to sourceBitmap each time it
     * changes.
     */
    private float blurRadius,roundPx;//毛玻璃模糊程度、圆角大小
    /**
     * picResolution is the stored resolution level (1 to 4); outputWidth and outputHeight are the
     * pixel size of composed pictures; mainImageWidth and mainImageHeight are the size of the
     * decoded main image and bound the sampling points in extractPalette.
     */
    private int screenHeight,screenWidth,picResolution,mainImageWidth,mainImageHeight,outputWidth,outputHeight;
    /**
     * mainShowWidth, mainShowHeight and titleHeight are on-screen pixels, which the compose
     * methods scale by output size over screen size; lastBlurColor and lastStatColor snapshot the
     * colour when a picker popup opens so cancel can restore it.
     */
    private int mainShowHeight,mainShowWidth,titleHeight,statusBarHeight,blurColor,lastBlurColor,statColor,lastStatColor;
    /**
     * Style 0 turns the matching shadow off; 1 to 11 select one of the bundled shadow images.
     */
    private int mainShadeStyle,statShadeStyle;//阴影样式
    /**
     * Twelve colours sampled from the main image by extractPalette; both the background swatches
     * and the status-bar swatches use them, and they stay 0 (fully transparent) until a main image
     * has been sampled.
     */
    private int mainColorSwatch1Value,mainColorSwatch2Value,mainColorSwatch3Value,mainColorSwatch4Value,mainColorSwatch5Value;
    private int mainColorSwatch6Value,mainColorSwatch7Value,mainColorSwatch8Value,mainColorSwatch9Value,mainColorSwatch10Value;
    private int mainColorSwatch11Value,mainColorSwatch12Value;//调色板参数
    /**
     * savePath is set by saveImage and read when message 10 scans the saved file;
     * statShadeImagePath is a class-resource path chosen from statShadeStyle and decoded whenever
     * the status shadow is drawn.
     */
    private String savePath,song,templetTitle,statShadeImagePath;
    /**
     * Flags read from preferences or set by the UI: onlyColorBackground makes every export use
     * composeColorBitmap instead of composeBitmap, mainHidden replaces the main image with a 1x1
     * transparent bitmap, doubleWallpaper makes the background twice the output width, and
     * firstPermissionRequest puts a permission dialog in front of the next image pick.
     */
    private Boolean highQuality,onlyColorBackground,pickMainOrBlur,virtualEnabled,controlsVisible,firstLaunch,
            statusShadeEnabled,shadeBackEnabled,keepMainAspect,doubleWallpaper,wipeCacheOnExit,fourK,
            mosaic,statColorEnabled,mainToBlur,firstPermissionRequest,mainHidden;
    /**
     * Becomes true once a main image is decoded from the saved file or from a crop; save, share
     * and wallpaper refuse to run without it unless mainHidden allows a save.
     */
    private Boolean mainImageLoaded=false;
    /**
     * Every show method builds a fresh PopupWindow and overwrites the matching field, so the click
     * handlers always dismiss the most recently shown popup.
     */
    private PopupWindow waitingPopup,sdPopup,blurColorPopup,picColorPopup,statColorPopup,statPicColorPopup,songPopup,templetTitlePopup;
    /**
     * Shared by the background and status-bar colour popups; whichever init method ran last owns
     * it, so the hex-entry confirm buttons update the picker of the popup that opened them.
     */
    private ColorPicker colorPicker;//调色盘控件
    private Button blurColorSureButton,blurColorCancelButton,blurColorPickButton,picColorSureButton,picColorCancelButton,
            statColorSureButton,statColorCancelButton,statColorPickButton,statPicColorSureButton,statPicColorCancelButton,
            songSureButton,songCancelButton,templetTitleSureButton,templetTitleCancelButton;
    /**
     * The two colour inputs expect six hex digits, to which the click handler prepends "#ff" for
     * full opacity.
     */
    private EditText colorHexInput,statColorHexInput,songInput;//色值输入框、我的诗句输入框
    private HorizontalScrollView mainColorScroll,statColorScroll;
    private DrawerLayout drawerLayout;
    private Activity activity;
    private TempletDbHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Throttle timestamp: save, share and wallpaper need more than 2017 ms since it, the blur step
     * buttons more than 317 ms; a rejected press also resets it, so rapid repeated presses keep
     * being rejected.
     */
    private double lastActionTime=0;//上次操作的毫秒数，用来防止点击过快
    /**
     * Set on ACTION_DOWN over the main image; ACTION_UP toggles the control bar only when released
     * within 10680 ms of it.
     */
    private long lastTapTime=0;//按下主图的时间
    /**
     * A second back press within 2000 ms of this time saves settings and exits.
     */
    private long lastBackPressTime=0;//再按一次退出计时

    // 主面板触摸监听器
    private View.OnTouchListener mainTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The listener returns true for every event, so the views it is attached to never
            // receive click or long-click callbacks; actions run on ACTION_UP, while ACTION_DOWN
            // and ACTION_CANCEL only swap the pressed icons of share and wallpaper.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    switch (view.getId()){
                        case R.id.iv_main:
                            lastTapTime=System.currentTimeMillis();//记录按下时间
                            break;
                        case R.id.btn_share:
                            shareButton.setImageResource(R.drawable.share_down);
                            break;
                        case R.id.btn_wallpaper:
                            wallpaperButton.setImageResource(R.drawable.wallpaper_down);
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP://抬起
                    switch (view.getId()){
                        case R.id.blur_image:
                            toggleControls();
                            break;
                        case R.id.iv_main:
                            // Elapsed time since the press began; for example a 300 ms tap toggles
                            // the controls, while a press held for 11 s does not.
                            if((System.currentTimeMillis()-lastTapTime)<10680){//按下时间不长时切换操作条
                                toggleControls();
                            }
                            break;
                        case R.id.ti1:
                        case R.id.iv_choose_main:
                            // The dialog appears only while firstPermissionRequest is true, and
                            // both buttons clear it: "去设置" opens the app details screen with
                            // request code 12345, "忽略" goes straight on to the picker. Being
                            // non-cancelable, it must be answered through a button;
                            // savePreferences persists the cleared flag and onResume reads it
                            // back.
                            if(firstPermissionRequest){
                                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                                alertDialog.setTitle("权限申请").setMessage("打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片");
                                alertDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings(12345);//去设置给应用权限
                                        firstPermissionRequest=false;
                                    }
                                });
                                alertDialog.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        firstPermissionRequest=false;
                                        pickMainImage();
                                    }
                                });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }else pickMainImage();
                            break;
                        case R.id.ti2:
                        case R.id.iv_choose_blur:
                            // Shows the strip of colours sampled from the main image; tapping one
                            // switches the background to that solid colour.
                            mainColorScroll.setVisibility(View.VISIBLE);//显示主图取色条
                            break;
                        case R.id.btn_share:
                        case R.id.ti3:
                            shareButton.setImageResource(R.drawable.share);
                            // Within 2017 ms of the last action only a toast appears and the timer
                            // restarts.
                            if((System.currentTimeMillis()-lastActionTime)>2017){
                                lastActionTime=System.currentTimeMillis();
                                // Image mode needs both a loaded main image and a blurred
                                // background; colour mode needs only the main image.
                                if(!onlyColorBackground){
                                    if(mainImageLoaded&&blurredBitmap!=null){
                                        // The worker posts 7 before composing so the waiting popup
                                        // opens, and 8 afterwards so it closes on the UI thread;
                                        // shareImage composes, writes the file and starts the
                                        // share chooser on this worker thread.
                                        new Thread() {
                                            public void run() {
                                                handler.sendEmptyMessage(7);//等待窗
                                                shareImage();
                                                handler.sendEmptyMessage(8);
                                                super.run();
                                            }
                                        }.start();
                                    }else Toast.makeText(getApplicationContext(),"先选择图片噢",Toast.LENGTH_SHORT).show();
                                }else {
                                    if(mainImageLoaded){
                                        new Thread() {
                                            public void run() {
                                                handler.sendEmptyMessage(7);
                                                // Message 18 only shows if the work outlasts the
                                                // delay from SystemUtils.getSlowHintDelay(), because
                                                // messages 8 and 10 remove it as soon as the work is
                                                // done.
                                                handler.sendEmptyMessageDelayed(18, SystemUtils.getSlowHintDelay());//耗时过长时提醒调整分辨率
                                                shareImage();
                                                handler.sendEmptyMessage(8);
                                                super.run();
                                            }
                                        }.start();
                                    }else Toast.makeText(getApplicationContext(),"先选择图片噢",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"您的动作太快了，休息一下吧~",Toast.LENGTH_SHORT).show();
                                lastActionTime=System.currentTimeMillis();
                            }
                            break;
                        case R.id.ti4:
                        case R.id.btn_wallpaper:
                            wallpaperButton.setImageResource(R.drawable.wallpaper);
                            if((System.currentTimeMillis()-lastActionTime)>2017){
                                lastActionTime=System.currentTimeMillis();
                                if(!onlyColorBackground){
                                    if(mainImageLoaded&&blurredBitmap!=null){
                                        new Thread() {
                                            public void run() {
                                                handler.sendEmptyMessage(7);
                                                // setWallpaper's result picks the message: 11 closes
                                                // the popup and confirms, 8 only closes the popup.
                                                handler.sendEmptyMessage(setWallpaper()?11:8);//合成并设为壁纸
                                                super.run();
                                            }
                                        }.start();
                                    }else Toast.makeText(getApplicationContext(),"先选择图片噢",Toast.LENGTH_SHORT).show();
                                }else {
                                    if(mainImageLoaded){
                                        new Thread() {
                                            public void run() {
                                                handler.sendEmptyMessage(7);
                                                handler.sendEmptyMessage(setWallpaper()?11:8);
                                                super.run();
                                            }
                                        }.start();
                                    }else Toast.makeText(getApplicationContext(),"先选择图片噢",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"您的动作太快了，休息一下吧~",Toast.LENGTH_SHORT).show();
                                lastActionTime=System.currentTimeMillis();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL://取消触摸
                    switch (view.getId()){
                        case R.id.btn_share:
                            shareButton.setImageResource(R.drawable.share);
                            break;
                        case R.id.btn_wallpaper:
                            wallpaperButton.setImageResource(R.drawable.wallpaper);
                            break;
                    }
                    break;
            }
            return true;
        }
    };
    // 菜单面板触摸监听器
    private View.OnTouchListener menuTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Intent in;
            // ACTION_DOWN tints the pressed menu item; ACTION_UP runs its action and falls through
            // to restore the white background, ACTION_CANCEL only restores it, and any other
            // action such as a move returns early, keeping the tint.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    view.setBackgroundColor(0x33CCCCCC);
                    return true;
                case MotionEvent.ACTION_UP://抬起
                    switch (view.getId()){
                        case R.id.btn_style_pick:
                            // Finishing after starting the style screen triggers onPause, which
                            // saves the current settings.
                            in=new Intent(MainActivity.this,Hstyle.class);
                            startActivity(in);
                            finish();
                            break;
                        case R.id.btn_sittinged://设置点按
                            in=new Intent(MainActivity.this, Sitting.class);
                            startActivity(in);
                            settingsButton.setBackgroundResource(R.drawable.sitting);
                            // Settings are written before finishing so the settings screen reads
                            // current values from the same preferences.
                            savePreferences();//保存用户设置
                            finish();
                            break;
                        case R.id.drag_finish: //退出前按设置清理缓存
                            // Cache cleanup runs before System.exit ends the process;
                            // savePreferences is not called on this path.
                            wipeCacheIfNeeded();
                            finish();
                            System.exit(0);
                            break;
                        case R.id.drag_about: //关于点击事件
                            in=new Intent(MainActivity.this,About.class);
                            startActivity(in);
                            break;
                        case R.id.drag_templet://模板点击事件
                            in=new Intent(MainActivity.this,TempletActivity.class);
                            startActivity(in);
                            finish();
                            break;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL://取消触摸
                    break;
                default:
                    return true;
            }
            view.setBackgroundColor(0xffffffff);
            return true;
        }
    };
    /**
     * 点击事件处理
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One switch routes every click by view id. The parameter tabs share a pattern: reset
            // all tab icons, highlight the chosen one, hide every section, then show the chosen
            // section with the field's current value.
            switch (v.getId()){
                case R.id.tp1:
                case R.id.iv_title_hight:
                    // Resetting first leaves only one tab highlighted, since each case sets just
                    // its own icon and colour.
                    resetTabIcons();
                    titleHeightIcon.setImageResource(R.drawable.title_hight_down);
                    titleHeightTab.setTextColor(0xFFE91E63);//高亮
                    hideSections();
                    titleHeightSection.setVisibility(View.VISIBLE);
                    titleHeightValueText.setText(""+titleHeight);
                    break;
                case R.id.tp2:
                case R.id.iv_round:
                    resetTabIcons();
                    roundIcon.setImageResource(R.drawable.round_down);
                    roundTab.setTextColor(0xFFE91E63);//高亮
                    hideSections();
                    roundSection.setVisibility(View.VISIBLE);
                    roundValueText.setText(""+(int)roundPx);
                    break;
                case R.id.tp3:
                case R.id.iv_main_width:
                    resetTabIcons();
                    mainWidthIcon.setImageResource(R.drawable.main_width_down);
                    mainWidthTab.setTextColor(0xFFE91E63);//高亮
                    hideSections();
                    mainWidthSection.setVisibility(View.VISIBLE);
                    mainWidthValueText.setText(""+mainShowWidth);
                    break;
                case R.id.tp4:
                case R.id.iv_main_hight:
                    resetTabIcons();
                    mainHeightIcon.setImageResource(R.drawable.main_hight_down);
                    mainHeightTab.setTextColor(0xFFE91E63);//高亮
                    hideSections();
                    mainHeightSection.setVisibility(View.VISIBLE);
                    mainHeightValueText.setText(""+mainShowHeight);
                    break;
                case R.id.iv_title:
                    drawerLayout.openDrawer(Gravity.START);//抽屉侧边栏
                    break;
                case R.id.tp5:
                case R.id.iv_blur:
                    resetTabIcons();
                    blurIcon.setImageResource(R.drawable.blur_down);
                    blurTab.setTextColor(0xFFE91E63);//高亮
                    hideSections();
                    blurSection.setVisibility(View.VISIBLE);
                    blurValueText.setText(""+(int)blurRadius);
                    break;
                case R.id.btn_save:
                    // Saving is throttled like share and wallpaper; each accepted case starts a
                    // worker and breaks out of the switch, so reaching the toast below means no
                    // case applied.
                    if((System.currentTimeMillis()-lastActionTime)>2017){
                        lastActionTime=System.currentTimeMillis();
                        // Image mode saves when a main image is loaded and a blurred background
                        // exists, or when the main image is hidden and a blurred background
                        // exists; a loaded main image without a blurred background falls through
                        // to the toast.
                        if(!onlyColorBackground){
                            if(mainImageLoaded){
                                if(blurredBitmap!=null){
                                    new Thread() {
                                        public void run() {
                                            handler.sendEmptyMessage(7);
                                            handler.sendEmptyMessageDelayed(18, SystemUtils.getSlowHintDelay());//耗时过长时提醒调整分辨率
                                            saveImage();
                                            // Message 10 closes the waiting popup, registers
                                            // savePath with the media store and confirms the save.
                                            handler.sendEmptyMessage(10);
                                            super.run();
                                        }
                                    }.start();
                                    break;
                                }
                            }else if(mainHidden&&blurredBitmap!=null){
                                new Thread() {
                                    public void run() {
                                        handler.sendEmptyMessage(7);
                                        saveImage();
                                        handler.sendEmptyMessage(10);
                                        super.run();
                                    }
                                }.start();
                                break;
                            }
                        }else {
                            // Colour mode saves when a main image is loaded or the main image is
                            // hidden, since the background is generated from blurColor.
                            if(mainImageLoaded){
                                new Thread() {
                                    public void run() {
                                        handler.sendEmptyMessage(7);
                                        saveImage();
                                        handler.sendEmptyMessage(10);
                                        super.run();
                                    }
                                }.start();
                                break;
                            }
                            if(mainHidden){
                                new Thread() {
                                    public void run() {
                                        handler.sendEmptyMessage(7);
                                        saveImage();
                                        handler.sendEmptyMessage(10);
                                        super.run();
                                    }
                                }.start();
                                break;
                            }
                        }
                        Toast.makeText(getApplicationContext(),"先选择图片噢",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(),"您的动作太快了，休息一下吧~",Toast.LENGTH_SHORT).show();
                        lastActionTime=System.currentTimeMillis();
                    }
                    break;
                case R.id.tv_my_song:
                    showSongPopup();
                    break;
                case R.id.btn_sd_sure:
                    // Confirming persists firstLaunch=false so the first-run notice is not
                    // scheduled again; cancelling leaves the flag set, so it appears on the next
                    // launch.
                    sdPopup.dismiss();
                    firstLaunch=false;
                    saveFirstLaunchFlag();
                    break;
                case R.id.btn_sd_cancel:
                    sdPopup.dismiss();
                    break;
                case R.id.btn_color_sure:
                    blurColorPopup.dismiss();
                    // Confirming keeps the colour already applied live by onColorChanged and
                    // switches exports to the solid-colour compose path.
                    onlyColorBackground=true;
                    controlBar.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_color_cancel:
                    // Cancel restores the colour captured when the popup opened; in image mode it
                    // puts the blurred image back, because opening the popup cleared the image
                    // view.
                    blurColor =lastBlurColor;
                    blurColorPopup.dismiss();
                    controlBar.setVisibility(View.VISIBLE);
                    blurColorPopup =null;
                    if(!onlyColorBackground){
                        if(blurredBitmap!=null)
                            blurImageView.setImageBitmap(blurredBitmap);
                    }else setBlurBackground(blurColor);
                    break;
                case R.id.btn_color_pik:	 //显示色值输入弹窗
                    showColorPickPopup();
                    break;
                case R.id.btn_color_sure_pik:
                    // Example: typing "3366cc" gives "#ff3366cc", an opaque colour; other lengths
                    // or non-hex characters make Color.parseColor throw, the error toast shows and
                    // the popup stays open.
                    String colorString="#ff"+colorHexInput.getText().toString().trim();
                    try{
                        blurColor =Color.parseColor(colorString);
                        // Setting both the wheel colour and the old-centre colour, and updating
                        // lastBlurColor, makes a later cancel of the colour popup return to this
                        // typed colour instead of the one present at opening.
                        colorPicker.setColor(blurColor);
                        colorPicker.setOldCenterColor(blurColor);
                        lastBlurColor = blurColor;
                        picColorPopup.dismiss();
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case R.id.btn_color_cancel_pik:
                    picColorPopup.dismiss();
                    break;
                case R.id.btn_song_sure_pik:
                    songPopup.dismiss();
                    // The trimmed text is shown at once and written under "my_song" by
                    // savePreferences.
                    song=songInput.getText().toString().trim();
                    songText.setText(song);
                    break;
                case R.id.btn_song_cancel_pik:
                    songPopup.dismiss();
                    break;
                case R.id.btn_stat_color_sure:
                    statColorPopup.dismiss();
                    // Confirming keeps the previewed colour, marks the status colour as enabled
                    // for composing, and leaves the fullscreen mode entered for the preview.
                    statColorEnabled=true;
                    controlBar.setVisibility(View.VISIBLE);
                    disableFullscreen();
                    break;
                case R.id.btn_stat_color_cancel:
                    // Cancel restores the colour from when the popup opened and reapplies it;
                    // colour 0 (transparent) is used when the status colour is switched off.
                    statColor =lastStatColor;
                    statColorPopup.dismiss();
                    controlBar.setVisibility(View.VISIBLE);
                    statColorPopup =null;
                    if(!statColorEnabled){
                        setStatusBarColor(0);//更改状态栏颜色
                        disableFullscreen();
                    }
                    else {
                        setStatusBarColor(statColor);//更改状态栏颜色
                        disableFullscreen();
                    }
                    break;
                case R.id.btn_stat_color_pik:	 //显示状态栏色值输入弹窗
                    showStatColorPickPopup();
                    break;
                case R.id.btn_stat_color_sure_pik:
                    // Same parsing as the background hex entry, but the result goes to statColor
                    // and the shared picker, and lastStatColor so a later cancel keeps it.
                    String statColorString="#ff"+statColorHexInput.getText().toString().trim();
                    try{
                        statColor =Color.parseColor(statColorString);
                        colorPicker.setColor(statColor);
                        colorPicker.setOldCenterColor(statColor);
                        lastStatColor = statColor;
                        statPicColorPopup.dismiss();
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case R.id.btn_stat_color_cancel_pik:
                    statPicColorPopup.dismiss();
                    break;
                case R.id.btn_templet_title_sure:
                    templetTitlePopup.dismiss();
                    // An empty title falls back to "我的模板" before the template row is inserted.
                    templetTitle=templetTitleInput.getText().toString().trim();
                    if(templetTitle.equals("")) templetTitle="我的模板";
                    saveTemplet();
                    break;
                case R.id.btn_templet_title_cancel:
                    templetTitlePopup.dismiss();
                    break;
                case R.id.iv_colors:	 //显示背景调色盘弹窗
                    // The popup previews on a bare background: the image is cleared so the solid
                    // colour shows, and the swatch strip and control bar are hidden until confirm
                    // or cancel shows the bar again.
                    showColorPopup();
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    mainColorScroll.setVisibility(View.GONE);
                    controlBar.setVisibility(View.GONE);
                    break;
                case R.id.iv_add_blur://选择背景图
                    // Same first-time permission dialog as the main-image pick, but leading to the
                    // background picker.
                    if(firstPermissionRequest){
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                        alertDialog.setTitle("权限申请").setMessage("打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片");
                        alertDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                openAppSettings(12345);//去设置给应用权限
                                firstPermissionRequest=false;
                            }
                        });
                        alertDialog.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                firstPermissionRequest=false;
                                pickBlurImage();
                            }
                        });
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }else pickBlurImage();
                    break;
                case R.id.iv_m_color1://点按色块，设为纯色背景
                    // Each swatch applies its sampled colour as a solid background and switches
                    // exports to colour mode; before any main image is sampled the value is 0,
                    // giving a transparent background colour.
                    blurColor = mainColorSwatch1Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color2:
                    blurColor = mainColorSwatch2Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color3:
                    blurColor = mainColorSwatch3Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color4:
                    blurColor = mainColorSwatch4Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color5:
                    blurColor = mainColorSwatch5Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color6:
                    blurColor = mainColorSwatch6Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color7:
                    blurColor = mainColorSwatch7Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color8:
                    blurColor = mainColorSwatch8Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color9:
                    blurColor = mainColorSwatch9Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color10:
                    blurColor = mainColorSwatch10Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color11:
                    blurColor = mainColorSwatch11Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.iv_m_color12:
                    blurColor = mainColorSwatch12Value;
                    blurImageView.setImageDrawable(null);
                    setBlurBackground(blurColor);
                    onlyColorBackground=true;
                    break;
                case R.id.tv_blur_less:
                    // The range check lets the radius drop only while 0 < radius <= 50, so it
                    // never goes below 0; for example 1 becomes 0, and setBlurImage then leaves
                    // the source unblurred.
                    if((System.currentTimeMillis()-lastActionTime)>317){
                        lastActionTime=System.currentTimeMillis();
                        if(blurRadius <=50&(0)<blurRadius){//如果在范围内
                            blurRadius--;//减1
                            blurSeekBar.setProgress((int)blurRadius);
                            blurValueText.setText(""+(int)blurRadius );
                            // With a background source in image mode the blur is recomputed on the
                            // UI thread and the cache is written in the background; in colour mode
                            // only the number changes, used by the next blur.
                            if((blurSourceBitmap !=null)&(!onlyColorBackground)){//如果背景非纯色
                                setBlurImage(blurSourceBitmap);
                                blurImageView.setImageBitmap(blurredBitmap);
                                saveBlurCache();
                            }
                        }
                    }
                    break;
                case R.id.tv_blur_plus:
                    if((System.currentTimeMillis()-lastActionTime)>317){
                        lastActionTime=System.currentTimeMillis();
                        // Increments only while 0 <= radius < 50, so the largest value is 50, the
                        // same as the seek bar maximum.
                        if(blurRadius <50&(0)<=blurRadius){//如果在范围内
                            blurRadius++;//加1
                            blurValueText.setText(""+(int)blurRadius );
                            blurSeekBar.setProgress((int)blurRadius);
                            if((blurSourceBitmap !=null)&(!onlyColorBackground)){//如果背景非纯色
                                setBlurImage(blurSourceBitmap);
                                blurImageView.setImageBitmap( blurredBitmap);
                                saveBlurCache();
                            }
                        }
                    }
                    break;
                case R.id.tv_image:
                    // Switching to the image tab hides every parameter section and colour strip
                    // and highlights only this tab.
                    hideSections();
                    paramSection.setVisibility(View.GONE);
                    imageSection.setVisibility(View.VISIBLE);
                    shadeMenuSection.setVisibility(View.GONE);
                    paramTab.setTextColor(0x88FFFFFF);
                    imageTab.setTextColor(0xFFE91E63);//高亮
                    shadeMenuButton.setTextColor(0x88FFFFFF);
                    break;
                case R.id.tv_main_hight_less:
                    // Allowed only for 10 < height <= screenHeight - titleHeight; the seek bar
                    // starts at 10, so progress is height - 10, for example 780 becomes progress
                    // 770.
                    if((mainShowHeight >10)&(mainShowHeight <=(screenHeight-titleHeight))){//如果显示高满足边界条件
                        mainShowHeight--;
                        mainHeightSeekBar.setProgress(mainShowHeight -10);
                        onMainHeightChanged(mainShowHeight);
                    }
                    break;
                case R.id.tv_main_hight_plus:
                    // Allowed while the height is at least 1 and below screenHeight - titleHeight,
                    // so the main area and title bar together never exceed the screen height.
                    if((mainShowHeight>=1)&(mainShowHeight <(screenHeight-titleHeight))){//如果显示高满足边界条件
                        mainShowHeight++;
                        mainHeightSeekBar.setProgress(mainShowHeight -10);
                        onMainHeightChanged(mainShowHeight);
                    }
                    break;
                case R.id.tv_main_width_less:
                    // The width stays between 300 and screenWidth; the seek bar starts at 300, so
                    // progress is width - 300, for example 1005 becomes 705.
                    if((mainShowWidth>300)&(mainShowWidth <=screenWidth)){//如果显示宽满足边界条件
                        mainShowWidth--;
                        mainWidthSeekBar.setProgress(mainShowWidth -300);
                        onMainWidthChanged(mainShowWidth);
                    }
                    break;
                case R.id.tv_main_width_plus:
                    if((mainShowWidth>=300)&(mainShowWidth <screenWidth)){//如果显示宽满足边界条件
                        mainShowWidth++;
                        mainWidthSeekBar.setProgress(mainShowWidth -300);
                        onMainWidthChanged(mainShowWidth);
                    }
                    break;
                case R.id.tv_title_hight_less:
                    // The title height stays between 0 and screenHeight - mainShowHeight, matching
                    // the title seek bar maximum.
                    if((titleHeight>0)&(titleHeight<=(screenHeight-mainShowHeight))){//如果标题高满足边界条件
                        titleHeight--;
                        titleHeightSeekBar.setProgress(titleHeight);
                        onTitleHeightChanged(titleHeight);
                    }
                    break;
                case R.id.tv_title_hight_plus:
                    // The seek bar progress equals the title height directly, since its range
                    // starts at 0.
                    if((titleHeight>=0)&(titleHeight <(screenHeight-mainShowHeight))){//如果标题高满足边界条件
                        titleHeight++;
                        titleHeightSeekBar.setProgress(titleHeight);
                        onTitleHeightChanged(titleHeight);
                    }
                    break;
                case R.id.tv_round_plus:
                    // The radius steps within 0 to screenWidth/2, for example 0 to 540 on a
                    // 1080-pixel-wide screen; the seek bar maximum can be larger when the output
                    // is wider than the screen.
                    if((roundPx>=0)&(roundPx <(screenWidth/2))){//如果圆角满足边界条件
                        roundPx++;
                        roundSeekBar.setProgress((int)roundPx);
                        applyRoundCorner(roundPx);
                    }
                    break;
                case R.id.tv_round_less:
                    if((roundPx>0)&(roundPx <=(screenWidth/2))){//如果圆角满足边界条件
                        roundPx--;
                        roundSeekBar.setProgress((int)roundPx);
                        applyRoundCorner(roundPx);
                    }
                    break;
                case R.id.tv_shade_menu://阴影
                    hideSections();
                    paramSection.setVisibility(View.GONE);
                    imageSection.setVisibility(View.GONE);
                    shadeMenuSection.setVisibility(View.VISIBLE);//显示阴影
                    paramTab.setTextColor(0x88FFFFFF);
                    imageTab.setTextColor(0x88FFFFFF);
                    shadeMenuButton.setTextColor(0xFFE91E63);//高亮
                    break;
                case R.id.tv_param:
                    imageSection.setVisibility(View.GONE);
                    paramSection.setVisibility(View.VISIBLE);
                    mainColorScroll.setVisibility(View.GONE);
                    shadeMenuSection.setVisibility(View.GONE);//隐藏
                    imageTab.setTextColor(0x88FFFFFF);
                    paramTab.setTextColor(0xFFE91E63);//高亮
                    shadeMenuButton.setTextColor(0x88FFFFFF);
                    break;
                case R.id.iv_shade_main_style://主图阴影样式
                    // Settings are saved and this activity finishes, so the style chosen there is
                    // read by initializeUi only when a new instance starts.
                    startActivity(new Intent(MainActivity.this, ShadeStyle.class));
                    savePreferences();
                    finish();
                    break;
                case R.id.iv_shade_stat_style://状态栏阴影样式
                    startActivity(new Intent(MainActivity.this, StatShadeStyle.class));
                    savePreferences();
                    finish();
                    break;
                case R.id.iv_stat_color://显示状态栏取色条
                    // hideSections closes the background strip and every parameter section before
                    // the status strip is shown.
                    hideSections();
                    statColorScroll.setVisibility(View.VISIBLE);
                    break;
                case R.id.iv_stat_color1:
                    // The status-bar swatches reuse the colours sampled from the main image and
                    // mark the band as enabled for composing.
                    statColor=mainColorSwatch1Value;
                    setStatusBarColor(statColor);//更改状态栏颜色
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color2:
                    statColor=mainColorSwatch2Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color3:
                    statColor=mainColorSwatch3Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color4:
                    statColor=mainColorSwatch4Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color5:
                    statColor=mainColorSwatch5Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color6:
                    statColor=mainColorSwatch6Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color7:
                    statColor=mainColorSwatch7Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color8:
                    statColor=mainColorSwatch8Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color9:
                    statColor=mainColorSwatch9Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color10:
                    statColor=mainColorSwatch10Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color11:
                    statColor=mainColorSwatch11Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_color12:
                    statColor=mainColorSwatch12Value;
                    setStatusBarColor(statColor);
                    statColorEnabled=true;
                    break;
                case R.id.iv_stat_colors://显示更改状态栏颜色弹窗
                    // The status colour popup previews in fullscreen with the swatch strip and
                    // control bar hidden; its confirm and cancel buttons show the bar and leave
                    // fullscreen again.
                    showStatColorPopup();
                    setStatusBarColor(statColor);//更改状态栏颜色
                    statColorScroll.setVisibility(View.GONE);
                    controlBar.setVisibility(View.GONE);
                    enableFullscreen();
                    break;
                case R.id.iv_no_stat_color://取消状态栏纯色
                    // Colour 0 makes the status-bar view transparent, and composing then skips the
                    // colour band.
                    statColorEnabled=false;
                    setStatusBarColor(0);
                    break;
            }
        }
    };
    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there even
     * for messages sent from worker threads. Codes: 5 and 7 open the waiting popup, 8 closes it, 9
     * writes the blur cache, 10 finishes a save, 11 a wallpaper, 12 shows the first-run notice, 13
     * shows the rounded image, 14 a finished blur, 15 a too-large notice, 16 and 17 a signature
     * mismatch and exit, 18 a slow-save hint.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                case 7: showWaitingPopup();//显示等待窗口
                    break;
                case 8:
                    // Workers post 7 before 8 to this same handler, so the popup created by 7
                    // exists by the time it is dismissed here.
                    handler.removeMessages(18);//完成后取消耗时提醒
                    waitingPopup.dismiss();//关闭等待弹窗
                    break;
                case 9:
                    saveBlurCache();
                    break;
                case 10://保存完成
                    handler.removeMessages(18);
                    waitingPopup.dismiss();
                    // Below API 19 a media-mounted broadcast covers the whole external storage;
                    // from 19 on only the saved file is scanned.
                    if (Build.VERSION.SDK_INT < 19) refreshMediaIndex();//4.4以下系统，刷新媒体库
                    else scanMediaFile(savePath);//4.4以上扫描保存的文件
                    Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下", Toast.LENGTH_SHORT).show();
                    break;
                case 11: waitingPopup.dismiss();//壁纸设置完成
                    Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_SHORT).show();
                    break;
                case 12:showSdDialog();
                    break;
                case 13:waitingPopup.dismiss();
                    mainImageView.setImageBitmap(roundedBitmap);
                    break;
                case 14:waitingPopup.dismiss();//虚化完成
                    // A finished blur is shown, exports switch to image mode, and the blurred
                    // bitmap is cached for the next start.
                    blurImageView.setImageBitmap(blurredBitmap);
                    onlyColorBackground=false;
                    saveBlurCache();
                    break;
                case 15://图片太大，保存失败
                    Toast.makeText(getApplicationContext(),"哎呀小氢保存不了这张图片呢，试试小一点的分辨率或图片质量",Toast.LENGTH_LONG).show();
                    break;
                case 16://签名不符
                    Toast.makeText(activity,"您可能用了假软件，请从酷安网下载正版，程序即将退出",Toast.LENGTH_LONG).show();
                    // The exit is delayed 3200 ms so the notice stays readable before message 17
                    // ends the process.
                    handler.sendEmptyMessageDelayed(17,3200);
                    break;
                case 17://退出
                    finish();
                    System.exit(0);
                    break;
                case 18:
                    Toast.makeText(activity,"如果长时间不能保存，试试设置里调低一档图片分辨率",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * 程序入口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before super.onCreate and setContentView so the layout is built
        // with translucent bars on API 19 and later.
        enableTranslucentBars();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity =MainActivity.this;
        // The app directories are created before initializeUi reads saved images from them.
        SystemUtils.createAppDirs();
        initializeUi();
        // The check runs on its own thread, and only a mismatch affects the UI, through the
        // handler.
        verifySignature();//验证签名，防止使用假版本
        // The template database is opened last; only saveTemplet uses it, after user input.
        initDatabase();//初始化数据库
    }

    /**
     * 初始化模板数据库
     */
    private void initDatabase() {
        // The writable database stays open for the activity's lifetime and is released when
        // onDestroy closes the helper.
        dbHelper=new TempletDbHelper(this);
        db= dbHelper.getWritableDatabase();
    }

    /**
     * Reads saved settings, derives screen, output and display sizes, binds every view and
     * listener, then loads the saved images or a placeholder. Order matters: prefs and sizes must
     * be set before the seek bar setup methods and refreshLayout read them, and statShadeImagePath
     * must be chosen before updateShadeStatus decodes it.
     */
    @SuppressLint("WrongConstant")
    private void initializeUi(){
        prefs = getSharedPreferences("info", Context.MODE_APPEND);
        blurRadius = prefs.getFloat("radiusSize", 22);//毛玻璃强度
        picResolution= prefs.getInt("picHD", 1);//图片分辨率档位
        firstLaunch = prefs.getBoolean("isFirst134", true);//是否第一次启动
        highQuality = prefs.getBoolean("isHighQuality", true);//是否开启HQ模式
        roundPx = prefs.getFloat("roundPxSize", 42);//圆角大小
        onlyColorBackground = prefs.getBoolean("isOnlyColor", true);//是否显示纯色背景
        blurColor = prefs.getInt("blurImageColor", 0xFFEDEDED);//背景纯色色值
        // Both shadows start enabled; the style switches below turn them off when the stored style
        // is 0.
        statusShadeEnabled=true;//是否显示状态栏阴影
        shadeBackEnabled=true;
        mainShadeStyle= prefs.getInt("picShadeStyle",1);//阴影样式
        keepMainAspect= prefs.getBoolean("isMainAspect", true);//是否按显示比例裁剪主图
        mainImageWidth= prefs.getInt("mainImgSizeWidth", 0);//主图片宽度
        mainImageHeight= prefs.getInt("mainImgSizeHight", 0);//主图片高度
        mainToBlur=prefs.getBoolean("isMainToBlur",false);
        firstPermissionRequest = prefs.getBoolean("isFirstPem", true);//是否第一次请求权限
        mainHidden= prefs.getBoolean("isHideMain",false);//是否隐藏主图
        song= prefs.getString("my_song", "一味相思，准拟相看似旧时。");//我的诗句
        doubleWallpaper= prefs.getBoolean("isDoubleWall", false);//是否保存为双屏壁纸
        wipeCacheOnExit= prefs.getBoolean("isFinishWipeCache", false);//是否在退出程序时清理缓存
        mosaic= prefs.getBoolean("isMosaic",false);//是否开启马赛克模式
        statColorEnabled= prefs.getBoolean("isStatColor",false);//是否开启状态栏纯色
        statColor= prefs.getInt("statImageColor",0);//状态栏纯色色值
        fourK=prefs.getBoolean("is4K",false);//是否开启4K图片
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getNavigationBarHeight() returns the real height minus the usable height. That makes this
        // the full physical height when reflection works, and only the usable height when it
        // returns 0.
        screenHeight = windowManager.getDefaultDisplay().getHeight()+getNavigationBarHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();//获取屏幕宽度
        statShadeStyle= prefs.getInt("picStatShadeStyle",1);//状态栏渐变阴影样式
        controlsVisible =true;//操作条状态，初始为显示
        // Style 0 disables the drop shadow, 1 to 11 decode the matching bundled PNG from class
        // resources, and any other value loads nothing.
        switch ( mainShadeStyle){//阴影样式
            case 0: shadeBackEnabled=false;break;
            case 1:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back01.png"));break;
            case 2:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back02.png"));break;
            case 3:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back03.png"));break;
            case 4:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back04.png"));break;
            case 5:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back05.png"));break;
            case 6:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back06.png"));break;
            case 7:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back07.png"));break;
            case 8:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back08.png"));break;
            case 9:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back09.png"));break;
            case 10:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back10.png"));break;
            case 11:shadeBackBitmap= BitmapFactory.decodeStream(getClass().getResourceAsStream("/res/drawable/shade_back11.png"));break;
        }
        // Same mapping for the status shadow, except that only the resource path is stored here
        // and the image is decoded when drawn.
        switch (statShadeStyle){
            case 0:statusShadeEnabled=false;break;
            case 1:statShadeImagePath="/res/drawable/shade_status.png";break;
            case 2:statShadeImagePath="/res/drawable/shade_status_2.png";break;
            case 3:statShadeImagePath="/res/drawable/shade_status_3.png";break;
            case 4:statShadeImagePath="/res/drawable/shade_status_4.png";break;
            case 5:statShadeImagePath="/res/drawable/shade_status_5.png";break;
            case 6:statShadeImagePath="/res/drawable/shade_status_6.png";break;
            case 7:statShadeImagePath="/res/drawable/shade_status_7.png";break;
            case 8:statShadeImagePath="/res/drawable/shade_status_8.png";break;
            case 9:statShadeImagePath="/res/drawable/shade_status_9.png";break;
            case 10:statShadeImagePath="/res/drawable/shade_status_10.png";break;
            case 11:statShadeImagePath="/res/drawable/shade_status_11.png";break;
        }
        // 4K is kept only when the value returned by getTotalMemory satisfies 2.5 <= total < 28;
        // otherwise it is switched off, and savePreferences later stores the off value.
        double total=SystemUtils.getTotalMemory();//手机总内存
        if(!((total<28)&(2.5<=total))){//总内存不在范围内时关闭4K模式
            fourK=false;
        }
        // Double-wallpaper mode uses the screen size; otherwise the width is 2160 for 4K or 720,
        // 1080 or 1440 by level, and the height keeps the screen ratio with multiplication before
        // integer division. For a 1080x2340 screen: level 1 gives 720x1560, level 2 1080x2340,
        // level 3 1440x3120, 4K 2160x4680.
        if(doubleWallpaper){//保存双屏壁纸
            outputWidth = screenWidth;
            outputHeight = screenHeight;
        }else {
            if(fourK){//4K图片
                outputWidth = 2160;
                outputHeight = screenHeight*720*3/screenWidth;
            }else {
                switch (picResolution){
                    case 1: outputWidth = 720;
                        outputHeight = screenHeight*720/screenWidth;
                        break;
                    case 2:outputWidth = 1080;
                        outputHeight = screenHeight*720*3/screenWidth/2;
                        break;
                    case 3:outputWidth = 1440;
                        outputHeight = screenHeight*720*2/screenWidth;
                        break;
                    case 4:
                        // A stored level 4 shows a notice and uses the level-1 size; picHD itself
                        // is not changed here.
                        Toast.makeText(this.activity,"软件更新，需重新选择下图片尺寸",Toast.LENGTH_LONG).show();
                        outputWidth = 720;
                        outputHeight = screenHeight*720/screenWidth;
                        break;
                }
            }
        }
        // Defaults scale with the screen; on 1080x2340 they give a display height of 780, width
        // 1005 (67/72 of the width) and title height 92.
        mainShowHeight=prefs.getInt("mainImgShowHight",screenHeight/3);
        mainShowWidth=prefs.getInt("mainImgShowWidth", screenWidth*67/72);
        titleHeight=prefs.getInt("titleHight", screenHeight*5/128+1);
        // 关联各控件
        blurImageView = (ImageView)findViewById(R.id.blur_image);
        mainImageView = (ImageView)findViewById(R.id.iv_main);
        shareButton = (ImageView)findViewById(R.id.btn_share);
        wallpaperButton = (ImageView)findViewById(R.id.btn_wallpaper);
        settingsButton = (Button)findViewById(R.id.btn_sittinged);
        virtualView = (TextView)findViewById(R.id.v_vir);
        controlBar = (LinearLayout)findViewById(R.id.ll_control);
        chooseMainIcon = (ImageView)findViewById(R.id.iv_choose_main);//打开主图片
        chooseBlurIcon = (ImageView)findViewById(R.id.iv_choose_blur);//打开背景图片
        shadeStatusImage=(ImageView)findViewById(R.id.iv_shade_status_image);//状态栏阴影
        // Needs shadeStatusImage bound just above and statShadeImagePath chosen earlier in this
        // method.
        updateShadeStatus();
        blurIcon=(ImageView)findViewById(R.id.iv_blur);//模糊
        roundIcon=(ImageView)findViewById(R.id.iv_round);//圆角
        titleHeightIcon=(ImageView)findViewById(R.id.iv_title_hight);//标题
        mainWidthIcon=(ImageView)findViewById(R.id.iv_main_width);//主图宽度
        mainHeightIcon=(ImageView)findViewById(R.id.iv_main_hight);//主图高度
        blurIcon.setOnClickListener(clickListener);
        roundIcon.setOnClickListener(clickListener);
        titleHeightIcon.setOnClickListener(clickListener);
        mainWidthIcon.setOnClickListener(clickListener);
        mainHeightIcon.setOnClickListener(clickListener);
        imageTab=(TextView)findViewById(R.id.tv_image);//图片选项卡
        paramTab=(TextView)findViewById(R.id.tv_param);//参数选项卡
        imageTab.setOnClickListener(clickListener);
        paramTab.setOnClickListener(clickListener);
        imageSection=(LinearLayout)findViewById(R.id.ll_image);
        paramSection=(LinearLayout)findViewById(R.id.ll_param);
        titleHeightTab=(TextView)findViewById(R.id.tp1);//标题高度选项卡
        roundTab=(TextView)findViewById(R.id.tp2);//圆角选项卡
        mainWidthTab=(TextView)findViewById(R.id.tp3);//主图片宽度选项卡
        mainHeightTab=(TextView)findViewById(R.id.tp4);//主图片高度选项卡
        blurTab=(TextView)findViewById(R.id.tp5);//模糊选项卡
        titleHeightTab.setOnClickListener(clickListener);
        roundTab.setOnClickListener(clickListener);
        mainWidthTab.setOnClickListener(clickListener);
        mainHeightTab.setOnClickListener(clickListener);
        blurTab.setOnClickListener(clickListener);
        chooseMainLabel=(TextView)findViewById(R.id.ti1);//选择主图片标签
        chooseBlurLabel=(TextView)findViewById(R.id.ti2);//选择背景标签
        shareLabel=(TextView)findViewById(R.id.ti3);//分享标签
        wallpaperLabel=(TextView)findViewById(R.id.ti4);//设置为壁纸标签
        fifthLabel=(TextView)findViewById(R.id.ti5);
        chooseMainLabel.setOnTouchListener(mainTouchListener);
        chooseBlurLabel.setOnTouchListener(mainTouchListener);
        shareLabel.setOnTouchListener(mainTouchListener);
        wallpaperLabel.setOnTouchListener(mainTouchListener);
        fifthLabel.setOnTouchListener(mainTouchListener);
        settingLabelOne=(TextView)findViewById(R.id.ts1);
        settingLabelTwo=(TextView)findViewById(R.id.ts2);
        settingLabelThree=(TextView)findViewById(R.id.ts3);
        settingLabelOne.setOnClickListener(clickListener);
        settingLabelTwo.setOnClickListener(clickListener);
        settingLabelThree.setOnClickListener(clickListener);
        shadeMenuButton=(TextView)findViewById(R.id.tv_shade_menu);//阴影菜单
        shadeMenuButton.setOnClickListener(clickListener);
        blurValueText=(TextView)findViewById(R.id.tv_blur_show);//显示模糊数值
        titleHeightView=findViewById(R.id.v_title_hight);//标题高度
        leftView=findViewById(R.id.v_left);//主图片左侧空白
        shadeBackView=(ImageView)findViewById(R.id.iv_shade_back);//主图片后置阴影（投影）
        btnSaveIcon =(ImageView)findViewById(R.id.btn_save);//保存按钮
        statusBar=(TextView)findViewById(R.id.v_high_about);//状态栏
        blurSeekBar =(SeekBar)findViewById(R.id.sb_blur);//模糊SeekBar
        // Each seek bar setup reads the field values loaded above for its maximum and starting
        // progress.
        setupBlurSeekBar();
        titleHeightSeekBar =(SeekBar)findViewById(R.id.sb_title_hight);//标题高度SeekBar
        setupTitleHeightSeekBar();
        roundSeekBar =(SeekBar)findViewById(R.id.sb_rounded);//主图圆角SeekBar
        setupRoundSeekBar();
        mainWidthSeekBar =(SeekBar)findViewById(R.id.sb_main_width);//主图宽度SeekBar
        setupMainWidthSeekBar();
        mainHeightSeekBar =(SeekBar)findViewById(R.id.sb_main_hight);//主图高度SeekBar
        setupMainHeightSeekBar();
        blurLessButton = (TextView)findViewById(R.id.tv_blur_less);
        blurPlusButton = (TextView)findViewById(R.id.tv_blur_plus);
        roundPlusButton = (TextView)findViewById(R.id.tv_round_plus);
        roundLessButton = (TextView)findViewById(R.id.tv_round_less);
        mainWidthLessButton = (TextView)findViewById(R.id.tv_main_width_less);
        mainWidthPlusButton = (TextView)findViewById(R.id.tv_main_width_plus);
        titleHeightLessButton = (TextView)findViewById(R.id.tv_title_hight_less);
        titleHeightPlusButton = (TextView)findViewById(R.id.tv_title_hight_plus);
        mainHeightLessButton = (TextView)findViewById(R.id.tv_main_hight_less);
        mainHeightPlusButton = (TextView)findViewById(R.id.tv_main_hight_plus);
        roundValueText=(TextView)findViewById(R.id.tv_round_show);
        mainWidthValueText=(TextView)findViewById(R.id.tv_main_width_show);
        titleHeightValueText=(TextView)findViewById(R.id.tv_title_hight_show);
        mainHeightValueText=(TextView)findViewById(R.id.tv_main_hight_show);
        blurLessButton.setOnClickListener(clickListener);
        blurPlusButton.setOnClickListener(clickListener);
        roundPlusButton.setOnClickListener(clickListener);
        roundLessButton.setOnClickListener(clickListener);
        mainWidthLessButton.setOnClickListener(clickListener);
        mainWidthPlusButton.setOnClickListener(clickListener);
        titleHeightLessButton.setOnClickListener(clickListener);
        titleHeightPlusButton.setOnClickListener(clickListener);
        mainHeightLessButton.setOnClickListener(clickListener);
        mainHeightPlusButton.setOnClickListener(clickListener);
        blurSection =(LinearLayout) findViewById(R.id.ll_blur);
        titleHeightSection =(LinearLayout) findViewById(R.id.ll_title_hight);//标题高度
        roundSection=(LinearLayout)findViewById(R.id.ll_round);
        mainWidthSection =(LinearLayout) findViewById(R.id.ll_main_width);
        mainHeightSection =(LinearLayout) findViewById(R.id.ll_main_hight);
        shadeMenuSection=(LinearLayout)findViewById(R.id.ll_shade_menu);//阴影菜单
        finishButton= (Button) findViewById(R.id.drag_finish);
        colorsIcon=(ImageView)findViewById(R.id.iv_colors);//更多色彩图标
        mainColorSwatch1=(ImageView)findViewById(R.id.iv_m_color1);//主图取色色块1
        mainColorSwatch2=(ImageView)findViewById(R.id.iv_m_color2);
        mainColorSwatch3=(ImageView)findViewById(R.id.iv_m_color3);
        mainColorSwatch4=(ImageView)findViewById(R.id.iv_m_color4);
        mainColorSwatch5=(ImageView)findViewById(R.id.iv_m_color5);
        mainColorSwatch6=(ImageView)findViewById(R.id.iv_m_color6);
        mainColorSwatch7=(ImageView)findViewById(R.id.iv_m_color7);
        mainColorSwatch8=(ImageView)findViewById(R.id.iv_m_color8);
        mainColorSwatch9=(ImageView)findViewById(R.id.iv_m_color9);
        mainColorSwatch10=(ImageView)findViewById(R.id.iv_m_color10);
        mainColorSwatch11=(ImageView)findViewById(R.id.iv_m_color11);
        mainColorSwatch12=(ImageView)findViewById(R.id.iv_m_color12);
        mainColorScroll=(HorizontalScrollView)findViewById(R.id.hs_m_color);//横向滚动控件
        statColorScroll=(HorizontalScrollView)findViewById(R.id.hs_stat_color);//横向滚动控件
        mainShadeStyleIcon=(ImageView) findViewById(R.id.iv_shade_main_style);//主图投影样式图标
        statShadeStyleIcon=(ImageView) findViewById(R.id.iv_shade_stat_style);//状态栏样式图标
        statColorIcon=(ImageView) findViewById(R.id.iv_stat_color);//状态栏纯色图标
        mainShadeStyleIcon.setOnClickListener(clickListener);
        statShadeStyleIcon.setOnClickListener(clickListener);
        statColorIcon.setOnClickListener(clickListener);
        statColorsIcon=(ImageView)findViewById(R.id.iv_stat_colors);//更多色彩图标
        statColorSwatch1=(ImageView)findViewById(R.id.iv_stat_color1);//状态栏取色色块1
        statColorSwatch2=(ImageView)findViewById(R.id.iv_stat_color2);
        statColorSwatch3=(ImageView)findViewById(R.id.iv_stat_color3);
        statColorSwatch4=(ImageView)findViewById(R.id.iv_stat_color4);
        statColorSwatch5=(ImageView)findViewById(R.id.iv_stat_color5);
        statColorSwatch6=(ImageView)findViewById(R.id.iv_stat_color6);
        statColorSwatch7=(ImageView)findViewById(R.id.iv_stat_color7);
        statColorSwatch8=(ImageView)findViewById(R.id.iv_stat_color8);
        statColorSwatch9=(ImageView)findViewById(R.id.iv_stat_color9);
        statColorSwatch10=(ImageView)findViewById(R.id.iv_stat_color10);
        statColorSwatch11=(ImageView)findViewById(R.id.iv_stat_color11);
        statColorSwatch12=(ImageView)findViewById(R.id.iv_stat_color12);
        statColorsIcon.setOnClickListener( clickListener);
        statColorSwatch1.setOnClickListener(clickListener);
        statColorSwatch2.setOnClickListener( clickListener);
        statColorSwatch3.setOnClickListener(clickListener);
        statColorSwatch4.setOnClickListener(clickListener);
        statColorSwatch5.setOnClickListener(clickListener);
        statColorSwatch6.setOnClickListener( clickListener);
        statColorSwatch7.setOnClickListener(clickListener);
        statColorSwatch8.setOnClickListener(clickListener);
        statColorSwatch9.setOnClickListener(clickListener);
        statColorSwatch10.setOnClickListener( clickListener);
        statColorSwatch11.setOnClickListener(clickListener);
        statColorSwatch12.setOnClickListener(clickListener);
        noStatColorIcon=(ImageView)findViewById(R.id.iv_no_stat_color);
        noStatColorIcon.setOnClickListener(clickListener);
        addBlurIcon=(ImageView)findViewById(R.id.iv_add_blur);//添加背景图标
        aboutButton= (Button) findViewById(R.id.drag_about);
        drawerLayout=(DrawerLayout)findViewById(R.id.dl);
        titleButton=(ImageView)findViewById(R.id.iv_title);//标题图标
        stylePickButton=(Button)findViewById(R.id.btn_style_pick);
        songText=(TextView)findViewById(R.id.tv_my_song);
        dragLayout=(RelativeLayout)findViewById(R.id.rl_drag);//菜单的布局
        // An empty listener makes the drawer panel clickable, so it consumes taps that would
        // otherwise fall through to the views beneath it.
        dragLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        templetButton= (Button) findViewById(R.id.drag_templet);
        infoText= (TextView) findViewById(R.id.tvi);//使用提示
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        songText.setText(song);
        songText.setOnClickListener(clickListener);
        titleButton.setOnClickListener(clickListener);
        // refreshLayout needs titleHeightView, leftView, mainImageView and shadeBackView, all
        // bound above.
        refreshLayout();//刷新布局
        //监听器
        shareButton.setOnTouchListener(mainTouchListener);
        wallpaperButton.setOnTouchListener(mainTouchListener);
        settingsButton.setOnTouchListener(menuTouchListener);
        finishButton.setOnTouchListener(menuTouchListener);
        aboutButton.setOnTouchListener(menuTouchListener);
        templetButton.setOnTouchListener(menuTouchListener);
        chooseMainIcon.setOnTouchListener(mainTouchListener);
        chooseBlurIcon.setOnTouchListener(mainTouchListener);
        blurImageView.setOnTouchListener( mainTouchListener);
        mainImageView.setOnTouchListener( mainTouchListener);
        btnSaveIcon.setOnClickListener(clickListener);
        // A long press on save asks for a title and stores the current layout as a template
        // instead of an image.
        btnSaveIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTempletTitlePopup();//设置保存为模板的标题
                return false;
            }
        });
        blurValueText.setOnClickListener(clickListener);
        blurLessButton.setOnClickListener( clickListener);
        blurPlusButton.setOnClickListener( clickListener);
        colorsIcon.setOnClickListener(clickListener);//点按调色盘图标事件
        mainColorSwatch1.setOnClickListener(clickListener);//点按色块1事件
        mainColorSwatch2.setOnClickListener( clickListener);
        mainColorSwatch3.setOnClickListener( clickListener);
        mainColorSwatch4.setOnClickListener( clickListener);
        mainColorSwatch5.setOnClickListener( clickListener);
        mainColorSwatch6.setOnClickListener( clickListener);
        mainColorSwatch7.setOnClickListener( clickListener);
        mainColorSwatch8.setOnClickListener( clickListener);
        mainColorSwatch9.setOnClickListener( clickListener);
        mainColorSwatch10.setOnClickListener( clickListener);
        mainColorSwatch11.setOnClickListener( clickListener);
        mainColorSwatch12.setOnClickListener( clickListener);
        addBlurIcon.setOnClickListener(clickListener);
        stylePickButton.setOnTouchListener(menuTouchListener);
        // Restores the saved status colour to the status-bar view only when the band was enabled.
        if(statColorEnabled)setStatusBarColor(statColor);//根据设置颜色
        // A long press on the title opens settings without finishing this activity.
        titleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent=new Intent(MainActivity.this, Sitting.class);
                startActivity(intent);
                return false;
            }
        });
        // The extra is 0 when absent; absent or unchanged means the saved main and background
        // images are loaded, while a different level makes this instance show a placeholder and
        // the solid background colour and clear the temp directory.
        int oldPicResolution=getIntent().getIntExtra("oldPicHD",0);//设置页传回的原分辨率档位
        if(oldPicResolution==0||oldPicResolution==picResolution) {
            loadMainImage();
        }
        else {  // 分辨率已改变
            createPlaceholderImage(mainShowWidth, mainShowHeight);//建立透明图片
            blurImageView.setBackgroundColor(blurColor);
            CacheCleaner.clean(StoragePaths.getTempDir());//清空临时目录缓存
        }
        statusBarHeight=SystemUtils.getStatusBarHeight(this);//状态栏高度
        // On API 19 and later the view under the translucent status bar gets the real status bar
        // height; earlier versions use a fixed 28 pixels.
        if (Build.VERSION.SDK_INT >= 19) {
            statusBar.setHeight(statusBarHeight);
            statusBar.setVisibility(View.VISIBLE);
        }else statusBar.setHeight(28);
        // On first launch the storage notice appears 1200 ms later through message 12.
        if(firstLaunch)handler.sendEmptyMessageDelayed(12, 1200);//第一次进入程序显示SD卡提示
    }
    /**
     * 刷新布局，适配虚拟按键
     */
    private void refreshLayout() {
        // The flag is read from preferences on each call; when set the bottom spacer is
        // screenHeight/13 tall (180 on a 2340-pixel screen), otherwise it takes the measured
        // navigation bar height.
        virtualEnabled = prefs.getBoolean("isVir", false);//获取虚拟按键是否打开
        virtualView.setHeight(virtualEnabled?screenHeight/13:getNavigationBarHeight());
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) titleHeightView.getLayoutParams();//标题高度
        p.height = titleHeight;
        titleHeightView.setLayoutParams(p);
        // The left spacer, main view width and shadow are all derived from mainShowWidth, which
        // keeps the main image centred.
        adjustLeftPanelWidth(mainShowWidth);//调整左侧空白区域
        setMainViewWidth(mainShowWidth);//调整主图片宽度
        setShadeBackImage(mainShowWidth, mainShowHeight);
    }
    /**
     * 重置所有选项卡的图标和文字颜色
     */
    protected void resetTabIcons( ) {
        blurIcon.setImageResource(R.drawable.blur);
        titleHeightIcon.setImageResource(R.drawable.title_hight);
        roundIcon.setImageResource(R.drawable.round);
        mainWidthIcon.setImageResource(R.drawable.main_width);
        mainHeightIcon.setImageResource(R.drawable.main_hight);
        titleHeightTab.setTextColor(0xffffffff);
        roundTab.setTextColor(0xffffffff);
        mainWidthTab.setTextColor(0xffffffff);
        mainHeightTab.setTextColor(0xffffffff);
        blurTab.setTextColor(0xffffffff);
    }
    /**
     * 隐藏参数功能区和取色条
     */
    protected void hideSections( ) {
        // Hiding both colour strips here means opening any parameter tab also closes a visible
        // swatch strip.
        blurSection.setVisibility(View.GONE);
        roundSection.setVisibility(View.GONE);
        titleHeightSection.setVisibility(View.GONE);
        mainWidthSection.setVisibility(View.GONE);
        mainHeightSection.setVisibility(View.GONE);
        mainColorScroll.setVisibility(View.GONE);
        statColorScroll.setVisibility(View.GONE);
    }

    /**
     * 提取图片调色板
     */
    public void extractPalette(){
        // With the main image shown, roundedBitmap must already exist; when hidden nothing is
        // sampled and the swatches keep their old colours.
        if(!mainHidden){//如果主图显示
            int roundedWidth=roundedBitmap.getWidth();
            int roundedHeight=roundedBitmap.getHeight();
            // Samples a 4x3 grid at fifths of the width and quarters of the height; for a 1000x800
            // image the x values are 200, 400, 600, 800 and the y values 200, 400, 600, with
            // swatches 1 to 3 down the first column. The check keeps every point inside
            // roundedBitmap.
            if((mainImageWidth <=roundedWidth)&(mainImageHeight <=roundedHeight)){//取色点不越界
                mainColorSwatch1Value =roundedBitmap.getPixel(mainImageWidth /5, mainImageHeight /4);
                mainColorSwatch2Value =roundedBitmap.getPixel(mainImageWidth /5, mainImageHeight *2/4);
                mainColorSwatch3Value =roundedBitmap.getPixel(mainImageWidth /5, mainImageHeight *3/4);
                mainColorSwatch4Value =roundedBitmap.getPixel(mainImageWidth *2/5, mainImageHeight /4);
                mainColorSwatch5Value =roundedBitmap.getPixel(mainImageWidth *2/5, mainImageHeight *2/4);
                mainColorSwatch6Value =roundedBitmap.getPixel(mainImageWidth *2/5, mainImageHeight *3/4);
                mainColorSwatch7Value =roundedBitmap.getPixel(mainImageWidth *3/5, mainImageHeight /4);
                mainColorSwatch8Value =roundedBitmap.getPixel(mainImageWidth *3/5, mainImageHeight *2/4);
                mainColorSwatch9Value =roundedBitmap.getPixel(mainImageWidth *3/5, mainImageHeight *3/4);
                mainColorSwatch10Value =roundedBitmap.getPixel(mainImageWidth *4/5, mainImageHeight /4);
                mainColorSwatch11Value =roundedBitmap.getPixel(mainImageWidth *4/5, mainImageHeight *2/4);
                mainColorSwatch12Value =roundedBitmap.getPixel(mainImageWidth *4/5, mainImageHeight *3/4);
                //主图色块1
                Bitmap colorCircle1=BitmapHelper.createCircleBitmap(mainColorSwatch1Value);
                mainColorSwatch1.setImageBitmap(colorCircle1);
                statColorSwatch1.setImageBitmap(colorCircle1);
                //主图色块2
                Bitmap colorCircle2=BitmapHelper.createCircleBitmap(mainColorSwatch2Value);
                mainColorSwatch2.setImageBitmap(colorCircle2);
                statColorSwatch2.setImageBitmap(colorCircle2);
                Bitmap colorCircle3=BitmapHelper.createCircleBitmap(mainColorSwatch3Value);
                mainColorSwatch3.setImageBitmap(colorCircle3);
                statColorSwatch3.setImageBitmap(colorCircle3);
                //主图色块4
                Bitmap colorCircle4=BitmapHelper.createCircleBitmap(mainColorSwatch4Value);
                mainColorSwatch4.setImageBitmap(colorCircle4);
                statColorSwatch4.setImageBitmap(colorCircle4);
                Bitmap colorCircle5=BitmapHelper.createCircleBitmap(mainColorSwatch5Value);
                mainColorSwatch5.setImageBitmap(colorCircle5);
                statColorSwatch5.setImageBitmap(colorCircle5);
                //主图色块6
                Bitmap colorCircle6=BitmapHelper.createCircleBitmap(mainColorSwatch6Value);
                mainColorSwatch6.setImageBitmap(colorCircle6);
                statColorSwatch6.setImageBitmap(colorCircle6);
                Bitmap colorCircle7=BitmapHelper.createCircleBitmap(mainColorSwatch7Value);
                mainColorSwatch7.setImageBitmap(colorCircle7);
                statColorSwatch7.setImageBitmap(colorCircle7);
                //主图色块8
                Bitmap colorCircle8=BitmapHelper.createCircleBitmap(mainColorSwatch8Value);
                mainColorSwatch8.setImageBitmap(colorCircle8);
                statColorSwatch8.setImageBitmap(colorCircle8);
                Bitmap colorCircle9=BitmapHelper.createCircleBitmap(mainColorSwatch9Value);
                mainColorSwatch9.setImageBitmap(colorCircle9);
                statColorSwatch9.setImageBitmap(colorCircle9);
                //主图色块10
                Bitmap colorCircle10=BitmapHelper.createCircleBitmap(mainColorSwatch10Value);
                mainColorSwatch10.setImageBitmap(colorCircle10);
                statColorSwatch10.setImageBitmap(colorCircle10);
                Bitmap colorCircle11=BitmapHelper.createCircleBitmap(mainColorSwatch11Value);
                mainColorSwatch11.setImageBitmap(colorCircle11);
                statColorSwatch11.setImageBitmap(colorCircle11);
                //主图色块12
                Bitmap colorCircle12=BitmapHelper.createCircleBitmap(mainColorSwatch12Value);
                mainColorSwatch12.setImageBitmap(colorCircle12);
                statColorSwatch12.setImageBitmap(colorCircle12);
            }
        }
    }

    /**
     * 处理选图和裁剪的返回结果
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // Only successful results with data are handled; result code 404 shows an error toast, and
        // any other result, including from the settings screen, is ignored.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            switch (requestCode) {
                case 6709:	 //背景图裁剪结束
                    String path = resultData.getStringExtra("path");
                    if (path != null) {
                        // Decoding happens on the UI thread. Only the blur runs on the worker,
                        // which posts 14 to show the result. A file that doesn't decode starts no
                        // blur.
                        blurSourceBitmap= BitmapHelper.decodeFile(path, highQuality);
                        if (blurSourceBitmap != null) new Thread() {
                            public void run() {
                                handler.sendEmptyMessage(7);//等待窗
                                setBlurImage(blurSourceBitmap);
                                handler.sendEmptyMessage(14);
                                super.run();
                            }
                        }.start();
                    }
                    break;
                case 91620:	 //主图选择结束，进入裁剪
                    // The main-image crop writes to the cache file "b"; with keepMainAspect it
                    // matches the current display width-to-height ratio, otherwise 4:3, and its
                    // result is handled under 67090.
                    final Uri mainCropUri = Uri.fromFile(new File(getCacheDir(), "b"));
                    if(keepMainAspect) CropBuilder2.of(resultData.getData(), mainCropUri).withAspect(mainShowWidth,mainShowHeight).start(this);
                    else CropBuilder2.of(resultData.getData(), mainCropUri).withAspect(4,3).start(this);
                    break;
                case 67090:	 //主图裁剪结束
                    String mainCropPath = resultData.getStringExtra("path");
                    if (mainCropPath != null) {
                        try{
                            // Decoding respects highQuality; a failed decode or a null result
                            // makes createPlaceholderImage build a placeholder, which also sets
                            // sourceBitmap when the main image is shown.
                            sourceBitmap= BitmapHelper.decodeFile(mainCropPath, highQuality);
                        } catch (Exception e) {
                            createPlaceholderImage(mainShowWidth, mainShowHeight);
                            e.printStackTrace();
                        }
                        if (sourceBitmap == null) createPlaceholderImage(mainShowWidth, mainShowHeight);
                        mainImageWidth= sourceBitmap.getWidth();//显示前读取图片原始宽高
                        mainImageHeight= sourceBitmap.getHeight();
                        // Converts the cropped height back to screen pixels; for example 540
                        // pixels with outputHeight 1560 on a 2340-pixel screen gives 810. The
                        // width stays as it was, and the title maximum is narrowed to fit.
                        mainShowHeight=mainImageHeight*screenHeight/outputHeight;//按比例换算显示高度
                        titleHeightSeekBar.setMax(screenHeight-mainShowHeight);//更新标题高度调整范围
                        setShadeBackImage(mainShowWidth, mainShowHeight);
                        setMainViewWidth(mainShowWidth);
                        // Rounding runs once on the new source; later radius changes re-round from
                        // sourceBitmap.
                        roundedBitmap= BitmapHelper.roundCorners(sourceBitmap, roundPx, highQuality);
                        mainImageLoaded=true;
                        mainImageView.setImageBitmap(roundedBitmap);
                        // The palette is sampled from the rounded image and the first swatch
                        // becomes the background colour, set on the image view's background.
                        extractPalette();//按色块显示颜色
                        blurColor = mainColorSwatch1Value;//默认选择第一个颜色
                        setBlurBackground(blurColor);
                        // With mainToBlur the worker fits the main image to the output size, blurs
                        // it and posts 14, which shows it and switches to image mode.
                        if(mainToBlur){//主图自动虚化为背景
                            new Thread() {
                                public void run() {
                                    handler.sendEmptyMessage(7);//等待窗
                                    blurSourceBitmap= BitmapHelper.fitBitmap(sourceBitmap, outputWidth, outputHeight);
                                    setBlurImage(blurSourceBitmap);
                                    handler.sendEmptyMessage(14);
                                    super.run();
                                }
                            }.start();
                        }
                    }
                    break;
                case 9162://背景图选择结束，进入裁剪
                    final Uri blurCropUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    // Double-wallpaper mode crops the background twice as wide as the screen; the
                    // crop result returns with code 6709.
                    if(doubleWallpaper) CropBuilder2.of(resultData.getData(), blurCropUri).withAspect(screenWidth*2,screenHeight).startForResult(this, 6709);
                    else CropBuilder2.of(resultData.getData(), blurCropUri).withAspect(screenWidth,screenHeight).startForResult(this, 6709);
                    break;
            }
        }else if(resultCode==404) Toast.makeText(activity,"出错惹",Toast.LENGTH_SHORT).show();
    }

    /**
     * 按返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a hint and starts a 2000 ms window; a second press inside it
        // saves settings, cleans the cache if enabled and ends the process. Returning true
        // consumes the back key in both cases, while other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_DOWN) {
            if(System.currentTimeMillis()-lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                savePreferences();//保存用户设置
                wipeCacheIfNeeded();//按设置清理缓存
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 程序进入后台
     */
    @Override
    protected void onPause() {
        // Runs on every pause, including when another screen is started, so settings reach
        // preferences before this activity finishes.
        savePreferences();//保存用户设置
        super.onPause();
    }

    /**
     * 关闭模板数据库
     */
    @Override
    protected void onDestroy() {
        // Closing the helper releases the database opened in initDatabase.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * 程序回到前台
     */
    @Override
    protected void onResume() {
        // Re-reads the flag saved in onPause, so a choice made before leaving for the settings
        // screen is kept.
        firstPermissionRequest= prefs.getBoolean("isFirstPem", true);//是否第一次请求权限
        super.onResume();
    }

    /**
     * 签名验证,防假软件
     */
    public void verifySignature() {
        new Thread() {// 在子线程中运行以不影响UI线程
            public void run() {
                // Compares the string returned by SystemUtils.getAppSignature with a fixed value;
                // any difference posts 16, which warns and later exits.
                if (!SystemUtils.getAppSignature(activity).equals("72a09caf44205b41cdcafd69b75967d2")) {
                    handler.sendEmptyMessage(16);// 签名不符
                }
                super.run();
            }
        }.start();
    }

    /**
     * 创建等待弹窗
     */
    protected void showWaitingPopup() {
        // Every call builds a new full-screen, focusable popup and overwrites waitingPopup;
        // messages 8, 10, 11, 13 and 14 dismiss the most recent one.
        View popupView = LayoutInflater.from(this).inflate(R.layout.pic_waiting, null);
        waitingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        waitingPopup.setContentView(popupView);
        // The anchor is a freshly inflated copy of the main layout, used only as the parent
        // argument for showAtLocation.
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        waitingPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        waitingPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * 生成毛玻璃背景：先缩小再模糊
     */
    private void setBlurImage(Bitmap blurSourceBitmap) {
        // The image is first shrunk by scaleFactor, then blurred or pixelated. The factor is
        // radius plus the resolution level below radius 8, and level plus 8 from 8 on; for example
        // radius 22 at level 1 gives 9, so a 720x1560 source becomes an 80x173 buffer. The
        // parameter shadows the field, so reassigning it below does not change blurSourceBitmap.
        if (blurRadius != 0) {//如果有模糊度
            float scaleFactor;
            if (blurRadius <8)scaleFactor=blurRadius +picResolution;
            else scaleFactor=picResolution+8;
            int width = blurSourceBitmap.getWidth();
            int height =blurSourceBitmap.getHeight();
            // Without high quality the buffer uses RGB_565, which has no alpha and half the memory
            // per pixel.
            Bitmap.Config config=highQuality?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
            blurBuffer=Bitmap.createBitmap((int)(width/scaleFactor), (int)(height/scaleFactor), config);
            Canvas canvas = new Canvas(blurBuffer);
            // Scaling the canvas by 1/scaleFactor makes the full-size source land on the small
            // buffer; the filter flag smooths the downscale.
            canvas.scale(1/scaleFactor,1/scaleFactor);
            Paint paint=new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(blurSourceBitmap, 0, 0, paint);
            // Mosaic mode uses blocks of radius + 1 pixels; the other path blurs with the integer
            // radius.
            if(mosaic)blurBuffer = BitmapHelper.pixelate(blurBuffer, (int)blurRadius +1,config);//马赛克模式
            else blurBuffer = BitmapHelper.blurBitmap(blurBuffer, (int)blurRadius, true);//毛玻璃模式
            blurSourceBitmap = blurBuffer;
        }
        // With radius 0 the unmodified source becomes the displayed background.
        blurredBitmap=blurSourceBitmap;
    }

    /**
     * 设置主图宽度，高度为屏幕高度
     */
    public void setMainViewWidth(int width) {
        // The height is always the screen height; only the width follows the display setting.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainImageView.getLayoutParams();
        params.width = width;
        params.height=screenHeight;
        mainImageView.setLayoutParams(params);
    }

    /**
     * 创建占位图片
     */
    public void createPlaceholderImage(int width,int height) {
        // A hidden main image becomes a 1x1 fully transparent bitmap and sourceBitmap is left
        // unchanged; otherwise a translucent dark rectangle of the display size is rounded like a
        // real image.
        if(mainHidden){
            roundedBitmap=Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_4444);
            roundedBitmap.eraseColor(0x00000000);
        }else {
            sourceBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            sourceBitmap.eraseColor(0x66000000);
            roundedBitmap= BitmapHelper.roundCorners(sourceBitmap, roundPx, highQuality);
        }
        mainImageView.setImageBitmap(roundedBitmap);
    }
    /**
     * 合成并保存图片
     */
    private void saveImage() {
        // Either compose method leaves its result in outputBitmap; the path is kept in savePath so
        // message 10 can scan the saved file.
        if(onlyColorBackground)composeColorBitmap();
        else composeBitmap();
        savePath= StoragePaths.getImagePath();
        SystemUtils.saveBitmap(outputBitmap, savePath);
    }

    /**
     *  合成毛玻璃背景图片
     */
    private void composeBitmap() {
        // The sizes are computed in int arithmetic and only then widened to double, so every
        // division truncates. With a 1080x2340 screen, 720x1560 output, title 92, display
        // 1005x780: title 61, main width 670, shadow height 594, left offset 24.
        double titleHeightH=titleHeight*outputHeight/screenHeight;//缩放到输出比例
        double statusBarHeightH=statusBarHeight*outputHeight/screenHeight;
        double mainImageW=mainShowWidth*outputWidth/screenWidth;
        // The shadow is 48/42 of the main image height, so it extends below the image.
        double mainImageH=mainShowHeight*outputHeight/screenHeight*48/42;
        double mainImageOffsetW=(screenWidth-mainShowWidth)/2*outputWidth/screenWidth;
        if(doubleWallpaper){//双屏壁纸
            // The background is fitted to twice the output width so it spans both halves of the
            // double wallpaper.
            blurredBitmap = BitmapHelper.fitBitmap(blurredBitmap, outputWidth*2, outputHeight);
            // The foreground layer keeps alpha in both configs so transparent areas show the
            // background when layered.
            Bitmap.Config config=highQuality?Bitmap.Config.ARGB_8888:Bitmap.Config.ARGB_4444;
            outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, config);
            if(shadeBackEnabled){
                shadeBackBitmap=BitmapHelper.scaleBitmap(shadeBackBitmap,mainImageW,mainImageH);
                outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), outputBitmap, shadeBackBitmap, (int)mainImageOffsetW, (int)titleHeightH, false, highQuality);
            }
            // In this mode the output equals the screen size, so fitting to the display size also
            // fits the output scale.
            Bitmap fittedRounded=doubleWallpaper?BitmapHelper.fitBitmap(roundedBitmap, mainShowWidth, mainShowHeight):null;
            outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), outputBitmap, fittedRounded, (int)mainImageOffsetW, (int)titleHeightH, true, highQuality);
            // The status shadow is fitted to the output width and 5/18 of it in height, then drawn
            // on the foreground and also on the background through overlayRight at the same
            // offsets.
            if(statusShadeEnabled){
                Bitmap statusShade=BitmapHelper.fitBitmap(BitmapFactory.decodeStream(getClass().getResourceAsStream(statShadeImagePath)), outputWidth, outputWidth*5/18);
                outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), outputBitmap, statusShade, 0, (int) statusBarHeightH, false, highQuality);
                blurredBitmap= BitmapHelper.overlayRight(getApplicationContext(), blurredBitmap, statusShade,0, (int) statusBarHeightH, true, highQuality);
            }
            //先铺满背景，再把前景叠加上去
            Bitmap doubleCanvas = Bitmap.createBitmap(screenWidth*2, screenHeight, Bitmap.Config.ARGB_8888);
            Bitmap withBackground=BitmapHelper.overlayAt(activity, doubleCanvas, blurredBitmap, 0, 0, false, highQuality);
            Bitmap doubleOutput=BitmapHelper.overlayAt(activity, withBackground, outputBitmap, 0, 0, false, highQuality);
            if(statColorEnabled){
                // The colour band spans the full double width at the scaled status height.
                Bitmap statusBand = Bitmap.createBitmap(screenWidth*2, (int) statusBarHeightH, Bitmap.Config.ARGB_4444);//状态栏
                statusBand.eraseColor(statColor);
                doubleOutput = BitmapHelper.overlayAt(activity, doubleOutput, statusBand, 0, 0, false, highQuality);
            }
            outputBitmap = doubleOutput;
        }else {//单屏
            // Single-screen pictures fit the background to the output size, then layer shadow,
            // main image, status shadow and colour band in that order.
            blurredBitmap = BitmapHelper.fitBitmap(blurredBitmap, outputWidth, outputHeight);
            Bitmap background;
            if(shadeBackEnabled){
                // outputBitmap briefly holds the scaled shadow, then is replaced by the layered
                // result below.
                outputBitmap=BitmapHelper.scaleBitmap(shadeBackBitmap,mainImageW,mainImageH);
                background = BitmapHelper.overlayAt(getApplicationContext(), blurredBitmap, outputBitmap, (int)mainImageOffsetW, (int)titleHeightH, false, highQuality);
            }else background = blurredBitmap;
            outputBitmap = background;
            outputBitmap = BitmapHelper.overlayAt(activity, outputBitmap, roundedBitmap, (int)mainImageOffsetW, (int)titleHeightH, false, highQuality);
            if(statusShadeEnabled){
                Bitmap statusShade=BitmapHelper.fitBitmap(BitmapFactory.decodeStream(getClass().getResourceAsStream(statShadeImagePath)), outputWidth, outputWidth*5/18);
                outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), outputBitmap, statusShade, 0, (int) statusBarHeightH, false, highQuality);
            }
            if(statColorEnabled){
                Bitmap statusBand = Bitmap.createBitmap(outputWidth, (int) statusBarHeightH, Bitmap.Config.ARGB_4444);//状态栏
                statusBand.eraseColor(statColor);
                outputBitmap = BitmapHelper.overlayAt(activity, outputBitmap, statusBand, 0, 0, false, highQuality);
            }
        }
    }
    /**
     * 合成纯色背景图片
     */
    private void composeColorBitmap() {
        double titleHeightH=titleHeight*outputHeight/screenHeight;//缩放到输出比例
        double statusBarHeightH=statusBarHeight*outputHeight/screenHeight;
        double mainImageW=mainShowWidth*outputWidth/screenWidth;
        double mainImageH=mainShowHeight*outputHeight/screenHeight*48/42;
        double mainImageOffsetW=(screenWidth-mainShowWidth)/2*outputWidth/screenWidth;
        // The background is filled with an opaque colour, so the non-high-quality config carries
        // no alpha.
        Bitmap.Config config=highQuality?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
        // Double-wallpaper mode doubles the width of the colour background; the layers above are
        // drawn at the same offsets as in single mode.
        Bitmap background= Bitmap.createBitmap(doubleWallpaper?outputWidth*2:outputWidth, outputHeight,config);
        background.eraseColor(blurColor);
        if(shadeBackEnabled){//主图投影
            Bitmap shade=BitmapHelper.scaleBitmap(shadeBackBitmap,mainImageW,mainImageH);
            composedBitmap = BitmapHelper.overlayAt(getApplicationContext(), background, shade, (int)mainImageOffsetW, (int)titleHeightH, true, highQuality);
        }else composedBitmap = background;
        outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), composedBitmap, roundedBitmap, (int)mainImageOffsetW, (int)titleHeightH, false, highQuality);
        // The status shadow is drawn with overlayAt and again with overlayRight on the same
        // picture.
        if(statusShadeEnabled){
            Bitmap statusShade=BitmapHelper.fitBitmap(BitmapFactory.decodeStream(getClass().getResourceAsStream(statShadeImagePath)), outputWidth, outputWidth*5/18);
            outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), outputBitmap, statusShade, 0, (int)statusBarHeightH, false, highQuality);
            outputBitmap= BitmapHelper.overlayRight(getApplicationContext(), outputBitmap, statusShade,  0, (int) statusBarHeightH, true, highQuality);
        }
        if(statColorEnabled){
            Bitmap statusBand = Bitmap.createBitmap(outputWidth, (int) statusBarHeightH, Bitmap.Config.ARGB_4444);//状态栏
            statusBand.eraseColor(statColor);
            outputBitmap = BitmapHelper.overlayAt(activity, outputBitmap, statusBand, 0, 0, false, highQuality);
        }
    }
    /**
     * 存储用户设置
     */
    public void savePreferences() {
        // Nothing is written unless external storage is mounted. Keys read in initializeUi but
        // absent here, such as picHD, isHighQuality, isHideMain, isMosaic and isFinishWipeCache,
        // keep whatever value is already stored. commit writes synchronously on the calling
        // thread.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putFloat("radiusSize", blurRadius);
            prefsEditor.putBoolean("isVir", virtualEnabled);
            prefsEditor.putFloat("roundPxSize", roundPx);
            prefsEditor.putInt("titleHight",  titleHeight);
            prefsEditor.putBoolean("isOnlyColor", onlyColorBackground);
            prefsEditor.putInt("blurImageColor", blurColor);
            prefsEditor.putInt("mainImgShowHight", mainShowHeight);
            prefsEditor.putInt("mainImgShowWidth", mainShowWidth);
            prefsEditor.putInt("mainImgSizeWidth", mainImageWidth);
            prefsEditor.putInt("mainImgSizeHight", mainImageHeight);
            prefsEditor.putBoolean("isMainToBlur", mainToBlur);
            prefsEditor.putBoolean("isFirstPem", firstPermissionRequest);
            prefsEditor.putString("my_song", song);
            prefsEditor.putBoolean("isDoubleWall", doubleWallpaper);
            prefsEditor.putInt("picShadeStyle", mainShadeStyle);
            prefsEditor.putBoolean("isStatColor", statColorEnabled);
            prefsEditor.putInt("picStatShadeStyle", statShadeStyle);
            prefsEditor.putInt("statImageColor", statColor);
            prefsEditor.putBoolean("is4K", fourK);
            prefsEditor.commit();
        }
    }
    /**
     * 合成图片并设为壁纸
     * @return 系统是否接受了壁纸
     */
    @SuppressLint("ServiceCast")
    private boolean setWallpaper() {
        // Runs on a worker thread; composing follows the current background mode.
        if(onlyColorBackground){
            composeColorBitmap();
        }else composeBitmap();
        // Double-wallpaper pictures are passed as composed, twice the screen width; single
        // pictures are fitted to the screen size first.
        wallpaperBitmap=doubleWallpaper?outputBitmap: BitmapHelper.fitBitmap(outputBitmap, screenWidth, screenHeight);
        WallpaperManager wallpaperManager=(WallpaperManager)getSystemService(WALLPAPER_SERVICE);
        try {
            // Only an IOException is caught; it turns into false, and the caller then posts 8
            // instead of 11.
            wallpaperManager.setBitmap(wallpaperBitmap);//使用系统方法设置壁纸
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 设置标题高度
     */
    public void setupTitleHeightSeekBar() {
        // The maximum leaves room for the current main display height; the fromUser check skips
        // the step buttons' setProgress calls, which invoke onTitleHeightChanged themselves.
        titleHeightSeekBar.setMax(screenHeight-mainShowHeight);
        titleHeightSeekBar.setProgress(titleHeight);
        titleHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                if(fromUser) {
                    titleHeight = progress;
                    onTitleHeightChanged( titleHeight);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    /**
     * 圆角尺寸变化
     */
    public void applyRoundCorner( float roundPx) {
        // Rounding always starts from sourceBitmap, so repeated changes do not compound corners;
        // the parameter shadows the roundPx field.
        roundValueText.setText(""+ (int) roundPx);
        roundedBitmap= BitmapHelper.roundCorners(sourceBitmap, roundPx, highQuality);
        mainImageView.setImageBitmap(roundedBitmap);
    }
    /**
     * 设置圆角大小
     */
    public void setupRoundSeekBar() {
        // For example a 1080-pixel screen with 1440-pixel output gives a maximum radius of 720.
        int bitmapWidth=screenWidth>outputWidth?screenWidth:outputWidth;//显示和保存用的分辨率不同，取较大者
        roundSeekBar.setMax(bitmapWidth /2);
        roundSeekBar.setProgress((int) roundPx);
        roundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                // Without a source bitmap, for instance with the main image hidden after a size
                // change, dragging changes nothing.
                if ((fromUser)&&(sourceBitmap!=null)) {
                    roundPx = progress;
                    applyRoundCorner(roundPx);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    /**
     * 加载主图和背景图
     */
    public void loadMainImage() {
        // The main image comes from the file at getHandleBackPath; if it decodes, it is rounded,
        // unless hidden, and sampled for the palette, otherwise a placeholder is shown.
        sourceBitmap= BitmapHelper.decodeFile(StoragePaths.getHandleBackPath(), highQuality);//解码文件
        if (sourceBitmap !=null) {//如果存在
            if(mainHidden){
                roundedBitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                roundedBitmap.eraseColor(0x00000000);
            }else roundedBitmap= BitmapHelper.roundCorners( sourceBitmap, roundPx, highQuality);//圆角处理
            mainImageLoaded=true;
            mainImageView.setImageBitmap(roundedBitmap);
            extractPalette();//按色块显示颜色
        }else createPlaceholderImage(mainShowWidth, mainShowHeight);
        // Both the background source and the cached blurred image must decode; in image mode the
        // blurred image is shown, otherwise a fixed light grey is used, and colour mode always
        // shows blurColor.
        blurSourceBitmap= BitmapHelper.decodeFile(StoragePaths.getBlurTempPath(), highQuality);//加载背景源图
        blurredBitmap= BitmapHelper.decodeFile(StoragePaths.getBlurPath(), highQuality);//加载模糊背景图
        if((blurredBitmap !=null)&&(blurSourceBitmap!=null)){
            if(!onlyColorBackground) blurImageView.setImageBitmap(blurredBitmap);
            else blurImageView.setBackgroundColor(blurColor);//纯色背景
        }else {
            if(!onlyColorBackground) blurImageView.setBackgroundColor(0xFFEBECDC);
            else blurImageView.setBackgroundColor(blurColor);//纯色背景
        }
    }
    /**
     * 主图宽度变化时
     */
    public void onMainWidthChanged(int progress) {
        // A width change discards the current main image: both bitmaps are recycled, the saved
        // file is deleted and a placeholder of the new size is shown, so a new pick is needed.
        mainWidthValueText.setText(""+progress);
        if(roundedBitmap!=null){
            roundedBitmap.recycle();
            roundedBitmap=null;
        }
        if(sourceBitmap!=null){
            sourceBitmap.recycle();
            sourceBitmap=null;
        }
        deleteLocalFile(StoragePaths.getHandleBackPath());//尺寸改变后删除已保存的主图
        adjustLeftPanelWidth(progress);
        setMainViewWidth(progress);
        createPlaceholderImage(progress, mainShowHeight);
        setShadeBackImage(progress, mainShowHeight);
    }
    /**
     * 主图高度变化时
     */
    public void onMainHeightChanged(int progress) {
        mainHeightValueText.setText(""+progress);
        // A taller main area leaves less room for the title, so its maximum shrinks accordingly.
        titleHeightSeekBar.setMax(screenHeight-progress);//更新标题高度调整范围
        if(roundedBitmap!=null){
            roundedBitmap.recycle();
            roundedBitmap=null;
        }
        if(sourceBitmap!=null){
            sourceBitmap.recycle();
            sourceBitmap=null;
        }
        deleteLocalFile(StoragePaths.getHandleBackPath());//尺寸改变后删除已保存的主图
        createPlaceholderImage(mainShowWidth, progress);
        setShadeBackImage(mainShowWidth, progress);
    }
    /**
     * 创建SD卡提示弹窗
     */
    protected void showSdDialog() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_sd_dialog,null);
        // A full-screen, focusable popup; its buttons are routed through clickListener, which
        // decides whether firstLaunch is persisted.
        sdPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        sdPopup.setContentView(popupView);
        sdCancelButton = (Button) popupView.findViewById(R.id.btn_sd_cancel);
        sdSureButton = (Button) popupView.findViewById(R.id.btn_sd_sure);
        sdCancelButton.setOnClickListener(clickListener);
        sdSureButton.setOnClickListener(clickListener);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        sdPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        sdPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * 创建背景调色盘弹窗
     */
    protected void showColorPopup() {
        // Built fresh on each opening; initBlurColorPopup snapshots the current colour and starts
        // the live preview.
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_color, null);
        blurColorPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        blurColorPopup.setContentView(popupView);
        initBlurColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        blurColorPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        blurColorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
    /**
     * 创建状态栏调色盘弹窗
     */
    protected void showStatColorPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_stat_color, null);
        statColorPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        statColorPopup.setContentView(popupView);
        initStatColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        statColorPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        statColorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
    /**
     * 创建保存模板标题弹窗
     */
    protected void showTempletTitlePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_set_templet_title, null);
        templetTitlePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        templetTitlePopup.setContentView(popupView);
        initSetTempletTitlePopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        templetTitlePopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        templetTitlePopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
    /**
     * 创建输入我的诗句弹窗
     */
    protected void showSongPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_song_pik, null);
        songPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        songPopup.setContentView(popupView);
        initPicSongPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        songPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        songPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * 创建输入色值弹窗
     */
    protected void showColorPickPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_color_pik, null);
        picColorPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        picColorPopup.setContentView(popupView);
        initPicColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        picColorPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        picColorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
    /**
     * 创建输入状态栏色值弹窗
     */
    protected void showStatColorPickPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_stat_color_pik, null);
        statPicColorPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        statPicColorPopup.setContentView(popupView);
        initPicStatColorPopup(popupView);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        // 设置背景
        statPicColorPopup.setBackgroundDrawable(null);
        // 显示在主Activity中，第一个参数为父视图
        statPicColorPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
    /**
     * 初始化背景颜色选择器弹窗
     */
    public void initBlurColorPopup(View v) {
        // Rebinds the shared colorPicker to this popup's wheel, snapshots blurColor for cancel,
        // and applies each wheel change to the background immediately.
        colorPicker = (ColorPicker) v.findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) v.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar)v.findViewById(R.id.valuebar);
        blurColorSureButton = (Button) v.findViewById(R.id.btn_color_sure);
        blurColorCancelButton = (Button) v.findViewById(R.id.btn_color_cancel);
        blurColorPickButton = (Button) v.findViewById(R.id.btn_color_pik);
        blurColorSureButton.setOnClickListener(clickListener);
        blurColorCancelButton.setOnClickListener(clickListener);
        blurColorPickButton.setOnClickListener( clickListener);
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setColor(blurColor);
        colorPicker.setOldCenterColor(blurColor);
        lastBlurColor = blurColor;
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {//保存颜色，实时显示
                blurColor = color;
                setBlurBackground(blurColor);
            }});
    }
    public void initPicColorPopup(View v) {
        picColorSureButton = (Button)v.findViewById(R.id.btn_color_sure_pik);
        picColorCancelButton = (Button)v.findViewById(R.id.btn_color_cancel_pik);
        colorHexInput = (EditText)v.findViewById(R.id.et_color);
        picColorSureButton.setOnClickListener( clickListener);
        picColorCancelButton.setOnClickListener(clickListener);
    }
    public void initPicSongPopup(View v) {
        songSureButton = (Button)v.findViewById(R.id.btn_song_sure_pik);
        songCancelButton = (Button)v.findViewById(R.id.btn_song_cancel_pik);
        songInput = (EditText)v.findViewById(R.id.et_song);
        // The input starts with the current text, so confirming unchanged keeps it.
        songInput.setText(song);
        songSureButton.setOnClickListener( clickListener);
        songCancelButton.setOnClickListener(clickListener);
    }
    public void initPicStatColorPopup(View v) {
        statPicColorSureButton = (Button)v.findViewById(R.id.btn_stat_color_sure_pik);
        statPicColorCancelButton = (Button)v.findViewById(R.id.btn_stat_color_cancel_pik);
        statColorHexInput = (EditText)v.findViewById(R.id.et_stat_color);
        statPicColorSureButton.setOnClickListener( clickListener);
        statPicColorCancelButton.setOnClickListener(clickListener);
    }
    public void initSetTempletTitlePopup(View v) {
        templetTitleSureButton = (Button)v.findViewById(R.id.btn_templet_title_sure);
        templetTitleCancelButton = (Button)v.findViewById(R.id.btn_templet_title_cancel);
        templetTitleInput = (EditText)v.findViewById(R.id.et_templet_title);
        templetTitleSureButton.setOnClickListener( clickListener);
        templetTitleCancelButton.setOnClickListener(clickListener);
    }
    /**
     * 初始化状态栏颜色选择器弹窗
     */
    public void initStatColorPopup(View v) {
        // Same as the background picker, but the snapshot and live preview go to the status colour
        // and the status-bar view.
        colorPicker = (ColorPicker) v.findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) v.findViewById(R.id.saturationbar);
        ValueBar valueBar = (ValueBar)v.findViewById(R.id.valuebar);
        statColorSureButton = (Button) v.findViewById(R.id.btn_stat_color_sure);
        statColorCancelButton = (Button) v.findViewById(R.id.btn_stat_color_cancel);
        statColorPickButton = (Button) v.findViewById(R.id.btn_stat_color_pik);
        statColorSureButton.setOnClickListener(clickListener);
        statColorCancelButton.setOnClickListener(clickListener);
        statColorPickButton.setOnClickListener( clickListener);
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.setColor(statColor);
        colorPicker.setOldCenterColor(statColor);
        lastStatColor = statColor;
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {//保存颜色，实时显示
                statColor = color;
                setStatusBarColor(statColor);//更改状态栏颜色
            }});
    }
    /**
     * 标题高度变化时
     */
    public void onTitleHeightChanged(int progress) {
        titleHeightValueText.setText(""+progress);
        // The main height bar starts at 10, so its maximum is screenHeight - title - 10; for
        // example 2340 - 92 - 10 = 2238, where progress 2238 means a height of 2248.
        mainHeightSeekBar.setMax(screenHeight-progress-10);//更新主图高度调整范围
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) titleHeightView.getLayoutParams();
        layoutParams.height=progress;
        titleHeightView.setLayoutParams(layoutParams);
    }
    /**
     * 设置主图片宽度
     */
    public void setupMainWidthSeekBar() {
        // Progress is offset by 300; a 1080-pixel screen gives a maximum of 780.
        mainWidthSeekBar.setMax(screenWidth -300);
        mainWidthSeekBar.setProgress(mainShowWidth -300);
        mainWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                if(fromUser) {
                    mainShowWidth =progress+300;
                    onMainWidthChanged(mainShowWidth);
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
     * 调整主图左侧空白宽度
     */
    public void adjustLeftPanelWidth(int progress) {
        LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)leftView.getLayoutParams();
        // Half the unused width goes left so the main image is centred; for example (1080 - 1005)
        // / 2 = 37.
        p.width =(screenWidth-progress)/2;
        leftView.setLayoutParams(p);
    }
    /**
     * 设置主图片高度
     */
    public void setupMainHeightSeekBar() {
        // Progress is height - 10, so the top of the range is a height of screenHeight -
        // titleHeight.
        mainHeightSeekBar.setMax(screenHeight-titleHeight-10);//主图高度调整范围
        mainHeightSeekBar.setProgress(mainShowHeight -10);
        mainHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                if(fromUser) {
                    mainShowHeight =progress+10;
                    onMainHeightChanged(mainShowHeight);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    /**
     * 设置毛玻璃半径
     */
    public void setupBlurSeekBar() {
        blurSeekBar.setMax(50);
        blurSeekBar.setProgress((int) blurRadius);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                // Every drag step re-blurs on the UI thread when a background source exists in
                // image mode; in colour mode or without a source the radius is not changed by the
                // drag.
                if((fromUser)&&(blurSourceBitmap!=null)&&(!onlyColorBackground)) {//防止bitmap未就绪或模式不对
                    blurRadius =progress;
                    blurValueText.setText("" + (int) blurRadius);
                    setBlurImage(blurSourceBitmap);
                    blurImageView.setImageBitmap(blurredBitmap);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The cache is written once, when the drag ends, through message 9 rather than on
                // every step.
                if((blurSourceBitmap!=null)&&(!onlyColorBackground))
                    handler.sendEmptyMessage(9);
            }
        });
    }
    /**
     * 后台保存模糊背景缓存
     */
    private void saveBlurCache() {
        new Thread() {
            public void run() {
                // The thread writes whatever blurredBitmap holds when it runs; a null bitmap
                // writes nothing.
                if(blurredBitmap != null) {
                    SystemUtils.saveBitmap(blurredBitmap, StoragePaths.getBlurPath());
                }
                super.run();
            }
        }.start();
    }
    /**
     * 刷新媒体库
     */
    private void refreshMediaIndex() {
        Intent intent = new Intent();
        // The media-mounted broadcast with the storage root asks the media store to rescan;
        // message 10 uses it only below API 19.
        intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);
    }
    /**
     * 切换显示控制条
     */
    private void toggleControls( ) {
        // Hiding the control bar also enters fullscreen, and showing it leaves fullscreen, so both
        // states stay paired.
        if(controlsVisible ) {
            controlsVisible =false;
            controlBar.setVisibility(View.GONE);
            enableFullscreen();
        }else {
            controlsVisible =true;
            controlBar.setVisibility(View.VISIBLE);
            disableFullscreen();
        }
    }

    /**
     * 保存模板
     */
    private void saveTemplet() {
        // Stores the title, a date-and-time string and the layout values in the "user" table; the
        // boolean flags are stored as 1 or 0. The result of insert is not checked.
        String time= SystemUtils.formatDate("HH:mm:ss");
        String date= SystemUtils.getDateWithWeekday();
        ContentValues values = new ContentValues();
        values.put("title",templetTitle);
        values.put("time",date+" "+time);
        values.put("titleHight", titleHeight);
        values.put("roundPxSize",roundPx);
        values.put("mainImgShowWidth",mainShowWidth);
        values.put("mainImgShowHight",mainShowHeight);
        values.put("radiusSize",blurRadius);
        values.put("oc",onlyColorBackground?1:0);
        values.put("hm",mainHidden?1:0);
        values.put("picShadeStyle",mainShadeStyle);
        values.put("picStatShadeStyle",statShadeStyle);
        db.insert("user",null,values);
        Toast.makeText(activity,"已存储为模板",Toast.LENGTH_LONG).show();
    }

    /**
     * 扫描保存的图片，使其出现在媒体库
     */
    private void scanMediaFile(String path) {
        // The MIME type comes from the "png" extension and is passed with the single path to the
        // scanner.
        MediaScanHelper scanner = new MediaScanHelper(this);
        String paths[] = {path};
        MimeTypeMap mime=MimeTypeMap.getSingleton();
        String type=mime.getMimeTypeFromExtension("png");
        String types[]={type};
        scanner.scanFiles(paths, types);
    }

    /**
     * 去设置中开启应用权限
     */
    private boolean openAppSettings(int requestNumber) {
        try {
            // Opens the system app details screen for this package; any failure to start it
            // returns false, and callers ignore the result. onActivityResult has no case for the
            // request code, so returning from the screen changes nothing there.
            Intent in=new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
            in.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(in,requestNumber);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    /**
     * 设置状态栏颜色
     */
    protected void setStatusBarColor(int color) {
        // Colours the status-bar-height view in the layout, not the system bar itself; 0 makes it
        // transparent.
        statusBar.setBackgroundColor(color);
    }

    /**
     * 保存选图对象（主图或背景）
     */
    public void saveMainOrBlurFlag() {
        // Records which picker is being opened together with the current display width; like
        // savePreferences it writes only when external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("mainOrBlur", pickMainOrBlur);
            prefsEditor.putInt("mainImgShowWidth", mainShowWidth);
            prefsEditor.commit();
        }
    }
    /**
     * 设置背景（纯色）
     */
    public void setBlurBackground(int color) {
        blurImageView.setBackgroundColor(color);
    }
    /**
     * 获取屏幕实际高度与可用高度之差
     */
    public int getNavigationBarHeight() {
        // Uses reflection to call getRealMetrics and returns the real height minus the usable
        // height; for example 2340 real and 2214 usable gives 126. Any exception leaves the result
        // at 0.
        WindowManager wm =(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        int navigationBarHeight = 0;
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(d, realDisplayMetrics);
            navigationBarHeight = realDisplayMetrics.heightPixels - wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navigationBarHeight;
    }
    /**
     * 状态栏阴影
     */
    public void updateShadeStatus() {
        // Decodes the bundled status shadow each time it is called; with the shadow disabled the
        // image view is cleared.
        if(statusShadeEnabled){
            Bitmap statusShade= BitmapFactory.decodeStream(getClass().getResourceAsStream(statShadeImagePath));
            shadeStatusImage.setImageBitmap(statusShade);
        }else {
            shadeStatusImage.setImageDrawable(null);
        }
    }
    /**
     * 删除文件
     */
    public void deleteLocalFile(String filePath) {
        // Missing files are skipped, and the result of delete is not checked.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 退出全屏
     */
    public void disableFullscreen() {
        // Clears the same two flags that enableFullscreen sets.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    /**
     * 主图后置阴影
     */
    public void setShadeBackImage(int width, int height) {
        // The shadow keeps the main width and is 48/42 of the main height, computed in int
        // arithmetic; for example 780 gives 891. The view is as tall as the screen, like the main
        // view.
        if(shadeBackEnabled){
            double mainImageW=width;
            double mainImageH=height*48/42;
            shadeBackView.setImageBitmap(BitmapHelper.scaleBitmap(shadeBackBitmap,mainImageW,mainImageH));//主图阴影图片
            RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)shadeBackView.getLayoutParams();
            p.width=(int)mainImageW;
            p.height=screenHeight;
            shadeBackView.setLayoutParams(p);
        }else shadeBackView.setImageDrawable(null);
    }
    /**
     * 保存第一次启动标记
     */
    public void saveFirstLaunchFlag() {
        // Written only when external storage is mounted; otherwise the notice appears again on the
        // next launch.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("isFirst134", firstLaunch);
            prefsEditor.commit();
        }
    }
    /**
     * 从相册选择主图
     */
    public void pickMainImage() {
        // With the main image hidden the picker does not open; otherwise the flag is saved and the
        // result returns with code 91620.
        if(!mainHidden) {
            pickMainOrBlur = true;
            saveMainOrBlurFlag();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");//打开相册选择图片
            MainActivity.this.startActivityForResult(intent, 91620);
        }else Toast.makeText(activity,"主图已被隐藏，可到设置中打开",Toast.LENGTH_SHORT).show();
    }
    /**
     * 从相册选择背景图
     */
    public void pickBlurImage() {
        // The background picker result returns with code 9162, which starts the crop.
        pickMainOrBlur = false;
        saveMainOrBlurFlag();
        Intent in = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        MainActivity.this.startActivityForResult(in, 9162);
    }
    /**
     * 分享
     */
    public void shareImage() {
        // Runs on a worker thread: composes, writes to the share path, then opens a chooser with a
        // file URI to that path. FLAG_ACTIVITY_NEW_TASK is set on the send intent itself.
        if(onlyColorBackground)composeColorBitmap();
        else composeBitmap();//合成整个图片
        String path= StoragePaths.getSharePath();
        SystemUtils.saveBitmap(outputBitmap, path);
        Uri imageUri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");//标题
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share successful");//内容
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }
    /**
     * 全屏显示
     */
    public void enableFullscreen() {
        // Sets fullscreen and lets the window extend past the screen decorations;
        // disableFullscreen removes both.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    /**
     * 4.4以上启用透明状态栏和导航栏
     */
    public void enableTranslucentBars() {
        // Below API 19 no flags are added, and initializeUi then gives the status-bar view a fixed
        // height.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * 按设置在退出时清理缓存
     */
    public void wipeCacheIfNeeded( ) {
        // Runs only when isFinishWipeCache is on. The cleaning runs in the calling thread, so it is
        // done before the caller's System.exit.
        if(wipeCacheOnExit)
            new Thread() {
                public void run() {
                    CacheCleaner.clean(StoragePaths.getTempDir());
                    super.run();
                }
            }.run();
    }
}
