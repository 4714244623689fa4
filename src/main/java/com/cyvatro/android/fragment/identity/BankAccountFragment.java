/*
 * Shows and edits one bank account of an identity as a scrollable form with one row per detail:
 * bank, account number, a type spinner, routing number, branch, phone, address, SWIFT, owner and
 * PIN. updateWithSPItem fills the widgets from an IdentityBankAccount and hides rows whose value
 * is null, while startEdit and endEdit switch every row between editable and read-only styling.
 * processDetailsVisibility runs after each of these to pick the rounded row backgrounds and
 * rebuild the list of hidden rows offered for adding. saveSPItem copies the widgets into a clone
 * through loadSPItem, writes the account and each detail through SPDBManager, then refreshes the
 * bank account list and identity counters kept in CyvaTroApp.
 */
package com.cyvatro.android.fragment.identity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.enums.SPDBBankAccountType;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the inherited item field and isEditMode() from SPItemFragment; an item handed over before
 * the view exists is applied at the end of onCreateView.
 */
public class BankAccountFragment extends SPItemFragment {
	
	private EditText nameEdit;
	
	private EditText bankEdit;
	private TextView bankTitle;
	private LinearLayout bankLayout;
	
	private EditText accNumEdit;
	private TextView accNumTitle;
	private LinearLayout accNumLayout;
	
	private Spinner typeSpinner;
	private TextView typeTitle;
	private LinearLayout typeLayout;
	
	private EditText routingNumEdit;
	private TextView routingNumTitle;
	private LinearLayout routingNumLayout;
	
	private EditText branchEdit;
	private TextView branchTitle;
	private LinearLayout branchLayout;
	
	private EditText phoneEdit;
	private TextView phoneTitle;
	private LinearLayout phoneLayout;
	
	private EditText addressEdit;
	private TextView addressTitle;
	private LinearLayout addressLayout;
	
	private EditText swiftEdit;
	private TextView swiftTitle;
	private LinearLayout swiftLayout;
	
	private EditText ownerEdit;
	private TextView ownerTitle;
	private LinearLayout ownerLayout;
	
	private EditText pinEdit;
	private TextView pinTitle;
	private LinearLayout pinLayout;
	
	private FrameLayout addInfoLayout; //opens the list of hidden details to add in edit mode
	private TextView addInfoInfo; //lists the titles of hidden details
	
	private Button deleteButton; //delete account button in edit mode
	
	private ScrollView scrollView; //need to highlight edit layout
	
