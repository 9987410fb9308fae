/*
 * Drives the main screen through its side drawer, its control-bar toggle and its exit paths under
 * Robolectric, reusing the shared helpers from MainActivityTest (start, tap, prefs, png). Every
 * screen the drawer or a button opens is read back with next, which checks the class of the
 * started activity. Exits are caught by exits, which blocks System.exit with a SecurityManager and
 * reports whether it was reached, so a test can run both the path that exits and the path that
 * does not.
 */
package com.quarovan.makeimageqin;

import static android.os.Looper.getMainLooper;
import static com.quarovan.makeimageqin.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.quarovan.makeimageqin.sitting.About;
import com.quarovan.makeimageqin.sitting.Sitting;
import com.quarovan.makeimageqin.style.Hstyle;
import com.quarovan.makeimageqin.templet.TempletActivity;
import com.quarovan.makeimageqin.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

/** 主界面的侧边菜单、操作条的显示隐藏和返回键退出 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityNavTest {

    /**
     * Takes the next started intent off the shadow activity's queue, so calls made one after
     * another see launches in the order they happened; if nothing was started,
     * getNextStartedActivity gives null and this throws a NullPointerException.
     */
    static String next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerOpensTheOtherScreensAndImageTapsToggleTheBar() {
        MainActivity a = start();
        a.findViewById(R.id.iv_title).performClick();
        // Advances the main looper's clock by 500 ms so the drawer-opening work posted by the
        // title click gets to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // 抽屉的滑动在绘制时推进
        View decor = a.getWindow().getDecorView();
        // The bitmap is sized to the whole decor view so a single draw covers every child, the
        // drawer included.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
        assertTrue(((DrawerLayout) a.findViewById(R.id.dl)).isDrawerOpen(Gravity.START));
        tap(a, R.id.drag_about);
        assertEquals(About.class.getName(), next(a));
        tap(a, R.id.btn_style_pick);
        assertEquals(Hstyle.class.getName(), next(a));
        tap(a, R.id.drag_templet);
        assertEquals(TempletActivity.class.getName(), next(a));
        tap(a, R.id.btn_sittinged);
        assertEquals(Sitting.class.getName(), next(a));
        // A long press on the title opens the same settings screen as the settings button.
        a.findViewById(R.id.iv_title).performLongClick();
        assertEquals(Sitting.class.getName(), next(a));
        // Tapping the main image hides the control bar, and tapping the background shows it again,
        // so the two taps together show the toggle in both directions.
        tap(a, R.id.iv_main);
        assertEquals(View.GONE, a.findViewById(R.id.ll_control).getVisibility());
        tap(a, R.id.blur_image);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_control).getVisibility());
        // The finish entry ends the process, and exits turns that into true instead of stopping
        // the JVM.
        assertTrue(exits(() -> tap(a, R.id.drag_finish)));
    }

    @Test
    public void backTwiceWithinTwoSecondsStoresSettingsWipesCacheAndExits() throws Exception {
        // Committed before start so the exit path runs with cache wiping switched on.
        prefs().edit().putBoolean("isFinishWipeCache", true).commit();
        MainActivity a = start();
        // A small cached blur image, so there is a background file on disk when the exit runs.
        png(StoragePaths.getBlurPath(), 4, 4, MAIN, MAIN);
        // One press of the round-size plus button; the stored value checked at the end (43) is the
        // value after this single press.
        a.findViewById(R.id.tv_round_plus).performClick();
        // The first back press must not exit; it only shows the press-again toast.
        assertFalse(exits(() -> back(a)));
        assertTrue(ShadowToast.showedToast("再按一次退出程序"));
        // 300 files fill the temp dir, so the later empty-directory check proves the whole
        // directory is wiped and not just one file.
        for (int i = 0; i < 300; i++) new File(StoragePaths.getTempDir(), "t" + i).createNewFile();
        assertTrue(exits(() -> back(a)));
        assertEquals(0, new File(StoragePaths.getTempDir()).list().length);
        assertEquals(43f, prefs().getFloat("roundPxSize", 0), 0);
    }

    /**
     * Sends both down and up, because a back key is only a full press once the up event is
     * delivered.
     */
    static void back(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** System.exit 在测试里会结束整个 JVM，这里拦下它 */
    static boolean exits(Runnable r) {
        // The old manager is kept so the finally block can put it back, whatever the Runnable
        // does.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other permission check pass while this manager
            // is installed, so only exit is blocked.
            @Override public void checkPermission(Permission p) { }
            // The SecurityException thrown here unwinds out of r.run and is caught below; any
            // other SecurityException thrown inside the Runnable would also be counted as an exit.
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
