/*
 * Lets the user pick one of twelve shade styles, numbered 0 to 11, by tapping an image, and saves
 * the pick in shared preferences. On create, initViews reads the saved index, marks the matching
 * image with the choose_done background, and wires the images to one shared click listener. That
 * listener only updates the in-memory styleIndex and the highlight. The index is written back by
 * saveStyle, which runs from the back arrow, the system back key and onDestroy, each time before
 * or while the screen returns to MainActivity.
 */
package com.quarovan.makeimageqin.sitting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.SystemUtils;

public class ShadeStyle extends Activity {
	private ImageView backButton;
	private ImageView chooseImage01;
	private ImageView chooseImage02;
	private ImageView chooseImage03;
	private ImageView chooseImage04;
	private ImageView chooseImage05;
	private ImageView chooseImage06;
	private ImageView chooseImage07;
	private ImageView chooseImage08;
	private ImageView chooseImage09;
	private ImageView chooseImage10;
	private ImageView chooseImage11;
	private ImageView chooseImage00;
	/**
	 * Current selection, 0 to 11, shared by initViews, the click listener and saveStyle; it lives
	 * only in memory until saveStyle writes it.
	 */
	private int styleIndex;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private TextView highStyleView;

	@SuppressLint("WrongConstant")
	private void initViews() {
		preferences = getSharedPreferences("info", MODE_APPEND);
		// Falls back to 1 when the key has never been written, so on a first visit image 01 is
		// marked.
		styleIndex = preferences.getInt("picShadeStyle", 1);
		backButton = (ImageView) findViewById(R.id.iv_style_back);
		chooseImage01 = (ImageView) findViewById(R.id.iv_choose_01);
		chooseImage02 = (ImageView) findViewById(R.id.iv_choose_02);
		chooseImage03 = (ImageView) findViewById(R.id.iv_choose_03);
		chooseImage04 = (ImageView) findViewById(R.id.iv_choose_04);
		chooseImage05 = (ImageView) findViewById(R.id.iv_choose_05);
		chooseImage06 = (ImageView) findViewById(R.id.iv_choose_06);
		chooseImage07 = (ImageView) findViewById(R.id.iv_choose_07);
		chooseImage08 = (ImageView) findViewById(R.id.iv_choose_08);
		chooseImage09 = (ImageView) findViewById(R.id.iv_choose_09);
		chooseImage10 = (ImageView) findViewById(R.id.iv_choose_10);
		chooseImage11 = (ImageView) findViewById(R.id.iv_choose_11);
		chooseImage00 = (ImageView) findViewById(R.id.iv_choose_00);

		// All twelve images share one listener, which tells them apart by view id.
		chooseImage01.setOnClickListener(styleClickListener);
		chooseImage02.setOnClickListener(styleClickListener);
		chooseImage03.setOnClickListener(styleClickListener);
		chooseImage04.setOnClickListener(styleClickListener);
		chooseImage05.setOnClickListener(styleClickListener);
		chooseImage06.setOnClickListener(styleClickListener);
		chooseImage07.setOnClickListener(styleClickListener);
		chooseImage08.setOnClickListener(styleClickListener);
		chooseImage09.setOnClickListener(styleClickListener);
		chooseImage10.setOnClickListener(styleClickListener);
		chooseImage11.setOnClickListener(styleClickListener);
		chooseImage00.setOnClickListener(styleClickListener);
		// Does the same as onBackPressed: save first, then open MainActivity and close this
		// screen.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveStyle();
				Intent intent = new Intent(ShadeStyle.this, MainActivity.class);
				ShadeStyle.this.startActivity(intent);
				ShadeStyle.this.finish();
			}
		});

		// Marks the stored style; a stored value outside 0 to 11 matches no case, so no image is
		// marked until the user taps one.
		switch (styleIndex) {
		case 0:
			chooseImage00.setBackgroundResource(R.drawable.choose_done);
			break;
		case 1:
			chooseImage01.setBackgroundResource(R.drawable.choose_done);
			break;
		case 2:
			chooseImage02.setBackgroundResource(R.drawable.choose_done);
			break;
		case 3:
			chooseImage03.setBackgroundResource(R.drawable.choose_done);
			break;
		case 4:
			chooseImage04.setBackgroundResource(R.drawable.choose_done);
			break;
		case 5:
			chooseImage05.setBackgroundResource(R.drawable.choose_done);
			break;
		case 6:
			chooseImage06.setBackgroundResource(R.drawable.choose_done);
			break;
		case 7:
			chooseImage07.setBackgroundResource(R.drawable.choose_done);
			break;
		case 8:
			chooseImage08.setBackgroundResource(R.drawable.choose_done);
			break;
		case 9:
			chooseImage09.setBackgroundResource(R.drawable.choose_done);
			break;
		case 10:
			chooseImage10.setBackgroundResource(R.drawable.choose_done);
			break;
		case 11:
			chooseImage11.setBackgroundResource(R.drawable.choose_done);
			break;
		}
		// Used as a spacer as tall as the status bar, because on KitKat and later
		// makeWindowTranslucent lets content draw under the status bar; on older versions it takes
		// no space.
		highStyleView = (TextView) findViewById(R.id.v_high_style);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int statusBarHeight = SystemUtils.getStatusBarHeight(this);
			highStyleView.setHeight(statusBarHeight);
			highStyleView.setVisibility(View.VISIBLE);
		} else {
			highStyleView.setHeight(0);
			highStyleView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each case clears all twelve backgrounds before marking the tapped image, so exactly one
	 * image shows choose_done; ids not listed are ignored and leave styleIndex unchanged.
	 */
	private View.OnClickListener styleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_choose_01:
				clearChooseBackgrounds();
				chooseImage01.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 1;
				break;
			case R.id.iv_choose_02:
				clearChooseBackgrounds();
				chooseImage02.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 2;
				break;
			case R.id.iv_choose_03:
				clearChooseBackgrounds();
				chooseImage03.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 3;
				break;
			case R.id.iv_choose_04:
				clearChooseBackgrounds();
				chooseImage04.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 4;
				break;
			case R.id.iv_choose_05:
				clearChooseBackgrounds();
				chooseImage05.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 5;
				break;
			case R.id.iv_choose_06:
				clearChooseBackgrounds();
				chooseImage06.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 6;
				break;
			case R.id.iv_choose_07:
				clearChooseBackgrounds();
				chooseImage07.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 7;
				break;
			case R.id.iv_choose_08:
				clearChooseBackgrounds();
				chooseImage08.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 8;
				break;
			case R.id.iv_choose_09:
				clearChooseBackgrounds();
				chooseImage09.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 9;
				break;
			case R.id.iv_choose_10:
				clearChooseBackgrounds();
				chooseImage10.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 10;
				break;
			case R.id.iv_choose_11:
				clearChooseBackgrounds();
				chooseImage11.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 11;
				break;
			case R.id.iv_choose_00:
				clearChooseBackgrounds();
				chooseImage00.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 0;
				break;
			}
		}
	};

	/**
	 * Writes the index only when external storage reports MEDIA_MOUNTED; otherwise it shows a long
	 * toast and the stored value stays as it was. For example, if the user picks 7 while storage
	 * is not mounted, the next visit still marks the older value. commit writes synchronously, so
	 * the value is stored before the caller moves on to MainActivity.
	 */
	public void saveStyle() {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			editor = preferences.edit();
			editor.putInt("picShadeStyle", styleIndex);
			editor.commit();
		} else {
			Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\u0279\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdSD\ufffd\ufffd", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resets all twelve images, including 00, so the caller can mark a single new one.
	 */
	protected void clearChooseBackgrounds() {
		chooseImage00.setBackgroundDrawable(null);
		chooseImage01.setBackgroundDrawable(null);
		chooseImage02.setBackgroundDrawable(null);
		chooseImage03.setBackgroundDrawable(null);
		chooseImage04.setBackgroundDrawable(null);
		chooseImage05.setBackgroundDrawable(null);
		chooseImage06.setBackgroundDrawable(null);
		chooseImage07.setBackgroundDrawable(null);
		chooseImage08.setBackgroundDrawable(null);
		chooseImage09.setBackgroundDrawable(null);
		chooseImage10.setBackgroundDrawable(null);
		chooseImage11.setBackgroundDrawable(null);
	}

	/**
	 * android4.4以上状态栏颜色设置
	 */
	public void makeWindowTranslucent() {
		// These flags only exist from KitKat on, so older versions keep the default window.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Saves, opens MainActivity and finishes; super.onBackPressed then also finishes this
	 * activity. onDestroy saves again later, writing the same index a second time.
	 */
	@Override
	public void onBackPressed() {
		saveStyle();
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView so the window flags are set before any
		// content is attached.
		makeWindowTranslucent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shade_style);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Covers exits that bypass both back paths, such as the system destroying the activity, so
		// the last pick is still saved when storage is mounted.
		saveStyle();
		super.onDestroy();
	}

}
