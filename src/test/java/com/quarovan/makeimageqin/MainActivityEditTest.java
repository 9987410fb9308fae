/*
 * Robolectric tests that drive MainActivity by clicking its controls and popups, then check the
 * resulting views, preferences and files. start, pickMain, tap, latestPopup, prefs, screen and
 * MAIN come from MainActivityTest through the static import. latestPopup is read again after each
 * click that opens a nested popup, while an earlier reference is kept to reach the outer one. The
 * mdpi qualifier makes dp equal pixels, so the sizes asserted are exact.
 */
package com.quarovan.makeimageqin;

import static com.quarovan.makeimageqin.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.quarovan.makeimageqin.sitting.ShadeStyle;
import com.quarovan.makeimageqin.sitting.StatShadeStyle;
import com.quarovan.makeimageqin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 主界面的调整：纯色背景、参数、状态栏、我的诗句 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityEditTest {

    /**
     * Valid only for views whose background is a ColorDrawable; any other background throws
     * ClassCastException.
     */
    static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void swatchPaletteAndHexSetThePlainBackground() {
        MainActivity a = start();
        pickMain(a);
        View back = a.findViewById(R.id.blur_image);
        tap(a, R.id.iv_choose_blur);
        a.findViewById(R.id.iv_colors).performClick();
        // The control bar hides while the palette is open and comes back after its confirm button.
        assertEquals(View.GONE, a.findViewById(R.id.ll_control).getVisibility());
        View palette = latestPopup();
        palette.findViewById(R.id.btn_color_pik).performClick();
        ((EditText) latestPopup().findViewById(R.id.et_color)).setText("1E88E5");
        latestPopup().findViewById(R.id.btn_color_sure_pik).performClick();
        assertEquals(0xFF1E88E5, color(back));
        palette.findViewById(R.id.btn_color_sure).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_control).getVisibility());
        a.findViewById(R.id.iv_m_color1).performClick();
        // A swatch then overrides the picked colour.
        assertEquals(MAIN, color(back));
    }

    @Test
    public void paletteCancelRestoresTheColour() {
        MainActivity a = start();
        a.findViewById(R.id.iv_colors).performClick();
        View palette = latestPopup();
        ((ColorPicker) palette.findViewById(R.id.picker)).setColor(0xFF00FF00);
        // The picker previews on the background before any confirm, so cancel must restore the
        // starting colour.
        assertNotEquals(0xFFEDEDED, color(a.findViewById(R.id.blur_image)));
        palette.findViewById(R.id.btn_color_cancel).performClick();
        assertEquals(0xFFEDEDED, color(a.findViewById(R.id.blur_image)));
    }

    @Test
    public void badHexToastsAndKeepsThePopup() {
        MainActivity a = start();
        a.findViewById(R.id.iv_colors).performClick();
        latestPopup().findViewById(R.id.btn_color_pik).performClick();
        View hex = latestPopup();
        ((EditText) hex.findViewById(R.id.et_color)).setText("1E88E");
        hex.findViewById(R.id.btn_color_sure_pik).performClick();
        assertTrue(ShadowToast.showedToast("字符格式错误"));
        // assertSame compares references, so the check fails if the hex popup was closed or
        // replaced.
        assertSame(hex, latestPopup());
    }

    @Test
    public void parametersFollowTheirButtons() {
        MainActivity a = start();
        pickMain(a);
        a.findViewById(R.id.tv_param).performClick();
        a.findViewById(R.id.iv_blur).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_blur).getVisibility());
        a.findViewById(R.id.tv_blur_plus).performClick();
        assertEquals("23", text(a, R.id.tv_blur_show));
        a.findViewById(R.id.tp2).performClick();
        a.findViewById(R.id.tv_round_plus).performClick();
        assertEquals("43", text(a, R.id.tv_round_show));
        a.findViewById(R.id.tp1).performClick();
        a.findViewById(R.id.tv_title_hight_plus).performClick();
        // Sizes are read from layout params in pixels, which equal dp at mdpi.
        assertEquals(27, a.findViewById(R.id.v_title_hight).getLayoutParams().height);
        a.findViewById(R.id.tp3).performClick();
        a.findViewById(R.id.tv_main_width_less).performClick();
        assertEquals(334, a.findViewById(R.id.iv_main).getLayoutParams().width);
        assertEquals(13, a.findViewById(R.id.v_left).getLayoutParams().width);
        // 尺寸变了，缓存的主图作废
        assertFalse(new File(StoragePaths.getHandleBackPath()).exists());
        a.findViewById(R.id.tp4).performClick();
        a.findViewById(R.id.tv_main_hight_less).performClick();
        assertEquals("199", text(a, R.id.tv_main_hight_show));
    }

    @Test
    public void statusBarColourAndShadeStyles() {
        MainActivity a = start();
        View bar = a.findViewById(R.id.v_high_about);
        a.findViewById(R.id.tv_shade_menu).performClick();
        a.findViewById(R.id.iv_stat_color).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hs_stat_color).getVisibility());
        a.findViewById(R.id.iv_stat_colors).performClick();
        View palette = latestPopup();
        palette.findViewById(R.id.btn_stat_color_pik).performClick();
        ((EditText) latestPopup().findViewById(R.id.et_stat_color)).setText("00FF00");
        latestPopup().findViewById(R.id.btn_stat_color_sure_pik).performClick();
        palette.findViewById(R.id.btn_stat_color_sure).performClick();
        assertEquals(0xFF00FF00, color(bar));
        a.findViewById(R.id.iv_no_stat_color).performClick();
        // Choosing no colour leaves a ColorDrawable of 0 on the bar.
        assertEquals(0, color(bar));
        a.findViewById(R.id.iv_shade_stat_style).performClick();
        // Opening the status bar style screen finishes MainActivity and stores isStatColor as
        // false.
        assertEquals(StatShadeStyle.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("isStatColor", true));
        a.findViewById(R.id.iv_shade_main_style).performClick();
        assertEquals(ShadeStyle.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myLineOfVerseIsShownAndKept() {
        MainActivity a = start();
        a.findViewById(R.id.tv_my_song).performClick();
        ((EditText) latestPopup().findViewById(R.id.et_song)).setText("春风十里");
        latestPopup().findViewById(R.id.btn_song_sure_pik).performClick();
        assertEquals("春风十里", text(a, R.id.tv_my_song));
        // After pausing, the verse must be in preferences under my_song.
        screen.pause();
        assertEquals("春风十里", prefs().getString("my_song", null));
    }

    /**
     * Reads a TextView's text as a plain String for equality checks.
     */
    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
