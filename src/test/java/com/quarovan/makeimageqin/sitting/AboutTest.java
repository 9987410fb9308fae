/*
 * Checks the About screen: its version label, the donate popup and its picture, a copy button that
 * fills the clipboard, shows a toast and closes the popup, a second button that only closes it,
 * the back icon, and a warning toast that appears some time after launch. Popups are looked up
 * through the application shadow's latest popup window, so each lookup sees the most recently
 * shown one.
 */
package com.quarovan.makeimageqin.sitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovan.makeimageqin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {

    /**
     * Returns the content of the popup opened by the donate tap; if the tap shows no popup,
     * getLatestPopupWindow returns null and this throws.
     */
    private static View openDonate(About a) {
        a.findViewById(R.id.tv_donate).performClick();
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void showsVersionCopiesDonateTextAndGoesBack() {
        About a = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("v 1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        View popup = openDonate(a);
        ImageView picture = popup.findViewById(R.id.img_data);
        assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        PopupWindow window = shadowOf(a.getApplication()).getLatestPopupWindow();
        popup.findViewById(R.id.btn_2).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#吱口令#长按复制此条消息，打开支付宝即可添加我为好友Qk7EX058TM",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("复制成功，非常感谢~"));
        assertFalse(window.isShowing());

        // A fresh tap opens a new popup, so this lookup sees it rather than the one dismissed
        // above.
        openDonate(a).findViewById(R.id.btn_3).performClick();
        assertFalse(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());
        a.findViewById(R.id.iv_about_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unsignedBuildIsWarned() throws InterruptedException {
        Robolectric.buildActivity(About.class).setup();
        String warning = "您可能用了假软件，请从酷安网下载正版，程序即将退出";
        // The toast is awaited for at most 200 passes of 10 ms of real time, about 2 seconds,
        // idling the main looper each pass so posted work runs; the loop stops as soon as the
        // toast has been shown.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(warning); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast(warning));
    }
}
