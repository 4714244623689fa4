/*
 * Pager adapter backed by a public list of WebFragment objects; add and remove change the list,
 * and removal also destroys the fragment's web view.
 */
package com.cyvatro.android.misc;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvatro.android.fragment.WebFragment;

import java.util.ArrayList;
import java.util.List;

public class WebFragmentAdapter extends FragmentStatePagerAdapter {

	public List<WebFragment> fragments = new ArrayList<WebFragment>();
	
	public WebFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

    @Override
    public WebFragment getItem(int position){
    	if(!fragments.isEmpty() && position < fragments.size())
    		return fragments.get(position);
    	else
    		return null;
    		
    }

    @Override
    public int getItemPosition (Object object){
    	// Reporting every fragment as gone makes the pager rebuild its pages after a data change,
    	// so removals show up.
    	return POSITION_NONE;
    }

    @Override
    public int getCount(){
    	return fragments.size();
    }

    public void add(){
    	fragments.add(new WebFragment());
    }    
    
    public void remove(int position){

    	WebFragment fragToRemove = fragments.remove(position);
    	fragToRemove.destroyWebView();
    }
    
    public void clean(){
    	
    	// Counting down keeps the remaining indices valid as each removal shrinks the list.
    	for(int i = this.getCount() - 1; i >= 0; i--)
    		remove(i);
    }
   
}
