/*
 * Runs the HstyleFive screen through one full session. A picture is picked and cropped, and the
 * shade over it is tinted first from a swatch, then from the palette's wheel and a hex entry. The
 * result is saved and checked pixel by pixel, and back with unsaved changes asks for confirmation.
 * The shared steps (gated clicks, the picker and crop exchange, polling, popups, colour tolerance)
 * are the static helpers of HstyleFourTest, so changing those helpers affects both tests.
 */
package com.quarovan.makeimageqin.style;

import static com.quarovan.makeimageqin.style.HstyleFourTest.BLUE;
import static com.quarovan.makeimageqin.style.HstyleFourTest.RED;
import static com.quarovan.makeimageqin.style.HstyleFourTest.click;
import static com.quarovan.makeimageqin.style.HstyleFourTest.dragWheel;
import static com.quarovan.makeimageqin.style.HstyleFourTest.near;
import static com.quarovan.makeimageqin.style.HstyleFourTest.pick;
import static com.quarovan.makeimageqin.style.HstyleFourTest.popup;
import static com.quarovan.makeimageqin.style.HstyleFourTest.redBlue;
import static com.quarovan.makeimageqin.style.HstyleFourTest.saved;
import static com.quarovan.makeimageqin.style.HstyleFourTest.shown;
import static com.quarovan.makeimageqin.style.HstyleFourTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.quarovan.makeimageqin.R;
import com.quarovan.makeimageqin.util.StoragePaths;
import com.quarovan.makeimageqin.util.SystemUtils;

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
public class HstyleFiveTest {

    // the shade's colour at its nearly opaque bottom
    static int shade(HstyleFive a) {
        // Reads the bottom-centre pixel of the bitmap in the shade view; that view's drawable must
        // be a BitmapDrawable.
        Bitmap b = shown(a, R.id.iv_five_shade);
        return b.getPixel(b.getWidth() / 2, b.getHeight() - 1);
    }

    @Test
    public void pictureUnderTintedShadeIsPickedColouredAndSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // There is no @Before here, so storage, permissions and app folders are set up inline, in
        // the same order as HstyleFourTest's setUp.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemUtils.createAppDirs();
        HstyleFive a = Robolectric.buildActivity(HstyleFive.class, new Intent(RuntimeEnvironment.getApplication(), HstyleFive.class)).setup().get();
        // Before any tint the shade is grey, within the per-channel tolerance of near.
        assertTrue(near(shade(a), 0xff343434));
        click(a, R.id.iv_h_choose_main);
        // 670900 is the request code this screen must start the crop with; pick fails on any
        // other.
        pick(a, redBlue(320, 470), StoragePaths.getHandleBackHPath(), 670900);
        assertTrue(near(shown(a, R.id.iv_five_main).getPixel(10, 10), RED));

        // a swatch tints the shade with a colour of the picture
        click(a, R.id.iv_h_choose_color);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hsh_m_color).getVisibility());
        click(a, R.id.iv_m_color10);
        assertTrue(near(shade(a), BLUE));

        // the palette: a drag on the wheel tints live, then a hex colour, then sure
        click(a, R.id.iv_colors);
        assertEquals(View.GONE, a.findViewById(R.id.ll_h_control).getVisibility());
        // Captured before the hex popup opens: popup() returns only the latest window, so after
        // btn_color_pik it yields the hex popup, and the palette is reached through this
        // reference.
        View palette = popup().getContentView();
        dragWheel(palette);
        assertFalse(near(shade(a), BLUE));
        click(palette.findViewById(R.id.btn_color_pik));
        View hex = popup().getContentView();
        ((EditText) hex.findViewById(R.id.et_color)).setText("12ab34");
        click(hex.findViewById(R.id.btn_color_sure_pik));
        assertTrue(near(shade(a), 0xff12ab34));
        click(palette.findViewById(R.id.btn_color_sure));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_h_control).getVisibility());

        // save: the picture scaled to the output size, the shade clear at the top, coloured below
        click(a, R.id.btn_h_save);
        waitFor(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = saved();
        assertEquals(720, saved.getWidth());
        // 470 * 720 / 320 is 1057 in integer division, the 320 by 470 picture scaled to width 720.
        assertEquals(470 * 720 / 320, saved.getHeight());
        assertTrue(near(saved.getPixel(20, 5), RED));
        assertTrue(near(saved.getPixel(700, 5), BLUE));
        assertTrue(near(saved.getPixel(360, saved.getHeight() - 1), 0xff12ab34));

        // back with unsaved work asks first
        click(a, R.id.iv_m_color1);
        click(a, R.id.btn_left);
        assertFalse(a.isFinishing());
        click(popup().getContentView().findViewById(R.id.btn_back_sure));
        assertTrue(a.isFinishing());
    }
}
