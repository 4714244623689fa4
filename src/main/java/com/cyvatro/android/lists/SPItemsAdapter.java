/*
 * Shows SPItem rows with an icon, a title and an optional second line, and supports text search
 * and alphabet fast-scroll sections. Items whose id is -1 become blank 15dp spacer rows. The
 * adapter's visible list and the filter's own list are kept separate: the constructor and setItems
 * clone the incoming list into a new AccountsFilter, and remove updates both. A search lowercases
 * the query and checks it as a substring against the keys array built by rebuildList, and the
 * parallel values array maps each matching key back to an index in the filter's list.
 * getPositionForSection and getSectionForPosition read the array that getSections fills, so they
 * return 0 until getSections has run.
 */
package com.cyvatro.android.lists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SPItemsAdapter extends ArrayAdapter<SPItem> implements CyvaTroConstants, SectionIndexer {

	/**
	 * getItemViewType returns these values, and ListView needs them to lie between 0 and
	 * getViewTypeCount() - 1.
	 */
	private final int VIEW_TYPE_NORMAL = 0;
	private final int VIEW_TYPE_DIVIDER = 1;

	/**
	 * Only the two accessors at the end use this field; row drawing does not read it.
	 */
	private boolean groupView = false;
	
	private AccountsFilter filter;
	
	/**
	 * ArrayAdapter keeps the list it is given, and publishResults clears that list. Cloning keeps
	 * the filter's full item set intact while search results replace the visible rows.
	 */
	public SPItemsAdapter(Context context, int resource, int textViewResourceId, ArrayList<SPItem> objects) {
		super(context, resource, textViewResourceId, objects);
		filter = new AccountsFilter((ArrayList<SPItem>)objects.clone());
	}

	/**
	 * values stores indexes into filter.items, and removing an item shifts those indexes, so the
	 * index is rebuilt. The lock is on the filter, the same monitor that performFiltering takes on
	 * its worker thread.
	 */
	@Override
	public void remove(SPItem object) {
		super.remove(object);
		synchronized (this.filter) {
			this.filter.items.remove(object);
			this.filter.rebuildList();
		}
	}
	
	/**
	 * A new AccountsFilter is built from a clone, so getFilter returns this new instance from now
	 * on.
	 */
	public void setItems(ArrayList<SPItem> spItems) {
		clear();
		for (SPItem item : spItems) {
			add(item);
		}
		
		filter = new AccountsFilter((ArrayList<SPItem>)spItems.clone());
	}
	
	/**
	 * This is the filter's live full list, not the visible rows, so it includes items hidden by
	 * the current search.
	 */
	public ArrayList<SPItem> getItems() {
		return filter.items;
	}
	
	/**
	 * Caches a normal row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView indicatorView;
		private TextView text;
		private TextView text1;
		private ImageView iconBgView;
		private ImageView imageView;
	}

	/**
	 * A new normal row is inflated through ArrayAdapter, and a new divider is a bare View. A
	 * recycled normal row gets its holder back from the tag. Dividers never get a holder, so the
	 * binding block below is skipped for them.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SPItem item = (SPItem) getItem(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case VIEW_TYPE_NORMAL:
				// Passing null makes ArrayAdapter inflate the constructor's layout. The name it
				// writes is replaced below.
				convertView = super.getView(position, null, parent);
				
				holder = new ViewHolder();

				holder.indicatorView = (TextView) convertView.findViewById(R.id.indicatorView);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.iconBgView = (ImageView) convertView.findViewById(R.id.iconBgView);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				
				// store the holder with the view.
				convertView.setTag(holder);
				
				break;
			case VIEW_TYPE_DIVIDER:
				convertView = new View(getContext());
				
				// dp2px
				int dp15px = (int)TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
				
				// ListView children need AbsListView.LayoutParams.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp15px));
				break;
			}
		} else {
			if(getItemViewType(position) == VIEW_TYPE_NORMAL) {
				holder = (ViewHolder) convertView.getTag();
			}
		}
		
		if (getItemViewType(position) != VIEW_TYPE_DIVIDER) {

			String text1Value = null;

			//indicator
			if (item instanceof SPItemsGroup && item.getId() == 0) {
				holder.indicatorView.setVisibility(View.GONE);
			} else {
				holder.indicatorView.setVisibility(View.GONE);
			}

			// Visibility is reset on every bind because a recycled row may carry state from a
			// different item type.
			holder.iconBgView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);

			//image
			int id;
			// Each listed icon code picks a bundled drawable, and unknown codes use
			// R.drawable.group. A group with id 0 skips this branch and is matched by its type
			// below, or has its image hidden by the final else.
			if (item instanceof SPItemsGroup && item.getId() != 0) { //all group with exception of all items
				int icon = (int)((SPItemsGroup)item).getIcon();
				switch (icon) {
					case -132: id = R.drawable.group_comments; break;
					case -121: id = R.drawable.group_business; break;
					case -120: id = R.drawable.group_chat; break;
					case -128: id = R.drawable.group_credit_card; break;
					case -129: id = R.drawable.group_email; break;
					case -153: id = R.drawable.group_entertainment; break;
					case -154: id = R.drawable.group_favorites; break;
					case -139: id = R.drawable.group_finance; break;
					case -142: id = R.drawable.group_forums; break;
					case -119: id = R.drawable.group_ftp; break;
					case -124: id = R.drawable.group_gaming; break;
					case -122: id = R.drawable.group_hardware; break;
					case -118: id = R.drawable.group_internet; break;
					case -125: id = R.drawable.group_music; break;
					case -127: id = R.drawable.group_rss; break;
					case -130: id = R.drawable.group_security; break;
					case -141: id = R.drawable.group_shopping; break;
					case -140: id = R.drawable.group_social_network; break;
					case -123: id = R.drawable.group_software; break;
					case -144: id = R.drawable.group_subscription; break;
					case -143: id = R.drawable.group_travel; break;
					case -131: id = R.drawable.group_trash; break;
					case -126: id = R.drawable.group_video; break;
					case -145: id = R.drawable.group_ids; break;
					default: id = R.drawable.group;
				}

				Bitmap groupBitmap = MiscMethods.createBitmap(item.getIconData());
				// If the item's icon data decodes to a bitmap, it is shown instead of the mapped
				// drawable.
				if (groupBitmap != null) {
					holder.imageView.setImageBitmap(groupBitmap);
				} else {
					holder.imageView.setImageResource(id);
				}
			} else if (item instanceof AccountApp || item instanceof AccountsAppGroup) {
				if (item instanceof AccountsAppGroup) {
					holder.imageView.setImageResource(R.drawable.appaccount_icon);

				} else if (item instanceof AccountApp){
					// icon from item
					Bitmap bitmap = MiscMethods.createBitmap( item.getIconData() );

					if (bitmap!=null) {
						holder.imageView.setImageBitmap(bitmap);
					} else {
						holder.imageView.setImageResource(R.drawable.appaccount_icon_small);
					}
					holder.iconBgView.setVisibility(View.VISIBLE);

					text1Value = ((AccountApp)item).getLink() ;

					holder.indicatorView.setVisibility(View.VISIBLE);
					// Concatenating with "" turns the count into text. Passing a bare int to
					// setText would be treated as a string resource id.
					holder.indicatorView.setText( "" + ((AccountApp)item).getLoginCount() );

					//if only one login, don't show the count
					if( ((AccountApp)item).getLoginCount()<=1 ){
						holder.indicatorView.setVisibility(View.GONE);
					}
				}

			} else if (item instanceof AccountWeb || item instanceof AccountsWebGroup) {
				if (item instanceof AccountsWebGroup) {
					holder.imageView.setImageResource(R.drawable.webaccount_icon);
				} else if (item instanceof AccountWeb) {

					// icon from item
					Bitmap bitmap = MiscMethods.createBitmap( item.getIconData() );

					if (bitmap!=null) {
						holder.imageView.setImageBitmap(bitmap);
					} else {
						holder.imageView.setImageResource(R.drawable.webaccount_icon_small);
					}
					holder.iconBgView.setVisibility(View.VISIBLE);
					
					text1Value = ((AccountWeb)item).getUrl() ;
					
					holder.indicatorView.setVisibility(View.VISIBLE);
					holder.indicatorView.setText( "" + ((AccountWeb)item).getLoginCount() );

					//if only one login, don't show the count
					if( ((AccountWeb)item).getLoginCount()<=1 ){
						holder.indicatorView.setVisibility(View.GONE);
					}
				}
			} else if (item instanceof Bookmark || item instanceof BookmarksGroup) {
				if (item instanceof BookmarksGroup) {
					holder.imageView.setImageResource(R.drawable.bookmark_icon);
				} else if (item instanceof Bookmark) {
					text1Value = ((Bookmark)item).getUrl();

					// icon from item
					Bitmap bitmap = MiscMethods.createBitmap( item.getIconData() );

					if (bitmap!=null) {
						holder.imageView.setImageBitmap(bitmap);
					} else {
						holder.imageView.setImageResource(R.drawable.bookmark_icon_small);
					}
					holder.iconBgView.setVisibility(View.VISIBLE);
				}
			} else if (item instanceof Identity || item instanceof IdentitiesGroup) {
				if (item instanceof IdentitiesGroup) {
					holder.imageView.setImageResource(R.drawable.identity_icon);
				} else if (item instanceof Identity) {
					holder.imageView.setImageResource(R.drawable.identity_icon);
				}
			} else if (item instanceof IdentityCreditCard) {
				holder.imageView.setImageResource(R.drawable.credit_card_icon);
			} else if (item instanceof IdentityBankAccount) {
				holder.imageView.setImageResource(R.drawable.bank_account_icon);
			} else if (item instanceof Memo || item instanceof MemosGroup) {
				holder.imageView.setImageResource(R.drawable.memo_icon);
				// text1Value stays null for memos, so their second line is hidden.
				if (item instanceof Memo) {
					text1Value = null;
				}
			} else {
				holder.imageView.setVisibility(View.GONE);
			}
			
			// Named groups other than id 0 show their item count through a format string. When the
			// count is 0, the format without a count is used.
			if (item instanceof SPItemsGroup && item.getId() != 0) {
				if (((SPItemsGroup) item).getItemsCount() > 0) {
					holder.text.setText(convertView.getResources().getString(R.string.group_title_sample, getItem(position).getName(), ((SPItemsGroup) item).getItemsCount()));
				} else {
					holder.text.setText(convertView.getResources().getString(R.string.group_title_sample_empty, getItem(position).getName()));
				}
			} else {
				holder.text.setText(getItem(position).getName());
			}

			// A null or empty value leaves the old text in place but hides the view, so a recycled
			// row's text is never visible.
			if (text1Value != null) {
				holder.text1.setText(text1Value);
			}
			if (text1Value == null || text1Value.equals("")) {
				holder.text1.setVisibility(View.GONE);
			} else {
				holder.text1.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * ListView keeps a separate recycle pool for each type, so a divider view is never handed back
	 * for a normal row.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// An id of -1 marks a spacer row, and any other id is a normal row.
		SPItem item = getItem(position);
		if (item.getId() != -1) {
			return VIEW_TYPE_NORMAL;
		} else {
			return VIEW_TYPE_DIVIDER;
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, so spacer rows cannot be
		// clicked or selected.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    return getItemViewType(position) != VIEW_TYPE_DIVIDER;
	}

	@Override
	public Filter getFilter()
	{		
	    return filter;		
	}

	@SuppressWarnings("unchecked")
	private class AccountsFilter extends Filter
	{
		/**
		 * This is the full item list. Every entry in values is an index into it.
		 */
		private ArrayList<SPItem> items = new ArrayList<SPItem>();
		private CyvaTroApp app = (CyvaTroApp) CyvaTroApp.getAppContext();
		/**
		 * keys and values are parallel arrays. keys[k] is a lowercased, trimmed searchable string,
		 * and values[k] is the index of its item. For example, a web account at index 2 with two
		 * logins adds its name, both usernames and its url, all with value 2.
		 */
		String[] keys = null;
		Integer[] values = null;
		Locale locale;
		
		/**
		 * The locale is captured once, so keys and queries are lowercased the same way.
		 */
		public AccountsFilter(ArrayList<SPItem> itemList)
		{
			items = itemList;
		    locale = Locale.getDefault();

			rebuildList();
		}
		
		/**
		 * Null items, Identity items and items with empty names get no keys, so a non-empty query
		 * never finds them. Usernames, urls, links and memo text must be non-null, or toLowerCase
		 * throws a NullPointerException.
		 */
		synchronized void rebuildList() {
			ArrayList<String> stringList = new ArrayList<String>();
			ArrayList<Integer> accounts = new ArrayList<Integer>();
			int length = items.size();
		    SPItem item;
		    for(int i=0; i<length; i++)
		    {
		        item = items.get(i);
		        if( (item instanceof Identity) || item==null  || TextUtils.isEmpty( item.getName() ))
					continue;
		        
		        accounts.add(i);
		        stringList.add(item.getName().toLowerCase(locale).trim());
		        // add logins
		        
		        if (item instanceof AccountWeb || item instanceof AccountApp) {
		        // Logins come from the app-wide list and are matched to this account by account
		        // id.
		        for (AccountLogin login : app.logins) {
		        	if (login.getAccountID() == item.getId()) {
				        accounts.add(i);				            
				        stringList.add(login.getUsername().toLowerCase(locale).trim());
		        	}
		        }
		        
			        // add appropriate network source
			        if (item instanceof AccountWeb) {
						accounts.add(i);				            
						stringList.add(((AccountWeb)item).getUrl().toLowerCase(locale).trim());
			        } else {
						accounts.add(i);				            
						stringList.add(((AccountApp)item).getUrl().toLowerCase(locale).trim());

						accounts.add(i);				            
						stringList.add(((AccountApp)item).getLink().toLowerCase(locale).trim());
			        }
		        } else if (item instanceof Bookmark) {
		        	accounts.add(i);
					stringList.add(((Bookmark)item).getUrl().toLowerCase(locale).trim());
			    } else if (item instanceof Memo) {
		        	accounts.add(i);
					stringList.add(((Memo)item).getMemo().toLowerCase(locale).trim());
		        } else {
			        // finish this round
		            if(i==(length/4) || i==(length/2) || i==(length*3/4))
					{	
		            	keys = (String[]) stringList.toArray(new String[stringList.size()]);
						values = (Integer[]) accounts.toArray(new Integer[accounts.size()]);

					}
		        }
		    }
		    
			keys = (String[]) stringList.toArray(new String[stringList.size()]);
			values = (Integer[]) accounts.toArray(new Integer[accounts.size()]);

		}
		
		/**
		 * A null or empty field never matches. Otherwise the check is a plain substring test, so
		 * "mail" matches "gmail.com".
		 */
		private boolean checkField(String field, String word){	
	    	if(TextUtils.isEmpty(field)){
	    		return false;
	    	} else {
	    		return field.contains(word);
			}
				
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraintChars)
		{			
			ArrayList<SPItem> filteredAccounts = new ArrayList<SPItem>();
			// eg. we type 'Google' - constraint will be 'Google'
			if(TextUtils.isEmpty(constraintChars) || keys == null) {
				synchronized (this) {
					if (items.size()>0) {
			    		int length = items.size();
						for(int i=0; i<length; i++)
						{
							filteredAccounts.add(items.get(i));
						}				
					}
				}
			} else {
				// Trimming and lowercasing make " Google " match the key "google.com".
				String constraint = constraintChars.toString().toLowerCase(locale).trim();			
			    synchronized (this) {
					if (items.size()>0) {
			    		
			    		// The arrays are copied while the lock is held, and the scan uses only
			    		// these copies.
			    		String[] mykeys = new String[keys.length];
						System.arraycopy(keys, 0, mykeys, 0, keys.length);
						Integer[] myvalues = new Integer[values.length];
						System.arraycopy(values, 0, myvalues, 0, values.length);
						
			    		SPItem item;
			    		int length = mykeys.length;
						for(int i=0; i<length; i++)
						{
							// All keys of item i come before the keys of any later item, so
							// results keep the original order. The contains check drops an item
							// that matches on several keys, for example both its name and its url.
							if (checkField(mykeys[i], constraint)) {
								item = items.get( myvalues[i]);
								if (!filteredAccounts.contains(item)) {
									filteredAccounts.add(item);
								}
					        }
						}
						
			    	}	    		
			    }
			}
			FilterResults result = new FilterResults();
			result.count = filteredAccounts.size();
			result.values = filteredAccounts;
			return result;
		}

		@Override
		@SuppressLint("NewApi")
		protected synchronized void publishResults(CharSequence constraint, FilterResults results)
		{
			clear();
			ArrayList<SPItem> filteredItems = (ArrayList<SPItem>) results.values;
			// addAll exists only from Honeycomb onward, so older versions add the items one by
			// one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				addAll(filteredItems);
			} else {
				for (int i = 0; i < filteredItems.size(); i++)
				{
				    add(filteredItems.get(i));
				}
			}
			notifyDataSetChanged();
		}		
	}

	public void setGroupView(boolean groupView) {
		this.groupView = groupView;
	}

	public boolean getGroupView() {
		return this.groupView;
	}

	/**
	 * Filled by getSections and read by both lookup methods below. It is null until getSections
	 * has run.
	 */
	private String sections[];
	@Override
	public int getPositionForSection(int section) {
		if (sections != null && sections.length > 0) {
			String sect;
			if (sections.length <= section) {
				sect = sections[sections.length - 1];
			} else {
				sect = sections[section];
			}
			for (int i = 0; i < getCount(); i++) {
				SPItem item = getItem(i);
				if (item != null && !(item instanceof SPItemsGroup) && item.getId() > 0 &&
						item.getName() != null && item.getName().length() > 0) {
					if (item.getName().substring(0, 1).equalsIgnoreCase(sect)) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		SPItem item = getItem(position);
		if (item != null && !(item instanceof SPItemsGroup) && item.getId() > 0 &&
				item.getName() != null && item.getName().length() > 0) {
			String sect = item.getName().substring(0, 1);
			if (sections != null) {
				for (int i = 0; i < sections.length; i++) {
					if (sect.equalsIgnoreCase(sections[i])) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		Set<String> sects = new TreeSet<String>(new Comparator<String>() {
			private Collator collator = Collator.getInstance(Locale.US);

			@Override
			public int compare(String lhs, String rhs) {
				return collator.compare(lhs,rhs);
			}
		});

		Locale l = Locale.getDefault();

		for (int i = 0; i < getCount(); i++) {
			SPItem item = getItem(i);
			if (item != null && !(item instanceof SPItemsGroup) && item.getId() > 0 &&
					item.getName() != null && item.getName().length() > 0) {
				sects.add(item.getName().substring(0, 1).toUpperCase(l));
			}
		}

		sections = new String[sects.size()];
		int index = 0;
		for (String s : sects) {
			sections[index] = s;
			index++;
		}
		return sections;
	}
}
