/*
 * Measures the layout at a sequence of heights and records what its listener is told about the
 * soft keyboard.
 */
package com.cyvatro.android.misc;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardDetectingLinearLayoutTest {

    /**
     * Width is held at 320 and height is given as EXACTLY, so each call feeds the layout only the
     * height under test.
     */
    private static void measure(KeyboardDetectingLinearLayout layout, int height) {
        layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void shrinkingByAKeyboardTellsShownAndGrowingBackTellsHidden() {
        KeyboardDetectingLinearLayout layout = new KeyboardDetectingLinearLayout(RuntimeEnvironment.getApplication());
        final List<Boolean> told = new ArrayList<Boolean>();
        layout.setListener(new KeyboardDetectingLinearLayout.Listener() {
            public void onSoftKeyboardChange(boolean isShowing) {
                told.add(isShowing);
            }
        });
        measure(layout, 450);
        measure(layout, 420); // a bar shown above, not a keyboard
        measure(layout, 450);
        measure(layout, 200);
        measure(layout, 200);
        measure(layout, 450);
        // Six measures give three reports. A false comes before the big drop, and true comes for
        // 450 to 200. The repeated 200 adds nothing, and the return to 450 gives false. The 30px
        // shrink to 420 is not taken as a keyboard.
        assertEquals("[false, true, false]", told.toString());
    }
}
