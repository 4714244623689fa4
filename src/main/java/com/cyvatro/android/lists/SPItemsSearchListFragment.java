/*
 * A list variant for search results, whose adapter is a SeparatedListAdapter with one ArrayAdapter
 * section per group. The base class skips the empty view for this type. This class removes the
 * base top padding, draws a 1 px colored divider, and deletes items from every section.
 */
package com.cyvatro.android.lists;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.model.SPItem;

public class SPItemsSearchListFragment extends SPItemsListFragment implements CyvaTroConstants {
	/**
	 * Static, so every instance shares one value and it lives as long as the class does.
	 */
	public static String searchString = "";

	/**
	 * Header rows report isEnabled false in SeparatedListAdapter, so taps reach only item
	 * positions, where getItem returns the section's row object.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		SPItem item = (SPItem)getListAdapter().getItem(position);
		MyDataActivity mstrActivity = (MyDataActivity) getActivity();
		mstrActivity.updateWithSPItem(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Clears the 14 dp top padding that the base onCreateView applied.
		view.setPadding(0, 0, 0, 0);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView listview = getListView();

		// Set after super, which had cleared the divider with null.
		listview.setDivider(new ColorDrawable(Color.parseColor("#009cd6")));
		listview.setDividerHeight(1);
	}

	@Override
	protected void removeItemFromAdapter(SPItem item) {
		// Removes the item from every section's ArrayAdapter; sections without it are unchanged.
		// Unlike the base version, the options menu is not rebuilt.
		SeparatedListAdapter adapter = (SeparatedListAdapter)getListAdapter();
		for(Adapter a : adapter.getAdapters()){
			((ArrayAdapter)a).remove(item);
		}
		adapter.notifyDataSetChanged();
	}
}
