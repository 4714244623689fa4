/*
 * Shows one bookmark and lets the user edit and store it. updateWithSPItem fills both the view
 * widgets and the edit widgets from an item, and startEdit and endEdit swap the two layouts.
 * saveSPItem builds an edited item through loadSPItem, then either modifies the stored record or
 * creates a new one. After a save, the matching entry in the application's bookmark cache is
 * replaced or added, and a new bookmark raises the item counts of its ancestor groups. While
 * editing, each change to the URL field requests a favicon into the separate iconItem.
 */
package com.cyvatro.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalix.spdb.iface.data.WLong;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.misc.FaviconLoader;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.SPItemsGroup;
import com.cyvatro.android.model.bm.Bookmark;
import com.melritix.viprepasswordvault.R;

public class BookmarkFragment extends SPItemFragment implements CyvaTroConstants
{

	private LinearLayout viewLayout;
	private LinearLayout editLayout;
	private ScrollView scrollView;

	private TextView nameView;
	private EditText nameEdit;
	private TextView bookmarkView;
	private EditText bookmarkEdit;
	private ImageView imageView;
	private Button openUrlButton;
	private Button deleteButton;

	/**
	 * Scratch item that only receives the favicon for the URL being typed. loadSPItem copies its
	 * icon data, when present, into the saved bookmark.
	 */
	SPItem iconItem = new SPItem();

