/*
 * Robolectric test that builds the History activity through its full startup, clicks its back
 * icon, and checks that the click finishes the screen.
 */
package com.quarovan.makeimageqin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    @Test
    public void backButtonClosesTheScreen() {
        History a = Robolectric.buildActivity(History.class).setup().get();
        a.findViewById(R.id.iv_history_back).performClick();
        assertTrue(a.isFinishing());
    }
}
