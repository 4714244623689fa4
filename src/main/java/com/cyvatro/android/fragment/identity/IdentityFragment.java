/*
 * Shows and edits one Identity item in a scrolling form, handing the person, contact, internet,
 * business and finance sections to five views managers that get the same lifecycle calls in a
 * fixed order. onCreateView inflates the layout, binds the header views, lets each manager bind
 * its own views, fills them from the current item and enters edit mode when the base class reports
 * it. Saving reads the form into a clone of the item through loadSPItem, writes the name entry and
 * then each detail value through a database manager, reloads the item and puts it into the
 * application's identity list. saveSPItem opens and closes its own database manager.
 */
package com.cyvatro.android.fragment.identity;

import android.os.Bundle;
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
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.id.Identity;
import com.melritix.viprepasswordvault.R;

/**
 * The item field, isEditMode and runOnUi are inherited, not declared here; item must hold an
 * Identity whenever it is set, because several methods cast it without checking.
 */
public class IdentityFragment extends SPItemFragment implements CyvaTroConstants {
	
	/**
	 * The delete button is shown only while editing; startEdit and endEdit toggle it together with
	 * the two header layouts.
	 */
	private ImageView imageView;
	private Button deleteButton;
	
	/**
	 * The view header and the edit header are both filled on every update, and only their
	 * visibility changes between modes, so switching modes needs no refill.
	 */
	private LinearLayout headerViewLayout;
	private TextView nameView;
	
	private LinearLayout headerEditLayout;
	private EditText nameEdit;
	
	/**
	 * Root of the inflated layout, returned from onCreateView and passed to each views manager so
	 * it can find its own child views.
	 */
	public ScrollView scrollView;
	
	/**
	 * The managers are built in the constructor, before any view exists, so they outlive each view
	 * and rebind on every onCreateView.
	 */
	private IdentityPersonViewsManager personViewsManager;
	private IdentityContactViewsManager contactViewsManager;
	private IdentityInternetViewsManager internetViewsManager;
	private IdentityBusinessViewsManager businessViewsManager;
	private IdentityFinanceViewsManager financeViewsManager;
	
	public IdentityFragment(){
		super();
		
		personViewsManager = new IdentityPersonViewsManager(this);
		contactViewsManager = new IdentityContactViewsManager(this);
		internetViewsManager = new IdentityInternetViewsManager(this);
		businessViewsManager = new IdentityBusinessViewsManager(this);
		financeViewsManager = new IdentityFinanceViewsManager(this);
	}
	
		
	/* ****************************************************************************************
	 *  Fragment pause/resume methods
	 *  
	 ******************************************************************************************/
	

	@Override
	public void onResume() {
		
		super.onResume();
		
		// Only the finance manager needs a resume hook; the other sections ignore resume.
		financeViewsManager.onResume();
	}
	
		
	/* ****************************************************************************************
	 *  Identity-specific methods
	 *  
	 ******************************************************************************************/
		
	
	public Identity getIdentity(){
		// Plain cast of the inherited item, so it returns null when no item is set and throws
		// ClassCastException for any other SPItem type.
		return ((Identity) item);
	}
	
	
	
