/*
 * A list variant for the activity's main item list: it shows its own empty-list layout and turns
 * off the list's scrolling cache. A tap first checks the activity's pager. If the current page is
 * an SPItemFragment in edit mode, the tap calls onBack; otherwise it shows the tapped item as the
 * base class does.
 */
package com.cyvatro.android.lists;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.misc.MyFragmentPagerAdapter;
import com.cyvatro.android.misc.SwipecontrolViewPager;
import com.melritix.viprepasswordvault.R;

/***
 * Implements the fragment for the viprepasswordvault Item Fragments.
 *
 */
public class SPItemsMainListFragment extends SPItemsListFragment implements
		CyvaTroConstants {

	public SPItemsMainListFragment() {
		super();
		// Set in the constructor so the resource is in place before onActivityCreated inflates it.
		setEmptyListViewRes(R.layout.empty_list_view_main);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MyDataActivity mstrActivity = (MyDataActivity) getActivity();
		SwipecontrolViewPager pager = mstrActivity.fragmentsPager;
		MyFragmentPagerAdapter pagerA = mstrActivity.getPagerAdapter();
		// The pager's current index selects the matching fragment from the pager adapter's
		// fragments list.
		Fragment fr = pagerA.fragments.get(pager.getCurrentItem());
		if (fr instanceof SPItemFragment && ((SPItemFragment) fr).isEditMode()) {
			mstrActivity.onBack();
		} else {
			super.onListItemClick(l, v, position, id);
		}

		// The tapped row is marked selected in both branches, including when the tap only leaves
		// edit mode.
		v.setSelected(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setScrollingCacheEnabled(false);
	}

}
