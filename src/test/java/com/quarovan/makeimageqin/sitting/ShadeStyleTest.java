/*
 * Checks the two shade style pickers, ShadeStyle and StatShadeStyle, which share their tile and
 * back ids. A tap moves the selection mark, drawn as the tile's background, and back stores the
 * chosen index in the info preferences and starts MainActivity. Storage is marked mounted before
 * each test.
 */
package com.quarovan.makeimageqin.sitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadeStyleTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mode 0 is private mode; the tests read from the same store the screens write to once
        // back is pressed.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    }

    // style 1 is marked at first; a tap on tile "pick" moves the mark there
    private static void pick(Activity a, int tile) {
        // The null checks before the click prove the mark really moved, and rule out a tapped tile
        // that was already marked.
        View first = a.findViewById(R.id.iv_choose_01), chosen = a.findViewById(tile);
        assertNotNull(first.getBackground());
        assertNull(chosen.getBackground());
        chosen.performClick();
        assertNull(first.getBackground());
        assertNotNull(chosen.getBackground());
    }

    @Test
    public void mainStyleTapMovesMarkAndBackStoresIt() {
        ShadeStyle a = Robolectric.buildActivity(ShadeStyle.class).setup().get();
        pick(a, R.id.iv_choose_00);
        a.findViewById(R.id.iv_style_back).performClick();
        // The default of -1 separates a stored 0 from no value at all.
        assertEquals(0, prefs.getInt("picShadeStyle", -1));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusStyleTapMovesMarkAndBackStoresIt() {
        StatShadeStyle a = Robolectric.buildActivity(StatShadeStyle.class).setup().get();
        pick(a, R.id.iv_choose_07);
        a.findViewById(R.id.iv_style_back).performClick();
        // Index 7 matches tile iv_choose_07, just as tile 00 stored 0 above.
        assertEquals(7, prefs.getInt("picStatShadeStyle", -1));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
