/*
 * A settings screen that loads display and image preferences from the private "info"
 * SharedPreferences into fields, shows each one as a selected or unselected image, and lets the
 * user change them. Row buttons share one touch listener that highlights the row on press and, on
 * release, flips a boolean field and its image. The quality, resolution and back images share one
 * click listener. Changes stay in the fields until saveSettings writes every key that initViews
 * reads, which happens on a quality click and whenever backToMain runs from the back image or the
 * back key. The reset popup restores the defaults into the fields and images and then writes the
 * shade keys through saveShadeSettings.
 */
package com.quarovan.makeimageqin.sitting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.CacheCleaner;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

/**
 * The fields hold the working copy of each setting, the views show it, and prefs stores it.
 * initViews fills every Boolean field from getBoolean with a default before any listener can read
 * it, so none of them is null during use.
 */
public class Sitting extends Activity {
    private TextView virSitView;
    private TextView highSittingView;
    /**
     * The values 1, 2 and 3 select the 720, 1080 and 1440 images. Any other stored value leaves
     * all three images unselected.
     */
    private int picResolution;
    private Boolean virEnabled;
    private Boolean highQuality;
    private Boolean shadeStatus;
    private Boolean shadeMain;
    private Boolean firstLaunch;
    private float radiusSize;
    private float roundPxSize;
    private int blurImageColor;
    private int mainImgHeight;
    private int mainImgWidth;
    private int titleHeight;
    /**
     * This is the resolution loaded at startup, and clicks never update it. That lets backToMain
     * pass on the value from before this visit alongside the new one that saveSettings stores.
     */
    private int oldPicResolution;
    private int virImageRes;
    private int fourKImageRes;
    /**
     * Only resetSettings loads these and only saveShadeSettings stores them. initViews does not
     * read them.
     */
    private int statShadeStyle, shadeStyle;
    private Boolean mainAspect;
    private Boolean mainToBlur;
    private Boolean hideMain;
    private Boolean doubleWall;
    private Boolean wipeCacheDone;
    private Boolean fourK;
    private Boolean mosaic;
    private String song;
    /**
     * The default display size in pixels is captured once in initViews. resetSettings reuses the
     * same numbers when it recomputes the size defaults.
     */
    private int screenHeight, screenWidth;
    private SharedPreferences prefs;
    /**
     * Each save reassigns this from prefs.edit(), so no editor carries over between saves.
     */
    private SharedPreferences.Editor editor;
    private ImageView image720, image1080, image1440, mainAspectImage, mainToBlurImage, hideMainImage, doubleWallImage, wipeCacheImage, mosaicImage, fourKImage;
    private ImageView highQualityImage, lowQualityImage;
    private ImageView backImage;
    private Button cleanButton;
    private Button cleanCancelButton;
    private Button cleanSureButton;
    private Button mainAspectButton;
    private Button mainToBlurButton;
    private Button doubleWallButton;
    private Button wipeCacheButton;
    private Button hideMainButton;
    private Button mosaicButton;
    private Button fourKButton;
    /**
     * showCleanDialog builds a new popup on every call, and cleanDialogListener dismisses the most
     * recent one.
     */
    private PopupWindow cleanPopup;
    private ImageView virImage;
    private Button virButton;
    private WindowManager windowManager;
    private RelativeLayout fourKLayout;

