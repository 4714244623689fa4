/*
 * Shows a list of SPItem rows inside a MyDataActivity, which every handler here casts
 * getActivity() to. A tap passes the item to the activity. A long press opens an SPDialog whose
 * actions depend on the item's type: launch, edit and delete for apps, web accounts and bookmarks,
 * and edit and delete for identities, cards, bank accounts and memos. Delete asks for confirmation
 * in showDeleteDialog, removes the row from the database through SPDBManager, and only on success
 * calls removeItemFromAdapter. Subclasses override removeItemFromAdapter when their adapter is not
 * one ArrayAdapter.
 */
package com.cyvatro.android.lists;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountLogin;
import com.cyvatro.android.model.acc.AccountWeb;
import com.cyvatro.android.model.bm.Bookmark;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.cyvatro.android.model.memo.Memo;
import com.melritix.viprepasswordvault.R;

import java.util.List;

/**
 * Subclasses may call setEmptyListViewRes any time before onActivityCreated runs, because that is
 * when the resource is inflated.
 */
public class SPItemsListFragment extends ListFragment implements CyvaTroConstants {
	/**
	 * Empty list view resource id.
	 */
	private int emptyListViewRes = R.layout.empty_list_view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is kept across activity recreation, so values held in its fields,
		// such as emptyListViewRes, keep their values while the views are built again.
		setRetainInstance(true);
	}

	/**
	 * The adapter row is cast straight to SPItem, so every clickable row must hold an SPItem.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		SPItem item = (SPItem)getListAdapter().getItem(position);
		MyDataActivity mstrActivity = (MyDataActivity) getActivity();
		mstrActivity.updateWithSPItem(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout params on the inflated root are not applied; the
		// ListFragment container takes the view as returned.
		View view = inflater.inflate(R.layout.fragment_spitem_list, null);
		// Converts 14 dp to pixels for the screen density, e.g. 28 px at density 2.0, and uses it
		// only as top padding.
		int dp15px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getActivity().getResources().getDisplayMetrics());
		view.setPadding(0, dp15px, 0, 0);
		return view;
	}

	/**
	 * Set resource id for empty list view.
	 * @param emptyListViewRes
	 */
	public void setEmptyListViewRes(int emptyListViewRes) {
		this.emptyListViewRes = emptyListViewRes;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getListView needs the view from onCreateView, which already exists by the time
		// onActivityCreated runs.
		ListView listview = getListView();
		listview.setCacheColorHint(Color.TRANSPARENT);
		listview.setVerticalFadingEdgeEnabled(true);
		// Removes row separators; SPItemsSearchListFragment sets its own divider after calling
		// this method.
		listview.setDivider(null);
		listview.setFastScrollEnabled(true);
		listview.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Search lists get no empty view. Other lists add the inflated layout to the ListView's
		// parent, so setEmptyView can swap visibility between the list and that view whenever the
		// adapter has no rows.
		if(!(this instanceof SPItemsSearchListFragment)) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View emptyView = inflater.inflate(emptyListViewRes, null); //standard empty text view
			((ViewGroup)listview.getParent()).addView(emptyView);
			listview.setEmptyView(emptyView);
		}

		// A transparent selector stops the default press highlight from drawing over rows.
		listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// These labels are read once, when the listener is built. Their positions must match
			// the switch cases below: fullActions uses 0 launch, 1 edit, 2 delete, and
			// shortActions uses 0 edit, 1 delete.
			CharSequence[] fullActions = {getResources().getString(R.string.launch), getResources().getString(R.string.edit), getResources().getString(R.string.delete) };
			CharSequence[] shortActions = {getResources().getString(R.string.edit), getResources().getString(R.string.delete) };

			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View arg1, int rowid, long id) {
				Object item = listView.getItemAtPosition(rowid);
				// Rows that are not SPItems, or are SPItemsGroup rows, return false, so the long
				// press is left unconsumed and no dialog opens.
				if((item instanceof SPItem) && !(item instanceof SPItemsGroup)) {
					// A final copy is needed so the anonymous click listeners below can capture
					// the item.
					final SPItem item1 =(SPItem) item;
					SPDialog alert = new SPDialog(getActivity());

					alert.setTitle(getResources().getString(R.string.select_action));

					alert.setCancelable(true);

					// For app and web accounts, preloadFilteredList is called on the activity
					// before the dialog is shown. An SPItem of a type not matched by any branch
					// reaches alert.show() with only the title set.
					if (item instanceof AccountApp) {
						((MyDataActivity) getActivity()).preloadFilteredList((SPItem) item);

						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, fullActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {

								case 0:
									// Launch depends on how many logins the activity returns: 0
									// does nothing, 1 opens the app with that login, and 2 or more
									// let the user pick one through selectLogin.
									List<AccountLogin> logins = ((MyDataActivity) getActivity()).getLogins(item1);
									if (logins.size() == 0){
										
									} else if (logins.size() == 1){
										((MyDataActivity) getActivity()).openAppForItem(item1, logins.get(0));
									}else{
										((MyDataActivity) getActivity()).selectLogin(item1, new AdapterView.OnItemClickListener() {



											@Override
											public void onItemClick(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
												// The picker's adapter must hold AccountLogin rows;
												// the chosen one is passed on with the app item.
												AccountLogin l = ((AccountLogin)arg0.getAdapter().getItem(arg2));
												((MyDataActivity) getActivity()).openAppForItem(item1, l);
											}});
									}
									break;

								case 1:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;

								case 2:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});

					} else if (item instanceof AccountWeb) {
						((MyDataActivity) getActivity()).preloadFilteredList((SPItem) item);

						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, fullActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {

								case 0:
									// For web accounts, one or more logins opens the browser
									// chooser; 0 logins does nothing.
									List<AccountLogin> logins = ((MyDataActivity) getActivity()).getLogins(item1);
									if (logins.size() == 0){
										
									} else{
										((MyDataActivity) getActivity()).openBrowserChooser(item1);
									}
									break;


								case 1:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;
								case 2:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});

					} else if (item instanceof Bookmark) {
						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, fullActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {

								case 0:
									// Launching a bookmark opens its stored URL.
									MiscMethods.openUrl(getActivity(), ((Bookmark)item1).getUrl());
									break;


								case 1:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;
								case 2:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});

					} else if (item instanceof Identity){
						// Shorter action list, so edit moves to index 0 and delete to index 1.
						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, shortActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;
								case 1:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});
					} else if (item instanceof IdentityCreditCard){
						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, shortActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;
								case 1:

									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});
					} else if (item instanceof IdentityBankAccount){
						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, shortActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;

								case 1:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});
					} else if (item instanceof Memo){
						alert.setItems(new ArrayAdapter(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Light), R.layout.simple_list_item, shortActions), new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									((MyDataActivity) getActivity()).updateWithSPItem(item1);
									((MyDataActivity) getActivity()).startEdit();
									break;

								case 1:
									showDeleteDialog(item1);
									break;

								default:
									break;
								}
							}
						});
					}

					alert.show();
					// Returning true consumes the long press.
					return true;

				} else return false;
			}
		});
	}

	/**
	 * Shows delete item dialog.
	 * @param item
	 */
	private void showDeleteDialog(final SPItem item) {
		// The confirmation dialog is cancelable; only the positive button touches the database.
		final SPDialog builder = new SPDialog(getActivity());
		builder.setCancelable(true);
		builder.setTitle(getResources().getString(R.string.delete));
		builder.setMessage(getResources().getString(R.string.really_detete_record));

		builder.setPositiveButton(getResources().getString(R.string.delete), new View.OnClickListener() {

			public void onClick(View arg0) {
				SPDBManager databaseManager = new SPDBManager(getActivity());
				// Status 0 means success for both open and deleteItem; any other value shows the
				// same failure toast.
				int stat = databaseManager.open();
				if(stat == 0) {
					stat = databaseManager.deleteItem(item);
					if(stat == 0) {
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.record_deleted), false);
						// The row leaves the adapter only after the database delete succeeded, so
						// the list never drops an item that is still stored.
						removeItemFromAdapter(item);


					}
					else {
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_delete_record), false);
					}

					// close is reached only when open returned 0.
					databaseManager.close();
				}
				else {
					MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_delete_record), false);
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {

			// Cancel does nothing itself.
			public void onClick(View v) {
			}
		});
		builder.show();
	}

	/**
	 * Removes given item from adapter.
	 * @param item
	 */
	@SuppressWarnings("unchecked")
	protected void removeItemFromAdapter(SPItem item) {
		// The base class requires the list adapter to be an ArrayAdapter of SPItem;
		// ArrayAdapter.remove drops the first element equal to item.
		ArrayAdapter<SPItem> arrAdapter = (ArrayAdapter<SPItem>)getListAdapter();
		arrAdapter.remove(item);
		arrAdapter.notifyDataSetChanged();
		arrAdapter.notifyDataSetInvalidated();

		// getActivity() returns null once the fragment is detached, so the options menu is rebuilt
		// only while it is attached.
		if(getActivity() != null){
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}
	}
}
