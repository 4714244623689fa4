/*
 * Uses the main-list row layout and highlights one chosen item: its title is bold and its item
 * layout has the blue left-side background. Every other row gets a normal title and the simple
 * selector. setSelectedItem invalidates the data set, so all visible rows are redrawn with the new
 * highlight.
 */
package com.cyvatro.android.lists;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.model.SPItem;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;

public class SPItemsAdapterForMainList extends SPItemsAdapter implements CyvaTroConstants {

    /**
     * getView compares each row to this item with equals. While it is null, no row is highlighted.
     */
    private SPItem selectedItem = null;

    public SPItemsAdapterForMainList(Context context, ArrayList<SPItem> objects) {
        super(context, R.layout.spitem_main_list_item, R.id.text, objects);
    }

    public void setSelectedItem(SPItem spItem) {
        selectedItem = spItem;
        notifyDataSetInvalidated();
    }

    public SPItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both branches set the title typeface and both backgrounds, so a recycled row never keeps
        // an old highlight. The row layout must contain R.id.text and R.id.itemLayout.
        View superV = super.getView(position, convertView, parent);
        TextView textV = (TextView) superV.findViewById(R.id.text);
        View itemV = superV.findViewById(R.id.itemLayout);
        if (getItem(position).equals(selectedItem)) {
            textV.setTypeface(null, Typeface.BOLD);
            itemV.setBackgroundResource(R.drawable.button_blue_leftside_selector);
            superV.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textV.setTypeface(null, Typeface.NORMAL);
            itemV.setBackgroundDrawable(null);
            superV.setBackgroundResource(R.drawable.simple_selector);
        }
        return superV;
    }
}