    /**
     * This must run after setContentView, because every findViewById here reads the sitting
     * layout. Prefs are loaded first so the image states set below reflect the stored values.
     */
    private void initViews() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // These deprecated getters report the usable height. On devices with an on-screen
        // navigation bar, getNavigationBarHeight subtracts this usable height from the real
        // display height.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        prefs = getSharedPreferences("info", MODE_PRIVATE);
        picResolution = prefs.getInt("picHD", 1);
        oldPicResolution = picResolution;
        virEnabled = prefs.getBoolean("isVir", false);
        highQuality = prefs.getBoolean("isHighQuality", true);
        shadeStatus = prefs.getBoolean("isShadeStatus", true);
        shadeMain = prefs.getBoolean("isShadeMain", true);
        mainAspect = prefs.getBoolean("isMainAspect", true);
        mainToBlur = prefs.getBoolean("isMainToBlur", false);
        hideMain = prefs.getBoolean("isHideMain", false);
        doubleWall = prefs.getBoolean("isDoubleWall", false);
        wipeCacheDone = prefs.getBoolean("isFinishWipeCache", false);
        mosaic = prefs.getBoolean("isMosaic", false);
        // These defaults match the values in resetSettings, so a fresh install and a reset start
        // from the same numbers.
        radiusSize = prefs.getFloat("radiusSize", 22);
        firstLaunch = prefs.getBoolean("isFirst134", true);
        roundPxSize = prefs.getFloat("roundPxSize", 15);
        blurImageColor = prefs.getInt("blurImageColor", -793922);
        // For example, a screen height of 1920 gives a default of 640.
        mainImgHeight = prefs.getInt("mainImgShowHight", screenHeight / 3);
        // The product and division run in int before widening to double, so the fraction is
        // dropped. A width of 1000 gives 67000 / 72 = 930, not 930.55.
        double defaultMainImgWidth = screenWidth * 67 / 72;
        mainImgWidth = prefs.getInt("mainImgShowWidth", (int) defaultMainImgWidth);
        // This is also int arithmetic. A height of 1920 gives 9600 / 128 = 75, plus 1 makes 76.
        double defaultTitleHeight = (screenHeight * 5 / 128) + 1;
        titleHeight = prefs.getInt("titleHight", (int) defaultTitleHeight);
        fourK = prefs.getBoolean("is4K", false);

        virImage = (ImageView) findViewById(R.id.iv_vir);
        virButton = (Button) findViewById(R.id.btn_vir);
        virButton.setOnTouchListener(touchListener);
        virSitView = (TextView) findViewById(R.id.v_vir_sit);
        image720 = (ImageView) findViewById(R.id.iv_720);
        image1080 = (ImageView) findViewById(R.id.iv_1080);
        image1440 = (ImageView) findViewById(R.id.iv_1440);
        highQualityImage = (ImageView) findViewById(R.id.iv_high_quality);
        lowQualityImage = (ImageView) findViewById(R.id.iv_low_qualityed);
        backImage = (ImageView) findViewById(R.id.iv_sitting_back);
        mainAspectImage = (ImageView) findViewById(R.id.iv_main_aspect);
        doubleWallImage = (ImageView) findViewById(R.id.iv_double_wall);
        cleanButton = (Button) findViewById(R.id.btn_clean);
        mainAspectButton = (Button) findViewById(R.id.btn_main_aspect);
        mainToBlurButton = (Button) findViewById(R.id.btn_main_to_blur);
        mainToBlurImage = (ImageView) findViewById(R.id.iv_main_to_blur);
        hideMainButton = (Button) findViewById(R.id.btn_hide_main);
        doubleWallButton = (Button) findViewById(R.id.btn_double_wall);
        hideMainImage = (ImageView) findViewById(R.id.iv_hide_main);
        wipeCacheButton = (Button) findViewById(R.id.btn_wipe_cache);
        wipeCacheImage = (ImageView) findViewById(R.id.iv_wipe_cache);
        mosaicButton = (Button) findViewById(R.id.btn_mosaic);
        mosaicImage = (ImageView) findViewById(R.id.iv_mosaic);
        fourKLayout = (RelativeLayout) findViewById(R.id.rl_4K);
        fourKButton = (Button) findViewById(R.id.btn_4K);
        fourKImage = (ImageView) findViewById(R.id.iv_4K);

        // 内存不在2.5G到28G之间时，隐藏4K选项
        double mem = SystemUtils.getTotalMemory();
        // Shrinking the row to height zero hides it without removing it, so the lookups and the
        // listener set on fourKButton below still apply.
        if (!(mem >= 2.5 & mem < 28)) {
            ViewGroup.LayoutParams lp = fourKLayout.getLayoutParams();
            lp.height = 0;
            fourKLayout.setLayoutParams(lp);
        }

