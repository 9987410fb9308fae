/*
 * Shows the history screen with a back button. On KitKat and later the window draws under
 * translucent system bars, and a spacer at the top is sized to the status bar height so the
 * content starts below it.
 */
package com.quarovan.makeimageqin;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovan.makeimageqin.util.SystemUtils;

public class History extends Activity {
    private ImageView backButton;
    /**
     * Top spacer view; its height and visibility are set once in onCreate, depending on the
     * platform version.
     */
    private TextView highHistoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are added before super.onCreate and setContentView, so they are in
        // place when the layout is first attached.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        backButton = (ImageView) findViewById(R.id.iv_history_back);
        backButton.setOnClickListener(new BackClickListener(this));
        highHistoryView = (TextView) findViewById(R.id.v_high_history);
        // The spacer view stands in for the status bar, which the translucent flags draw over
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            highHistoryView.setHeight(SystemUtils.getStatusBarHeight(this));
            highHistoryView.setVisibility(View.VISIBLE);
        } else {
            // Below KitKat the status bar stays opaque and the content already starts under it, so
            // the spacer gets zero height and GONE to take no layout space.
            highHistoryView.setHeight(0);
            highHistoryView.setVisibility(View.GONE);
        }
    }
}
