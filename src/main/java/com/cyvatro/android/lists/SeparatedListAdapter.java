/*
 * A single list adapter made by joining named sections, each a child Adapter with one header row
 * in front. completeSections keeps every section in insertion order, and displaySections is the
 * subset now shown. Two HeadersAdapters hold the header labels for these two sets. getView picks
 * the header by its index among the shown sections, so displayHeaders must stay in the same order
 * as displaySections. Each position lookup walks the shown sections and subtracts each section's
 * child count plus one until the position falls inside a section.
 */
package com.cyvatro.android.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeparatedListAdapter extends BaseAdapter {

  /**
   * Adding a name twice replaces its adapter in the map and leaves the set unchanged, but both
   * header adapters append the name again, so section names should be unique.
   */
  private final Map<String,Adapter> completeSections = new LinkedHashMap<String,Adapter>();
  private final Set<String> displaySections = new LinkedHashSet<String>();

  private final HeadersAdapter completeHeaders;
  private final HeadersAdapter displayHeaders;

  /**
   * Headers are type 0; child view types are shifted to start at 1.
   */
  private static final int TYPE_SECTION_HEADER = 0;

  public SeparatedListAdapter(Context context) {
    completeHeaders = new HeadersAdapter(context);
    displayHeaders = new HeadersAdapter(context);
  }

  public Map<String, Adapter> getCompleteSections(){
	  return completeSections;
  }

  public void addSection(String section, Adapter adapter) {
    completeHeaders.add(section);
    completeSections.put(section, adapter);

    displayHeaders.add(section);
    displaySections.add(section);
  }

/**
 * Each ArrayAdapter section, hidden ones included, filters on its own in the background; every
 * finished filter calls notifyDataSetChanged, so the joined list refreshes once per section.
 * Sections that are not ArrayAdapters are left as they are.
 */
public void filter(String query){
	//Filter every ArrayAdapter section
	  for(Adapter a : getAdapters()){
		  if (a instanceof ArrayAdapter) {
			  ((ArrayAdapter)a).getFilter().filter(query, new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int arg0) {
					//Update adapter after filter if finished
					notifyDataSetChanged();
				}
			  });
		  }
	  }
  }

  /**
   * Builds a new list in insertion order, including hidden sections.
   */
  public List<Adapter> getAdapters(){
	  List<Adapter> adapters = new ArrayList<Adapter>();
	  for(String sect : completeSections.keySet()){
		  adapters.add(completeSections.get(sect));
	  }
	  return adapters;
  }

  public void showSection(String section){
	// displaySections is rebuilt in the order of completeSections, and displayHeaders in the
	// order of completeHeaders, so headers stay aligned with their sections.
    displaySections.add(section);
    // A name that was never added is not in completeSections, so this rebuild drops it again.
    List<String> ordered = new ArrayList<String>();
    for(String sect : completeSections.keySet()){
    	if(displaySections.contains(sect)){
    		ordered.add(sect);
    	}
    }
    displaySections.clear();
    displaySections.addAll(ordered);

    displayHeaders.clear();
  	for(int i = 0; i < completeHeaders.getCount(); ++i){
  		String sect = completeHeaders.getItem(i);
  		if(displaySections.contains(sect)){
  			displayHeaders.add(sect);
  		}
  	}
  }

  /**
   * ArrayAdapter.remove drops the first header with this name.
   */
  public void hideSection(String section){
	displayHeaders.remove(section);
	displaySections.remove(section);
  }

  public boolean isSectionHidden(String section){
	  return !displaySections.contains(section);
  }

  /**
   * For shown sections A with 2 rows and B with 3: position 0 returns "A", 1 and 2 return A's rows
   * 0 and 1, and 3 becomes 0 after subtracting 3, returning "B". Header positions return the
   * section name; positions past the end return null.
   */
  public Object getItem(int position) {
	for (String section : displaySections) {
		Adapter adapter = completeSections.get(section);
		int size = adapter.getCount() + 1;
		if (position == 0) return section;
		if (position < size) return adapter.getItem(position - 1);

		// otherwise jump into next section
		position -= size;
	}
	return null;
  }

  /**
   * With the same A and B, the count is (2+1)+(3+1)=7.
   */
  public int getCount() {
    // total together all sections, plus one for each section header
    int total = 0;
    for (String section : displaySections) {
      Adapter adapter = completeSections.get(section);
      total += adapter.getCount() + 1;
    }
    return total;
  }

  @Override
  public int getViewTypeCount() {
    // assume that headers count as one, then total all sections
    int total = 1;
    for (String section : displaySections) {
      Adapter adapter = completeSections.get(section);
      total += adapter.getViewTypeCount();
    }
    return total;
  }

  @Override
  public int getItemViewType(int position) {
    int type = 1;
    for (String section : displaySections) {
      Adapter adapter = completeSections.get(section);
      int size = adapter.getCount() + 1;

      if (position == 0) return TYPE_SECTION_HEADER;
      if (position < size) return type + adapter.getItemViewType(position - 1);

      // otherwise jump into next section
      position -= size;
      type += adapter.getViewTypeCount();
    }
    return -1;
  }

  public boolean areAllItemsSelectable() {
    return false;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // Headers are never enabled. Other rows are passed to their section, which must be a
    // BaseAdapter for the cast to work; positions past the end report true.
    if (getItemViewType(position) == TYPE_SECTION_HEADER) return false;
    // delegate to the section's own adapter
    for (String section : displaySections) {
      Adapter adapter = completeSections.get(section);
      int size = adapter.getCount() + 1;

      if (position < size) return ((BaseAdapter) adapter).isEnabled(position - 1);

      // otherwise jump into next section
      position -= size;
    }
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // sectionnum counts the shown sections walked so far and is the header's index in
    // displayHeaders.
    int sectionnum = 0;
    for (String section : displaySections) {
      Adapter adapter = completeSections.get(section);
      int size = adapter.getCount() + 1;

      if (position == 0) return displayHeaders.getView(sectionnum, convertView, parent);
      if (position < size) return adapter.getView(position - 1, convertView, parent);

      // otherwise jump into next section
      position -= size;
      sectionnum++;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // The ID is the joined position, so it changes whenever rows above it are added, removed or
    // hidden.
    return position;
  }

  /** Adapter for section headers; returns a blank view when
     *  headers are off or the title is empty. */
  private class HeadersAdapter extends ArrayAdapter<String>{

	public static final int VIEW_TYPE_VISIBLE = 0;
	public static final int VIEW_TYPE_INVISIBLE = 1;
	  private boolean headersOn = true;

	public HeadersAdapter(Context context) {
		// Each header is inflated from the section header layout, with the label written into its
		// text1 view.
		super(context, R.layout.separated_list_section_header, R.id.text1);
	}

	public void setHeadersOn(boolean state){
		headersOn = state;
	}

	@Override
    public int getItemViewType(int position) {
		String item = getItem(position);
        // Null or empty labels, or headers turned off, produce the invisible type.
        if ((item == null) || item.equals("") || !headersOn) {
            return VIEW_TYPE_INVISIBLE;
        } else {
            return VIEW_TYPE_VISIBLE;
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;

	    switch (getItemViewType(position)) {
	    	case VIEW_TYPE_VISIBLE:
	            // Passing null always inflates a new header view instead of reusing convertView.
	            view = super.getView(position, null, parent);
	            break;
	        case VIEW_TYPE_INVISIBLE:
	            // A bare View with no content stands in for a hidden header.
	            view = new View(getContext());
	            break;
	   	default:
	   		// getItemViewType returns only the two values above, so this branch is not reached as
	   		// the code stands.
	   		return convertView;
	    }

	    return view;

	}
 };

 /**
  * Both header adapters change together, so headers look the same whether they come from the full
  * set or the shown set.
  */
 public void setHeadersOn(boolean state){
	 completeHeaders.setHeadersOn(state);
	 displayHeaders.setHeadersOn(state);
 }
}
