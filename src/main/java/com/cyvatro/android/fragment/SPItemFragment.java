package com.cyvatro.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.model.SPItem;

/**
 * The basic Fragment class for other fragments which are shown in activity MyDataActivity
 */
public abstract class SPItemFragment extends Fragment implements CyvaTroConstants{

	/**
	 * Changed only by startEdit and endEdit. Subclasses read it through isEditMode.
	 */
	private boolean editMode;
	protected SPItem item = null;

	/**
	 * Default constructor
	 */
	public SPItemFragment() {
		this.editMode = false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment survives configuration changes, so item and editMode persist while the
		// views are recreated.
		setRetainInstance(true);
	}

	/**
	 * Updates the fragment GUI with the given SPItem.
	 * Loads the content of given item to the fragment's layout
	 * @param spItem SPItem - item from which can be obtain data for loading into layout
	 */
	public abstract void updateWithSPItem(final SPItem spItem);
	/**
	 * Prepare view for editing
	 */
	public void startEdit() {
		this.editMode = true;
		final MyDataActivity myDataActivity = ((MyDataActivity)getActivity());
		// Subclasses call this after swapping their layouts. It assumes the host is a
		// MyDataActivity that is still attached.
		myDataActivity.setSwipecontrol(true);
	}
	/**
	 * Ends editing
	 */
	public void endEdit() {
		this.editMode = false;
		((MyDataActivity)getActivity()).setSwipecontrol(false);
	}
	/**
	 * Returns true if layout is in edit mode, false otherwise
	 * @return boolean - the current edit mode of the fragment
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Loads the data from layout into SPItem object, without saving modified data.
	 * Sets the value from view to SPItem
	 * @param spItem SPItem - object to be modified
	 * @return SPItem - modified object
	 */
	public abstract SPItem loadSPItem(final SPItem spItem);

	/**
	 * Saves the content of the layout into SPItem object passed to this layout.
	 * @return SPItem - modified object, null if something went wrong
	 */
	public abstract SPItem saveSPItem();

	/**
	 * Sets SPItem which has to be load in method updateWithSPItem
	 * @param account SPItem
	 */
	public void setSPItem(final SPItem account) {
		this.item = account;
	}

	/**
	 * Executes the specified action on the UI thread.
	 * @param uiRun the action to execute
	 */
	protected void runOnUi(final Runnable uiRun) {
		final Activity activity = getActivity();
		// Does nothing when the fragment is detached, so the action may be silently dropped.
		if (activity != null) {
			activity.runOnUiThread(uiRun);
		}
	}
}
