/*
 * Checks the Sitting settings screen. Taps on resolution and quality images and touches on switch
 * rows change the shown marks. Back writes the choices to the info preferences and starts
 * MainActivity with the resolution held before. A reset popup restores the defaults, and with
 * storage removed back only shows a failure toast. Marks are compared by the drawable resource
 * each ImageView was built from.
 */
package com.quarovan.makeimageqin.sitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SittingTest {
    /**
     * ROWS, MARKS and KEYS are parallel: entry i is a switch row, the image showing its state and
     * the preference key it stores, so the three orders must stay in step.
     */
    private static final int[] ROWS = {R.id.btn_vir, R.id.btn_main_aspect, R.id.btn_main_to_blur, R.id.btn_hide_main,
            R.id.btn_double_wall, R.id.btn_wipe_cache, R.id.btn_mosaic, R.id.btn_4K};
    private static final int[] MARKS = {R.id.iv_vir, R.id.iv_main_aspect, R.id.iv_main_to_blur, R.id.iv_hide_main,
            R.id.iv_double_wall, R.id.iv_wipe_cache, R.id.iv_mosaic, R.id.iv_4K};
    private static final String[] KEYS = {"isVir", "isMainAspect", "isMainToBlur", "isHideMain",
            "isDoubleWall", "isFinishWipeCache", "isMosaic", "is4K"};
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    }

    /**
     * Sends a raw down then up at (0, 0) with time 0, which reaches an OnTouchListener on the row;
     * performClick alone would skip such a listener.
     */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static int mark(Activity a, int id) {
        // Returns the resource id the current drawable was inflated from, read through the
        // Robolectric shadow; the view must be an ImageView with a drawable.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapsChangeMarksAndBackStoresThemAndOpensMain() {
        Sitting a = Robolectric.buildActivity(Sitting.class).setup().get();
        a.findViewById(R.id.iv_1080).performClick();
        a.findViewById(R.id.iv_low_qualityed).performClick();
        // Each row is touched once, flipping every switch.
        for (int id : ROWS) touch(a.findViewById(id));
        assertEquals(R.drawable.m720, mark(a, R.id.iv_720));
        assertEquals(R.drawable.m1080_down, mark(a, R.id.iv_1080));
        assertEquals(R.drawable.high_quality, mark(a, R.id.iv_high_quality));
        assertEquals(R.drawable.low_quality_down, mark(a, R.id.iv_low_qualityed));
        for (int i = 0; i < MARKS.length; i++) // main aspect starts on, the others off
            assertEquals(i == 1 ? R.drawable.ss_false : R.drawable.ss_true, mark(a, MARKS[i]));

        a.findViewById(R.id.iv_sitting_back).performClick();
        // 1080 is stored as 2, while the reset test below shows 720 stored as 1.
        assertEquals(2, prefs.getInt("picHD", 0));
        assertFalse(prefs.getBoolean("isHighQuality", true));
        // The default passed is the opposite of the expected value, so a key that was never
        // written fails the check.
        for (int i = 0; i < KEYS.length; i++) assertEquals(KEYS[i], i != 1, prefs.getBoolean(KEYS[i], i == 1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // oldPicHD carries the value from when the screen opened; with nothing stored that is 1.
        assertEquals(1, next.getIntExtra("oldPicHD", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resetPopupPutsDefaultsBack() {
        // commit writes synchronously, so the values are in place before the screen is built.
        prefs.edit().putInt("picHD", 3).putBoolean("isMosaic", true).putBoolean("isHighQuality", false)
                .putInt("picShadeStyle", 5).putString("my_song", "x").commit();
        Sitting a = Robolectric.buildActivity(Sitting.class).setup().get();
        touch(a.findViewById(R.id.btn_clean));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_clean_sure).performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.m720_down, mark(a, R.id.iv_720));
        assertEquals(R.drawable.m1440, mark(a, R.id.iv_1440));
        assertEquals(R.drawable.ss_false, mark(a, R.id.iv_mosaic));
        // picShadeStyle and my_song are already stored by the reset itself, before back is
        // pressed, while the three values checked below are read only after back.
        assertEquals(1, prefs.getInt("picShadeStyle", 0));
        assertEquals("一味相思，准拟相看似旧时。", prefs.getString("my_song", null));

        a.onBackPressed();
        assertEquals(1, prefs.getInt("picHD", 0));
        assertFalse(prefs.getBoolean("isMosaic", true));
        assertTrue(prefs.getBoolean("isHighQuality", false));
        // oldPicHD is 3, the value at opening, not the 1 set by the reset.
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("oldPicHD", 0));
    }

    @Test
    public void withoutCardBackToastsAndStoresNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Sitting a = Robolectric.buildActivity(Sitting.class).setup().get();
        a.findViewById(R.id.iv_1440).performClick();
        a.findViewById(R.id.iv_sitting_back).performClick();
        assertEquals("保存设置不成功，请检查SD卡", ShadowToast.getTextOfLatestToast());
        // contains is used because any default passed to getInt could match a stored value.
        assertFalse(prefs.contains("picHD"));
    }
}