	/* ****************************************************************************************
	 *  SPItemFragment methods
	 *  
	 ******************************************************************************************/
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_identity, container, false);
		
		imageView = (ImageView) scrollView.findViewById(R.id.imageView);
		
		deleteButton = (Button) scrollView.findViewById(R.id.deleteButton);
		// The click hands deletion to the host activity, so this fragment only works inside a
		// MyDataActivity; any other host throws ClassCastException.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyDataActivity)getActivity()).startDeleteActualItemDialog();
			}
		});
		
		headerViewLayout = (LinearLayout) scrollView.findViewById(R.id.headerViewLayout);
		nameView = (TextView) scrollView.findViewById(R.id.nameView);
		
		headerEditLayout = (LinearLayout) scrollView.findViewById(R.id.headerEditLayout);
		nameEdit = (EditText) scrollView.findViewById(R.id.nameEdit);
		
		// Managers must bind after inflation and before updateWithSPItem, which writes into the
		// views they hold.
		personViewsManager.onCreateView(scrollView);
		contactViewsManager.onCreateView(scrollView);
		internetViewsManager.onCreateView(scrollView);
		businessViewsManager.onCreateView(scrollView);
		financeViewsManager.onCreateView(scrollView);
		
		// With no item set the fields keep their inflated contents.
		if (item!=null){
			updateWithSPItem(item);
		}
		
		// Edit mode starts after the fields are filled, so the edit views open with the item's
		// values.
		if (isEditMode()){
			startEdit();
		}
		
		return scrollView;
	}
	
	
	
	/**
	 * Runs after the framework restores saved view state, giving each manager a chance to act on
	 * values that restoration may have written back.
	 */
	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		personViewsManager.onViewRestored();
		contactViewsManager.onViewRestored();
		internetViewsManager.onViewRestored();
		businessViewsManager.onViewRestored();
		financeViewsManager.onViewRestored();
	}
	
	
	@Override
	public void updateWithSPItem(SPItem item) {
		
		// Kept so a later saveSPItem reads from this item; the cast below throws for anything but
		// an Identity.
		this.item = item;
		Identity identity = (Identity) item;
		
		nameView.setText(identity.getName());
		nameEdit.setText(identity.getName());

		// Each section first fills its views and then recomputes which detail rows to show, since
		// visibility depends on the values just written.
		personViewsManager.updateWithIdentity(identity);
		personViewsManager.processDetailsVisibility();
		
		contactViewsManager.updateWithIdentity(identity);
		contactViewsManager.processDetailsVisibility();
		
		internetViewsManager.updateWithIdentity(identity);
		internetViewsManager.processDetailsVisibility();
		
		businessViewsManager.updateWithIdentity(identity);
		businessViewsManager.processDetailsVisibility();
		
		financeViewsManager.updateWithIdentity(identity);
		financeViewsManager.processDetailsVisibility();
	}

	@Override
	public void startEdit() {
		
		super.startEdit();
		
		// The edit background marks edit mode; endEdit clears it again.
		scrollView.setBackgroundResource(R.drawable.account_edit_bg);
		
		headerEditLayout.setVisibility(View.VISIBLE);
		headerViewLayout.setVisibility(View.GONE);
		deleteButton.setVisibility(Button.VISIBLE);
		
		// Visibility is recomputed after each mode switch because the rows shown can differ
		// between view and edit mode.
		personViewsManager.startEdit();
		personViewsManager.processDetailsVisibility();
		
		contactViewsManager.startEdit();
		contactViewsManager.processDetailsVisibility();
		
		internetViewsManager.startEdit();
		internetViewsManager.processDetailsVisibility();
		
		businessViewsManager.startEdit();
		businessViewsManager.processDetailsVisibility();		
		
		financeViewsManager.startEdit();
		financeViewsManager.processDetailsVisibility();
	}

	@Override
	public void endEdit() {

		super.endEdit();
		
		// A color of 0 is fully transparent, which removes the edit background that startEdit set.
		scrollView.setBackgroundColor(0);
		
		headerEditLayout.setVisibility(View.GONE);
		headerViewLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(Button.GONE);
		
		personViewsManager.endEdit();
		personViewsManager.processDetailsVisibility();
	
		contactViewsManager.endEdit();
		contactViewsManager.processDetailsVisibility();
		
		internetViewsManager.endEdit();
		internetViewsManager.processDetailsVisibility();
		
		businessViewsManager.endEdit();
		businessViewsManager.processDetailsVisibility();
		
		financeViewsManager.endEdit();
		financeViewsManager.processDetailsVisibility();
	}
	
	@Override
	public SPItem loadSPItem(SPItem identity){
		
		// Works on a clone so the passed item stays unchanged; each manager copies its section's
		// form values and returns the identity the next one builds on, in a fixed chain.
		SPItem loadedIdentity = (Identity) identity.cloneSPItem();
		
		((Identity)loadedIdentity).setName(nameEdit.getText().toString());
		
		loadedIdentity = personViewsManager.loadIdentity((Identity)loadedIdentity);
		loadedIdentity = contactViewsManager.loadIdentity((Identity)loadedIdentity);
		loadedIdentity = internetViewsManager.loadIdentity((Identity)loadedIdentity);
		loadedIdentity = businessViewsManager.loadIdentity((Identity)loadedIdentity);
		loadedIdentity = financeViewsManager.loadIdentity((Identity)loadedIdentity);
		
		return loadedIdentity;
	}
	
	@Override
	public SPItem saveSPItem() {
		
		// A new manager is opened per save, and a nonzero open result counts as failure; the three
		// return paths each close it first.
		SPDBManager spbdManager = new SPDBManager(getActivity());
		
		if (spbdManager.open()!=0){
			// Messages go through runOnUi so they appear on the UI thread whichever thread calls
			// this method.
			runOnUi(new Runnable() {
				public void run() {
					MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_identity), false);
				}
			});
			spbdManager.close();
			return null;
		}

		// Form values are merged into a copy of the current item rather than written into it.
		SPItem identity = loadSPItem(item);
		
		// The name is required; a null or empty name stops the save before any database write, and
		// null is returned.
		if (identity.getName() == null || identity.getName().equals("")){
			spbdManager.close();
			runOnUi(new Runnable() {
				public void run() {
					MiscMethods.showAlert(
						2,		
						getResources().getString(R.string.cannot_save_identity),
						getResources().getString(R.string.provide_identity_name),
						getActivity());
				}
			});			
			return null;
		}
		
		// A negative id means the item has no database entry yet, so an entry is created and the
		// WLong out parameter receives its new id.
		if (identity.getId() < 0){
			WLong iID = new WLong();
			int result = spbdManager.spdb.Identity_CreateEntry(spbdManager.dbHandle, identity.getName(), iID);
			if (result == 0){
				identity.setId(iID.getValue());
				// saveDetails returns how many detail writes failed, so 0 means all of them
				// succeeded; the entry stays created even when some details fail.
				if (saveDetails(identity,spbdManager)==0){
					runOnUi(new Runnable() {
						public void run() {
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.identity_created), false);
						}
					});
				} else {
					runOnUi(new Runnable() {
						public void run() {
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_identity_details), false);
						}
					});
				}
				// The identity is added to the app's list only when reloading by the new id
				// returns 0.
				if (((Identity)identity).loadById(spbdManager, iID.getValue()) == 0){
					MiscMethods.log(iID.getValue());
					MiscMethods.log(identity.getId());
					CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
					app.identities.add((Identity)identity);
				}
			} else {
				runOnUi(new Runnable() {
					public void run() {
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_identity), false);
					}
				});
			}
		} else {
			// For an existing entry only the name is updated here; detail values follow through
			// saveDetails.
			int result = spbdManager.spdb.Identity_ModifyEntry(spbdManager.dbHandle, identity.getId(), identity.getName());  
			if (result == 0) {
				if (saveDetails(identity,spbdManager)==0){
					runOnUi(new Runnable() {
						public void run() {
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.identity_saved), false);
						}
					});
				} else {
					runOnUi(new Runnable() {
						public void run() {
							MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_identity_details), false);
						}
					});
				}
				((Identity)identity).loadById(spbdManager, identity.getId());
				CyvaTroApp app = (CyvaTroApp) getActivity().getApplicationContext();
				// Removes at most the first entry with a matching id, and break ends the loop
				// right after the removal; the updated identity is then appended, so it moves to
				// the end of the list.
				for(Identity a : app.identities){
					if (a.getId() == identity.getId()){
						app.identities.remove(a);
						break;
					}
				}
				app.identities.add((Identity)identity);
			} else {
				((Identity)identity).loadById(spbdManager, identity.getId());
				runOnUi(new Runnable() {
					public void run() {
						MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_identity), false);
					}
				});				
			}
		}
		
		spbdManager.close();
		return identity;
	}

	

	/* ****************************************************************************************
	 *  Saving subfunctions
	 *  
	 ******************************************************************************************/
	
	private int saveDetail(String detail, long valueID, long iID, SPDBManager spbdManager){
		// Stays 0 when detail is null, so a null field leaves its stored value untouched, and also
		// when an empty detail has no live value to remove.
		int result = 0;
		WString wS = new WString();
		
		if (detail != null){
			WTimestamp dateTimeA = new WTimestamp(); 
			WTimestamp dateTimeM = new WTimestamp(); 
			WTimestamp dateTimeD = new WTimestamp(); 
			// The lookup fills out parameters; a return of 0 counts as the value existing.
			boolean lNameExists = (spbdManager.spdb.Identity_GetValueById(spbdManager.dbHandle, iID,valueID,wS,dateTimeA,dateTimeM,dateTimeD)==0);
			// A nonzero deletion timestamp treats the value as absent, so a deleted value gets
			// created again instead of modified.
			if (lNameExists && dateTimeD.getValue()!=0) lNameExists = false;
			
			// Four cases: existing and non-empty modifies, existing and empty deletes, absent and
			// non-empty creates, absent and empty does nothing; for example "" on a live value
			// calls Identity_DeleteValue.
			if (lNameExists){
				if (!detail.equals("")){
					result=spbdManager.spdb.Identity_ModifyValue(spbdManager.dbHandle, iID, valueID, detail);
				} else {
					result=spbdManager.spdb.Identity_DeleteValue(spbdManager.dbHandle, iID, valueID, 1);
				}
			} else {
				if (!detail.equals("")){
					result = spbdManager.spdb.Identity_CreateValue(spbdManager.dbHandle, iID, valueID, detail);
				}
			}
		}
		
		return result;
	}


	private int saveDetails(SPItem identity, SPDBManager spbdManager){
		// Counts failed detail writes rather than stopping at the first, so every field is
		// attempted; for example two failures return 2.
		int result = 0;

		// Each field is stored under a fixed value id passed straight to saveDetail; a null getter
		// result leaves that field's stored value as it is.
		if (saveDetail(((Identity)identity).getTitle(), 257, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getFirstName(), 258, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getMiddleName(), 259, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getLastName(), 260, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getBirthPlace(), 265, identity.getId(), spbdManager)!=0) result++;
		// Enums are stored as their ordinal in text, so the second constant becomes "1" and
		// reordering constants changes what stored values mean; a null enum becomes "", which
		// deletes a stored value instead of skipping it.
		if (saveDetail(((Identity)identity).getGender()!=null ? ""+((Identity)identity).getGender().ordinal() : "", 261, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getMaritalStatus()!=null ? ""+((Identity)identity).getMaritalStatus().ordinal() : "", 263, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getLanguage(), 262, identity.getId(), spbdManager)!=0) result++;
		
		// wS starts as "", so a null birth date passes "" and deletes any stored date; otherwise
		// the date is converted and formatted by the database library before saving.
		WString wS = new WString("");
		if (((Identity)identity).getBirthDate()!=null){
			spbdManager.spdb.TimeStampToRoleValue(WTimestamp.convertToWinValue(((Identity)identity).getBirthDate()), wS);
		}
		if (saveDetail(wS.getValue(), 264, identity.getId(), spbdManager)!=0) result++;
		
		if (saveDetail(((Identity)identity).getHomePhone(), 513, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getMobilePhone(), 514, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getFax(), 515, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getWebsiteContact(), 516, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getEmailContact(), 517, identity.getId(), spbdManager)!=0) result++;
		// Booleans are stored as "1" or "0", but null passes null, which leaves the stored value
		// untouched, unlike the enum fields.
		if (saveDetail(
				((Identity)identity).getHideEmail()==null ? null : 
							(((Identity)identity).getHideEmail().booleanValue()?"1":"0") , 518, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(
				((Identity)identity).getReceiveNews()==null ? null : 
							(((Identity)identity).getReceiveNews().booleanValue()?"1":"0") , 519, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getCountry(), 520, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getState(), 521, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getCity(), 522, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getZip(), 523, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getAddressLine1(), 524, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getAddressLine2(), 525, identity.getId(), spbdManager)!=0) result++;
		
		// The timezone is turned into text by concatenation, and null is passed through so the
		// stored value is kept.
		if (saveDetail(((Identity)identity).getTimezone()!=null ? ""+((Identity)identity).getTimezone() : null, 526, identity.getId(), spbdManager)!=0) result++;
		
		if (saveDetail(((Identity)identity).getFavLogin(), 769, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getYahoo(), 770, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getMsn(), 771, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getAol(), 772, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getSkype(), 773, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getIcq(), 774, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getSecurityQuestion(), 775, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getSecurityAnswer(), 776, identity.getId(), spbdManager)!=0) result++;
		
		if (saveDetail(((Identity)identity).getCompanyName(), 1025, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getDepartment(), 1026, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getJobTitle(), 1027, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getWorkPhone(), 1028, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getWorkEmail(), 1029, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getWorkWebsite(), 1030, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getVatNumber(), 1031, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getRegistationID(), 1032, identity.getId(), spbdManager)!=0) result++;

		if (saveDetail(((Identity)identity).getIban(), 1033, identity.getId(), spbdManager)!=0) result++;
		// Same ordinal encoding as the other enums, with null turned into "" and so deleting the
		// stored value.
		if (saveDetail(((Identity)identity).getPayMethod()!=null ? ""+((Identity)identity).getPayMethod().ordinal() : "", 1281, identity.getId(), spbdManager)!=0) result++;
		if (saveDetail(((Identity)identity).getCurrency(), 1282, identity.getId(), spbdManager)!=0) result++;

		// Callers compare this count with 0 to choose between the success and the detail-failure
		// message.
		return result;
	}

}