	private LinearLayout headerViewLayout; //to hide/show in edit/view mode
	private LinearLayout headerEditLayout;
	private TextView nameView; //and name
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every widget field below is looked up from this root, so the fields stay null until
		// onCreateView has run; updateWithSPItem, startEdit and endEdit all touch them and need
		// the view to exist first.
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_bank_account, container, false);
		
		deleteButton = (Button) scrollView.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MyDataActivity) getActivity()).startDeleteActualItemDialog();
			}
		});
		
		
		headerViewLayout = (LinearLayout) scrollView.findViewById(R.id.headerViewLayout);
		nameView = (TextView) scrollView.findViewById(R.id.nameView);
		
		headerEditLayout = (LinearLayout) scrollView.findViewById(R.id.headerEditLayout);
		nameEdit = (EditText) scrollView.findViewById(R.id.nameEditText);
		
		addInfoLayout = (FrameLayout) scrollView.findViewById(R.id.addLayout);
		addInfoInfo = (TextView) scrollView.findViewById(R.id.addInfoView);

		bankLayout = (LinearLayout) scrollView.findViewById(R.id.bankLayout);
		bankTitle = (TextView) scrollView.findViewById(R.id.bankTitle);
		bankEdit = (EditText) scrollView.findViewById(R.id.bankEdit);
		// Each detail row gets a long-click copy listener labelled with that detail's string
		// resource, so values can be copied even while the field is disabled in view mode.
		bankEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.bank)));
		
		accNumLayout = (LinearLayout) scrollView.findViewById(R.id.numberLayout);
		accNumTitle = (TextView) scrollView.findViewById(R.id.numberTitle);
		accNumEdit = (EditText) scrollView.findViewById(R.id.numberEdit);
		accNumEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.number)));
		
		
		typeLayout = (LinearLayout) scrollView.findViewById(R.id.typeLayout);
		typeTitle = (TextView) scrollView.findViewById(R.id.typeTitle);
		typeSpinner = (Spinner) scrollView.findViewById(R.id.typeSpinner);
		// The adapter holds every SPDBBankAccountType value in declaration order, so a spinner
		// position equals the enum ordinal; the overrides below replace the enum's default text
		// with a localized label.
		typeSpinner.setAdapter(new ArrayAdapter<SPDBBankAccountType>(getActivity(), R.layout.simple_spinner_item, SPDBBankAccountType.values()) {
			
			{
				// Instance initializer of the anonymous adapter, run once when it is built, so
				// dropdown rows use their own layout.
				setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			}

			// Maps each account type to its localized label string.
			private String getText(SPDBBankAccountType accType) {
				String text = null;
				switch (accType) {
					case spdb_batSavings:
						text = getResources().getString(R.string.savings);
						break;
					case spdb_batMoneyManager:
						text = getResources().getString(R.string.money_manager);
						break;
					case spdb_batUnknown:
						text = getResources().getString(R.string.unknown);
						break;
					case spdb_batChecking:
						text = getResources().getString(R.string.checking);
						break;
					default:
						break;
				}
				return text;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(android.R.id.text1);
				// The text color is chosen only when a row view is built, so a mode change alone
				// does not recolor it; enableSpinnerDetail and disableSpinnerDetail re-set the
				// adapter to force getView to run again.
				if (!isEditMode())
					text.setTextColor(Color.WHITE);
				else
					text.setTextColor(Color.BLACK);
				
				text.setText(getText(getItem(position)));
				
				return v;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Dropdown rows keep their layout's color in both modes; only the label is
				// replaced.
				View dropDownV = super.getDropDownView(position, convertView, parent);
				
				TextView text = (TextView) dropDownV.findViewById(android.R.id.text1);
				text.setText(getText(getItem(position)));
				
				return dropDownV;
			}
		});
		
		routingNumLayout = (LinearLayout) scrollView.findViewById(R.id.routingNumLayout);
		routingNumTitle = (TextView) scrollView.findViewById(R.id.routingNumTitle);
		routingNumEdit = (EditText) scrollView.findViewById(R.id.routingNumEdit);
		routingNumEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.routing_number)));
		
		branchLayout = (LinearLayout) scrollView.findViewById(R.id.branchLayout);
		branchTitle = (TextView) scrollView.findViewById(R.id.branchTitle);
		branchEdit = (EditText) scrollView.findViewById(R.id.branchEdit);
		branchEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.branch)));
		
		phoneLayout = (LinearLayout) scrollView.findViewById(R.id.phoneLayout);
		phoneTitle = (TextView) scrollView.findViewById(R.id.phoneTitle);
		phoneEdit = (EditText) scrollView.findViewById(R.id.phoneEdit);
		phoneEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.phone)));
		
		addressLayout = (LinearLayout) scrollView.findViewById(R.id.addressLayout);
		addressTitle = (TextView) scrollView.findViewById(R.id.addressTitle);
		addressEdit = (EditText) scrollView.findViewById(R.id.addressEdit);
		addressEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.address)));
		
		swiftLayout = (LinearLayout) scrollView.findViewById(R.id.swiftLayout);
		swiftTitle = (TextView) scrollView.findViewById(R.id.swiftTitle);
		swiftEdit = (EditText) scrollView.findViewById(R.id.swiftEdit);
		swiftEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.swift)));
		
		ownerLayout = (LinearLayout) scrollView.findViewById(R.id.ownerLayout);
		ownerTitle = (TextView) scrollView.findViewById(R.id.ownerTitle);
		ownerEdit = (EditText) scrollView.findViewById(R.id.ownerEdit);
		ownerEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.owner)));
		
		pinLayout = (LinearLayout) scrollView.findViewById(R.id.pinLayout);
		pinTitle = (TextView) scrollView.findViewById(R.id.pinTitle);
		pinEdit = (EditText) scrollView.findViewById(R.id.pinEdit);
		pinEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.pin)));
		
		// Covers the case where updateWithSPItem could not run earlier because the widgets did not
		// exist yet.
		if (item != null)
			updateWithSPItem(item);
		
		
		return scrollView;
	}
	
	@Override
	public void updateWithSPItem(SPItem account) {
		// Stored so saveSPItem can later clone it through loadSPItem.
		item = account;
		// Any item that is not an IdentityBankAccount makes this cast throw.
		IdentityBankAccount bankAcc = (IdentityBankAccount) account;
		nameEdit.setText(bankAcc.getName());
		nameView.setText(bankAcc.getName());
		
		updateTextDetail(bankAcc.getBank(), bankEdit, bankLayout);
		updateTextDetail(bankAcc.getAccountNumber(), accNumEdit, accNumLayout);
		
		// A null type means no information: the row is hidden and the spinner reset to position 0.
		// Otherwise the spinner is searched by identity; for example a type at the third enum
		// position stops the loop at i = 2 and selects it, and a type not found falls back to
		// position 0.
		if (bankAcc.getAccountType() != null) {
			int typePos = 0;
			for (int i = 0; i < typeSpinner.getCount(); i++)
				if (bankAcc.getAccountType() == ((SPDBBankAccountType) typeSpinner.getItemAtPosition(i))) {
					typePos = i;
					break;
				}
			typeSpinner.setSelection(typePos);
			typeLayout.setVisibility(View.VISIBLE);
		} else {
			typeSpinner.setSelection(0);
			typeLayout.setVisibility(View.GONE);
		}
		updateTextDetail(bankAcc.getRoutingNumber(), routingNumEdit, routingNumLayout);
		updateTextDetail(bankAcc.getBranch(), branchEdit, branchLayout);
		updateTextDetail(bankAcc.getPhone(), phoneEdit, phoneLayout);
		updateTextDetail(bankAcc.getAddress(), addressEdit, addressLayout);
		updateTextDetail(bankAcc.getSwift(), swiftEdit, swiftLayout);
		updateTextDetail(bankAcc.getAccountOwner(), ownerEdit, ownerLayout);
		updateTextDetail(bankAcc.getPin(), pinEdit, pinLayout);
		
		// Must run after every row's visibility is set above, because it reads those visibilities
		// to pick backgrounds and hidden-row entries.
		processDetailsVisibility();
	}
	
	@Override
	public void startEdit() {
		super.startEdit();
		// Edit mode swaps the transparent background for a drawable; endEdit restores
		// transparency.
		scrollView.setBackgroundResource(R.drawable.account_edit_bg);
		
		headerEditLayout.setVisibility(View.VISIBLE);
		headerViewLayout.setVisibility(View.GONE);
		
		enableTextDetail(bankTitle, bankEdit);
		enableTextDetail(accNumTitle, accNumEdit);
		enableSpinnerDetail(typeTitle, typeSpinner);
		enableTextDetail(routingNumTitle, routingNumEdit);
		enableTextDetail(branchTitle, branchEdit);
		enableTextDetail(phoneTitle, phoneEdit);
		enableTextDetail(addressTitle, addressEdit);
		enableTextDetail(swiftTitle, swiftEdit);
		enableTextDetail(ownerTitle, ownerEdit);
		enableTextDetail(pinTitle, pinEdit);
		
		//bank and account number are always shown while editing
		bankLayout.setVisibility(View.VISIBLE);
		accNumLayout.setVisibility(View.VISIBLE);
		
		deleteButton.setVisibility(View.VISIBLE);
		
		// Rerun so rows switch to the edit-mode drawables and the add row can appear for the rows
		// still hidden.
		processDetailsVisibility();
	}
	
	/**
	 * Makes a text row editable; enabling, clickable and both focusable flags are all set so a tap
	 * focuses the field and opens input.
	 */
	protected void enableTextDetail(TextView title, EditText editText) {
		title.setTextColor(Color.parseColor("#999999"));
		
		editText.setTextColor(Color.BLACK);
		editText.setEnabled(true);
		editText.setClickable(true);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
	}
	
	/**
	 * Spinner counterpart of enableTextDetail; the title gets the same edit-mode color.
	 */
	protected void enableSpinnerDetail(TextView title, Spinner spinner) {
		title.setTextColor(Color.parseColor("#999999"));
		
		spinner.setEnabled(true);
		spinner.setClickable(true);
		spinner.setFocusable(true);
		//re-set the adapter so the item views are redrawn in the edit mode colors
		int selectedPos = spinner.getSelectedItemPosition();
		spinner.setAdapter(spinner.getAdapter());
		spinner.setSelection(selectedPos);
	}
	
	
	@Override
	public void endEdit() {
		// Row visibility is left as editing set it, so rows shown during editing stay visible;
		// only updateWithSPItem hides empty rows again.
		super.endEdit();
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		
		headerEditLayout.setVisibility(View.GONE);
		headerViewLayout.setVisibility(View.VISIBLE);
		
		disableTextDetail(bankTitle, bankEdit);
		disableTextDetail(accNumTitle, accNumEdit);
		disableSpinnerDetail(typeTitle, typeSpinner);
		disableTextDetail(routingNumTitle, routingNumEdit);
		disableTextDetail(branchTitle, branchEdit);
		disableTextDetail(phoneTitle, phoneEdit);
		disableTextDetail(addressTitle, addressEdit);
		disableTextDetail(swiftTitle, swiftEdit);
		disableTextDetail(ownerTitle, ownerEdit);
		disableTextDetail(pinTitle, pinEdit);
		
		deleteButton.setVisibility(View.GONE);
		
		processDetailsVisibility();
	}
	
	/**
	 * Read-only counterpart of enableTextDetail; the title takes the view-mode color and the field
	 * can no longer be focused or typed into.
	 */
	protected void disableTextDetail(TextView title, EditText edit) {
		title.setTextColor(Color.parseColor("#a5daf2"));
		
		edit.setTextColor(Color.WHITE); //always white, the layout visibility decides whether it is shown
		edit.setEnabled(false);
		edit.setFocusable(false);
		edit.setClickable(false);
		edit.setFocusableInTouchMode(false);
	}
	
	protected void disableSpinnerDetail(TextView title, Spinner spinner) {
		title.setTextColor(Color.parseColor("#a5daf2"));
		
		spinner.setEnabled(false);
		spinner.setClickable(false);
		spinner.setFocusable(false);
		// Re-set the adapter so the selected row is redrawn in the view-mode white text chosen by
		// getView.
		int selectedPos = spinner.getSelectedItemPosition();
		spinner.setAdapter(spinner.getAdapter());
		spinner.setSelection(selectedPos);
	}
	
	/**
	 * Accumulator threaded through the processDetailVisibility calls: firstVisible and lastVisible
	 * end up as the first and last visible rows in call order, info is the comma-joined titles of
	 * hidden rows, and availableItems and availableLayouts stay index-aligned as long as each
	 * hidden row has a title, which every call here passes.
	 */
	public class ProcessDetailsVisibilityResult {
		public String info;
		public View lastVisible; //pro nastaveni dole zakulaceneho pozadi
		public View firstVisible;
		public List<String> availableItems;
		public List<View> availableLayouts;
		
		public ProcessDetailsVisibilityResult() {
			info = "";
			lastVisible = null;
			firstVisible = null;
			availableItems = new ArrayList<String>();
			availableLayouts = new ArrayList<View>();
		}
	}
	
	/**
	 * Every row is first reset to the middle drawable so a top or bottom background left from an
	 * earlier pass is cleared before processDetailsVisibility re-applies the end pieces. A visible
	 * row moves lastVisible forward and sets firstVisible once; a hidden row is added to the info
	 * text and the two lists.
	 */
	protected ProcessDetailsVisibilityResult processDetailVisibility(View layout, TextView title, int middle, ProcessDetailsVisibilityResult result) {
		layout.setBackgroundResource(middle);
		if (layout.getVisibility() == View.VISIBLE) {
			result.lastVisible = layout;
			if (result.firstVisible == null)
				result.firstVisible = layout;
		} else {
			// The separator goes before every entry but the first; for example hidden bank and PIN
			// rows give the bank title, ", ", then the PIN title.
			if (!result.info.equals(""))
				result.info += ", ";
			if (title != null) {
				result.info += title.getText().toString();
				result.availableItems.add(title.getText().toString());
			}
			result.availableLayouts.add(layout);
		}
		
		return result;
	}
	
	/**
	 * Recomputes row backgrounds, the hidden-details summary and the add row from the current row
	 * visibilities; blue drawables are used in view mode and plain ones in edit mode.
	 */
	private void processDetailsVisibility() {
		int top = R.drawable.acccount_detail_top_blue;
		int middle = R.drawable.acccount_detail_middle_blue;
		int bottom = R.drawable.acccount_detail_bottom_blue;
		int topBottom = R.drawable.acccount_detail_topbottom_blue;
		if (isEditMode()) {
			top = R.drawable.acccount_detail_top;
			middle = R.drawable.acccount_detail_middle;
			bottom = R.drawable.acccount_detail_bottom;
			topBottom = R.drawable.acccount_detail_topbottom;
		}
		
		ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();
		
		// The call order sets which row counts as first and last and the order of entries in the
		// add dialog, so it has to follow the row order on screen.
		result = processDetailVisibility(bankLayout, bankTitle, middle, result);
		result = processDetailVisibility(accNumLayout, accNumTitle, middle, result);
		result = processDetailVisibility(typeLayout, typeTitle, middle, result);
		result = processDetailVisibility(routingNumLayout, routingNumTitle, middle, result);
		result = processDetailVisibility(branchLayout, branchTitle, middle, result);
		result = processDetailVisibility(phoneLayout, phoneTitle, middle, result);
		result = processDetailVisibility(addressLayout, addressTitle, middle, result);
		result = processDetailVisibility(swiftLayout, swiftTitle, middle, result);
		result = processDetailVisibility(ownerLayout, ownerTitle, middle, result);
		result = processDetailVisibility(pinLayout, pinTitle, middle, result);
		
		// The summary gets a trailing ellipsis; with nothing hidden the summary view is cleared
		// and removed.
		if (!result.info.equals("")) {
			result.info += "...";
			addInfoInfo.setText(result.info);
			addInfoInfo.setVisibility(View.VISIBLE);
		} else {
			addInfoInfo.setText("");
			addInfoInfo.setVisibility(View.GONE);
		}
		
		// The add row appears only in edit mode and only when at least one titled row is hidden.
		if (result.availableItems.isEmpty() || !isEditMode())
			addInfoLayout.setVisibility(View.GONE);
		else
			addInfoLayout.setVisibility(View.VISIBLE);
		
		// The last visible row gets the bottom drawable only when the add row is not shown below
		// it.
		if (result.lastVisible != null) {
			if (addInfoLayout.getVisibility() != View.VISIBLE)
				result.lastVisible.setBackgroundResource(bottom);
		}
		
		// In view mode the first visible row gets the top drawable, or topBottom when it is also
		// the last row and no add row follows. For example, with only the account number visible,
		// firstVisible == lastVisible, so topBottom overwrites the bottom drawable set just above.
		if (!isEditMode() && result.firstVisible != null) {
			if (addInfoLayout.getVisibility() != View.VISIBLE && result.lastVisible != null && result.lastVisible == result.firstVisible)
				result.firstVisible.setBackgroundResource(topBottom);
			else
				result.firstVisible.setBackgroundResource(top);
		}
		
		// The listener is replaced on each pass and captures this pass's lists, so the dialog
		// always offers the rows hidden at the last recompute.
		final ProcessDetailsVisibilityResult capturedResult = result;
		addInfoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SPDialog dialog = new SPDialog(getActivity());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, capturedResult.availableItems);
				dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
						// The clicked index picks the row in availableLayouts matching the label
						// in availableItems; showing the row and recomputing rebuilds the lists
						// and this listener, so the row drops out of the next dialog.
						capturedResult.availableLayouts.get(which).setVisibility(View.VISIBLE);
						capturedResult.availableLayouts.get(which).requestFocus();
						processDetailsVisibility();
					}
				});
				dialog.show();
			}
		});
		
		
	}
	
	//sets text AND visibility from detail
	private void updateTextDetail(String detail, TextView detailView, View detailLayout) {
		// Only null hides the row; an empty string still shows it with empty text.
		if (detail != null) {
			detailView.setText(detail);
			detailLayout.setVisibility(View.VISIBLE);
		} else {
			detailView.setText("");
			detailLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public SPItem saveSPItem() {
		// open() returning non-zero means the database could not be opened: a toast is shown and
		// null is returned without writing anything.
		SPDBManager spdbManager = new SPDBManager(getActivity());
		int result = spdbManager.open();
		
		SPItem itemToSave = null; //will be returned
		
		if (result != 0) {
			MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_bank_account), false);
			spdbManager.close();
		} else {
			// item must be non-null here, since loadSPItem clones it.
			itemToSave = loadSPItem(item); //loads item data from widgets
			
			// A missing or empty name stops the save before any write, and null is returned so the
			// caller sees nothing was saved.
			if (itemToSave.getName() == null || itemToSave.getName().equals("")) {
				MiscMethods.showAlert(2, getResources().getString(R.string.cannot_save_bank_account), getResources().getString(R.string.provide_name_for_bank_account), getActivity());
				itemToSave = null;
			} else {
				// A negative id marks an account that has not been stored yet.
				if (itemToSave.getId() < 0) //new item
				{
					//create, save details and refresh data
					WLong baID = new WLong();
					// baID is an out parameter that receives the new account's id once the create
					// call returns 0.
					result = spdbManager.spdb.Identity_CreateBankAccount(spdbManager.dbHandle, ((IdentityBankAccount) itemToSave).getIdentityID(), itemToSave.getName(), baID);
					if (result == 0) {
						itemToSave.setId(baID.getValue());
						
						//save details
						result = saveDetails(itemToSave, spdbManager);
						
						if (result == 0)
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.bank_account_created), false);
						else
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_bank_account_details), false);
						
						
						//uptate data
						if (((IdentityBankAccount) itemToSave).loadById(spdbManager, baID.getValue()) == 0) {
							CyvaTroApp app = ((CyvaTroApp) getActivity().getApplicationContext());
							
							app.identityBankAccounts.add((IdentityBankAccount) itemToSave);
							for (Identity identity : app.identities) {
								if (identity.getId() == ((IdentityBankAccount) itemToSave).getIdentityID()) {
									identity.setBankAccountsCount(identity.getBankAccountsCount() + 1);
									break;
								}
							}
						}
					} else {
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_bank_account), false);
					}
				} else //old
				{
					//save and refresh data
					result = spdbManager.spdb.Identity_ModifyBankAccount(spdbManager.dbHandle, itemToSave.getId(), itemToSave.getName());
					if (result == 0) {
						result = saveDetails(itemToSave, spdbManager);
						
						if (result == 0)
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.bank_account_saved), false);
						else
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_bank_account_details), false);
						
						
						//uptate data
						((IdentityBankAccount) itemToSave).loadById(spdbManager, itemToSave.getId());
						
						//update bank accounts
						CyvaTroApp app = ((CyvaTroApp) getActivity().getApplicationContext());
						// Breaking right after remove ends the iteration over the list that was
						// just changed; the reloaded object is then appended at the end, so the
						// cached order changes after each save.
						for (IdentityBankAccount bankAccount : app.identityBankAccounts) {
							if (bankAccount.getId() == itemToSave.getId()) {
								app.identityBankAccounts.remove(bankAccount);
								break;
							}
						}
						app.identityBankAccounts.add((IdentityBankAccount) itemToSave);
					} else {
						((IdentityBankAccount) itemToSave).loadById(spdbManager, itemToSave.getId());
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_bank_account_details), false);
					}
				}
			}
			
			// Reached on every path once open() has succeeded, so the database is closed whether
			// or not the writes worked.
			spdbManager.close();
		}
		
		return itemToSave;
	}
	
	/**
	 * Writes each detail under its own fixed value id and returns how many writes failed, from 0
	 * to 10; for example failed routing number and PIN writes give 2. The account type is stored
	 * as its ordinal in text, or as an empty string when null, which saveDetail turns into a
	 * delete of any stored type.
	 */
	private int saveDetails(SPItem item, SPDBManager spdbManager) {
		IdentityBankAccount ba = (IdentityBankAccount) item;
		int result = 0;
		//v poradi podle valueID
		if (saveDetail(ba.getBank(), 1793L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getAccountNumber(), 1794L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail((ba.getAccountType() != null ? ("" + ba.getAccountType().ordinal()) : ""), 1795L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getRoutingNumber(), 1796L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getBranch(), 1797L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getPhone(), 1798L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getAddress(), 1799L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getSwift(), 1800L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getAccountOwner(), 1801L, ba.getId(), spdbManager) != 0)
			result++;
		if (saveDetail(ba.getPin(), 1802L, ba.getId(), spdbManager) != 0)
			result++;
		
		return result;
	}
	
	//saves values detail
	//returns result of spdb operation or 0 if detail == null
	private int saveDetail(String detail, long valueID, long ccID, SPDBManager spdbManager) {
		// A null detail is skipped and yields 0. A stored value that exists and is not marked
		// deleted is modified, or deleted when the new text is empty; otherwise a non-empty value
		// is created, and an empty one with nothing stored writes nothing and yields 0.
		int result = 0;
		WString wString = new WString();
		if (detail != null) {
			boolean detailExists = false;
			WTimestamp deleted = new WTimestamp();
			
			
			// Only the deleted timestamp is read afterwards; a non-zero value means the stored
			// entry counts as absent, so a new value is created instead of modifying it.
			if (spdbManager.spdb.Identity_GetBAValueById(spdbManager.dbHandle, ccID, valueID, wString, new WTimestamp(), new WTimestamp(), deleted) == 0)
				detailExists = true;
			
			if (detailExists && deleted.getValue() != 0)
				detailExists = false;
			if (detailExists) //value exists in DB and it isn't deleted
			{
				if (!detail.equals(""))
					result = spdbManager.spdb.Identity_ModifyBAValue(spdbManager.dbHandle, ccID, valueID, detail);
				else
					result = spdbManager.spdb.Identity_DeleteBAValue(spdbManager.dbHandle, ccID, valueID, 1L);
			} else {
				if (!detail.equals(""))
					result = spdbManager.spdb.Identity_CreateBAValue(spdbManager.dbHandle, ccID, valueID, detail);
			}
		}
		
		return result;
	}
	
	//loads data from fields
	@Override
	public SPItem loadSPItem(SPItem account) {
		// The clone keeps fields not set from the widgets, such as the id and identity id, and
		// leaves the loaded item untouched until a save succeeds.
		IdentityBankAccount bankAccount = (IdentityBankAccount) account.cloneSPItem(); //currently loaded item without changes
		
		
		// getText() never yields null, so a hidden text row produces an empty string, which
		// saveDetail turns into a delete of any stored value rather than a skip.
		bankAccount.setName(nameEdit.getText().toString());
		
		bankAccount.setBank(bankEdit.getText().toString());
		bankAccount.setAccountNumber(accNumEdit.getText().toString());
		// A hidden type row yields a null type, which saveDetails writes as an empty string and so
		// removes any stored type.
		if (typeLayout.getVisibility() == View.VISIBLE)
			bankAccount.setAccountType((SPDBBankAccountType) typeSpinner.getSelectedItem());
		else
			bankAccount.setAccountType(null); //null to compare to tells us, that we have no information
		bankAccount.setRoutingNumber(routingNumEdit.getText().toString());
		bankAccount.setBranch(branchEdit.getText().toString());
		bankAccount.setPhone(phoneEdit.getText().toString());
		bankAccount.setAddress(addressEdit.getText().toString());
		bankAccount.setSwift(swiftEdit.getText().toString());
		bankAccount.setAccountOwner(ownerEdit.getText().toString());
		bankAccount.setPin(pinEdit.getText().toString());
		
		
		return bankAccount;
	}
}
