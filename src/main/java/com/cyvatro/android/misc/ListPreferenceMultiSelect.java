/*
 * Turns a list preference into a multi-choice dialog with an extra first row for checking every
 * row. Entries, entry values and the selection flags are each shifted up by one, so index 0 is
 * that row. The click handler keeps selection[0] equal to whether every real row is checked.
 */
package com.cyvatro.android.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.melritix.viprepasswordvault.R;

public class ListPreferenceMultiSelect extends ListPreference {
	private boolean[] selection;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Copies the flags one slot up and derives slot 0: {true, true} gives {true, true, true},
	 * {true, false} gives {false, true, false}, and an empty array gives {true}. The dialog uses
	 * this array directly, so it must be set before the dialog opens.
	 */
	public void setSelection(boolean[] selection) {
		boolean[] s = new boolean[selection.length+1];
		for (int i = 0; i < selection.length; i++) {
			s[i+1] = selection[i];
		}
		this.selection = s;
		this.selection[0] = isSelectedAll();
	}

	public boolean[] getSelection() {
		return this.selection;
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		CharSequence[] e = new CharSequence[entries.length+1];	
		e[0] = getContext().getResources().getString(R.string.check_all);
		for (int i = 0; i < entries.length; i++) {
			e[i+1] = entries[i];
		}

		super.setEntries(e);
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		CharSequence[] eV = new CharSequence[entryValues.length+1];
		eV[0] = "-1";
		for (int i = 0; i < entryValues.length; i++) {
			eV[i+1] = entryValues[i];
		}

		super.setEntryValues(eV);
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setMultiChoiceItems(getEntries(), selection, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, 	boolean isChecked) {

				// The dialog writes each click into selection before calling this, so
				// isSelectedAll already sees the new state.
				if (which == 0) {
					if (isChecked) {
						for (int i = 0; i < selection.length; i++) {
							selection[i] = true;
						}
					} else {
						// Unticking the first row while every real row is still ticked puts the
						// tick back, so that row cannot be cleared on its own.
						if (isSelectedAll()) {
							selection[0] = true;
						}
					}
				} else {
					if(isSelectedAll()) {
						selection[0] = true;
					} else {
						selection[0] = false;
					}
				}

				for (int i = 0; i < selection.length; i++) {
					((AlertDialog)dialog).getListView().setItemChecked(i, selection[i]);
				}

			}
		});

		// Leaves no cancel button and ignores the back key.
		builder.setNegativeButton(null, null);
		builder.setCancelable(false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	private boolean isSelectedAll() {
		boolean isAllSelected = true;
		for (int i = 1; i < selection.length; i++) {
			if (!selection[i]) {
				isAllSelected = false;
				break;
			}
		}
		return isAllSelected;
	}

}
