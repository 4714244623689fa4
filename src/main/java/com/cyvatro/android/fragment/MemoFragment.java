/*
 * Shows one secure memo as rendered HTML and lets the user edit its name and plain text.
 * updateWithSPItem fills both the view widgets and the edit widgets, and startEdit and endEdit
 * swap between them. saveSPItem reads the form through loadSPItem, then modifies the stored memo
 * or creates a new one. A successful save replaces or adds the memo in the application's memo
 * cache, and a new memo raises the item counts of its ancestor groups.
 */
package com.cyvatro.android.fragment;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalix.spdb.iface.data.WLong;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.memo.Memo;
import com.melritix.viprepasswordvault.R;

public class MemoFragment extends SPItemFragment implements CyvaTroConstants
{

	private LinearLayout viewLayout;
	private ScrollView editLayout;

	private TextView nameView;
	private EditText nameEdit;
	private EditText memoEdit;
	private WebView webView;
	private Button deleteButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_memo, container, false);
		viewLayout = (LinearLayout) v.findViewById(R.id.headerViewLayout);
		editLayout = (ScrollView) v.findViewById(R.id.headerEditLayout);
		deleteButton = (Button) v.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) {
				((MyDataActivity) getActivity()).startDeleteActualItemDialog();
			}
		});

		nameEdit = (EditText) v.findViewById(R.id.nameEditText);
		nameView = (TextView) v.findViewById(R.id.nameView);
		memoEdit = (EditText) v.findViewById(R.id.memoEditText);
		webView = (WebView) v.findViewById(R.id.webView);

		// A fully transparent background lets the layout behind the web view show through.
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		// setTextZoom needs Ice Cream Sandwich or later, so older devices get the coarser LARGER
		// text size, while newer ones render text at 125 percent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
		} else {
			webView.getSettings().setTextZoom(125);
		}
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(final View v) {
				// A long press copies the memo's plain text rather than the displayed HTML. It
				// casts the item field to Memo, so it depends on an item having been set.
				MiscMethods.copy(((Memo) item).getPlainDoc(), getActivity());
				return true;
			}
		});
		webView.setClickable(false);

		if (item != null) {
			updateWithSPItem(item);
		}

		return v;
	}

	@Override
	public void updateWithSPItem(final SPItem memo) {
		// The item is assigned directly rather than through setSPItem, and the long-click copy
		// reads this field.
		item = memo;
		nameEdit.setText(memo.getName());
		nameView.setText(memo.getName());
		// The edit field gets the plain text with outer whitespace trimmed, while the web view
		// renders the HTML form of the same memo.
		memoEdit.setText(((Memo) memo).getPlainDoc().trim());
		webView.loadData(((Memo) memo).getHtmlDoc(), "text/html; charset=utf-8", null);
		// A negative id marks a memo not yet stored, matching the create branch in saveSPItem, so
		// the delete button is hidden.
		if (memo.getId() < 0) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startEdit() {
		viewLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		editLayout.startAnimation(MiscMethods.Animations.getFadeIn());
		super.startEdit();
	}

	@Override
	public void endEdit() {
		editLayout.setVisibility(View.GONE);
		viewLayout.setVisibility(View.VISIBLE);
		viewLayout.startAnimation(MiscMethods.Animations.getFadeIn());
		super.endEdit();
	}

	@Override
	public SPItem loadSPItem(final SPItem memo) {
		// The given item is not modified. The clone takes its name and memo text from the edit
		// fields.
		Memo a = (Memo) memo.cloneSPItem();
		a.setName(nameEdit.getText().toString());
		a.setMemo(memoEdit.getText().toString());
		return a;
	}

	@Override
	public SPItem saveSPItem() {
		SPDBManager spdbManager = new SPDBManager(getActivity());
		// A failed open here shows the could-not-save toast and closes the manager before
		// returning null.
		if (spdbManager.open() != 0) {
			MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_memo), false);
			spdbManager.close();
			return null;
		}

		SPItem itemToSave = loadSPItem(item);

		// An id of zero or more modifies the stored memo, and a negative id creates a new one.
		if (itemToSave.getId() >= 0) {

			int result = spdbManager.spdb.Memo_ModifySecureMemo(
					spdbManager.dbHandle,
					((Memo) itemToSave).getId(),
					((Memo) itemToSave).getName(),
					((Memo) itemToSave).getIcon(),
					((Memo) itemToSave).getGroupID(),
					((Memo) itemToSave).getMemo());

			if (result != 0) {
				MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_memo), false);
				spdbManager.close();
				return null;
			}

			((Memo) itemToSave).parse();

			CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
			// The matching cache entry is removed and the loop breaks at once, because continuing
			// a for-each after remove could throw ConcurrentModificationException.
			for (Memo a : app.memos) {
				if (a.getId() == itemToSave.getId()) {
					app.memos.remove(a);
					break;
				}
			}
			app.memos.add((Memo) itemToSave);

			MiscMethods.showToast(getActivity(), getResources().getString(R.string.memo_saved), false);
		} else {
			// Only null or exactly empty values are refused. A name or memo made only of spaces
			// passes, unlike the trimmed checks in BookmarkFragment.
			if (itemToSave.getName() == null || itemToSave.getName().equals("")) {
				MiscMethods.showAlert(2, getResources().getString(R.string.cannot_save_memo), getResources().getString(R.string.provide_memo_name), getActivity());
				spdbManager.close();
				return null;
			}

			if (((Memo) itemToSave).getMemo() == null || ((Memo) itemToSave).getMemo().equals("")) {
				MiscMethods.showAlert(2, getResources().getString(R.string.cannot_save_memo), getResources().getString(R.string.provide_memo), getActivity());
				spdbManager.close();
				return null;
			}

			// mID receives the id the database assigns, which is used below to reload the stored
			// memo.
			WLong mID = new WLong();

			int result = spdbManager.spdb.Memo_CreateSecureMemo(
					spdbManager.dbHandle,
					((Memo) itemToSave).getName(),
					((Memo) itemToSave).getIcon(),
					((Memo) itemToSave).getGroupID(),
					((Memo) itemToSave).getMemo(), mID);

			if (result != 0) {
				MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_memo), false);
				spdbManager.close();
				return null;
			}
			// Caching and group counting happen only when this reload returns 0. The item is
			// returned and the created toast is shown either way.
			if (((Memo) itemToSave).load(spdbManager, mID.getValue()) == 0) {
				CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
				app.memos.add((Memo) itemToSave);
				// walk up the group tree and increase the item count of every ancestor group
				long gid = ((Memo) itemToSave).getGroupID();
				// The walk stops at group id 0. A group id missing from memoGroups also ends the
				// walk.
				while (gid != 0L) {
					long currentGid = gid;
					for (SPItemsGroup group : app.memoGroups) {
						if (group.getId() == gid) {
							group.setItemsCount(group.getItemsCount() + 1);
							gid = group.getParentGroupID();
							break;
						}
					}
					// An unchanged gid means no cached group matched, or a group names itself as
					// parent, and either case ends the walk.
					if (gid == currentGid) {
						break;
					}
				}
			}

			MiscMethods.showToast(getActivity(), getResources().getString(R.string.memo_created), false);
		}
		// Reached by both the modify and create branches once their checks pass, so the manager is
		// closed before the item is returned.
		spdbManager.close();
		return itemToSave;
	}

}
