/*
 * Checks the screen that shows a picked picture in a band with a tinted shade, on a 720 × 1280
 * screen. The crop's colours fill the first swatches and the shade takes the first swatch colour.
 * Swatch, colour wheel and hex entry retint it, and save, share and wallpaper write a 720 × 1280
 * result. Each test opens the screen from grid position 1 on a prepared device.
 */
package com.quarovan.makeimageqin.style;

import static com.quarovan.makeimageqin.style.HstyleTest.assertNear;
import static com.quarovan.makeimageqin.style.HstyleTest.await;
import static com.quarovan.makeimageqin.style.HstyleTest.click;
import static com.quarovan.makeimageqin.style.HstyleTest.popup;
import static com.quarovan.makeimageqin.style.HstyleTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.quarovan.makeimageqin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HstyleTwoTest {
    // 720 x 1280 screen: the band is 1280 / 3 = 426 high, its shade 142, the output 720 x 1280.
    static final int A = 0xFF2196F3, B = 0xFF4CAF50, C = 0xFFFF9800;
    private HstyleTwo screen;

    @Before
    public void setUp() {
        HstyleTest.device();
        screen = HstyleTest.open(HstyleTwo.class, 1);
    }

    /** The crop: thirds in A, B and C, so the first three swatches take A, B and C. */
    private void pick() {
        // The crop is 720 × 426, the band's size. Thirds of 142 rows fill it exactly: A at rows
        // 0–141, B at 142–283 and C at 284–425.
        Bitmap crop = Bitmap.createBitmap(720, 426, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(crop);
        Paint paint = new Paint();
        int[] colors = {A, B, C};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(0, 142 * i, 720, 142 * (i + 1), paint);
        }
        // 670900 is the crop request code this screen must use.
        HstyleTest.pick(screen, 670900, crop);
    }

    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_h_mained)).getDrawable()).getBitmap();
    }

    @Test
    public void pickedPictureShowsInTheBandWithShadeInFirstSwatchColour() {
        pick();
        assertEquals(426, preview().getHeight());
        assertNear(A, preview().getPixel(360, 10));
        assertNear(B, preview().getPixel(360, 200));
        // Row 425 reads A, not the crop's C, where the shade shows; the shade view's background is
        // exactly A.
        assertNear(A, preview().getPixel(360, 425));
        assertEquals(A, ((ColorDrawable) screen.findViewById(R.id.iv_h_colord).getBackground()).getColor());
    }

    @Test
    public void swatchPaletteAndHexRetintTheShade() {
        pick();
        click(screen, R.id.iv_h_choose_color);
        click(screen, R.id.iv_m_color2);
        assertNear(B, preview().getPixel(360, 425));
        click(screen, R.id.iv_colors);
        ((ColorPicker) popup().findViewById(R.id.picker)).setColor(0xFFFF0000);
        assertNear(0xFFFF0000, preview().getPixel(360, 425));
        click(popup().findViewById(R.id.btn_color_cancel));
        assertNear(B, preview().getPixel(360, 425));
        click(screen, R.id.iv_colors);
        click(popup().findViewById(R.id.btn_color_pik));
        ((EditText) popup().findViewById(R.id.et_color)).setText("3f51b5");
        click(popup().findViewById(R.id.btn_color_sure_pik));
        assertNear(0xFF3F51B5, preview().getPixel(360, 425));
    }

    @Test
    public void badHexToasts() {
        click(screen, R.id.iv_colors);
        click(popup().findViewById(R.id.btn_color_pik));
        ((EditText) popup().findViewById(R.id.et_color)).setText("3f51bz");
        click(popup().findViewById(R.id.btn_color_sure_pik));
        assertEquals("字符格式错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandAndShadeHeightsChangeThePreview() {
        pick();
        click(screen, R.id.tv_param);
        click(screen, R.id.tp3);
        click(screen, R.id.tv_main_hight_plus);
        // One band step gives 427 rows, and one shade less step shows 141.
        assertEquals(427, preview().getHeight());
        click(screen, R.id.tp4);
        click(screen, R.id.tv_shade_hight_less);
        assertEquals("141", ((TextView) screen.findViewById(R.id.tv_shade_hight_show)).getText().toString());
    }

    @Test
    public void saveWritesThePictureWithItsTintAtOutputSize() {
        pick();
        click(screen, R.id.btn_h_save);
        await(() -> "已保存到/Pictures/Hydrogen目录下".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap out = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(720, out.getWidth());
        assertEquals(1280, out.getHeight());
        assertNear(A, out.getPixel(360, 10));
        assertNear(B, out.getPixel(360, 200));
        assertNear(A, out.getPixel(360, 425));
        // Row 1000 lies below the 426-row band yet reads A, so the output past the band is filled
        // with the first swatch colour.
        assertNear(A, out.getPixel(360, 1000));
    }

    @Test
    public void shareOpensTheChooser() {
        pick();
        // The chooser's EXTRA_INTENT is the send intent, and its stream URI must point at a
        // non-empty file.
        Intent send = HstyleTest.share(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void wallpaperIsSet() {
        pick();
        click(screen, R.id.btn_h_wallpaper);
        await(() -> "已设置为壁纸".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wall = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(720, wall.getWidth());
        assertEquals(1280, wall.getHeight());
    }

    @Test
    public void backWithUnsavedWorkAsksFirst() {
        // With nothing picked, back finishes at once. After a pick it asks first, on a newly
        // opened screen because the first one is finishing.
        click(screen, R.id.btn_left);
        assertTrue(screen.isFinishing());
        screen = HstyleTest.open(HstyleTwo.class, 1);
        pick();
        click(screen, R.id.btn_left);
        assertFalse(screen.isFinishing());
        click(popup().findViewById(R.id.btn_back_sure));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveShareAndWallpaperWithNothingPickedToast() {
        for (int id : new int[]{R.id.btn_h_save, R.id.btn_h_share, R.id.btn_h_wallpaper}) {
            // The toast is reset before each button so a toast from the previous button cannot
            // pass the check.
            ShadowToast.reset();
            click(screen, id);
            assertEquals("先选择图片噢", ShadowToast.getTextOfLatestToast());
        }
        // None of the three buttons may start an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
