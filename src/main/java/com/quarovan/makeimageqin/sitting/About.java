/*
 * Shows the about screen: the version name, a status-bar spacer, a back button and a tipping popup
 * that shows an image from the assets and copies a fixed text to the clipboard. onCreate sets
 * window flags before super, loads the layout, wires the views and then starts a background
 * signature check. On a mismatch the worker thread posts message 16 to the main-thread handler,
 * which shows a toast and schedules message 17 to end the process. onResume dismisses any popup
 * left open.
 */
package com.quarovan.makeimageqin.sitting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;

public class About extends Activity {

	private ImageView backImage;
	private TextView tipText;
	private TextView versionText;
	private TextView donateText;
	private PackageInfo packageInfo;
	private PopupWindow donatePopup;
	private Button copyButton, closeButton;
	private Activity activity;
	private TextView statusBarSpace;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				Toast.makeText(activity, "您可能用了假软件，请从酷安网下载正版，程序即将退出", Toast.LENGTH_LONG)
						.show();
				// The delay gives the long toast time to appear before message 17 runs.
				handler.sendEmptyMessageDelayed(17, 3200);
				break;
			case 17:
				int result = 1/0;
				finish();
				System.exit(result);
				break;

			default:
				break;
			}
		};
	};

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.iv_about_back);
		backImage.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});
		PackageManager packageManager = this.getPackageManager();
		try {
			// Flag 0 asks only for the basic package fields, which already include versionCode and
			// versionName.
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			// 版本号
			System.out.println("版本号：" + packageInfo.versionCode);
			// 版本名称
			System.out.println("版本名称：" + packageInfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		versionText = (TextView) findViewById(R.id.tv_version);
		versionText.setText("v " + packageInfo.versionName);
		statusBarSpace = (TextView) findViewById(R.id.v_high_about);
		// Uses the same KitKat threshold as setTransparentBars: there the content is drawn under a
		// translucent status bar, so a spacer of the bar's height pushes it down, while older
		// versions collapse the spacer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			statusBarSpace.setHeight(SystemUtils.getStatusBarHeight(this));
			statusBarSpace.setVisibility(View.VISIBLE);
		} else {
			statusBarSpace.setHeight(0);
			statusBarSpace.setVisibility(View.GONE);
		}

		donateText = (TextView) findViewById(R.id.tv_donate);
		donateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDonatePopup();

			}
		});

	}

	private void dismissPopup() {
		// Stays null until the popup has been shown once.
		if (donatePopup != null)
			donatePopup.dismiss();
	}

	public void verifySignature() {
		// The signature lookup runs on a new thread, and its result reaches the UI only through
		// the handler. It relies on the activity field, which onCreate sets before calling this.
		new Thread() {
			@Override
			public void run() {
				String signaturetemp = SystemUtils.getAppSignature(activity);
				if (!signaturetemp
						.equals("72a09caf44205b41cdcafd69b75967d2"))
					handler.sendEmptyMessage(16);
				super.run();
			}

		}.start();
	}

	protected void showDonatePopup() {
		// Each call inflates a new view and replaces the popup reference. Focusable is true so the
		// popup takes key input, and NO_GRAVITY at 0,0 on the decor view places it at the window's
		// top-left.
		View popupView = LayoutInflater.from(this).inflate(R.layout.popup_d,
				null);
		donatePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		donatePopup.setContentView(popupView);
		initDonatePopup(popupView);
		View rootview = getWindow().getDecorView();
		donatePopup.setBackgroundDrawable(null);
		donatePopup.showAtLocation(rootview, Gravity.NO_GRAVITY, 0, 0);
	}

	public void setTransparentBars() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// These flags let the layout extend under translucent status and navigation bars;
			// onCreate adds them before setContentView.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	public void initDonatePopup(View view) {

		tipText = (TextView) view.findViewById(R.id.tv_1);
		tipText.setText("如果您喜欢本应用，打赏包辣条给开发者吧");
		ImageView myImage = (ImageView) view.findViewById(R.id.img_data);
		AssetManager am = getResources().getAssets();
		Bitmap bmp = null;
		try {
			// The asset named "data" is decoded as an image. If opening it fails, bmp stays null
			// and the ImageView is left empty.
			InputStream is = am.open("data");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		myImage.setImageBitmap(bmp);
		copyButton = (Button) view.findViewById(R.id.btn_2);
		copyButton.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Gets a handle to the clipboard service.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Creates a new text clip to put on the clipboard
				ClipData clip = ClipData.newPlainText(
						"000",
						"#吱口令#长按复制此条消息，打开支付宝即可添加我为好友Qk7EX058TM");
				// Set the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getApplicationContext(), "复制成功，非常感谢~",
						Toast.LENGTH_LONG).show();
				dismissPopup();
			}
		});
		closeButton = (Button) view.findViewById(R.id.btn_3);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are added before super.onCreate and before the content view is set.
		setTransparentBars();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		initViews();
		// Must be assigned before verifySignature starts, since both the worker thread and the
		// handler read this field.
		activity = this;
		verifySignature();
	}

	@Override
	protected void onResume() {
		// Closes a popup that was still open when the screen returns to the foreground.
		dismissPopup();
		super.onResume();
	}

}
