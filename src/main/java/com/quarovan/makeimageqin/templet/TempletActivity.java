/*
 * Shows saved templates from the "user" table, newest first, and applies one to the app. The
 * activity opens the database, binds a cursor to the list, then waits for taps. Tapping a row
 * copies its columns into fields, writes them to the "info" preferences and returns to
 * MainActivity. Long-pressing a row deletes that row after a confirm dialog, and the empty-state
 * image deletes every row the same way. Each delete re-queries through refreshHistory so the list
 * and its empty view stay current.
 */
package com.quarovan.makeimageqin.templet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.SystemUtils;

import java.lang.reflect.Method;

public class TempletActivity extends Activity {
    private ImageView backView, emptyImage;
    private TextView emptyView, highHistoryView, virtualKeysSpace;
    private LinearLayout historyLayout;
    private Button historyTitleButton;

    private int titleHeight;
    private float roundPxSize; //圆角尺寸
    private int mainImgShowWidth; //主要图片展示宽度
    private int mainImgShowHeight; //主要图片展示高度
    private float radiusSize;
    private Boolean isOnlyColor; //是否纯色背景
    private Boolean isHideMain; //主要图片是否隐藏
    private int picShadeStyle; //主要图片阴影
    private int picStatShadeStyle; //状态栏阴影

    //屏幕宽度，以及按 16:9 推算的高度
    private Boolean virEnabled;
    private int screenWidth, screenHeight;

    private Boolean isShadeStatus;

    private Boolean isShadeMain;

    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    private SimpleCursorAdapter cursorAdapter;
    private ListView historyList;
    private SQLiteDatabase readableDb, writableDb;
    private TempletDbHelper dbHelper;

    private WindowManager windowManager;

