/*
 * Lets the user pick and crop a photo, then builds a wallpaper in which a slanted band of that
 * photo, edged by a shade image, lies over either a blurred or pixelated copy of the photo or a
 * solid colour. initData reads the output size, band heights and flags from the "info"
 * preferences, wires the buttons to one shared click listener and the four seek bars, and draws a
 * band preview that has no photo in it. onActivityResult runs the picker and then the cropper and
 * fills sourceBitmap, after which composePreview redraws the band at screen size and applyBlur
 * redraws the background. Preview, save, share and wallpaper work runs on plain threads that post
 * numbered messages to the handler, which shows and dismisses the waiting popup on the UI thread.
 * composeOutputBitmap repeats the preview geometry at the chosen output resolution, and
 * saveSettings writes the heights, radius and flags back when the activity is left.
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
import android.graphics.Path;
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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.BitmapHelper;
import com.quarovan.makeimageqin.util.MediaScanHelper;
import com.quarovan.makeimageqin.util.SystemUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.quarovan.makeimageqin.crop.CropBuilder2;

import java.io.File;
import java.io.IOException;

public class HstyleFour extends Activity {
	private LinearLayout gHeightLayout;
	private LinearLayout mainHeightLayout;
	private LinearLayout blurLayout;
	private LinearLayout topHeightLayout;
	private ImageView chooseMainButton;
	private ImageView topHeightButton;
	private ImageView chooseColorButton;
	private TextView topHeightValue;
	private TextView gHeightValue;
	private TextView mainHeightValue;
	private TextView blurValue;
	private SeekBar topHeightBar;
	private SeekBar gHeightBar;
	private SeekBar mainHeightBar;
	private SeekBar blurBar;
	private SharedPreferences prefs;
	private PopupWindow backPopup;
	private static final int RESULT_HANDLE_H = 6709003;					// 裁切图片结果标签
	private static final int REQUEST_DEVICE_IMAGE = 9162003;			// 本地图片标签
	/**
	 * Time of the last click that clickListener accepted; a later click is handled only if more
	 * than 317 ms have passed since this value.
	 */
	private long lastClickTime = 0;
	/**
	 * Band geometry in screen pixels, each kept between 0 and screenHeight by its seek bar and +/-
	 * buttons. In the unflipped band, triangleHeight is how far the upper edge drops from the
	 * right side to the left, and topHeight is the overlay row where that edge meets the left
	 * side. With triangleHeight 780 and topHeight 585 the edge runs from row 585 on the left up to
	 * row -195 on the right, so the right end is cut off.
	 */
	private int middleHeight, triangleHeight, topHeight;
	/**
	 * Blur or pixelate strength from 0 to 50; at 0 applyBlur uses the photo itself as the
	 * background.
	 */
	private float blurRadius;
	/**
	 * Resolution choice from the "picHD" preference: 1, 2 and 3 pick output widths 720, 1080 and
	 * 1440, and the same value is added to the downscale factor in applyBlur.
	 */
	private int picScale;
	/**
	 * Size of the saved and shared image, derived in initData from picScale or is4K so that it
	 * keeps the screen's aspect ratio.
	 */
	private int outputWidth, outputHeight;
	/**
	 * screenHeight includes the navigation bar height from getNavBarHeight, so it is the full
	 * panel height whenever that lookup succeeds.
	 */
	private int screenWidth, screenHeight;
	/**
	 * isSaved is false after any edit to the band or background and true after initData or
	 * composeOutputBitmap; the back paths ask for confirmation only while it is false.
	 */
	private Boolean isSaved, isFirstPermission;
	/**
	 * sourceBitmap is the cropped photo as decoded, scaledSource the same photo at screen size,
	 * blurredBitmap the downscaled blurred or pixelated copy, overlayBitmap the band shown in
	 * mainView, and outputBitmap the last image built for save, share or wallpaper.
	 */
	private Bitmap sourceBitmap, blurredBitmap, overlayBitmap, scaledSource, outputBitmap;
	private Activity activity;
	private ImageView addBlurButton, backgroundView, mainView;
	/**
	 * isRotated makes the drawing code pass the band mask and shade through flipBitmap; isMosaic
	 * chooses pixelation over blur in applyBlur.
	 */
	private Boolean isRotated;
	private Boolean isMosaic;
	/**
	 * Chooses ARGB_8888 over lower-depth configs for the blur and overlay bitmaps, and is passed
	 * on to BitmapHelper decoding and overlay calls.
	 */
	private Boolean isHighQuality;
	private LinearLayout controlLayout;
	private TextView virtualNavBar;
	/**
	 * isVirtualNav sizes the bottom spacer view; areBarsVisible is the state toggled by tapping
	 * the picture.
	 */
	private Boolean isVirtualNav, areBarsVisible;
	private PopupWindow pickColorPopup;
	private WindowManager windowManager;
	private Button pickSureButton;
	private Button pickCancelButton;
	private EditText hexColorInput;
	private ImageView colorsButton;
	private HorizontalScrollView colorScroll;
	private Button colorSureButton;
	private Button colorCancelButton;
	private ColorPicker colorPicker;
	private Button pickColorButton;
	/**
	 * Colour used for the background while useSolidColor is true; set from the palette, the colour
	 * picker, the hex entry, or the first sampled colour after a new photo.
	 */
	private int selectedColor;
	private ImageView rotateButton;
	private PopupWindow colorPopup;
	private ImageView saveButton, shareButton, wallpaperButton, leftButton;
	private PopupWindow waitingPopup;
	/**
	 * Colour to return to when the colour popup is cancelled; taken when the popup opens and again
	 * when a hex colour is accepted.
	 */
	private int lastColor;
	/**
	 * is4K is forced off in initData unless SystemUtils.getTotalMemory() falls in the allowed
	 * range.
	 */
	private Boolean is4K;
	private TextView imageTab, paramTab;
	private LinearLayout imageLayout, paramLayout;
	private ImageView mainHeightButton, gHeightButton, blurButton;
	private TextView gHeightTab, mainHeightTab, topHeightTab, blurTab;
	/**
	 * True while the background is a solid colour rather than the blurred photo; blur changes are
	 * then ignored and backgroundBitmap fills with selectedColor.
	 */
	private Boolean useSolidColor;
	/**
	 * Twelve colours sampled from scaledSource by extractPalette and shown as circles in
	 * paletteView1 to paletteView12.
	 */
	private int sampleColor1, sampleColor2, sampleColor3;
	private int sampleColor4, sampleColor5, sampleColor6;
	private int sampleColor7, sampleColor8, sampleColor9;
	private int sampleColor10, sampleColor11, sampleColor12;
	private ImageView paletteView1, paletteView2, paletteView3;
	private ImageView paletteView4, paletteView5, paletteView6;
	private ImageView paletteView7, paletteView8, paletteView9;
	private ImageView paletteView10, paletteView11, paletteView12;
	private SharedPreferences.Editor prefsEditor;
	private Button backSureButton;
	private Button backCancelButton;
	/**
	 * pickImage writes isDoubleWall as false at once, and saveSettings writes back
	 * doubleWallDefault, the value that was loaded in initData.
	 */
	private Boolean isDoubleWall, doubleWallDefault;
	/**
	 * Path written by saveImage on the worker thread; it is set before message 3 is sent, so the
	 * handler can scan it.
	 */
	private String savedImagePath;
	private TextView gHeightLess, gHeightPlus;
	private TextView mainHeightLess, mainHeightPlus, topHeightLess, topHeightPlus;
	private TextView blurLess, blurPlus;
	/**
	 * Built with the no-argument constructor while the activity is being constructed, so it
	 * handles messages on the main thread, which is where the popups and views must be touched
	 * from worker threads.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 1 and 2 open the waiting popup, 3 ends a save, 4 ends a successful wallpaper
			// set, 5 ends a share or a failed wallpaper, 20 ends a preview redraw, and 6 is the
			// delayed slow-save hint.
			switch (msg.what) {
				case 1:
				case 2:
					showWaitingPopup();
					break;
				case 3:
					handler.removeMessages(6);
					// waitingPopup exists here because each worker thread posts 2 before 3, and
					// one looper handles messages in the order they were sent.
					waitingPopup.dismiss();
					// Below API 19 the whole external storage is announced as remounted; from 19
					// only the saved file is scanned.
					if (Build.VERSION.SDK_INT < 19) {
						refreshMediaStore();
					} else {
						scanFile(savedImagePath);
					}
					Toast.makeText(getApplicationContext(), "已保存到/Pictures/Hydrogen目录下", Toast.LENGTH_LONG).show();
					break;
				case 4:
					waitingPopup.dismiss();
					Toast.makeText(getApplicationContext(), "已设置为壁纸", Toast.LENGTH_LONG).show();
					break;
				case 5:
					// Removing 6 also keeps the hint from appearing after a share; a wallpaper
					// thread never posts 6, so the removal does nothing there.
					handler.removeMessages(6);
					waitingPopup.dismiss();
					break;
				case 20:
					waitingPopup.dismiss();
					// The worker thread in refreshPreview has already replaced overlayBitmap; only
					// the view update is done here, on the UI thread.
					mainView.setImageBitmap(overlayBitmap);
					break;
				case 6:
					Toast.makeText(activity, "如果长时间不能保存，试试设置里调低一档图片分辨率", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * One listener serves the main layout, the colour popup, the hex popup and the back dialog,
	 * told apart by view id, so a popup's buttons must be wired to it when that popup is inflated.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With an accepted click at 1000 ms, a click at 1200 is dropped and does not move
			// lastClickTime, and a click at 1400 is accepted.
			if (System.currentTimeMillis() - lastClickTime > 317) {
				lastClickTime = System.currentTimeMillis();
			} else {
				return;
			}
			// Tapping either the background or the band toggles fullscreen.
			switch (v.getId()) {
				case R.id.iv_g_back:
				case R.id.iv_g_main:
					toggleFullscreen();
					break;
				case R.id.iv_h_choose_main:
					// The dialog cannot be cancelled, and both of its buttons clear
					// isFirstPermission, which saveSettings stores as "isFirstPem", so it is shown
					// at most once per stored value. "Settings" opens the app page without
					// picking; "ignore" goes straight to the picker.
					if (isFirstPermission) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder
							.setTitle("权限申请")
							.setMessage("打开图片需存储权限，如果权限已给还是闪退，可点击 选择图片界面右下角按钮 选择图片")
							.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openAppSettings(12345);
									isFirstPermission = false;
								}
							}).setNegativeButton("忽略", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isFirstPermission = false;
									pickImage();
								}
							});
						builder.setCancelable(false);
						builder.show();
					} else {
						pickImage();
					}
					break;
				case R.id.iv_choose_color:
					showColorScroll();
					break;
				case R.id.tp2:
				case R.id.iv_top_hight:
					// Each height or blur tab resets all tab icons and colours, then highlights
					// one and shows only its layout.
					resetTabIcons();
					topHeightButton.setImageResource(R.drawable.main_hight_down);
					topHeightTab.setTextColor(0xffe91e63);
					hideLayouts();
					topHeightLayout.setVisibility(View.VISIBLE);
					topHeightValue.setText("" + topHeight);
					break;
				case R.id.iv_main_hight:
				case R.id.tp3:
					resetTabIcons();
					mainHeightButton.setImageResource(R.drawable.main_hight_down);
					mainHeightTab.setTextColor(0xffe91e63);
					hideLayouts();
					mainHeightLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.tp4:
				case R.id.iv_g_hight:
					resetTabIcons();
					gHeightButton.setImageResource(R.drawable.triangle_hight_down);
					gHeightTab.setTextColor(0xffe91e63);
					hideLayouts();
					gHeightLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.tp5:
				case R.id.iv_blur:
					resetTabIcons();
					blurButton.setImageResource(R.drawable.blur_down);
					blurTab.setTextColor(0xffe91e63);
					hideLayouts();
					blurLayout.setVisibility(View.VISIBLE);
					blurValue.setText("" + (int) blurRadius);
					break;
				case R.id.tv_g_hight_plus:
					// Plus is allowed while the value is below screenHeight and minus while above
					// 0, matching the seek bar range of 0 to screenHeight. setProgress here is not
					// from the user, so the bar listener does not redraw a second time.
					if (triangleHeight >= 0 && triangleHeight < screenHeight) {
						triangleHeight++;
						gHeightValue.setText("" + triangleHeight);
						gHeightBar.setProgress(triangleHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_g_hight_less:
					if (triangleHeight > 0 && triangleHeight <= screenHeight) {
						triangleHeight--;
						gHeightValue.setText("" + triangleHeight);
						gHeightBar.setProgress(triangleHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_main_hight_plus:
					if (middleHeight >= 0 && middleHeight < screenHeight) {
						middleHeight++;
						mainHeightValue.setText("" + middleHeight);
						mainHeightBar.setProgress(middleHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_main_hight_less:
					if (middleHeight > 0 && middleHeight <= screenHeight) {
						middleHeight--;
						mainHeightValue.setText("" + middleHeight);
						mainHeightBar.setProgress(middleHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_top_hight_plus:
					if (topHeight >= 0 && topHeight < screenHeight) {
						topHeight++;
						topHeightValue.setText("" + topHeight);
						topHeightBar.setProgress(topHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_top_hight_less:
					if (topHeight > 0 && topHeight <= screenHeight) {
						topHeight--;
						topHeightValue.setText("" + topHeight);
						topHeightBar.setProgress(topHeight);
						refreshPreview();
					}
					break;
				case R.id.tv_blur_plus:
					// The radius steps within 0 to 50, the blur bar's range. Without a photo, or
					// in colour mode, only the number and the bar change, and the new radius is
					// used at the next applyBlur.
					if (blurRadius < 50 && blurRadius >= 0) {
						blurRadius = blurRadius + 1;
						blurValue.setText("" + (int) blurRadius);
						blurBar.setProgress((int) blurRadius);
						if (null != sourceBitmap && !useSolidColor) {
							applyBlur(sourceBitmap);
							backgroundView.setImageBitmap(blurredBitmap);
						}
					}
					break;
				case R.id.tv_blur_less:
					if (blurRadius <= 50 && blurRadius > 0) {
						blurRadius = blurRadius - 1;
						blurBar.setProgress((int) blurRadius);
						blurValue.setText("" + (int) blurRadius);
						if (null != sourceBitmap && !useSolidColor) {
							applyBlur(sourceBitmap);
							backgroundView.setImageBitmap(blurredBitmap);
						}
					}
					break;
				// The image panel hides all height and blur sub-layouts; the parameter panel hides
				// the colour strip instead.
				case R.id.tv_image:
					hideLayouts();
					paramLayout.setVisibility(View.GONE);
					imageLayout.setVisibility(View.VISIBLE);
					paramTab.setTextColor(0x88ffffff);
					imageTab.setTextColor(0xffe91e63);
					break;
				case R.id.tv_param:
					imageLayout.setVisibility(View.GONE);
					paramLayout.setVisibility(View.VISIBLE);
					colorScroll.setVisibility(View.GONE);
					imageTab.setTextColor(0x88ffffff);
					paramTab.setTextColor(0xffe91e63);
					break;
				case R.id.btn_h_wallpaper:
					// scaledSource is non-null only after a photo has been cropped and
					// composePreview has run, so it serves as the check for save, share and
					// wallpaper.
					if (null != scaledSource) {
						new Thread() {
							@Override
							public void run() {
								// Message 2 goes out before the long work so that the waiting
								// popup exists when message 4 or 5 dismisses it.
								handler.sendEmptyMessage(2);
								// A failed set only closes the waiting popup.
								handler.sendEmptyMessage(setWallpaper() ? 4 : 5);
								super.run();
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_h_save:
					// Saving builds the full output image on this thread, then message 3 dismisses
					// the popup, cancels the slow hint and scans the file.
					if (null != scaledSource) {
						new Thread() {
							@Override
							public void run() {
								handler.sendEmptyMessage(2);
								// The hint shows only if saving takes longer than
								// SystemUtils.getSlowHintDelay() milliseconds; message 3 removes
								// it.
								handler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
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
					if (null != scaledSource) {
						new Thread() {
							@Override
							public void run() {
								// Message 5 after shareImage dismisses the popup and cancels the
								// hint; the chooser has already been started from this thread.
								handler.sendEmptyMessage(2);
								handler.sendEmptyMessageDelayed(6, SystemUtils.getSlowHintDelay());
								shareImage();
								handler.sendEmptyMessage(5);
								super.run();
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "先选择图片噢", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_left:
					// Unlike the back key, this button stores the settings only when it leaves;
					// from the dialog, the confirm button stores them.
					if (!isSaved ) {
						showBackPopup();
					} else {
						saveSettings();
						finish();
					}
					break;
				case R.id.iv_colors:
					// The image drawable is cleared so that the background colour set by the
					// picker shows through, and the controls are hidden while the popup is open.
					showColorPopup();
					backgroundView.setImageDrawable(null);
					colorScroll.setVisibility(View.GONE);
					controlLayout.setVisibility(View.GONE);
					break;
				// setBackgroundColor paints behind the ImageView's image, so each palette pick
				// clears the blurred image first and then switches to colour mode.
				case R.id.iv_m_color1:
					selectedColor = sampleColor1;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color2:
					selectedColor = sampleColor2;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color3:
					selectedColor = sampleColor3;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color4:
					selectedColor = sampleColor4;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color5:
					selectedColor = sampleColor5;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color6:
					selectedColor = sampleColor6;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color7:
					selectedColor = sampleColor7;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color8:
					selectedColor = sampleColor8;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color9:
					selectedColor = sampleColor9;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color10:
					selectedColor = sampleColor10;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color11:
					selectedColor = sampleColor11;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				case R.id.iv_m_color12:
					selectedColor = sampleColor12;
					backgroundView.setImageDrawable(null);
					applyBackgroundColor(selectedColor);
					useSolidColor = true;
					break;
				// Keeps whatever colour the picker last applied and marks colour mode.
				case R.id.btn_color_sure:
					colorPopup.dismiss();
					controlLayout.setVisibility(View.VISIBLE);
					useSolidColor = true;
					break;
				case R.id.btn_color_cancel:
					// Cancel puts back lastColor, then shows either the blurred image again, if
					// not in colour mode, or the restored colour.
					selectedColor = lastColor;
					colorPopup.dismiss();
					controlLayout.setVisibility(View.VISIBLE);
					colorPopup = null;
					if (!useSolidColor) {
						if (blurredBitmap != null) {
							backgroundView.setImageBitmap(blurredBitmap);
						}
					} else {
						applyBackgroundColor(selectedColor);
					}
					break;
				case R.id.btn_back_cancel:
					backPopup.dismiss();
					break;
				case R.id.btn_back_sure:
					backPopup.dismiss();
					saveSettings();
					finish();
					break;
				case R.id.btn_color_pik:
					showPickColorPopup();
					break;
				case R.id.btn_color_sure_pik:
					// Six hex digits are expected; "1e88e5" becomes "#ff1e88e5", an opaque colour.
					// Other input makes Color.parseColor throw IllegalArgumentException, which the
					// catch turns into a toast.
					String hexColor = "#ff" + hexColorInput.getText().toString().trim();
					try {
						selectedColor = Color.parseColor(hexColor);
						colorPicker.setColor(selectedColor);
						colorPicker.setOldCenterColor(selectedColor);
						// Setting lastColor here means a later cancel in the colour popup returns
						// to this typed colour.
						lastColor = selectedColor;
						pickColorPopup.dismiss();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "字符格式错误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
				case R.id.btn_color_cancel_pik:
					pickColorPopup.dismiss();
					break;
				case R.id.iv_add_blur_4:
					// blurredBitmap is null until a photo has been picked; otherwise this switches
					// back from colour mode to the blurred background.
					if(blurredBitmap != null){
						backgroundView.setImageBitmap(blurredBitmap);
						useSolidColor = false;
					}else{
						Toast toast = Toast.makeText(activity, "先选择主图",Toast.LENGTH_LONG);
						toast.show();
					}
						break;
				case R.id.iv_rotate_hight:
					// Without a photo only the flag changes; it is stored as "isRetate" and used
					// by the next redraw.
					isRotated = !isRotated;
					refreshPreview();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Fills blurredBitmap from the given photo at a reduced size; callers then show it in
	 * backgroundView, and backgroundBitmap stretches it to the target size later.
	 */
	private void applyBlur(Bitmap bitmap) {
		if (blurRadius == 0) {
			blurredBitmap = bitmap;
		} else {
			int width, height;
			float scale;
			// The downscale factor grows with the radius up to 8, plus picScale. Radius 3 with
			// picScale 1 gives 4, so a 1080 x 2340 photo becomes 270 x 585; radius 25 gives 9 and
			// 120 x 260.
			if (blurRadius < 8) {
				scale = blurRadius + picScale;
			} else {
				scale = 8 + picScale;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			Bitmap.Config bitmapConfig;
			if (isHighQuality) {
				bitmapConfig = Bitmap.Config.ARGB_8888;
			} else {
				bitmapConfig = Bitmap.Config.RGB_565;
			}
			// Without isHighQuality the small copy is RGB_565, so it has no alpha channel.
			Bitmap smallBitmap = Bitmap.createBitmap((int) (width / scale), (int) (height / scale), bitmapConfig);
			Canvas canvas = new Canvas(smallBitmap);
			// Scaling the canvas by 1/scale makes the full photo fit the small bitmap, and
			// FILTER_BITMAP_FLAG smooths the shrink.
			canvas.scale(1 / scale, 1 / scale);
			Paint paint = new Paint();
			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// Pixelation gets a block size of radius + 1, so even radius 1 gives blocks of 2.
			if (isMosaic) {
				bitmap = BitmapHelper.pixelate(smallBitmap, (int) blurRadius + 1, bitmapConfig);
			} else {
				bitmap = BitmapHelper.blurBitmap(smallBitmap, (int) blurRadius, true);
			}
			blurredBitmap = bitmap;
		}
		// Any background change marks the work as unsaved, so leaving asks for confirmation.
		isSaved = false;
	}

	/**
	 * Scans one file with the MIME type for "png" so it appears in media apps.
	 */
	private void scanFile(String path) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
		MediaScanHelper scanner = new MediaScanHelper(this);
		scanner.scanFiles(new String[]{path}, new String[]{type});
	}

	/**
	 * Opens this app's system details page; onActivityResult has no case for the request code, so
	 * coming back from it changes nothing here. Any Throwable gives false.
	 */
	private boolean openAppSettings(int requestCode) {
		try {
			final String PACKAGE_NAME = "package:" + activity.getPackageName();
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse(PACKAGE_NAME));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Must run after setContentView, because it looks up views, and after activity is set, because
	 * the picScale 4 branch shows a toast with it.
	 */
	private void initData() {
		windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		// getHeight on the default display leaves out the navigation bar, so its height is added
		// back; with a 2214 px app area and a 126 px bar screenHeight is 2340.
		screenHeight = windowManager.getDefaultDisplay().getHeight() + getNavBarHeight();
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		prefs = getSharedPreferences("info", Context.MODE_APPEND);
		picScale = prefs.getInt("picHD", 1);
		blurRadius = prefs.getFloat("radiusSize", 25);
		isFirstPermission = prefs.getBoolean("isFirstPem", true);
		useSolidColor = false;
		isRotated = prefs.getBoolean("isRetate", false);
		isDoubleWall = prefs.getBoolean("isDoubleWall", false);
		doubleWallDefault = isDoubleWall;
		isMosaic = prefs.getBoolean("isMosaic", false);
		is4K = prefs.getBoolean("is4K", false);
		double memory = SystemUtils.getTotalMemory();
		// Both comparisons are evaluated with the non-short-circuit &, and the range lower bound
		// is included while the upper bound is not.
		Boolean allow4K = 2.5 <= memory & memory < 28;
		if (!allow4K) {
			is4K = false;
		}
		// Each height keeps the screen's aspect ratio. On a 1080 x 2340 screen, 4K gives 2160 x
		// 4680, picScale 1 gives 720 x 1560, picScale 2 gives 1080 x 2340, and picScale 3 gives
		// 1440 x 3120.
		if (is4K) {
			outputWidth = 2160;
			outputHeight = screenHeight * 720 * 3 / screenWidth;
		} else {
			switch (picScale) {
				case 1:
					outputWidth = 720;
					outputHeight = screenHeight * 720 / screenWidth;
					break;
				case 2:
					outputWidth = 1080;
					outputHeight = screenHeight * 720 * 3 / screenWidth / 2;
					break;
				case 3:
					outputWidth = 1440;
					outputHeight = screenHeight * 720 * 2 / screenWidth;
					break;
				case 4:
					Toast.makeText(activity, "软件更新，需重新选择下图片尺寸", Toast.LENGTH_LONG).show();
					outputWidth = 720;
					outputHeight = screenHeight * 720 / screenWidth;
					break;
				// Any other picScale leaves outputWidth and outputHeight at 0.
				default:
					break;
			}
		}
		// Defaults depend on the screen: at 2340 px they are 234 for the middle, 780 for the slant
		// and 585 for the top.
		middleHeight = prefs.getInt("middleHight", screenHeight / 10);
		triangleHeight = prefs.getInt("TriangleHight", screenHeight / 3);
		topHeight = prefs.getInt("topHight", screenHeight / 4);
		isHighQuality = prefs.getBoolean("isHighQuality", true);
		isVirtualNav = this.prefs.getBoolean("isVir", false);
		areBarsVisible = true;
		virtualNavBar = ((TextView) findViewById(R.id.v_h_vir));
		// With virtual navigation the spacer is a thirteenth of the screen (180 px at 2340),
		// otherwise the measured bar height.
		virtualNavBar.setHeight(isVirtualNav ? screenHeight / 13 : getNavBarHeight());
		backgroundView = ((ImageView) findViewById(R.id.iv_g_back));
		mainView = ((ImageView) findViewById(R.id.iv_g_main));
		chooseMainButton = ((ImageView) findViewById(R.id.iv_h_choose_main));
		chooseColorButton = (ImageView) findViewById(R.id.iv_choose_color);
		controlLayout = ((LinearLayout) findViewById(R.id.ll_g_control));
		mainHeightLayout = ((LinearLayout) findViewById(R.id.ll_main_hight));
		gHeightLayout = ((LinearLayout) findViewById(R.id.ll_g_hight));
		blurLayout = (LinearLayout) findViewById(R.id.ll_blur);
		topHeightLayout = (LinearLayout) findViewById(R.id.ll_top_hight);
		imageTab = (TextView) this.findViewById(R.id.tv_image);
		paramTab = (TextView) this.findViewById(R.id.tv_param);
		imageLayout = (LinearLayout) this.findViewById(R.id.ll_image);
		paramLayout = (LinearLayout) this.findViewById(R.id.ll_param);
		mainHeightButton = ((ImageView) this.findViewById(R.id.iv_main_hight));
		gHeightButton = ((ImageView) this.findViewById(R.id.iv_g_hight));
		topHeightTab = ((TextView) this.findViewById(R.id.tp2));
		mainHeightTab = ((TextView) this.findViewById(R.id.tp3));
		gHeightTab = ((TextView) this.findViewById(R.id.tp4));
		blurTab = (TextView) this.findViewById(R.id.tp5);
		topHeightLess = ((TextView) this.findViewById(R.id.tv_top_hight_less));
		topHeightPlus = ((TextView) this.findViewById(R.id.tv_top_hight_plus));
		topHeightValue = (TextView) this.findViewById(R.id.tv_top_hight_show);
		gHeightValue = ((TextView) this.findViewById(R.id.tv_g_hight_show));
		gHeightLess = ((TextView) this.findViewById(R.id.tv_g_hight_less));
		gHeightPlus = ((TextView) this.findViewById(R.id.tv_g_hight_plus));
		mainHeightValue = (TextView) this.findViewById(R.id.tv_main_hight_show);
		mainHeightLess = ((TextView) this.findViewById(R.id.tv_main_hight_less));
		mainHeightPlus = ((TextView) this.findViewById(R.id.tv_main_hight_plus));
		blurValue = (TextView) this.findViewById(R.id.tv_blur_show);
		blurLess = (TextView) this.findViewById(R.id.tv_blur_less);
		blurPlus = (TextView) this.findViewById(R.id.tv_blur_plus);
		topHeightValue.setText("" + topHeight);
		gHeightValue.setText("" + triangleHeight);
		mainHeightValue.setText("" + middleHeight);
		blurValue.setText("" + (int) blurRadius);
		topHeightBar = ((SeekBar) findViewById(R.id.sb_top_hight));
		gHeightBar = (SeekBar) findViewById(R.id.sb_g_hight);
		mainHeightBar = (SeekBar) findViewById(R.id.sb_main_hight);
		blurBar = (SeekBar) findViewById(R.id.sb_blur);
		leftButton = (ImageView) findViewById(R.id.btn_left);
		wallpaperButton = (ImageView) findViewById(R.id.btn_h_wallpaper);
		shareButton = (ImageView) findViewById(R.id.btn_h_share);
		saveButton = (ImageView) findViewById(R.id.btn_h_save);
		blurButton = (ImageView) findViewById(R.id.iv_blur);
		topHeightButton = (ImageView) findViewById(R.id.iv_top_hight);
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
		colorScroll = (HorizontalScrollView) findViewById(R.id.hs_m_color);
		rotateButton = (ImageView) findViewById(R.id.iv_rotate_hight);
		addBlurButton = (ImageView) findViewById(R.id.iv_add_blur_4);
		// The bars read the heights and screenHeight, so they are set up only after those values
		// and the bar views are in place.
		initTopBar();
		initMiddleBar();
		initTriangleBar();
		initBlurBar();
		backgroundView.setOnClickListener(this.clickListener);
		mainView.setOnClickListener(this.clickListener);
		chooseMainButton.setOnClickListener(this.clickListener);
		chooseColorButton.setOnClickListener(this.clickListener);
		imageTab.setOnClickListener(this.clickListener);
		paramTab.setOnClickListener(this.clickListener);
		mainHeightButton.setOnClickListener(this.clickListener);
		topHeightButton.setOnClickListener(this.clickListener);
		rotateButton.setOnClickListener(this.clickListener);
		gHeightLess.setOnClickListener(this.clickListener);
		gHeightPlus.setOnClickListener(this.clickListener);
		mainHeightLess.setOnClickListener(this.clickListener);
		mainHeightPlus.setOnClickListener(this.clickListener);
		gHeightButton.setOnClickListener(this.clickListener);
		saveButton.setOnClickListener(this.clickListener);
		shareButton.setOnClickListener(this.clickListener);
		wallpaperButton.setOnClickListener(this.clickListener);
		leftButton.setOnClickListener(this.clickListener);
		blurButton.setOnClickListener(this.clickListener);
		blurLess.setOnClickListener(this.clickListener);
		blurPlus.setOnClickListener(this.clickListener);
		gHeightTab.setOnClickListener(this.clickListener);
		mainHeightTab.setOnClickListener(this.clickListener);
		topHeightTab.setOnClickListener(this.clickListener);
		blurTab.setOnClickListener(this.clickListener);
		topHeightLess.setOnClickListener(this.clickListener);
		topHeightPlus.setOnClickListener(this.clickListener);
		colorsButton.setOnClickListener(this.clickListener);
		paletteView1.setOnClickListener(this.clickListener);
		paletteView2.setOnClickListener(this.clickListener);
		paletteView3.setOnClickListener(this.clickListener);
		paletteView4.setOnClickListener(this.clickListener);
		paletteView5.setOnClickListener(this.clickListener);
		paletteView6.setOnClickListener(this.clickListener);
		paletteView7.setOnClickListener(this.clickListener);
		paletteView8.setOnClickListener(this.clickListener);
		paletteView9.setOnClickListener(this.clickListener);
		paletteView10.setOnClickListener(this.clickListener);
		paletteView11.setOnClickListener(this.clickListener);
		paletteView12.setOnClickListener(this.clickListener);
		addBlurButton.setOnClickListener(this.clickListener);
		// This config is used only for the overlay; the band and shade bitmaps are always
		// ARGB_4444 here.
		Bitmap.Config config;
		if (isHighQuality) {
			config = Bitmap.Config.ARGB_8888;
		} else {
			config = Bitmap.Config.ARGB_4444;
		}
		// With both band heights 0 there is no band to preview, and the method returns here.
		if (0 == triangleHeight & 0 == middleHeight) {
			overlayBitmap = null;
			isSaved = true;
			return;
		} else {
			// The shade strip is middleHeight plus two shade heights, where a shade is 6/5 of the
			// slant; with slant 780 and middle 234 that is 234 + 936 * 2 = 2106 rows.
			Bitmap shadowBitmap = Bitmap.createBitmap(
				screenWidth,
				middleHeight + triangleHeight * 72 / 60 * 2,
				Bitmap.Config.ARGB_4444);
			// A slant of 0 still gets a one-row shade, as a bitmap cannot be 0 rows tall.
			Bitmap shadow = BitmapHelper.scaleBitmap(
				BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/res/drawable/shade_top.png")),
				screenWidth,
				Math.max(1, triangleHeight * 72 / 60));
			// The upright shade is drawn at the top of the strip and the 180-degree copy at its
			// bottom.
			Bitmap shadow_180 = BitmapHelper.rotateBitmap(shadow, 180);
			shadowBitmap = BitmapHelper.overlayAt(getApplicationContext(), shadowBitmap, shadow, 0, 0, false, isHighQuality);
			shadowBitmap = BitmapHelper.overlayBottom(getApplicationContext(), shadowBitmap, shadow_180, 0, 0, false, isHighQuality);
			// The quadrilateral runs from the top right corner down the right side by slant plus
			// middle, across to the left side one more slant lower, and up to row slant on the
			// left, so each column of the band is slant + middle tall.
			Bitmap paintBitmap = Bitmap.createBitmap(screenWidth, triangleHeight * 2 + middleHeight,
				Bitmap.Config.ARGB_4444);
			Canvas paintCanvas = new Canvas(paintBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0x66000000);
			Path path = new Path();
			path.reset();
			path.moveTo(screenWidth, 0);
			path.lineTo(screenWidth, triangleHeight + middleHeight);
			path.lineTo(0, triangleHeight * 2 + middleHeight);
			path.lineTo(0, triangleHeight);
			path.close();
			paintCanvas.drawPath(path, paint);
			// With no photo yet, the preview is the shade strip combined with this translucent
			// band, not a cut-out of an image.
			Bitmap combinedBitmap = BitmapHelper.overlayCenter(shadowBitmap, paintBitmap, false, isHighQuality);
			if (isRotated) {
				combinedBitmap = BitmapHelper.flipBitmap(combinedBitmap, 0);
			}
			// The crop skips the top shade height minus topHeight rows of the strip and copies the
			// rest 1:1. With shade 936, middle 234 and top 585, rows 351 to 2106 become an overlay
			// 1755 rows tall.
			overlayBitmap = Bitmap.createBitmap(
				screenWidth,
				middleHeight + triangleHeight * 72 / 60 + topHeight,
				config);
			paintCanvas = new Canvas(overlayBitmap);
			Rect srcRect = new Rect(0, triangleHeight * 72 / 60 - topHeight, screenWidth,
				middleHeight + triangleHeight * 72 / 60 * 2);
			Rect dstRect = new Rect(0, 0, screenWidth,
				middleHeight + topHeight + triangleHeight * 72 / 60);
			paintCanvas.drawBitmap(combinedBitmap, srcRect, dstRect, null);
			int stripHeight = middleHeight + triangleHeight * 72 / 60 * 2;
			int overlayHeight = middleHeight + triangleHeight * 72 / 60 + topHeight;
			int tallerHeight;
			if (stripHeight < overlayHeight) {
				tallerHeight = triangleHeight * 72 / 60 + middleHeight + topHeight;
			} else {
				tallerHeight = middleHeight + triangleHeight * 72 / 60 * 2;
			}
			// With the default heights tallerHeight is 2106, under 2340, so this branch is skipped;
			// paintBitmap and combinedBitmap are recycled only when it runs.
			if (tallerHeight > screenHeight) {
				paintBitmap.recycle();
				combinedBitmap.recycle();
				Bitmap clippedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, config);
				paintCanvas = new Canvas(clippedBitmap);
				srcRect = new Rect(0, 0, screenWidth, screenHeight);
				dstRect = new Rect(0, 0, screenWidth, screenHeight);
				paintCanvas.drawBitmap(overlayBitmap, srcRect, dstRect, null);
				overlayBitmap = clippedBitmap;
			}
			mainView.setImageBitmap(overlayBitmap);
		}
		// sourceBitmap and scaledSource stay null until a picture is picked, so save, share and
		// wallpaper still ask for one.
		isSaved = true;
	}

	/**
	 * Overwrites outputBitmap, so it no longer holds a saved or shared image, and leaves isSaved
	 * unchanged.
	 */
	@SuppressLint("ServiceCast")
	private boolean setWallpaper() {
		// The wallpaper is built at screen size from the background plus the preview overlay, not
		// at the output resolution.
		outputBitmap = BitmapHelper.overlayAt(getApplicationContext(), backgroundBitmap(screenWidth, screenHeight),
			overlayBitmap, 0, 0, false, isHighQuality);
		WallpaperManager manager = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
		try {
			manager.setBitmap(outputBitmap);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Announces the whole external storage as newly mounted so that the media database picks up
	 * the saved file on older systems.
	 */
	private void refreshMediaStore() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MEDIA_MOUNTED);
		Uri uri = Uri.fromFile(Environment.getExternalStorageDirectory());
		intent.setData(uri);
		sendBroadcast(intent);
	}

	/**
	 * Hiding the controls and going fullscreen with no layout limits lets the picture fill the
	 * panel; the second tap undoes both.
	 */
	private void toggleFullscreen() {
		WindowManager.LayoutParams fullscreenAttrs = getWindow().getAttributes();
		if (areBarsVisible  == true) {
			areBarsVisible = false;
			controlLayout.setVisibility(View.GONE);
			fullscreenAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(fullscreenAttrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			areBarsVisible = true;
			controlLayout.setVisibility(View.VISIBLE);
			fullscreenAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(fullscreenAttrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * Writes only when external storage is mounted. initData reads back middleHight,
	 * TriangleHight, topHight, radiusSize, isFirstPem, isRetate and isDoubleWall.
	 */
	public void saveSettings() {
		String sd = Environment.getExternalStorageState();
		if (sd.equals(Environment.MEDIA_MOUNTED)) {
			prefsEditor = this.prefs.edit();
			prefsEditor.putInt("middleHight", middleHeight);
			prefsEditor.putInt("triangleHight", triangleHeight);
			prefsEditor.putFloat("radiusSize", blurRadius);
			prefsEditor.putBoolean("isFirstPem", isFirstPermission);
			prefsEditor.putInt("TriangleHight", triangleHeight);
			prefsEditor.putInt("middleHight", middleHeight);
			prefsEditor.putInt("topHight", topHeight);
			prefsEditor.putBoolean("isRetate", isRotated);
			// Undoes the false that pickImage stored, so the stored double-wall flag returns to
			// its value at start-up.
			isDoubleWall = doubleWallDefault;
			prefsEditor.putBoolean("isDoubleWall",isDoubleWall);
			prefsEditor.commit();
		}
	}

	/**
	 * Sets only the view's background, which shows only once the image drawable has been cleared,
	 * and marks the work unsaved.
	 */
	public void applyBackgroundColor(int color) {
		backgroundView.setBackgroundColor(color);
		isSaved = false;
	}

	/**
	 * Stores isDoubleWall at once, apart from the other settings, under the same mounted-storage
	 * check.
	 */
	public void saveDoubleWallSetting() {
		String sd = Environment.getExternalStorageState();
		if (sd.equals(Environment.MEDIA_MOUNTED)) {
			prefsEditor = this.prefs.edit();
			prefsEditor.putBoolean("isDoubleWall",isDoubleWall);
			prefsEditor.commit();
		}
	}

	/**
	 * Calls Display.getRealMetrics through reflection and subtracts the app display height; if the
	 * reflection call fails, the result stays 0.
	 */
	public int getNavBarHeight() {
		int result = 0;
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		try {
			Class.forName("android.view.Display")
				.getMethod("getRealMetrics", new Class[]{DisplayMetrics.class})
				.invoke(display, new Object[]{displayMetrics});
			result = displayMetrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Dragging only updates topHeight and its text, and the costly redraw waits for the finger to
	 * lift. The fromUser check ignores setProgress calls made by the +/- buttons.
	 */
	public void initTopBar() {
		this.topHeightBar.setMax(screenHeight);
		this.topHeightBar.setProgress(topHeight);
		this.topHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (b) {
					topHeight = i;
					topHeightValue.setText("" + topHeight);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPreview();
			}
		});
	}

	/**
	 * Same scheme as initTopBar, for middleHeight.
	 */
	public void initMiddleBar() {
		this.mainHeightBar.setMax(screenHeight);
		this.mainHeightBar.setProgress(middleHeight);
		this.mainHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (b) {
					middleHeight = i;
					mainHeightValue.setText("" + middleHeight);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPreview();
			}
		});
	}

	/**
	 * Unlike the height bars, this redraws on each change, and drags made without a photo or in
	 * colour mode are ignored entirely, so blurRadius keeps its old value.
	 */
	public void initBlurBar() {
		this.blurBar.setMax(50);
		this.blurBar.setProgress((int) blurRadius);
		this.blurBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (b && null != sourceBitmap && !useSolidColor) {
					blurRadius = i;
					blurValue.setText("" + (int) blurRadius);
					applyBlur(sourceBitmap);
					backgroundView.setImageBitmap(blurredBitmap);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Same scheme as initTopBar, for triangleHeight.
	 */
	public void initTriangleBar() {
		this.gHeightBar.setMax(screenHeight);
		this.gHeightBar.setProgress(triangleHeight);
		this.gHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (b) {
					triangleHeight = i;
					gHeightValue.setText("" + triangleHeight);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPreview();
			}
		});
	}

	/**
	 * Builds a new popup each time; initBlurColorPopup wires its buttons to clickListener and
	 * records lastColor before it is shown.
	 */
	protected void showColorPopup() {
		View contentView = LayoutInflater.from(HstyleFour.this).inflate(R
			.layout.popup_color, null);
		this.colorPopup = new PopupWindow(contentView,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.colorPopup.setContentView(contentView);
		initBlurColorPopup(contentView);
		View rootView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.h_style_4, null);
		this.colorPopup.setBackgroundDrawable(null);
		this.colorPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Samples a 4 x 3 grid: columns at 1/5 to 4/5 of the width, rows at 1/4, 1/2 and 3/4 of the
	 * height. On 1080 x 2340 the points are x 216, 432, 648 and 864 and y 585, 1170 and 1755, with
	 * colours 1 to 3 down the first column. scaledSource must be at least screen size or getPixel
	 * throws.
	 */
	public void extractPalette() {
		sampleColor1 = scaledSource.getPixel(screenWidth / 5, screenHeight / 4);
		sampleColor2 = scaledSource.getPixel(screenWidth / 5, screenHeight * 2 / 4);
		sampleColor3 = scaledSource.getPixel(screenWidth / 5, screenHeight * 3 / 4);
		sampleColor4 = scaledSource.getPixel(screenWidth * 2 / 5, screenHeight / 4);
		sampleColor5 = scaledSource.getPixel(screenWidth * 2 / 5, screenHeight * 2 / 4);
		sampleColor6 = scaledSource.getPixel(screenWidth * 2 / 5, screenHeight * 3 / 4);
		sampleColor7 = scaledSource.getPixel(screenWidth * 3 / 5, screenHeight / 4);
		sampleColor8 = scaledSource.getPixel(screenWidth * 3 / 5, screenHeight * 2 / 4);
		sampleColor9 = scaledSource.getPixel(screenWidth * 3 / 5, screenHeight * 3 / 4);
		sampleColor10 = scaledSource.getPixel(screenWidth * 4 / 5, screenHeight / 4);
		sampleColor11 = scaledSource.getPixel(screenWidth * 4 / 5, screenHeight * 2 / 4);
		sampleColor12 = scaledSource.getPixel(screenWidth * 4 / 5, screenHeight * 3 / 4);
		paletteView1.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor1));
		paletteView2.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor2));
		paletteView3.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor3));
		paletteView4.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor4));
		paletteView5.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor5));
		paletteView6.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor6));
		paletteView7.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor7));
		paletteView8.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor8));
		paletteView9.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor9));
		paletteView10.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor10));
		paletteView11.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor11));
		paletteView12.setImageBitmap(BitmapHelper.createCircleBitmap(sampleColor12));
	}

	/**
	 * Each colour change is applied to the background at once. selectedColor at opening becomes
	 * lastColor, so cancel can restore it.
	 */
	public void initBlurColorPopup(View contentView) {
		this.colorPicker = (ColorPicker) contentView.findViewById(R.id.picker);
		SaturationBar saturationBar = (SaturationBar) contentView
			.findViewById(R.id.saturationbar);
		ValueBar valueBar = (ValueBar) contentView
			.findViewById(R.id.valuebar);
		this.colorSureButton = ((Button) contentView
			.findViewById(R.id.btn_color_sure));
		this.colorCancelButton = ((Button) contentView
			.findViewById(R.id.btn_color_cancel));
		this.pickColorButton = ((Button) contentView
			.findViewById(R.id.btn_color_pik));
		colorSureButton.setOnClickListener(clickListener);
		colorCancelButton.setOnClickListener(clickListener);
		pickColorButton.setOnClickListener(clickListener);
		this.colorPicker.addSaturationBar(saturationBar);
		this.colorPicker.addValueBar(valueBar);
		this.colorPicker.setColor(selectedColor);
		this.colorPicker.setOldCenterColor(selectedColor);
		lastColor = selectedColor;
		this.colorPicker
			.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
				public void onColorChanged(int color) {
					selectedColor = color;
					applyBackgroundColor(selectedColor);
				}
			});
	}

	/**
	 * The hex entry's buttons go to clickListener, which reads hexColorInput when the user
	 * confirms.
	 */
	public void initPicColorPopup(View picColorView) {
		this.pickSureButton = ((Button) picColorView
			.findViewById(R.id.btn_color_sure_pik));
		this.pickCancelButton = ((Button) picColorView
			.findViewById(R.id.btn_color_cancel_pik));
		this.hexColorInput = ((EditText) picColorView
			.findViewById(R.id.et_color));
		pickSureButton.setOnClickListener(clickListener);
		pickCancelButton.setOnClickListener(clickListener);
	}

	/**
	 * The back dialog's confirm and cancel buttons are handled in clickListener.
	 */
	public void initPicDefaultPopup(View picDefaultView) {
		this.backSureButton = ((Button) picDefaultView
			.findViewById(R.id.btn_back_sure));
		this.backCancelButton = ((Button) picDefaultView
			.findViewById(R.id.btn_back_cancel));
		backSureButton.setOnClickListener(clickListener);
		backCancelButton.setOnClickListener(clickListener);
	}

	/**
	 * The hex popup is opened on top of the colour popup and is rebuilt each time.
	 */
	protected void showPickColorPopup() {
		View contentView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.popup_color_pik, null);
		this.pickColorPopup = new PopupWindow(contentView,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.pickColorPopup.setContentView(contentView);
		initPicColorPopup(contentView);
		View rootView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.activity_main, null);
		this.pickColorPopup.setBackgroundDrawable(null);
		this.pickColorPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
	}

	public void showColorScroll() {
		colorScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on a worker thread: builds the output image, writes it to the share path, and starts a
	 * chooser for a file URI, with FLAG_ACTIVITY_NEW_TASK set.
	 */
	public void shareImage() {
		composeOutputBitmap();
		String tempImagePath = StoragePaths.getSharePath();
		SystemUtils.saveBitmap(outputBitmap, tempImagePath);
		Uri uri = Uri.fromFile(new File(tempImagePath));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		intent.putExtra(Intent.EXTRA_TEXT, "Share successful");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享图片"));
	}

	/**
	 * Runs on a worker thread; the file is written before the handler receives message 3, which
	 * reads savedImagePath.
	 */
	public void saveImage() {
		composeOutputBitmap();
		savedImagePath = StoragePaths.getImagePath();
		SystemUtils.saveBitmap(outputBitmap, savedImagePath);
	}

	// 按输出分辨率合成最终图片
	public void composeOutputBitmap() {
		// Same drawing steps as composePreview, but at outputWidth x outputHeight, using heights
		// scaled by outputHeight / screenHeight.
		Bitmap.Config config;
		if (isHighQuality) {
			config = Bitmap.Config.ARGB_8888;
		} else {
			config = Bitmap.Config.ARGB_4444;
		}
		Bitmap frameBitmap;
		// With both heights 0 there is no band, and the output is the background alone.
		if (0 == triangleHeight & 0 == middleHeight) {
			frameBitmap = null;
		} else {
			// Integer scaling: from a 2340 px screen to a 1560 px output, slant 780 becomes 520,
			// middle 234 becomes 156 and top 585 becomes 390.
			int gHeightModified = triangleHeight * outputHeight / screenHeight;
			int mHeightModified = middleHeight * outputHeight / screenHeight;
			int topHeightModified = topHeight * outputHeight / screenHeight;
			Bitmap shadowBitmap = Bitmap.createBitmap(
				outputWidth,
				gHeightModified * 72 / 60 * 2 + mHeightModified,
				Bitmap.Config.ARGB_4444);
			Bitmap shadow = BitmapHelper.scaleBitmap(
				BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/res/drawable/shade_top.png")),
				outputWidth,
				Math.max(1, gHeightModified * 72 / 60));
			Bitmap shadow_180 = BitmapHelper.rotateBitmap(shadow, 180);
			shadowBitmap = BitmapHelper.overlayAt(getApplicationContext(), shadowBitmap, shadow, 0, 0, false, isHighQuality);
			shadowBitmap = BitmapHelper.overlayBottom(getApplicationContext(), shadowBitmap, shadow_180, 0, 0, false, isHighQuality);
			shadow.recycle();
			shadow_180.recycle();

			Bitmap paintBitmap = Bitmap.createBitmap(outputWidth, gHeightModified * 2 + mHeightModified,
				Bitmap.Config.ARGB_4444);
			Canvas paintCanvas = new Canvas(paintBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Under SRC_IN only the alpha of this fill decides where the photo is kept, so it must
			// stay opaque.
			paint.setColor(0xff123456);
			Path path = new Path();
			path.reset();
			path.moveTo(outputWidth, 0);
			path.lineTo(outputWidth, gHeightModified + mHeightModified);
			path.lineTo(0, gHeightModified * 2 + mHeightModified);
			path.lineTo(0, gHeightModified);
			path.close();
			paintCanvas.drawPath(path, paint);
			// Mask and shade are flipped together so that the photo cut and its shade stay
			// aligned.
			if (isRotated) {
				shadowBitmap = BitmapHelper.flipBitmap(shadowBitmap, 0);
				paintBitmap = BitmapHelper.flipBitmap(paintBitmap, 0);
			}

			//pic cut
			Bitmap resMask = Bitmap.createBitmap(outputWidth,
				gHeightModified * 72 / 60 + mHeightModified + topHeightModified, config);
			// Three draws on resMask: the band mask cropped to start topHeight above the slant,
			// then the photo with SRC_IN so it remains only inside the band, then the shade strip
			// with DST_OVER so it fills only where the band left the canvas clear.
			Canvas canvas = new Canvas(resMask);
			Paint maskPaint = new Paint();
			maskPaint.setAntiAlias(true);
			// The mask copy is 1:1 in height, from row slant minus top down to the mask bottom;
			// with 520 and 390 that is rows 130 to 1196.
			canvas.drawBitmap(paintBitmap, new Rect(
					0,
					gHeightModified - topHeightModified,
					outputWidth,
				gHeightModified * 2 + mHeightModified
				),
				new Rect(
					0,
					0,
					outputWidth,
				gHeightModified + topHeightModified + mHeightModified
				),
				null
			);
			//MODE => IN
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// The photo is scaled to the output size, as scaledSource is to the screen.
			canvas.drawBitmap(BitmapHelper.scaleBitmap(sourceBitmap, outputWidth, outputHeight), new Rect(
					0,
					0,
					outputWidth,
				gHeightModified + mHeightModified +topHeightModified
				),
				new Rect(
					0,
					0,
					outputWidth,
				gHeightModified + mHeightModified + topHeightModified
				), maskPaint);

			//MODE => DST_OVER
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			// The band mask is not needed once the photo has been cut through it.
			paintBitmap.recycle();
			// The shade crop starts topHeight above the shade height, the same offset as the band
			// crop, so both strips line up at row topHeight.
			canvas.drawBitmap(shadowBitmap, new Rect(
					0,
					gHeightModified * 72 / 60 - topHeightModified,
					outputWidth,
					mHeightModified + gHeightModified * 72 / 60 * 2
				),
				new Rect(
					0,
					0,
					outputWidth,
					gHeightModified * 72 / 60 + mHeightModified + topHeightModified
				),
				maskPaint
			);
			shadowBitmap.recycle();

			int stripHeight = mHeightModified + gHeightModified * 72 / 60 * 2;
			int overlayHeight = mHeightModified + gHeightModified * 72 / 60 + topHeightModified;
			int tallerHeight;
			if (stripHeight < overlayHeight) {
				tallerHeight = gHeightModified * 72 / 60 + mHeightModified + topHeightModified;
			} else {
				tallerHeight = mHeightModified + gHeightModified * 72 / 60 * 2;
			}
			// When the band reaches below the output size, only the top outputHeight rows are
			// kept.
			if (tallerHeight > outputHeight) {
				frameBitmap = Bitmap.createBitmap(outputWidth, outputHeight, config);
				Rect srcRect = new Rect(0, 0, outputWidth, outputHeight);
				Rect dstRect = new Rect(0, 0, outputWidth, outputHeight);
				new Canvas(frameBitmap).drawBitmap(resMask, srcRect, dstRect, null);
			} else {
				frameBitmap = resMask;
			}
		}

		// The band is drawn at the top left of a background of the full output size.
		outputBitmap = BitmapHelper.overlayAt(getApplicationContext(),
			backgroundBitmap(outputWidth, outputHeight), frameBitmap, 0, 0, false, isHighQuality);
		isSaved = true;
	}

	// A solid fill of the chosen colour in colour mode, otherwise the blurred image scaled to the
	// given size. blurredBitmap itself keeps the blur for the add-blur button.
	private Bitmap backgroundBitmap(int width, int height) {
		// RGB_565 is enough for an opaque fill.
		if (useSolidColor) {
			Bitmap backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			backBitmap.eraseColor(selectedColor);
			return backBitmap;
		}
		// blurredBitmap is non-null here whenever a photo has been picked and the background is
		// not a colour.
		return BitmapHelper.scaleBitmap(blurredBitmap, width, height);
	}

	/**
	 * The popup fills the window and is focusable, blocking input until the handler dismisses it.
	 */
	protected void showWaitingPopup() {
		View contentView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.pic_waiting, null);
		waitingPopup = new PopupWindow(contentView,
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT, true);
		waitingPopup.setContentView(contentView);
		View rootView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.h_style_3, null);
		waitingPopup.setBackgroundDrawable(null);
		waitingPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked image goes first to the cropper; the crop result then loads the photo and
		// redraws everything.
		if (resultCode == RESULT_OK && data != null) {
			Uri sourceUri = null;
			String path = null;
			switch (requestCode) {
				case REQUEST_DEVICE_IMAGE:
					String name = "cropped";
					sourceUri = Uri.fromFile(new File(getCacheDir(), name));
					// The crop is limited to screen size, so sourceBitmap is never larger than the
					// screen.
					CropBuilder2.of(data.getData(), sourceUri)
						.withMaxSize(screenWidth, screenHeight)
						.startForResult(this, RESULT_HANDLE_H);
					break;
				case RESULT_HANDLE_H:
					// The cropped photo is read from StoragePaths.getHandleBackHPath(), and a null
					// path leaves the current photo in place.
					path = StoragePaths.getHandleBackHPath();
					if (path != null) {
						sourceBitmap = BitmapHelper.decodeFile(path, isHighQuality);
						// Runs on the UI thread here, unlike refreshPreview, and must come before
						// extractPalette, which reads the scaledSource it fills.
						composePreview();
						mainView.setImageBitmap(overlayBitmap);
						extractPalette();
						// A new photo resets the solid colour to its first sample, so colour mode
						// follows the new picture.
						selectedColor = sampleColor1;
						if (useSolidColor) {
							backgroundView.setBackgroundColor(selectedColor);
						} else {
							applyBlur(sourceBitmap);
							backgroundView.setImageBitmap(blurredBitmap);
						}
					}
					break;
				default:
					break;
			}
		} else if (resultCode == 404) {
			// 裁切出错
			Toast.makeText(this, CropBuilder2.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are added before super.onCreate and setContentView so that the layout
		// starts out drawn behind the system bars.
		this.setTranslucentFlags();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h_style_4);
		activity = this;
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key stores the settings before asking, so the heights are kept even if the user
		// then stays.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int k = event.getKeyCode();
			if (k == KeyEvent.KEYCODE_BACK) {
				saveSettings();
				if (!isSaved) {
					showBackPopup();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	//复位样式按钮
	protected void resetTabIcons() {
		// Puts all four tab icons and labels back to their plain state before one is highlighted.
		mainHeightButton.setImageResource(R.drawable.main_hight);
		gHeightButton.setImageResource(R.drawable.triangle_hight);
		blurButton.setImageResource(R.drawable.blur);
		topHeightButton.setImageResource(R.drawable.main_hight);
		gHeightTab.setTextColor(0xffffffff);
		mainHeightTab.setTextColor(0xffffffff);
		topHeightTab.setTextColor(0xffffffff);
		blurTab.setTextColor(0xffffffff);
	}

	protected void hideLayouts() {
		// Only one sub-layout is visible at a time; callers show the chosen one after this.
		gHeightLayout.setVisibility(View.GONE);
		mainHeightLayout.setVisibility(View.GONE);
		blurLayout.setVisibility(View.GONE);
		topHeightLayout.setVisibility(View.GONE);

	}
	//调整合成控件重新绘制
	public void composePreview() {
		// Runs on a worker thread from refreshPreview and on the UI thread from onActivityResult,
		// and replaces overlayBitmap and scaledSource.
		Bitmap.Config config;
		if (isHighQuality) {
			config = Bitmap.Config.ARGB_8888;
		} else {
			config = Bitmap.Config.ARGB_4444;
		}
		// scaledSource is filled here, and extractPalette and the save, share and wallpaper
		// buttons all depend on it being non-null, so it is filled even with no band.
		scaledSource = BitmapHelper.scaleBitmap(sourceBitmap, screenWidth, screenHeight);
		if (0 == triangleHeight & 0 == middleHeight) {
			overlayBitmap = null;
			return;
		}
		// With slant 780 the shade is 936 rows; the integer division truncates, so slant 5 gives
		// 6.
		int shadeHeight = triangleHeight * 72 / 60;
		Bitmap shadowBitmap = Bitmap.createBitmap(
			screenWidth,
			middleHeight + shadeHeight * 2,
			Bitmap.Config.ARGB_4444);
		// A slant of 0 still gets a one-row shade, as a bitmap cannot be 0 rows tall.
		Bitmap shadow = BitmapHelper.scaleBitmap(
			BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/res/drawable/shade_top.png")),
			screenWidth,
			Math.max(1, shadeHeight));
		Bitmap shadow_180 = BitmapHelper.rotateBitmap(shadow, 180);
		shadowBitmap = BitmapHelper.overlayAt(getApplicationContext(), shadowBitmap, shadow, 0, 0, false, isHighQuality);
		shadowBitmap = BitmapHelper.overlayBottom(getApplicationContext(), shadowBitmap, shadow_180, 0, 0, false, isHighQuality);
		shadow.recycle();
		shadow_180.recycle();

		// The mask is the same quadrilateral as in initData, but opaque, because here it only
		// selects where the photo shows.
		Bitmap paintBitmap = Bitmap.createBitmap(screenWidth, triangleHeight * 2 + middleHeight,
			Bitmap.Config.ARGB_4444);
		Canvas paintCanvas = new Canvas(paintBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff123456);
		Path path = new Path();
		path.reset();
		path.moveTo(screenWidth, 0);
		path.lineTo(screenWidth, triangleHeight + middleHeight);
		path.lineTo(0, triangleHeight * 2 + middleHeight);
		path.lineTo(0, triangleHeight);
		path.close();
		paintCanvas.drawPath(path, paint);
		if (isRotated) {
			shadowBitmap = BitmapHelper.flipBitmap(shadowBitmap, 0);
			paintBitmap = BitmapHelper.flipBitmap(paintBitmap, 0);
		}

		//pic cut
		overlayBitmap = Bitmap.createBitmap(screenWidth, middleHeight + shadeHeight + topHeight, config);
		// The overlay is middle + shade + top rows tall; the mask and the photo fill its first
		// slant + middle + top rows, and the shade draw below covers the rest.
		Canvas canvas = new Canvas(overlayBitmap);
		Paint maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		// With slant 780, middle 234 and top 585, mask rows 195 to 1794 land on overlay rows 0 to
		// 1599.
		canvas.drawBitmap(paintBitmap, new Rect(
				0,
				triangleHeight - topHeight,
				screenWidth,
				triangleHeight * 2 + middleHeight
			),
			new Rect(
				0,
				0,
				screenWidth,
				triangleHeight + topHeight + middleHeight
			),
			null
		);
		//MODE => IN
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination rectangles are equal, so the photo is not scaled: overlay row y
		// shows screen row y of the photo, matching the background behind it.
		canvas.drawBitmap(scaledSource, new Rect(
				0,
				0,
				screenWidth,
				triangleHeight + middleHeight + topHeight
			),
			new Rect(
				0,
				0,
				screenWidth,
				triangleHeight + middleHeight + topHeight
			), maskPaint);

		//MODE => DST_OVER
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		paintBitmap.recycle();
		// DST_OVER draws the shade only under what is already drawn, so the shade shows just
		// outside the cut-out photo. Shade rows from shade minus top are used, so the shade lines
		// up with the mask at row topHeight.
		canvas.drawBitmap(shadowBitmap, new Rect(
				0,
				shadeHeight - topHeight,
				screenWidth,
				middleHeight + shadeHeight * 2
			),
			new Rect(
				0,
				0,
				screenWidth,
				middleHeight + shadeHeight + topHeight
			),
			maskPaint
		);
		shadowBitmap.recycle();

		// tallerHeight is the larger of the shadow strip height and the overlay height. Only when it
		// exceeds the screen is the overlay copied into a screenHeight-tall bitmap, dropping the
		// rows below.
		int stripHeight = middleHeight + shadeHeight * 2;
		int overlayHeight = middleHeight + shadeHeight + topHeight;
		int tallerHeight;
		if (stripHeight < overlayHeight) {
			tallerHeight = shadeHeight + middleHeight + topHeight;
		} else {
			tallerHeight = middleHeight + shadeHeight * 2;
		}
		if (tallerHeight > screenHeight) {
			Bitmap clippedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, config);
			Canvas clipCanvas = new Canvas(clippedBitmap);
			Rect srcRect = new Rect(0, 0, screenWidth, screenHeight);
			Rect dstRect = new Rect(0, 0, screenWidth, screenHeight);
			clipCanvas.drawBitmap(overlayBitmap, srcRect, dstRect, null);
			overlayBitmap = clippedBitmap;
		}
		// A redraw counts as an edit, so leaving afterwards asks for confirmation.
		isSaved = false;
	}

	public void setTranslucentFlags() {
		// Translucent status and navigation bars exist only from API 19, so older systems keep
		// their default window.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Does nothing until a photo has been picked. Message 1 opens the waiting popup and message 20
	 * shows the new overlay, both on the UI thread.
	 */
	public void refreshPreview() {
		if (null != sourceBitmap) {
			new Thread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1);
					composePreview();
					handler.sendEmptyMessage(20);
					super.run();
				}
			}.start();
		}
	}

	/**
	 * The dialog's confirm saves the settings and finishes, and cancel only closes it.
	 */
	protected void showBackPopup() {
		View contentView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.popup_back_dialog, null);
		this.backPopup = new PopupWindow(contentView,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.backPopup.setContentView(contentView);
		initPicDefaultPopup(contentView);
		View rootView = LayoutInflater.from(HstyleFour.this).inflate(
			R.layout.h_style_3, null);
		this.backPopup.setBackgroundDrawable(null);
		this.backPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
	}

	public void pickImage() {
		// The flag is stored before the picker opens; saveSettings later restores the value loaded
		// at start-up.
		isDoubleWall = false;
		saveDoubleWallSetting();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		startActivityForResult(intent, REQUEST_DEVICE_IMAGE);
	}
}
