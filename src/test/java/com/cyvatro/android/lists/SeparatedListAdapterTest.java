/*
 * Builds an adapter from two titled sections and checks how it flattens them into one list with a
 * header row before each section, and how hiding a section removes its header and rows.
 */
package com.cyvatro.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SeparatedListAdapter twoSections() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(context);
        adapter.addSection("Web", new ArrayAdapter<String>(context, R.layout.separated_list_section_header,
                R.id.text1, Arrays.asList("a", "b")));
        adapter.addSection("Apps", new ArrayAdapter<String>(context, R.layout.separated_list_section_header,
                R.id.text1, Arrays.asList("c", "d", "e")));
        return adapter;
    }

    @Test
    public void sectionsAreLaidOutWithOneHeaderRowEach() {
        SeparatedListAdapter adapter = twoSections();
        // Two rows plus a header, then three rows plus a header: 3 + 4 = 7. Positions 0 and 3 are
        // headers, 1 to 2 hold a and b, and 4 to 6 hold c to e.
        assertEquals(7, adapter.getCount());
        assertEquals("Web", adapter.getItem(0));
        assertEquals("b", adapter.getItem(2));
        assertEquals("Apps", adapter.getItem(3));
        assertEquals("e", adapter.getItem(6));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        // A header's view is a TextView carrying the section title; the FrameLayout serves only as
        // the parent to inflate into.
        TextView header = (TextView) adapter.getView(3, null, new FrameLayout(context));
        assertEquals("Apps", header.getText().toString());
    }

    @Test
    public void hiddenSectionLeavesTheList() {
        SeparatedListAdapter adapter = twoSections();
        adapter.hideSection("Web");
        assertTrue(adapter.isSectionHidden("Web"));
        // Hiding Web drops its header and both rows, 7 - 3 = 4, so the Apps header moves to
        // position 0 and c to position 1.
        assertEquals(4, adapter.getCount());
        assertEquals("Apps", adapter.getItem(0));
        assertEquals("c", adapter.getItem(1));
    }
}
