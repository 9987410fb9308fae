/*
 * Robolectric test of the template list screen. It first creates two templates through the main
 * screen's save popup, each made while different values sit in the "info" preferences. It then
 * opens the list and checks the order and the time format of the rows. Applying a template must
 * write its values back into the preferences and return to the main screen. Deleting one row by
 * long press, then the rest through the empty button, must each need a confirmed dialog.
 */
package com.quarovan.makeimageqin.templet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovan.makeimageqin.MainActivity;
import com.quarovan.makeimageqin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TempletActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Makes the storage state that the code under test queries report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opens the same private "info" file the app uses, so the test can seed and check settings
        // directly.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    }

    // the main screen's long press on save, a title and the popup's sure button store a template
    private static void saveTemplet(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_save).performLongClick();
        // The title popup is the newest popup window the shadow application recorded.
        View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.et_templet_title)).setText(title);
        popup.findViewById(R.id.btn_templet_title_sure).performClick();
    }

    private static String text(ListView list, int position, int id) {
        // Builds the row with no view to reuse, so the text is exactly what the adapter produces
        // for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    // the latest dialog's confirming button must show a word, or Android hides it
    private static void confirm() {
        Button sure = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, sure.getVisibility());
        assertEquals("确定", sure.getText().toString());
        sure.performClick();
        // Runs work posted by the click, such as the list refresh, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAppliesAndDeletesTemplets() {
        // Known values are stored before the first save so that template "一" holds them, and
        // commit writes them synchronously.
        prefs.edit().putInt("titleHight", 60).putFloat("radiusSize", 10).putBoolean("isHideMain", true)
                .putBoolean("isOnlyColor", false).putInt("picShadeStyle", 0).putInt("picStatShadeStyle", 4).commit();
        saveTemplet("一");
        // Clearing before the second save lets the later checks pass only if applying "一" restores
        // its own stored values.
        prefs.edit().clear().commit();
        saveTemplet("二");

        TempletActivity a = Robolectric.buildActivity(TempletActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_history);
        assertEquals(2, list.getCount());
        // Rows are newest first, so "二", saved last, sits at position 0.
        assertEquals("二", text(list, 0, R.id.tv_title));
        assertEquals("一", text(list, 1, R.id.tv_title));
        // Requires a four-digit year, month and day, any text after the day, then a space and the
        // time with seconds.
        assertTrue(text(list, 1, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d.* \\d\\d:\\d\\d:\\d\\d"));
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals(60, prefs.getInt("titleHight", 0));
        assertEquals(10f, prefs.getFloat("radiusSize", 0), 0);
        assertTrue(prefs.getBoolean("isHideMain", false));
        assertFalse(prefs.getBoolean("isOnlyColor", true));
        assertEquals(0, prefs.getInt("picShadeStyle", -1));
        assertEquals(4, prefs.getInt("picStatShadeStyle", -1));
        // Applying starts the main screen and closes the list.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A fresh screen reloads the list, now that the first one is finishing.
        a = Robolectric.buildActivity(TempletActivity.class).setup().get();
        list = a.findViewById(R.id.lv_history);
        // Long-pressing position 0 deletes "二" only after the dialog is confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        confirm();
        assertEquals(1, list.getCount());
        assertEquals("一", text(list, 0, R.id.tv_title));
        a.findViewById(R.id.empty).performClick();
        confirm();
        assertEquals(0, list.getCount());
        // Once the list is empty, the placeholder text becomes visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
    }
}
