/*
 * Lets the user pick one of twelve image choices (indices 0 to 11), highlights the pick, and
 * stores it in the "info" preferences under "picStatShadeStyle". initViews reads the stored index,
 * wires every choice to one shared listener and highlights the matching view. The listener moves
 * the highlight and updates styleIndex in memory only. saveStyle writes styleIndex back and is
 * called from the back button, onBackPressed and onDestroy, so the pick is kept however the screen
 * is left.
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

public class StatShadeStyle extends Activity{
	private ImageView backButton,choose00;
	private ImageView choose01,choose02,choose03,choose04,choose05,choose06,choose07,choose08,choose09,choose10,choose11; 
	private TextView  highStyleView;
	
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	/**
	 * Current selection, 0 to 11; only saveStyle writes it to preferences, so taps alone do not
	 * persist it.
	 */
	private int styleIndex;
	@SuppressLint("WrongConstant")
	private void initViews(){
		// Preferences must be loaded before the switch below reads styleIndex; with no stored
		// value the index defaults to 1, so choose01 starts highlighted.
		prefs = getSharedPreferences("info", android.content.Context.MODE_APPEND);
		styleIndex = prefs.getInt("picStatShadeStyle", 1);
		
		backButton = (ImageView)findViewById(R.id.iv_style_back);
		
		choose01 = (ImageView)findViewById(R.id.iv_choose_01);
		choose02 = (ImageView)findViewById(R.id.iv_choose_02);
		choose03 = (ImageView)findViewById(R.id.iv_choose_03);
		choose04 = (ImageView)findViewById(R.id.iv_choose_04);
		choose05 = (ImageView)findViewById(R.id.iv_choose_05);
		choose06 = (ImageView)findViewById(R.id.iv_choose_06);
		choose07 = (ImageView)findViewById(R.id.iv_choose_07);
		choose08 = (ImageView)findViewById(R.id.iv_choose_08);
		choose09 = (ImageView)findViewById(R.id.iv_choose_09);
		choose10 = (ImageView)findViewById(R.id.iv_choose_10);
		choose11 = (ImageView)findViewById(R.id.iv_choose_11);
		choose00 = (ImageView)findViewById(R.id.iv_choose_00);
		
		// All twelve views share choiceListener, which tells them apart by view id.
		choose01.setOnClickListener(choiceListener);
		choose02.setOnClickListener(choiceListener);
		choose03.setOnClickListener(choiceListener);
		choose04.setOnClickListener(choiceListener);
		choose05.setOnClickListener(choiceListener);
		choose06.setOnClickListener(choiceListener);
		choose07.setOnClickListener(choiceListener);
		choose08.setOnClickListener(choiceListener);
		choose09.setOnClickListener(choiceListener);
		choose10.setOnClickListener(choiceListener);
		choose11.setOnClickListener(choiceListener);
		choose00.setOnClickListener(choiceListener);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves first, then opens MainActivity and finishes this screen.
				saveStyle();
				Intent intent = new Intent(StatShadeStyle.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		// Highlights the stored choice; a value outside 0 to 11, such as 12, matches no case and
		// leaves every view unhighlighted.
		switch(styleIndex){
			case 0 :	choose00.setBackgroundResource(R.drawable.choose_done);
						break;
			case 1 :	choose01.setBackgroundResource(R.drawable.choose_done);
						break;
			case 2 :	choose02.setBackgroundResource(R.drawable.choose_done);
						break;
			case 3 :	choose03.setBackgroundResource(R.drawable.choose_done);
						break;
			case 4 :	choose04.setBackgroundResource(R.drawable.choose_done);
						break;
			case 5 :	choose05.setBackgroundResource(R.drawable.choose_done);
						break;
			case 6 :	choose06.setBackgroundResource(R.drawable.choose_done);
						break;
			case 7 :	choose07.setBackgroundResource(R.drawable.choose_done);
						break;
			case 8 :	choose08.setBackgroundResource(R.drawable.choose_done);
						break;
			case 9 :	choose09.setBackgroundResource(R.drawable.choose_done);
						break;
			case 10 :	choose10.setBackgroundResource(R.drawable.choose_done);
						break;
			case 11 :	choose11.setBackgroundResource(R.drawable.choose_done);
						break;				
		}
		
		highStyleView = (TextView)findViewById(R.id.v_high_style);
		// On KitKat and later the status bar is translucent (see setTranslucentWindow), so this
		// spacer takes the status bar's height to push content below it; earlier versions get
		// height zero and the view is hidden.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			highStyleView.setHeight(SystemUtils.getStatusBarHeight(this));
			highStyleView.setVisibility(View.VISIBLE);
		}else{
			highStyleView.setHeight(0);
			highStyleView.setVisibility(View.GONE);
		}
	}
	/**
	 * Each case clears all highlights first so only the tapped view shows choose_done; for example
	 * tapping iv_choose_05 while 1 is selected leaves only choose05 marked and styleIndex at 5.
	 * Any other id falls to default and changes nothing.
	 */
	private View.OnClickListener choiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_choose_00:
				clearSelection();
				choose00.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 0;
				break;
			case R.id.iv_choose_01:
				clearSelection();
				choose01.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 1;
				break;
			case R.id.iv_choose_02:
				clearSelection();
				choose02.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 2;
				break;
			case R.id.iv_choose_03:
				clearSelection();
				choose03.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 3;
				break;
			case R.id.iv_choose_04:
				clearSelection();
				choose04.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 4;
				break;
			case R.id.iv_choose_05:
				clearSelection();
				choose05.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 5;
				break;
			case R.id.iv_choose_06:
				clearSelection();
				choose06.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 6;
				break;
			case R.id.iv_choose_07:
				clearSelection();
				choose07.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 7;
				break;
			case R.id.iv_choose_08:
				clearSelection();
				choose08.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 8;
				break;
			case R.id.iv_choose_09:
				clearSelection();
				choose09.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 9;
				break;
			case R.id.iv_choose_10:
				clearSelection();
				choose10.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 10;
				break;
			case R.id.iv_choose_11:
				clearSelection();
				choose11.setBackgroundResource(R.drawable.choose_done);
				styleIndex = 11;
				break;		
			default:
				break;
			}
		}
	};
	/**
	 * Writes styleIndex only when external storage reports mounted; otherwise it shows a long
	 * toast and returns, leaving the stored value unchanged.
	 */
	public void saveStyle() {
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\u0279\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdSD\ufffd\ufffd", Toast.LENGTH_LONG).show();
			return;
		} else {
			// 保存用户选择的样式
			editor = prefs.edit();
			editor.putInt("picStatShadeStyle", styleIndex);
			editor.commit();
		}
	}
	@SuppressWarnings("deprecation")
	protected void clearSelection() {
		choose00.setBackgroundDrawable(null);
		choose01.setBackgroundDrawable(null);
		choose02.setBackgroundDrawable(null);
		choose03.setBackgroundDrawable(null);
		choose04.setBackgroundDrawable(null);
		choose05.setBackgroundDrawable(null);
		choose06.setBackgroundDrawable(null);
		choose07.setBackgroundDrawable(null);
		choose08.setBackgroundDrawable(null);
		choose09.setBackgroundDrawable(null);
		choose10.setBackgroundDrawable(null);
		choose11.setBackgroundDrawable(null);
	}
	public void setTranslucentWindow(){
		// These flags let the window draw under translucent status and navigation bars; they are
		// added only on KitKat and later.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	@Override
	public void onBackPressed() {
		// Saves, then opens MainActivity and finishes this screen before the default back handling
		// runs.
		saveStyle();
		
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so the flags are in place when the window
		// is first laid out.
		setTranslucentWindow();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_shade_style);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		// Saving on destroy also covers exits that skip the back button and back key; on those
		// paths saveStyle runs twice and writes the same value.
		saveStyle();
		super.onDestroy();
	}
}
