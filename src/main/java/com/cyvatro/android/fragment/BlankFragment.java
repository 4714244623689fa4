/*
 * Item pane that shows no item data. Its save and load calls hand back the current item unchanged.
 * Once the activity exists, it shows an add hint only while the activity's main list is empty.
 */
package com.cyvatro.android.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.model.SPItem;
import com.melritix.viprepasswordvault.R;

public class BlankFragment extends SPItemFragment
{
	View addHintLayout = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_blank, null);
		addHintLayout = v.findViewById(R.id.addLayout);
		return v;
	}

	@Override
	public void updateWithSPItem(final SPItem account) {

	}

	@Override
	public SPItem saveSPItem() {

		return item;
	}

	@Override
	public SPItem loadSPItem(final SPItem account) {
		return item;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListFragment mainList = ((MyDataActivity) getActivity()).getMainListFragment();
		// Every check must pass to show the hint, so a missing list or adapter hides it. INVISIBLE
		// keeps the hint's space in the layout.
		if (mainList != null && mainList.getListAdapter() != null && mainList.getListAdapter().getCount() == 0) {
			addHintLayout.setVisibility(View.VISIBLE);
		} else {
			addHintLayout.setVisibility(View.INVISIBLE);
		}

	}

}
