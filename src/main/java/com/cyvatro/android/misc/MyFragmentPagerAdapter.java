/*
 * Backs a pager with one page per vault item, using items and fragments as parallel lists that add
 * and remove keep paired by index. add picks a fragment class from the item's runtime type and
 * appends the pair. remove drops the pair at an index and detaches its fragment, and clean empties
 * both lists. Neither method calls notifyDataSetChanged.
 */
package com.cyvatro.android.misc;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fragment.AccountFragment;
import com.cyvatro.android.fragment.BlankFragment;
import com.cyvatro.android.fragment.BookmarkFragment;
import com.cyvatro.android.fragment.MemoFragment;
import com.cyvatro.android.fragment.identity.BankAccountFragment;
import com.cyvatro.android.fragment.identity.CreditCardFragment;
import com.cyvatro.android.fragment.identity.IdentityFragment;
import com.cyvatro.android.lists.SPItemsAdapter;
import com.cyvatro.android.lists.SPItemsListFragment;
import com.cyvatro.android.lists.SPItemsSearchListFragment;
import com.cyvatro.android.lists.SeparatedListAdapter;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.acc.AccountsAppGroup;
import com.cyvatro.android.model.acc.AccountsWebGroup;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.bm.BookmarksGroup;
import com.cyvatro.android.model.id.IdentitiesGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.cyvatro.android.model.memo.Memo;
import com.cyvatro.android.model.memo.MemosGroup;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter implements CyvaTroConstants {

	private Context context;
	
	/**
	 * Public and paired with fragments by index; changing one list without the other breaks that
	 * pairing.
	 */
	public List<SPItem> items = new ArrayList<SPItem>();
	public List<Fragment> fragments = new ArrayList<Fragment>();

	public MyFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int arg0){
		// Returns null only when there are no pages; otherwise an index past the end throws.
		return fragments.isEmpty() ? null:fragments.get(arg0);
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE for fragments no longer in the list makes the pager drop their
		// pages after a data change instead of keeping stale ones.
		int position = fragments.indexOf(object);
		return position < 0 ? PagerAdapter.POSITION_NONE:position; 
	}

	@Override
	public int getCount(){
		return fragments.size();
	}

	public void remove(int index){
		items.remove(index);
		// The manager is null for a fragment that was never attached, and then only the list
		// entries go. commitAllowingStateLoss lets the removal run even after the host has saved
		// its state.
		Fragment fragToRemove = fragments.remove(index);
		FragmentManager manager = fragToRemove.getFragmentManager();
		if (manager != null) {
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove(fragToRemove);
			trans.commitAllowingStateLoss();
		}
	}

	/**
	 * Branches are tried in order and the bare SPItem check comes last, so any other SPItem falls
	 * through to a blank page. A null item matches no branch and adds nothing, which keeps the
	 * lists aligned.
	 */
	public void add(SPItem item){
		if (item instanceof SPItemsGroup) {
			items.add(item);
			ListFragment listF;
			// A group with id -1 gets a search list with a sectioned adapter. Any other group gets
			// a plain list whose adapter starts empty.
			if (item.getId() != -1L) {
				listF = new SPItemsListFragment();
				listF.setListAdapter(new SPItemsAdapter(context, R.layout.spitem_list_item, R.id.text, new ArrayList<SPItem>()));

				// A group of none of these five classes gets no empty view set here.
				if (item instanceof AccountsWebGroup) {
					((SPItemsListFragment)listF).setEmptyListViewRes(R.layout.empty_list_view_webaccounts);
				} else if (item instanceof AccountsAppGroup) {
					((SPItemsListFragment)listF).setEmptyListViewRes(R.layout.empty_list_view_appaccounts);
				} else if (item instanceof BookmarksGroup) {
					((SPItemsListFragment)listF).setEmptyListViewRes(R.layout.empty_list_view_bookmarks);
				} else if (item instanceof IdentitiesGroup) {
					((SPItemsListFragment)listF).setEmptyListViewRes(R.layout.empty_list_view_identities);
				} else if (item instanceof MemosGroup) {
					((SPItemsListFragment)listF).setEmptyListViewRes(R.layout.empty_list_view_memos);
				} 

			} else {
				listF = new SPItemsSearchListFragment();
				listF.setListAdapter(new SeparatedListAdapter(context));
			}
			fragments.add(listF);
		} else if (item instanceof Memo) { 
			items.add(item);

			MemoFragment frag = new MemoFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if ((item instanceof AccountWeb) || (item instanceof AccountApp)) {
			items.add(item);

			AccountFragment frag = new AccountFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if (item instanceof Identity) {
			items.add(item);

			IdentityFragment frag = new IdentityFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if (item instanceof IdentityCreditCard) {
			items.add(item);

			CreditCardFragment frag = new CreditCardFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if (item instanceof IdentityBankAccount) {
			items.add(item);

			BankAccountFragment frag = new BankAccountFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if (item instanceof Bookmark) {
			items.add(item);
			
			BookmarkFragment frag = new BookmarkFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		} else if (item instanceof SPItem) {
			items.add(item);

			BlankFragment frag = new BlankFragment();
			frag.setSPItem(item);
			fragments.add(frag);
		}
	}

	public void clean() {
		// Walks from the last index down so each remove leaves the indices still to visit
		// unchanged; counting up would skip every second page.
		for (int i = getCount() - 1; i >= 0; i--) {
			remove(i);
		}
	}
}
