/*
 * Shows a grid of seven style thumbnails and routes taps on them to other screens or back to
 * MainActivity. initViews sizes a status-bar spacer, fills the item list through loadStyleItems,
 * binds it to the grid with a SimpleAdapter and installs the tap handler. The back button, the
 * back key and the first grid item all go through returnToMain, which starts MainActivity and
 * finishes this activity.
 */
package com.quarovan.makeimageqin.style;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hstyle extends Activity {
	private ImageView backButton;
	private TextView  highHistoryView;
	
	private GridView styleGrid;
	private List<Map<String, Object>> styleItems;
	private SimpleAdapter styleAdapter;
	/**
	 * Drawable ids in grid order: position n shows styleImages[n], e.g. position 4 shows
	 * style_5_shade_h.
	 */
	private int[] styleImages = 
		{ R.drawable.h_style_1,R.drawable.h_style_2,R.drawable.h_style_3,
		  R.drawable.h_style_4,R.drawable.style_5_shade_h,R.drawable.h_style_6,
		  R.drawable.h_style_5};
	
	
	private void initViews(){
		backButton = (ImageView)findViewById(R.id.iv_history_back);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
		
		highHistoryView = (TextView)findViewById(R.id.v_high_history);
		// Same spacer rule as the window flags: status bar height on KitKat and later, otherwise
		// height zero and hidden.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
			highHistoryView.setHeight(SystemUtils.getStatusBarHeight(this));
			highHistoryView.setVisibility(View.VISIBLE);
		}else{
			highHistoryView.setHeight(0);
			highHistoryView.setVisibility(View.GONE);
		}
		
		styleGrid = (GridView)findViewById(R.id.gv_pick_style);		
		// The list must exist before loadStyleItems appends to it; the adapter then uses this list
		// as its data.
		styleItems = new ArrayList<Map<String, Object>>();
		loadStyleItems();
		// With one target id, the adapter binds only the "image" value of each map into
		// iv_style_item_pick.
		String[] from = { "image", "text" };
		int[] to = { R.id.iv_style_item_pick };
		styleAdapter = new SimpleAdapter(this, styleItems,
				R.layout.h_style_item_pick, from, to);
		styleGrid.setAdapter(styleAdapter);
		styleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Position 0 returns to MainActivity; 1 to 5 open HstyleTwo through HstyleSix;
				// position 6, the seventh thumbnail, falls to default and does nothing. The early
				// returns keep startActivity from getting a null intent.
				switch (position) {
				case 0:
					Hstyle.this.returnToMain();
					return;		
				case 1:
					intent = new Intent(Hstyle.this, HstyleTwo.class);
				    break;		
				case 2:
					intent = new Intent(Hstyle.this, HstyleThere.class);
				    break;					
				case 3:				
					intent = new Intent(Hstyle.this, HstyleFour.class);
				    break;		
				case 4:
					intent = new Intent(Hstyle.this, HstyleFive.class);
				    break;		
				case 5:
					intent = new Intent(Hstyle.this, HstyleSix.class);
				    break;				
				default:
					return;
				}
				startActivity(intent);
			}
		});
	}
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {		
			default:
				break;
			}
		}
		};
	private void returnToMain(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Appends one map per drawable without clearing the list, so a second call would duplicate
	 * every item; initViews calls it once. Returns the same list it fills.
	 */
	public List<Map<String, Object>> loadStyleItems() {	
		for (int i = 0; i < styleImages.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", styleImages[i]);
			styleItems.add(item);
		}
		return styleItems;
	}
	public void setTranslucentWindow(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
	@Override
	public void onBackPressed() {
		// returnToMain already finishes this activity before the default back handling runs.
		returnToMain();
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Flags are added before super.onCreate and setContentView so they apply from the first
		// layout.
		setTranslucentWindow();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h_style_pic);
		initViews();
	}
}
