/*
 * Gives the layout a 200px maxWidth through an attribute set and measures it under two exact width
 * offers.
 */
package com.cyvatro.android.misc;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxWidthLinearLayoutTest {

    @Test
    public void widthIsCappedAtMaxWidthButNarrowerOffersStand() {
        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxWidth, "200px").build());
        int height = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), height);
        // Offered 480 with a 200 cap, the layout takes 200; offered 150, which is below the cap,
        // it keeps 150.
        assertEquals(200, layout.getMeasuredWidth());
        layout.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), height);
        assertEquals(150, layout.getMeasuredWidth());
    }
}