	/**
	 * The loader gets the current URL text and iconItem as its target. loadSPItem later reads
	 * whatever icon data has been placed there.
	 */
	private void loadIcon() {
		FaviconLoader.getInstance().loadFavicon(getActivity(), bookmarkEdit.getText().toString(), 16, iconItem);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_bookmark, container, false);
		viewLayout = (LinearLayout) scrollView.findViewById(R.id.headerViewLayout);
		editLayout = (LinearLayout) scrollView.findViewById(R.id.headerEditLayout);
		imageView = (ImageView) scrollView.findViewById(R.id.imageView);
		nameEdit = (EditText) scrollView.findViewById(R.id.nameEditText);
		nameView = (TextView) scrollView.findViewById(R.id.nameView);
		bookmarkEdit = (EditText) scrollView.findViewById(R.id.urlEditText);
		bookmarkEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// setText in updateWithSPItem also fires this watcher. The edit-mode check stops a
				// favicon request from being made just by showing a bookmark, while in edit mode
				// each change to the text requests one.
				if (isEditMode()) {
					loadIcon();
				}
			}
		});
		bookmarkView = (TextView) scrollView.findViewById(R.id.urlView);
		bookmarkView.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.url)));
		openUrlButton = (Button) scrollView.findViewById(R.id.launchButton);
		openUrlButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				// The URL opened comes from the view field, which holds the saved URL, not the
				// text being edited.
				MiscMethods.openUrl(getActivity(), bookmarkView.getText().toString());
			}
		});
		deleteButton = (Button) scrollView.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view) {
				((MyDataActivity) getActivity()).startDeleteActualItemDialog();
			}
		});

		// The item may have been set through setSPItem before the widgets existed, so it is
		// applied here once they are found.
		if (item != null) {
			updateWithSPItem(item);
		}
		return scrollView;
	}

	@Override
	public void updateWithSPItem(final SPItem bookmark) {
		setSPItem(bookmark);
		// Drops any favicon fetched for a previously shown bookmark, so that loadSPItem cannot
		// copy it into this one.
		iconItem = new SPItem();
		nameEdit.setText(bookmark.getName());
		nameView.setText(bookmark.getName());
		bookmarkEdit.setText(((Bookmark) bookmark).getUrl());
		bookmarkView.setText(((Bookmark) bookmark).getUrl());
		if (MiscMethods.createBitmap(((Bookmark) bookmark).getIconData()) != null) {
			imageView.setImageBitmap(MiscMethods.createBitmap(((Bookmark) bookmark).getIconData()));
		} else {
			imageView.setImageResource(R.drawable.bookmark_icon_small);
		}
		// A negative id marks a bookmark not yet stored, the same test saveSPItem uses to choose
		// create over modify, so there is nothing to delete.
		if (bookmark.getId() < 0) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startEdit() {
		// Edit mode gets its own background, which endEdit sets back to transparent. The super
		// call sets the edit flag and turns on the activity's swipe control.
		scrollView.setBackgroundResource(R.drawable.account_edit_bg);
		viewLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		editLayout.startAnimation(MiscMethods.Animations.getFadeIn());
		super.startEdit();
	}

	@Override
	public void endEdit() {
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		viewLayout.setVisibility(View.VISIBLE);
		viewLayout.startAnimation(MiscMethods.Animations.getFadeIn());
		editLayout.setVisibility(View.GONE);
		super.endEdit();
	}

	@Override
	public SPItem loadSPItem(final SPItem account) {
		// The given item is not modified. The clone takes its name and URL from the edit fields,
		// and its icon is replaced only when the favicon loader has filled iconItem; otherwise the
		// cloned icon stays.
		Bookmark a = (Bookmark) account.cloneSPItem();
		a.setName(nameEdit.getText().toString());
		a.setBookmark(bookmarkEdit.getText().toString());
		if (iconItem.getIconData() != null) {
			a.setIconData(iconItem.getIconData());
		}
		return a;
	}

	@Override
	public SPItem saveSPItem() {
		SPItem itemToSave;
		SPDBManager spdbManager = new SPDBManager(getActivity());
		int result;
		// A nonzero return from open means failure, and the method returns null before reading the
		// form.
		if (spdbManager.open() != 0) {
			return null;
		}
		// Form values are read into a new item. An id of zero or more updates the stored record,
		// and a negative id goes to the creation branch below.
		itemToSave = loadSPItem(item);
		// updating
		if (itemToSave.getId() >= 0) {
			result = spdbManager.spdb.Bookmark_ModifyBookmark(spdbManager.dbHandle,
					((Bookmark) itemToSave).getId(),
					((Bookmark) itemToSave).getName(),
					((Bookmark) itemToSave).getIcon(),
					((Bookmark) itemToSave).getGroupID(),
					((Bookmark) itemToSave).getUrl());
			if (result != 0) {
				((Bookmark) itemToSave).load(spdbManager, itemToSave.getId());
				MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_bookmark), false);
				spdbManager.close();
				return null;
			}

			CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
			// The old cache entry with the same id is removed and the loop breaks at once, because
			// continuing a for-each after remove could throw ConcurrentModificationException.
			for (Bookmark a : app.bookmarks) {
				if (a.getId() == itemToSave.getId()) {
					app.bookmarks.remove(a);
					break;
				}
			}
			// The edited bookmark is added even when no cached entry had its id.
			app.bookmarks.add((Bookmark) itemToSave);

			MiscMethods.showToast(getActivity(), getResources().getString(R.string.bookmark_saved), false);
		} else {
			// A name or URL that is null, empty or only spaces stops creation with an alert, and
			// the manager is closed before null is returned.
			if (itemToSave.getName() == null || TextUtils.isEmpty(itemToSave.getName().trim())) {
				MiscMethods.showAlert(
						2,
						getResources().getString(R.string.cannot_save_bookmark),
						getResources().getString(R.string.provide_bookmark_name),
						getActivity());
				spdbManager.close();
				return null;
			}

			String url = ((Bookmark) itemToSave).getUrl();
			if (url == null || TextUtils.isEmpty(url.trim())) {
				MiscMethods.showAlert(
						2,
						getResources().getString(R.string.cannot_save_bookmark),
						getResources().getString(R.string.provide_bookmark),
						getActivity());
				spdbManager.close();
				return null;
			}

			// bID receives the id the database assigns, and it is used below to load the full
			// stored record.
			WLong bID = new WLong();
			result = spdbManager.spdb.Bookmark_CreateBookmark(spdbManager.dbHandle,
					((Bookmark) itemToSave).getName(),
					((Bookmark) itemToSave).getIcon(),
					((Bookmark) itemToSave).getGroupID(),
					((Bookmark) itemToSave).getUrl(),
					bID);
			if (result != 0) {
				MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_bookmark), false);
				spdbManager.close();
				return null;
			}
			// Only when this reload returns 0 is the bookmark cached and its groups counted.
			// Otherwise the item is still returned and the created toast is still shown.
			if (((Bookmark) itemToSave).load(spdbManager, bID.getValue()) == 0) {
				CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
				app.bookmarks.add((Bookmark) itemToSave);
				// walk up the group tree and increase the item count of every ancestor group
				long gid = ((Bookmark) itemToSave).getGroupID();
				// Group id 0 ends the walk, as does a gid that matches no cached group.
				// For example, group 5 with parent 2 with parent 0 adds one to groups 5 and 2.
				while (gid != 0L) {
					long currentGid = gid;
					for (SPItemsGroup group : app.bookmarkGroups) {
						if (group.getId() == gid) {
							group.setItemsCount(group.getItemsCount() + 1);
							gid = group.getParentGroupID();
							break;
						}
					}
					// gid only changes when a group matched, so an unchanged gid means no match. A
					// group listed as its own parent also ends here, so the loop cannot spin
					// forever.
					if (gid == currentGid) {
						break;
					}
				}
			}

			MiscMethods.showToast(getActivity(), getResources().getString(R.string.bookmark_created), false);
		}

		// Every path that got past a successful open closes the manager before returning.
		spdbManager.close();
		return itemToSave;
	}

}