    @SuppressLint("WrongConstant")
    private void initViews() {
        preferences = getSharedPreferences("info", MODE_APPEND);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Height is derived from width at 16:9 with integer division, e.g. width 1080 gives
        // 1080*16/9 = 1920.
        screenHeight = screenWidth * 16 / 9;
        backView = (ImageView) findViewById(R.id.iv_templet_back);
        emptyImage = (ImageView) findViewById(R.id.empty);
        historyTitleButton = (Button) findViewById(R.id.history_text_title);
        historyLayout = (LinearLayout) findViewById(R.id.ll_history);
        virtualKeysSpace = (TextView) findViewById(R.id.v_h_vir_t);

        virEnabled = preferences.getBoolean("isVir", false);
        // With "isVir" set, the bottom spacer takes a thirteenth of the derived height (1920/13 =
        // 147 px); otherwise it takes the measured navigation bar height.
        if (virEnabled) {
            virtualKeysSpace.setHeight(screenHeight / 13);
        } else {
            virtualKeysSpace.setHeight(getNavigationBarHeight());
        }

        emptyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(TempletActivity.this)
                        .setTitle("\ufffd\ufffd\ufffd\ufffd")
                        .setMessage("")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null where clause deletes all rows; the re-query then leaves
                                // the list empty so the empty view shows.
                                writableDb.delete("user", null, null);
                                refreshHistory();
                            }
                        })
                        .show();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before this activity finishes, so the user lands there
                // rather than on whatever was below.
                backToMain();
                finish();
            }
        });

        historyList = (ListView) findViewById(R.id.lv_history);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        historyList.setEmptyView(emptyView);
        // The adapter starts with no cursor; refreshHistory supplies it. Only "title" and "time"
        // are shown per row.
        cursorAdapter = new SimpleCursorAdapter(this, R.layout.templet_list_item, null, new String[]
                {"title", "time"}, new int[]{R.id.tv_title, R.id.tv_time});
        historyList.setAdapter(cursorAdapter);
        refreshHistory();
        historyList.setOnItemLongClickListener(itemLongClickListener);
        historyList.setOnItemClickListener(itemClickListener);

        preferences = getSharedPreferences("info", MODE_APPEND);

        //对于4.4以下的手机，隐藏掉高度
        highHistoryView = (TextView) findViewById(R.id.v_high_history);
        // From API 19 the window has a translucent status bar (see setTransparentWindow), so this
        // spacer reserves the status bar height; below 19 it collapses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            highHistoryView.setHeight(SystemUtils.getStatusBarHeight(this));
            highHistoryView.setVisibility(View.VISIBLE);
        } else {
            highHistoryView.setHeight(0);
            highHistoryView.setVisibility(View.GONE);
        }
    }

    private void initOptional() {

    }

    private void initDatabase() {
        dbHelper = new TempletDbHelper(this);
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
    }

    private void refreshHistory() {
        // All columns are fetched, ordered by descending autoincrement _id so the latest saved row
        // is first. changeCursor closes the previous cursor.
        Cursor cursor = readableDb.query("user", null, null, null, null, null, "_id desc");
        cursorAdapter.changeCursor(cursor);
    }

    private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = cursorAdapter.getCursor();
            // The click position indexes the adapter's cursor, so moving to it selects the tapped
            // row's data.
            cursor.moveToPosition(position);
            // Columns are declared TEXT, but getInt and getFloat let SQLite convert the stored
            // text to numbers.
            titleHeight = cursor.getInt(cursor.getColumnIndex("titleHight"));
            roundPxSize = cursor.getFloat(cursor.getColumnIndex("roundPxSize"));
            mainImgShowWidth = cursor.getInt(cursor.getColumnIndex("mainImgShowWidth"));
            mainImgShowHeight = cursor.getInt(cursor.getColumnIndex("mainImgShowHight"));
            radiusSize = cursor.getFloat(cursor.getColumnIndex("radiusSize"));
            int onlyColorValue = cursor.getInt(cursor.getColumnIndex("oc"));
            int hideMainValue = cursor.getInt(cursor.getColumnIndex("hm"));
            int shadeStatusValue = cursor.getInt(cursor.getColumnIndex("ss"));
            int shadeMainValue = cursor.getInt(cursor.getColumnIndex("sm"));
            // Flags are stored as 1 for true; any other value reads as false.
            isOnlyColor = onlyColorValue == 1 ? true : false;
            isHideMain = hideMainValue == 1 ? true : false;
            isShadeStatus = shadeStatusValue == 1 ? true : false;
            isShadeMain = shadeMainValue == 1 ? true : false;
            picShadeStyle = cursor.getInt(cursor.getColumnIndex("picShadeStyle"));
            picStatShadeStyle = cursor.getInt(cursor.getColumnIndex("picStatShadeStyle"));
            // Settings are written before returning, so MainActivity is started only after the
            // preferences commit.
            saveSettings();
            backToMain();
            finish();
        }
    };

    private ListView.OnItemLongClickListener itemLongClickListener = new ListView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long
                id) {
            new AlertDialog.Builder(TempletActivity.this)
                    .setTitle("\ufffd\ufffd\ufffd\ufffd")
                    .setMessage("")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Cursor cursor = cursorAdapter.getCursor();
                            cursor.moveToPosition(position);
                            // The row id is read when the dialog is confirmed, using the position
                            // captured at long-press time, and is passed as a bound argument.
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            writableDb.delete("user", "_id=?", new String[]{"" + id});
                            refreshHistory();
                        }
                    }).show();
            // Returning true consumes the long press so the short-click handler does not also
            // apply the row.
            return true;
        }
    };

    /**
     * 设置透明状态栏/导航栏
     */
    public void setTransparentWindow() {
        // The flags exist only from API 19, so older devices keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // 19
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * 获取底部操控虚拟键高度
     */
    public int getNavigationBarHeight() {
        // Calls Display.getRealMetrics via reflection and subtracts the usable display height from
        // the full physical height, e.g. 1920 real minus 1794 usable gives 126 px. Any exception
        // leaves the result at 0.
        WindowManager wm = (WindowManager) this.getSystemService(Context
                .WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        int navBarHeight = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, realDisplayMetrics);

            navBarHeight = realDisplayMetrics.heightPixels
                    - wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navBarHeight;
    }

    public void saveSettings() {
        // Preferences are written only while external storage reports mounted; otherwise a toast
        // is shown and nothing is saved.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            editor = preferences.edit();
            editor.putInt("titleHight", titleHeight);
            editor.putFloat("roundPxSize", roundPxSize);
            editor.putInt("mainImgShowWidth", mainImgShowWidth);
            editor.putInt("mainImgShowHight", mainImgShowHeight);
            editor.putFloat("radiusSize", radiusSize);
            editor.putBoolean("isOnlyColor", isOnlyColor);
            editor.putBoolean("isHideMain", isHideMain);
            editor.putInt("picShadeStyle", picShadeStyle);
            editor.putInt("picStatShadeStyle", picStatShadeStyle);
            // commit writes synchronously, so the values are stored before this method returns.
            editor.commit();
        } else {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 返回主页面
     */
    public void backToMain() {
        Intent intent = new Intent(TempletActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started explicitly; finish and the superclass call then close this
        // activity.
        backToMain();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before the content view is set so the layout is drawn under the
        // translucent bars.
        setTransparentWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templet);
        // The database must open before initViews, because initViews calls refreshHistory, which
        // queries readableDb.
        initDatabase();
        initViews();
        initOptional();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter closes its cursor before the helper closes the database.
        cursorAdapter.changeCursor(null);
        dbHelper.close();
        super.onDestroy();
    }
}