        // The images react to clicks. The row buttons use touchListener instead so they can show a
        // pressed colour while held.
        image720.setOnClickListener(clickListener);
        image1080.setOnClickListener(clickListener);
        image1440.setOnClickListener(clickListener);
        highQualityImage.setOnClickListener(clickListener);
        lowQualityImage.setOnClickListener(clickListener);
        backImage.setOnClickListener(clickListener);
        cleanButton.setOnTouchListener(touchListener);
        mainAspectButton.setOnTouchListener(touchListener);
        mainToBlurButton.setOnTouchListener(touchListener);
        hideMainButton.setOnTouchListener(touchListener);
        doubleWallButton.setOnTouchListener(touchListener);
        wipeCacheButton.setOnTouchListener(touchListener);
        mosaicButton.setOnTouchListener(touchListener);
        fourKButton.setOnTouchListener(touchListener);

        // Only the stored quality switches to its pressed drawable; the other keeps the drawable
        // from the layout.
        if (highQuality) {
            highQualityImage.setImageResource(R.drawable.high_quality_down);
        } else {
            lowQualityImage.setImageResource(R.drawable.low_quality_down);
        }

        if (mainAspect) {
            mainAspectImage.setImageResource(R.drawable.ss_true);
        } else {
            mainAspectImage.setImageResource(R.drawable.ss_false);
        }

        if (fourK) {
            fourKImage.setImageResource(R.drawable.ss_true);
        } else {
            fourKImage.setImageResource(R.drawable.ss_false);
        }

        if (mainToBlur) {
            mainToBlurImage.setImageResource(R.drawable.ss_true);
        } else {
            mainToBlurImage.setImageResource(R.drawable.ss_false);
        }

        if (hideMain) {
            hideMainImage.setImageResource(R.drawable.ss_true);
        } else {
            hideMainImage.setImageResource(R.drawable.ss_false);
        }

        if (doubleWall) {
            doubleWallImage.setImageResource(R.drawable.ss_true);
        } else {
            doubleWallImage.setImageResource(R.drawable.ss_false);
        }

        if (wipeCacheDone) {
            wipeCacheImage.setImageResource(R.drawable.ss_true);
        } else {
            wipeCacheImage.setImageResource(R.drawable.ss_false);
        }

        if (mosaic) {
            mosaicImage.setImageResource(R.drawable.ss_true);
        } else {
            mosaicImage.setImageResource(R.drawable.ss_false);
        }

        // Only the stored resolution is highlighted here. The click handler later clears all three
        // before highlighting a new one.
        switch (picResolution) {
            case 1:
                image720.setImageResource(R.drawable.m720_down);
                break;
            case 2:
                image1080.setImageResource(R.drawable.m1080_down);
                break;
            case 3:
                image1440.setImageResource(R.drawable.m1440_down);
                break;
            default:
                break;
        }

        // 虚拟键
        if (virEnabled) {
            virImageRes = R.drawable.ss_true;
            // With virtual keys on, the spacer takes a thirteenth of the screen height, so 1920 /
            // 13 gives 147 px. With them off, it takes the measured navigation bar height, which
            // may be 0.
            virSitView.setHeight(screenHeight / 13);
        } else {
            virImageRes = R.drawable.ss_false;
            virSitView.setHeight(getNavigationBarHeight());
        }
        virImage.setImageResource(virImageRes);
        // 沉浸式
        highSittingView = (TextView) findViewById(R.id.v_high_sitting);
        // This uses the same API check as setTranslucentWindow. When the status bar is translucent
        // the content draws beneath it, so this spacer is sized to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            highSittingView.setHeight(SystemUtils
                    .getStatusBarHeight(Sitting.this));
            highSittingView.setVisibility(View.VISIBLE);
        } else {
            highSittingView.setHeight(0);
            highSittingView.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true for down, move and up consumes the gesture, so each row action runs here on
     * ACTION_UP rather than through click handling. Returning false on cancel passes the cancelled
     * gesture on after the colour is restored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        default:
                            break;
                    }
                    // The pressed colour is applied on down. Both up and cancel restore the normal
                    // colour, so every path that ends a gesture resets the background.
                    v.setBackgroundColor(getResources().getColor(
                            R.color.item_pressed_color));
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // The action runs on any ACTION_UP that reaches this view, whatever the final
                    // touch position.
                    switch (v.getId()) {
                        case R.id.btn_vir:
                            // The toggles change only fields and images. Nothing is stored until
                            // saveSettings runs.
                            toggleVir();
                            break;
                        case R.id.btn_clean:
                            showCleanDialog();
                            break;
                        case R.id.btn_main_aspect:
                            toggleMainAspect();
                            break;
                        case R.id.btn_main_to_blur:
                            toggleMainToBlur();
                            break;
                        case R.id.btn_hide_main:
                            toggleHideMain();
                            break;
                        case R.id.btn_double_wall:
                            toggleDoubleWall();
                            //临时图片夹抑制
                            CacheCleaner.clean(StoragePaths.getTempDir());
                            break;
                        case R.id.btn_wipe_cache:
                            toggleWipeCache();
                            break;
                        case R.id.btn_mosaic:
                            toggleMosaic();
                            break;
                        case R.id.btn_4K:
                            toggleFourK();
                            //临时图片夹抑制
                            CacheCleaner.clean(StoragePaths.getTempDir());
                            break;
                        default:
                            break;
                    }
                    v.setBackgroundColor(getResources().getColor(
                            R.color.sitting_item_color));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundColor(getResources().getColor(
                            R.color.sitting_item_color));
                    return false;
            }

            return true;
        }
    };

    /**
     * Quality clicks save at once. Resolution clicks change only picResolution and the images
     * until backToMain saves.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.iv_high_quality:
                    lowQualityImage.setImageResource(R.drawable.low_quality);
                    highQualityImage.setImageResource(R.drawable.high_quality_down);
                    highQuality = true;
                    saveSettings();
                    break;
                case R.id.iv_low_qualityed:
                    lowQualityImage.setImageResource(R.drawable.low_quality_down);
                    highQualityImage.setImageResource(R.drawable.high_quality);
                    highQuality = false;
                    saveSettings();
                    break;
                case R.id.iv_720:
                    // All three images are cleared first so that exactly one resolution shows as
                    // selected after the click.
                    resetResolutionImages();
                    image720.setImageResource(R.drawable.m720_down);
                    picResolution = 1;
                    break;
                case R.id.iv_1080:
                    resetResolutionImages();
                    image1080.setImageResource(R.drawable.m1080_down);
                    picResolution = 2;
                    break;
                case R.id.iv_1440:
                    resetResolutionImages();
                    image1440.setImageResource(R.drawable.m1440_down);
                    picResolution = 3;
                    break;
                case R.id.iv_sitting_back:
                    backToMain();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Saving comes first so MainActivity, started next, reads the new values from prefs. finish
     * then closes this screen.
     */
    private void backToMain() {
        saveSettings();
        Intent intent = new Intent(Sitting.this, MainActivity.class);
        // The new resolution is already in prefs, so the started activity has both the previous
        // value and the current one.
        intent.putExtra("oldPicHD", oldPicResolution);
        startActivity(intent);
        finish();
    }

    /**
     * The result is the full display height, read by reflection through Display.getRealMetrics,
     * minus the usable height from getHeight. For example, a real height of 1920 and a usable
     * height of 1794 give 126. If the reflective lookup or call throws, both values stay 0 and the
     * result is 0.
     */
    public int getNavigationBarHeight() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int realHeight = 0;
        int usableHeight = 0;
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            realHeight = metrics.heightPixels;
            usableHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight - usableHeight;
    }

    /**
     * This changes only the image and the field. The spacer height that virEnabled chose is set
     * only in initViews.
     */
    public void toggleVir() {
        if (virEnabled) {
            virImageRes = R.drawable.ss_false;
            virImage.setImageResource(virImageRes);
            virEnabled = false;
        } else {
            virImageRes = R.drawable.ss_true;
            virImage.setImageResource(virImageRes);
            virEnabled = true;
        }
    }

    /**
     * On each flip, the touch listener also calls CacheCleaner.clean on the temp directory after
     * this returns.
     */
    public void toggleFourK() {
        if (fourK) {
            fourKImageRes = R.drawable.ss_false;
            fourKImage.setImageResource(fourKImageRes);
            fourK = false;
        } else {
            fourKImageRes = R.drawable.ss_true;
            fourKImage.setImageResource(fourKImageRes);
            fourK = true;
        }
    }

    public void toggleMainAspect() {
        if (mainAspect) {
            mainAspectImage.setImageResource(R.drawable.ss_false);
            mainAspect = false;
        } else {
            mainAspectImage.setImageResource(R.drawable.ss_true);
            mainAspect = true;
        }
    }

    public void toggleMainToBlur() {
        if (mainToBlur) {
            mainToBlurImage.setImageResource(R.drawable.ss_false);
            mainToBlur = false;
        } else {
            mainToBlurImage.setImageResource(R.drawable.ss_true);
            mainToBlur = true;
        }
    }

    public void toggleHideMain() {
        if (hideMain) {
            hideMainImage.setImageResource(R.drawable.ss_false);
            hideMain = false;
        } else {
            hideMainImage.setImageResource(R.drawable.ss_true);
            hideMain = true;
        }
    }

    /**
     * As with the 4K toggle, the touch listener calls CacheCleaner.clean on the temp directory
     * after each flip.
     */
    public void toggleDoubleWall() {
        if (doubleWall) {
            doubleWallImage.setImageResource(R.drawable.ss_false);
            doubleWall = false;
        } else {
            doubleWallImage.setImageResource(R.drawable.ss_true);
            doubleWall = true;
        }
    }

    /**
     * This flips the flag stored as isFinishWipeCache. No cleaning runs here.
     */
    public void toggleWipeCache() {
        if (wipeCacheDone) {
            wipeCacheImage.setImageResource(R.drawable.ss_false);
            wipeCacheDone = false;
        } else {
            wipeCacheImage.setImageResource(R.drawable.ss_true);
            wipeCacheDone = true;
        }
    }

    public void toggleMosaic() {
        if (mosaic) {
            mosaicImage.setImageResource(R.drawable.ss_false);
            mosaic = false;
        } else {
            mosaicImage.setImageResource(R.drawable.ss_true);
            mosaic = true;
        }
    }

    /**
     * The popup is full screen and focusable. Its buttons are looked up in the fresh content view
     * on every call, and the listener is attached each time.
     */
    protected void showCleanDialog() {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.popup_clean_dialog, null);
        cleanPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        cleanPopup.setContentView(contentView);
        cleanCancelButton = (Button) contentView
                .findViewById(R.id.btn_clean_cancel);
        cleanSureButton = (Button) contentView
                .findViewById(R.id.btn_clean_sure);
        cleanCancelButton.setOnClickListener(cleanDialogListener);
        cleanSureButton.setOnClickListener(cleanDialogListener);
        View rootView = getWindow().getDecorView();
        cleanPopup.setBackgroundDrawable(null);
        // Anchoring to this activity's decor view at 0,0 gives showAtLocation a window token and
        // covers the whole screen.
        cleanPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Both buttons dismiss the popup first. Only the confirm button then resets the settings.
     */
    private View.OnClickListener cleanDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_clean_cancel:
                    cleanPopup.dismiss();
                    break;
                case R.id.btn_clean_sure:
                    cleanPopup.dismiss();
                    resetSettings();
                    break;

                default:
                    break;
            }
        }
    };

    // 保存设置
    public void saveSettings() {
        // Writing happens only when the external storage state is MEDIA_MOUNTED. Otherwise the
        // fields keep this visit's changes, nothing is stored, and a toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            editor = prefs.edit();
            editor.putInt("picHD", picResolution);
            editor.putBoolean("isVir", virEnabled);
            editor.putBoolean("isHighQuality", highQuality);
            editor.putBoolean("isShadeStatus", shadeStatus);
            editor.putBoolean("isShadeMain", shadeMain);
            editor.putBoolean("isFirst134", firstLaunch);
            editor.putFloat("radiusSize", radiusSize);
            editor.putFloat("roundPxSize", roundPxSize);
            editor.putInt("blurImageColor", blurImageColor);
            editor.putInt("mainImgShowHight", mainImgHeight);
            editor.putInt("mainImgShowWidth", mainImgWidth);
            editor.putInt("titleHight", titleHeight);
            editor.putBoolean("isMainAspect", mainAspect);
            editor.putBoolean("isMainToBlur", mainToBlur);
            editor.putBoolean("isHideMain", hideMain);
            editor.putBoolean("isDoubleWall", doubleWall);
            editor.putBoolean("isFinishWipeCache", wipeCacheDone);
            editor.putBoolean("isMosaic", mosaic);
            editor.putBoolean("is4K", fourK);
            // commit writes synchronously before it returns, so MainActivity, started right after
            // this in backToMain, sees the new values.
            editor.commit();// 提交更改
        } else {
            Toast.makeText(this, "保存设置不成功，请检查SD卡", Toast.LENGTH_LONG).show();
        }
    }

    // 保存阴影设置
    public void saveShadeSettings() {
        // This uses the same storage check as saveSettings and covers the three keys that
        // saveSettings does not write.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            editor = prefs.edit();
            editor.putInt("picShadeStyle", shadeStyle);
            editor.putInt("picStatShadeStyle", statShadeStyle);
            editor.putString("my_song", song);// 保存个性签名String类型
            editor.commit();// 提交更改
        } else {
            Toast.makeText(this, "保存设置不成功，请检查SD卡", Toast.LENGTH_LONG).show();
        }
    }

    protected void resetSettings() {
        shadeStyle = prefs.getInt("picShadeStyle", 1);
        statShadeStyle = prefs.getInt("picStatShadeStyle", 1);
        song = prefs.getString("my_song", "一味相思，准拟相看似旧时。");// 个性签名
        song = "一味相思，准拟相看似旧时。";
        // The temp directory is cleaned before the fields reset, as the 4K and double-wall toggles
        // also do.
        CacheCleaner.clean(StoragePaths.getTempDir());
        picResolution = 1;
        virEnabled = false;
        highQuality = true;
        shadeStatus = true;
        shadeMain = true;
        radiusSize = 22;
        firstLaunch = true;
        roundPxSize = 15;
        mainAspect = true;
        mainToBlur = false;
        hideMain = false;
        doubleWall = false;
        wipeCacheDone = false;
        fourK = false;

        blurImageColor = -793922;
        // These use the same integer formulas as the initViews defaults, on the screen size
        // captured there. For example, 1920 / 3 gives 640.
        mainImgHeight = screenHeight / 3;
        mainImgWidth = screenWidth * 67 / 72;
        titleHeight = (screenHeight * 5 / 128) + 1;
        shadeStyle = 1;
        statShadeStyle = 1;
        mosaic = false;

        // The images are set directly to match the defaults: 720 and high quality are selected,
        // and every switch is off except main aspect.
        image720.setImageResource(R.drawable.m720_down);
        image1080.setImageResource(R.drawable.m1080);
        image1440.setImageResource(R.drawable.m1440);
        lowQualityImage.setImageResource(R.drawable.low_quality);
        highQualityImage.setImageResource(R.drawable.high_quality_down);
        mainAspectImage.setImageResource(R.drawable.ss_true);
        mainToBlurImage.setImageResource(R.drawable.ss_false);
        hideMainImage.setImageResource(R.drawable.ss_false);
        doubleWallImage.setImageResource(R.drawable.ss_false);
        wipeCacheImage.setImageResource(R.drawable.ss_false);
        mosaicImage.setImageResource(R.drawable.ss_false);
        virImage.setImageResource(R.drawable.ss_false);
        fourKImage.setImageResource(R.drawable.ss_false);

        // Only the shade and signature keys are written here. The other reset fields reach prefs
        // on the next saveSettings, for example when backToMain runs.
        saveShadeSettings();
    }

    /**
     * This returns all three resolution images to their unselected drawables, and each caller then
     * highlights one.
     */
    protected void resetResolutionImages() {
        image720.setImageResource(R.drawable.m720);
        image1080.setImageResource(R.drawable.m1080);
        image1440.setImageResource(R.drawable.m1440);
    }

    // 沉浸式代码
    public void setTranslucentWindow() {
        // onCreate calls this before super.onCreate and setContentView. On KITKAT and later the
        // flags let content extend under translucent status and navigation bars, and the spacers
        // in initViews offset that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onBackPressed() {
        // backToMain saves, starts MainActivity and calls finish, so the default back handling
        // that follows runs on an activity that is already finishing.
        backToMain();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order is window flags first, then the layout, then initViews, which needs the
        // inflated layout for every view lookup.
        setTranslucentWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitting);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
