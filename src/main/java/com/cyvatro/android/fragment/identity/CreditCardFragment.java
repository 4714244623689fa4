/*
 * Shows one credit card record in a fragment that switches between read-only and edit mode, and
 * writes the edited record back to the database. updateWithSPItem copies a card into the views and
 * hides every optional field that has no value. startEdit and endEdit restyle the views, and both
 * finish with processDetailsVisibility, which sets row backgrounds and builds the list of hidden
 * fields the user can add back. saveSPItem gets a card from loadSPItem, creates or modifies the
 * card row through SPDBManager, writes each detail with saveDetails and saveDetail, and then
 * refreshes the card lists held by CyvaTroApp.
 */
package com.cyvatro.android.fragment.identity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.enums.SPDBCardType;
import com.selvalix.spdb.iface.enums.SPDBEnumsUtils;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fragment.SPItemFragment;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.melritix.viprepasswordvault.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds the view references from onCreateView and the two date fields below. The bound card itself
 * is in the inherited item field, which updateWithSPItem replaces and saveSPItem reads.
 */
public class CreditCardFragment extends SPItemFragment
{
	private EditText nameEdit;
	private TextView nameView;
	private LinearLayout headerViewLayout;
	private LinearLayout headerEditLayout;
	private TextView usernameTitle;
	private EditText usernameEdit;
	private LinearLayout usernameLayout;
	private TextView bankTitle;
	private EditText bankEdit;
	private LinearLayout bankLayout;
	private TextView numberTitle;
	private EditText numberEdit;
	private LinearLayout numberLayout;
	private TextView custServiceTitle;
	private EditText custServiceEdit;
	private LinearLayout custServiceLayout;
	private TextView intServiceTitle;
	private EditText intServiceEdit;
	private LinearLayout intServiceLayout;
	private TextView pinTitle;
	private EditText pinEdit;
	private LinearLayout pinLayout;
	private FrameLayout addInfoLayout;
	private TextView addInfoInfo;

	private TextView typeTitle;
	private AutoCompleteTextView typeEdit;
	private LinearLayout typeLayout;	
	
	private Button deleteButton;
	private ScrollView scrollView;
	private TextView validFromTitle;
	private Button validFromButton;
	private ImageButton deleteValidFromButton;
	private LinearLayout validFromLayout;
	private TextView expirationTitle;
	private Button expirationButton;
	private ImageButton deleteExpirationButton;
	private LinearLayout expirationLayout;

	private TextView valCodeTitle;
	private EditText valCodeEdit;
	private LinearLayout valCodeLayout;	
	
	/**
	 * Null means no date is set. The date pickers and updateWithSPItem set these, the delete
	 * buttons clear them, and loadSPItem reads them when building the card to save.
	 */
	private Calendar expiration = null;
	private Calendar validFrom = null;

	/**
	 * Inflates the layout, wires every listener and fills the views. The views are filled only if
	 * an item was bound before the view existed; otherwise a later updateWithSPItem call fills
	 * them.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;

		// inflate layout
		scrollView = (ScrollView)inflater.inflate(R.layout.fragment_credit_card, container, false);

		deleteButton = (Button)scrollView.findViewById(R.id.deleteButton);

		// The cast requires the host activity to be a MyDataActivity; any other host makes the
		// click throw ClassCastException.
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				((MyDataActivity)getActivity()).startDeleteActualItemDialog();
			}
		});

		// get header views
		headerViewLayout = (LinearLayout)scrollView.findViewById(R.id.headerViewLayout);
		nameView = (TextView)scrollView.findViewById(R.id.nameView);		
		
		headerEditLayout = (LinearLayout)scrollView.findViewById(R.id.headerEditLayout);
		nameEdit = (EditText)scrollView.findViewById(R.id.nameEditText);		
		
		// additional info elements
		addInfoLayout = (FrameLayout)scrollView.findViewById(R.id.addLayout);
		addInfoInfo = (TextView)scrollView.findViewById(R.id.addInfoView);	
				
		typeLayout = (LinearLayout)scrollView.findViewById(R.id.typeLayout);
		typeTitle = (TextView)scrollView.findViewById(R.id.typeTitle);
		typeEdit = (AutoCompleteTextView)scrollView.findViewById(R.id.typeSpinner);
		
		// Builds one label per SPDBCardType constant, in the enum's declaration order, using
		// SPDBEnumsUtils. The labels only offer suggestions, because the field keeps whatever text
		// the user types.
		String[] ccTypes = new String[SPDBCardType.values().length];
		for(int i=0; i<ccTypes.length; i++) ccTypes[i] = SPDBEnumsUtils.creditCardTypeToString(getActivity(), SPDBCardType.values()[i]);

		ArrayAdapter<String> ccTypesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item, ccTypes);
		
		typeEdit.setAdapter(ccTypesAdapter);
		typeEdit.setThreshold(0);
		typeEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.type)));
		typeEdit.setClickable(false);
		numberLayout = (LinearLayout)scrollView.findViewById(R.id.numberLayout);
		numberTitle = (TextView)scrollView.findViewById(R.id.numberTitle);
		numberEdit = (EditText)scrollView.findViewById(R.id.numberEdit);
		// Each value field gets a MiscMethods.LongClickCopyListener built with that field's
		// localized label string.
		numberEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.number)));
		
		valCodeLayout = (LinearLayout)scrollView.findViewById(R.id.valCodeLayout);
		valCodeTitle = (TextView)scrollView.findViewById(R.id.valCodeTitle);
		valCodeEdit = (EditText)scrollView.findViewById(R.id.valCodeEdit);
		valCodeEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.validation_code)));
		
		expirationLayout = (LinearLayout)scrollView.findViewById(R.id.expiryLayout);
		expirationTitle = (TextView)scrollView.findViewById(R.id.expiryTitle);
		expirationButton = (Button)scrollView.findViewById(R.id.expiryButton);
		deleteExpirationButton = (ImageButton)scrollView.findViewById(R.id.deleteExpiryButton);
		// Clearing the date leaves its row visible. On save, loadSPItem then stores a null
		// expiration, saveDetails turns that into an empty string, and saveDetail deletes any
		// stored value.
		deleteExpirationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				expiration = null;

				expirationButton.setText(getResources().getString(R.string.set_expiration));
			}
		});
		expirationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int year, month, day;

				// The picker opens on the stored date, or on today when no date is set.
				if(expiration != null) {
					year = expiration.get(Calendar.YEAR);
					month = expiration.get(Calendar.MONTH);
					day = expiration.get(Calendar.DAY_OF_MONTH);
				}
				else {
					Calendar c = Calendar.getInstance();
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
					
				}

				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Calendar c = Calendar.getInstance();
						// clear() zeroes the time fields that Calendar.getInstance() filled from
						// the current time, so the stored value is local midnight of the picked
						// day.
						c.clear();
						c.set(year, month, day);
						
						java.sql.Date date = new java.sql.Date(c.getTimeInMillis());

						// Shows only month and year. DatePicker months start at 0, the same as
						// Calendar, so a picked month of 2 is passed straight to set() and formats
						// as "03".
						SimpleDateFormat dateformat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
						
						expirationButton.setText(dateformat.format(date));						
						expiration = c;
					}
				}, year, month, day);
				
				dialog.show();
			}
		});
		
		validFromLayout = (LinearLayout)scrollView.findViewById(R.id.validFromLayout);
		validFromTitle = (TextView)scrollView.findViewById(R.id.validFromTitle);
		validFromButton = (Button)scrollView.findViewById(R.id.validFromButton);
		deleteValidFromButton = (ImageButton)scrollView.findViewById(R.id.deleteValidFromButton);
		// Same clear-and-reset behaviour as the expiration row, applied to the valid-from date.
		deleteValidFromButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				validFrom = null;

				validFromButton.setText(getResources().getString(R.string.set_valid_from));
			}
		});
		validFromButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int year, month, day;

				// Same pre-fill rule as the expiration picker: the stored date if there is one,
				// otherwise today.
				if(validFrom != null) {
					year = validFrom.get(Calendar.YEAR);
					month = validFrom.get(Calendar.MONTH);
					day = validFrom.get(Calendar.DAY_OF_MONTH);
				}
				else {
					Calendar c = Calendar.getInstance();
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);					
				}

				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					// Same midnight-and-MM/yyyy handling as the expiration picker. The result goes
					// into validFrom.
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Calendar c = Calendar.getInstance();
						c.clear();
						c.set(year, month, day);
						
						java.sql.Date date = new java.sql.Date(c.getTimeInMillis());

						SimpleDateFormat dateformat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
						
						validFromButton.setText(dateformat.format(date));
						validFrom = c;
					}
				}, year, month, day);
				
				dialog.show();
			}
		});
		
		usernameLayout = (LinearLayout)scrollView.findViewById(R.id.usernameLayout);
		usernameTitle = (TextView)scrollView.findViewById(R.id.usernameTitle);
		usernameEdit = (EditText)scrollView.findViewById(R.id.usernameEdit);
		usernameEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.username)));
		
		bankLayout = (LinearLayout)scrollView.findViewById(R.id.bankLayout);
		bankTitle = (TextView)scrollView.findViewById(R.id.bankTitle);
		bankEdit = (EditText)scrollView.findViewById(R.id.bankEdit);
		bankEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.bank)));
		
		custServiceLayout = (LinearLayout)scrollView.findViewById(R.id.customerServicePhoneLayout);
		custServiceTitle = (TextView)scrollView.findViewById(R.id.customerServicePhoneTitle);
		custServiceEdit = (EditText)scrollView.findViewById(R.id.customerServicePhoneEdit);
		custServiceEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.customer_service_phone)));
		
		intServiceLayout = (LinearLayout)scrollView.findViewById(R.id.intServicePhoneLayout);
		intServiceTitle = (TextView)scrollView.findViewById(R.id.intServicePhoneTitle);
		intServiceEdit = (EditText)scrollView.findViewById(R.id.intServicePhoneEdit);
		intServiceEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.international_service_phone)));
		
		pinLayout = (LinearLayout)scrollView.findViewById(R.id.pinLayout);
		pinTitle = (TextView)scrollView.findViewById(R.id.pinTitle);
		pinEdit = (EditText)scrollView.findViewById(R.id.pinEdit);
		pinEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(getString(R.string.pin)));
		
		// update view if there is an item bound
		if(item != null)
		{
			// Fills the new views from a card that was bound before onCreateView ran.
			updateWithSPItem(item);
		}

		view = scrollView;

		return(view);
	}

	@Override
	public void updateWithSPItem(SPItem account)
	{
		// Rebinds the fragment to this card, so later loadSPItem and saveSPItem calls work from
		// it.
		item = account;
		
		// Throws ClassCastException for any SPItem that is not an IdentityCreditCard.
		IdentityCreditCard creditCard = (IdentityCreditCard)account;

		// fill name
		nameEdit.setText(creditCard.getName());
		nameView.setText(creditCard.getName());
		
		// A null type hides the type row. loadSPItem then reads that hidden row back as a null
		// type.
		if(creditCard.getType() != null) {
			typeEdit.setText(creditCard.getType());
			typeLayout.setVisibility(View.VISIBLE);
		} else {
			typeEdit.setText("");
			typeLayout.setVisibility(View.GONE);
		}
		
		updateTextDetail(creditCard.getNumber(), numberEdit, numberLayout);
		
		updateTextDetail(creditCard.getValidationCode(), valCodeEdit, valCodeLayout);
		
		if(creditCard.getExpiration() != null) 
		{
			// Turns the stored millisecond value into a cleared Calendar, so the picker opens on
			// that date and loadSPItem can convert it back.
			java.sql.Date date = new java.sql.Date(creditCard.getExpiration());

			Calendar c = Calendar.getInstance();
			c.clear();
			c.setTime(date);
			
			expiration = c;
			
			SimpleDateFormat dateformat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
			expirationButton.setText(dateformat.format(date));
			
			expirationLayout.setVisibility(View.VISIBLE);
		} else {
			// Without this reset, a date from a previously bound card would survive and be saved
			// with this card.
			expiration = null;

			expirationButton.setText(getResources().getString(R.string.set_expiration));
			
			expirationLayout.setVisibility(View.GONE);			
		}
		
		if(creditCard.getValidFrom() != null) 
		{
			java.sql.Date date = new java.sql.Date(creditCard.getValidFrom());

			Calendar c = Calendar.getInstance();
			c.clear();
			c.setTime(date);
			
			validFrom = c;
			
			SimpleDateFormat dateformat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
			validFromButton.setText(dateformat.format(date));
			
			validFromLayout.setVisibility(View.VISIBLE);
		} else {
			validFrom = null;

			validFromButton.setText(getResources().getString(R.string.set_valid_from));
			
			validFromLayout.setVisibility(View.GONE);
		}
		
		updateTextDetail(creditCard.getUsername(), usernameEdit, usernameLayout);
		
		updateTextDetail(creditCard.getBank(), bankEdit, bankLayout);
		
		updateTextDetail(creditCard.getCustomerServicePhone(), custServiceEdit, custServiceLayout);
		
		updateTextDetail(creditCard.getInternationalServicePhone(), intServiceEdit, intServiceLayout);
		
		updateTextDetail(creditCard.getPin(), pinEdit, pinLayout);
		
		// Called last, because it reads the row visibilities set above.
		processDetailsVisibility();
	}
	
	/**
	 * A null detail clears the text and hides the row. An empty string still counts as present and
	 * keeps the row visible.
	 */
	private void updateTextDetail(String detail, TextView detailView, View detailLayout) {
		if(detail != null) {
			detailView.setText(detail);
			detailLayout.setVisibility(View.VISIBLE);
		} else {
			detailView.setText("");
			detailLayout.setVisibility(View.GONE);;
		}
	}
	
	/**
	 * Makes every field editable and swaps the name header for its edit version.
	 */
	@Override
	public void startEdit()
	{
		super.startEdit();

		scrollView.setBackgroundResource(R.drawable.account_edit_bg);

		headerEditLayout.setVisibility(View.VISIBLE);
		headerViewLayout.setVisibility(View.GONE);

		// The number row is enabled here and again further down.
		AbstractIdentityViewsManager.enableTextDetail(typeTitle, typeEdit);
		AbstractIdentityViewsManager.enableTextDetail(numberTitle, numberEdit);
		AbstractIdentityViewsManager.enableTextDetail(valCodeTitle, valCodeEdit);
		expirationTitle.setTextColor(Color.parseColor("#999999"));
		expirationButton.setTextColor(Color.parseColor("#000000"));
		expirationButton.setEnabled(true);
		deleteExpirationButton.setEnabled(true);
		deleteExpirationButton.setVisibility(View.VISIBLE);
		
		validFromTitle.setTextColor(Color.parseColor("#999999"));
		validFromButton.setTextColor(Color.parseColor("#000000"));
		validFromButton.setEnabled(true);
		deleteValidFromButton.setEnabled(true);
		deleteValidFromButton.setVisibility(View.VISIBLE);
		
		AbstractIdentityViewsManager.enableTextDetail(usernameTitle, usernameEdit);
		AbstractIdentityViewsManager.enableTextDetail(bankTitle, bankEdit);
		AbstractIdentityViewsManager.enableTextDetail(numberTitle, numberEdit);
		AbstractIdentityViewsManager.enableTextDetail(custServiceTitle, custServiceEdit);
		AbstractIdentityViewsManager.enableTextDetail(intServiceTitle, intServiceEdit);
		AbstractIdentityViewsManager.enableTextDetail(pinTitle, pinEdit);
		
		// Forces the number and validation-code rows visible even when they are empty, so they are
		// always editable. loadSPItem reads both of them regardless of visibility.
		numberLayout.setVisibility(View.VISIBLE);
		valCodeLayout.setVisibility(View.VISIBLE);

		deleteButton.setVisibility(LinearLayout.VISIBLE);
		
		// Called last, so row backgrounds and the add-info row reflect the visibility changes made
		// above.
		processDetailsVisibility();
	}

	/**
	 * Reads the selected position before setAdapter and restores it afterwards, so re-setting the
	 * same adapter keeps the item on show.
	 */
	protected void enableSpinnerDetail(TextView title, Spinner spinner)
	{
		title.setTextColor(Color.parseColor("#999999"));
		spinner.setEnabled(true);
		spinner.setClickable(true);
		spinner.setFocusable(true);

		// re-set the adapter, keeping the current selection
		int genP = spinner.getSelectedItemPosition();
		spinner.setAdapter(spinner.getAdapter());
		spinner.setSelection(genP);
	}	
	
	
	/**
	 * Accumulator passed through every processDetailVisibility call in one
	 * processDetailsVisibility run. availableItems and availableLayouts are parallel lists indexed
	 * the same way.
	 */
	public class ProcessDetailsVisibilityResult {
		public String info = "";
		public View lastVisible = null;
		public View firstVisible = null;
		public List<String> availableItems = new ArrayList<String>();
		public List<View> availableLayouts = new ArrayList<View>();
	}

	/**
	 * Every row first gets the middle background. Visible rows update the first and last visible
	 * row; hidden rows are added to the add-info text and to the two lists.
	 */
	protected ProcessDetailsVisibilityResult processDetailVisibility(View layout, TextView title, int middle, ProcessDetailsVisibilityResult result)
	{
		layout.setBackgroundResource(middle);
		if(layout.getVisibility() == LinearLayout.VISIBLE)
		{
			result.lastVisible = layout;
			if(result.firstVisible == null) result.firstVisible = layout;
		} else {
			// Separates labels with commas. Hidden rows titled "A" and then "B" give "A, B", to
			// which processDetailsVisibility later appends "...".
			if(!result.info.equals("")) result.info += ", ";
			
			if(title != null) {
				result.info += title.getText().toString();
				result.availableItems.add(title.getText().toString());
			}
			
			// The layout is added even when the title is null but the label is not, and in that
			// case the two lists lose their index match. Every call in this file passes a title
			// view.
			result.availableLayouts.add(layout);
		}
		return result;
	}
	
	/**
	 * Recomputes row backgrounds and the add-info row after any change to visibility or mode. The
	 * rows are visited in screen order, type first and PIN last, so first and last visible follow
	 * that order.
	 */
	private void processDetailsVisibility()
	{
		int top, middle, bottom, topBottom;

		// Edit mode and view mode use separate drawable sets.
		if(isEditMode())
		{
			top = R.drawable.acccount_detail_top;
			middle = R.drawable.acccount_detail_middle;
			bottom = R.drawable.acccount_detail_bottom;
			topBottom = R.drawable.acccount_detail_topbottom;
		}
		else
		{
			top = R.drawable.acccount_detail_top_blue;
			middle = R.drawable.acccount_detail_middle_blue;
			bottom = R.drawable.acccount_detail_bottom_blue;
			topBottom = R.drawable.acccount_detail_topbottom_blue;
		}

		ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();
		// set background accordingly
		// determine first and last visible items
		
		result = processDetailVisibility(typeLayout, typeTitle, middle, result);
		
		result = processDetailVisibility(numberLayout, numberTitle, middle, result);
		
		result = processDetailVisibility(valCodeLayout, valCodeTitle, middle, result);
		
		result = processDetailVisibility(expirationLayout, expirationTitle, middle, result);
		
		result = processDetailVisibility(validFromLayout, validFromTitle, middle, result);
		
		result = processDetailVisibility(usernameLayout, usernameTitle, middle, result);
		
		result = processDetailVisibility(bankLayout, bankTitle, middle, result);
		
		result = processDetailVisibility(custServiceLayout, custServiceTitle, middle, result);
		
		result = processDetailVisibility(intServiceLayout, intServiceTitle, middle, result);
		
		result = processDetailVisibility(pinLayout, pinTitle, middle, result);

		// The add-info text lists every hidden field, in both modes.
		if(!result.info.equals("")) {
			result.info += "...";
			addInfoInfo.setText(result.info);
			addInfoInfo.setVisibility(View.VISIBLE);
		} else {
			addInfoInfo.setText("");
			addInfoInfo.setVisibility(View.GONE);;
		}
		
		// The add-info row only appears in edit mode, and only when at least one field is hidden,
		// so in view mode it is always GONE.
		if(!result.availableItems.isEmpty() && isEditMode()) addInfoLayout.setVisibility(View.VISIBLE);
		else addInfoLayout.setVisibility(View.GONE);
		
		// The last visible row gets the bottom background only when the add-info row below it is
		// hidden.
		if(result.lastVisible != null && addInfoLayout.getVisibility() != View.VISIBLE) result.lastVisible.setBackgroundResource(bottom);

		// Only view mode styles the first row. In edit mode it keeps the middle background.
		if(!isEditMode())
		{
			if(result.firstVisible != null)
			{
				// In view mode the add-info row is GONE, so this branch is taken when two or more
				// rows are visible. A single visible row is both first and last and gets the
				// combined top-and-bottom background.
				if(addInfoLayout.getVisibility() == View.VISIBLE || result.lastVisible == null || result.lastVisible != result.firstVisible)
				{
					result.firstVisible.setBackgroundResource(top);
					
				}
				else
				{
					result.firstVisible.setBackgroundResource(topBottom);
				}
			}			
		}
		
		// Each run replaces the click listener, so the dialog always offers the fields that were
		// hidden at the most recent run.
		final ProcessDetailsVisibilityResult resultF = result;
		
		addInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPDialog dialog = new SPDialog(getActivity());
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, resultF.availableItems);
				
				dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
						// which indexes both parallel lists. Showing the chosen row and calling
						// processDetailsVisibility again removes that row from the offer and
						// rebuilds the listener.
						resultF.availableLayouts.get(which).setVisibility(LinearLayout.VISIBLE);
						resultF.availableLayouts.get(which).requestFocus();
						processDetailsVisibility();
					}
		        });
				
				dialog.show();		
			}
		});
	}

	/**
	 * Reverses startEdit and returns to the read-only colours. The number and validation-code rows
	 * stay visible until the next updateWithSPItem hides the empty ones.
	 */
	@Override
	public void endEdit()
	{
		super.endEdit();

		scrollView.setBackgroundColor(Color.TRANSPARENT);

		headerEditLayout.setVisibility(View.GONE);
		headerViewLayout.setVisibility(View.VISIBLE);

		AbstractIdentityViewsManager.disableTextDetail(typeTitle, typeEdit);
		AbstractIdentityViewsManager.disableTextDetail(numberTitle, numberEdit);
		AbstractIdentityViewsManager.disableTextDetail(valCodeTitle, valCodeEdit);
		expirationTitle.setTextColor(Color.parseColor("#a5daf2"));
		expirationButton.setTextColor(Color.parseColor("#ffffff"));
		expirationButton.setEnabled(false);
		deleteExpirationButton.setEnabled(false);
		deleteExpirationButton.setVisibility(View.GONE);
		
		validFromTitle.setTextColor(Color.parseColor("#a5daf2"));
		validFromButton.setTextColor(Color.parseColor("#ffffff"));
		validFromButton.setEnabled(false);
		deleteValidFromButton.setEnabled(false);
		deleteValidFromButton.setVisibility(View.GONE);
		
		AbstractIdentityViewsManager.disableTextDetail(usernameTitle, usernameEdit);
		AbstractIdentityViewsManager.disableTextDetail(bankTitle, bankEdit);
		AbstractIdentityViewsManager.disableTextDetail(custServiceTitle, custServiceEdit);
		AbstractIdentityViewsManager.disableTextDetail(intServiceTitle, intServiceEdit);
		AbstractIdentityViewsManager.disableTextDetail(pinTitle, pinEdit);

		deleteButton.setVisibility(LinearLayout.GONE);
		
		processDetailsVisibility();
	}

	/**
	 * Same selection-preserving adapter reset as enableSpinnerDetail, with the controls disabled.
	 */
	protected void disableSpinnerDetail(TextView title, Spinner spinner)
	{
		title.setTextColor(Color.parseColor("#a5daf2"));
		spinner.setEnabled(false);
		spinner.setClickable(false);
		spinner.setFocusable(false);

		// re-set the adapter, keeping the current selection
		int genP = spinner.getSelectedItemPosition();
		spinner.setAdapter(spinner.getAdapter());
		spinner.setSelection(genP);
	}
	
	/**
	 * Returns the saved card, or null when the database cannot be opened or the name is empty.
	 * When a create or modify call fails, the card is still returned after an error toast.
	 */
	@Override
	public SPItem saveSPItem()
	{
		SPItem item = null;
		
		SPDBManager spdbManager = new SPDBManager(getActivity());
		// A non-zero result from open means failure. Every exit path below closes the manager.
		int result = spdbManager.open();
		if(result != 0)
		{
			MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_credit_card), false);

			spdbManager.close();
			return(null);
		}

		// Here, item is the local variable built from the current view contents. this.item is the
		// bound card.
		item = loadSPItem(this.item);

		if(item.getName() == null || item.getName().equals(""))
		{
			MiscMethods.showAlert(2, getResources().getString(R.string.cannot_save_credit_card), getResources().getString(R.string.provide_name_for_credit_card), getActivity());

			spdbManager.close();
			item = null;
		}
		else
		{
			// A negative id marks a card that has not been stored yet. Once creation succeeds,
			// setId replaces it with the database id.
			if(item.getId() < 0)
			{
				// new credit card
				WLong ccID = new WLong();
				// Creates the card row with only its name and parent identity. The other fields
				// are written afterwards by saveDetails against the new id.
				result = spdbManager.spdb.Identity_CreateCreditCard(spdbManager.dbHandle, ((IdentityCreditCard)item).getIdentityID(), item.getName(), ccID);
				if(result == 0)
				{
					item.setId(ccID.getValue());
					
					// saveDetails returns how many detail writes failed, so 0 means all of them
					// succeeded.
					if(saveDetails(item, spdbManager) == 0) MiscMethods.showToast(getActivity(), getResources().getString(R.string.credit_card_created), false);
					else MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_credit_card_details), false);
					
					// reload credit card
					if(((IdentityCreditCard)item).loadById(spdbManager, ccID.getValue()) == 0)
					{
						// add credit card to application
						CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
						// The card is added to the app list and counted for its identity only if
						// reloading it by id returned 0.
						app.identityCreditCards.add((IdentityCreditCard)item);

						// update credit cards count
						for(Identity identity : app.identities)
						{
							// Increments the count of the first identity whose id matches the
							// card's identity id.
							if(identity.getId() == ((IdentityCreditCard)item).getIdentityID())
							{
								identity.setCreditCardsCount(identity.getCreditCardsCount()+1);
								break;
							}
						}
					}
				}
				else MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_create_credit_card), false);
			}
			else
			{
				// existing credit card
				result = spdbManager.spdb.Identity_ModifyCreditCard(spdbManager.dbHandle, item.getId(), item.getName());
				// Only the name is changed by Identity_ModifyCreditCard. The other fields go
				// through saveDetails.
				if(result == 0)
				{
					if(saveDetails(item, spdbManager) == 0) MiscMethods.showToast(getActivity(), getResources().getString(R.string.credit_card_saved), false);
					else MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_credit_card_details), false);
					
					// reload credit card
					((IdentityCreditCard)item).loadById(spdbManager, item.getId());

					// remove old and add new credit card to application
					CyvaTroApp app = (CyvaTroApp)getActivity().getApplicationContext();
					// Removes the first cached card with the same id. The break stops the for-each
					// loop before its iterator advances after the removal, which would otherwise
					// throw ConcurrentModificationException.
					for(IdentityCreditCard identityCreditCard : app.identityCreditCards)
					{
						if(identityCreditCard.getId() == item.getId())
						{
							app.identityCreditCards.remove(identityCreditCard);
							break;
						}
					}
					// The reloaded card is added even when no cached entry was found and removed.
					app.identityCreditCards.add((IdentityCreditCard)item);
				}
				else
				{
					// reload old credit card
					((IdentityCreditCard)item).loadById(spdbManager, item.getId());

					// The returned card was reloaded from the database, so it holds the stored
					// values rather than the edits.
					MiscMethods.showToast(getActivity(), getResources().getString(R.string.could_not_save_credit_card_details), false);
				}
			}
			
			spdbManager.close();
		}
		
		return item;
	}

	/**
	 * Writes all ten detail values, one per fixed value ID, and counts the saveDetail calls that
	 * returned non-zero. Three failures give 3, and a clean save gives 0.
	 */
	private int saveDetails(SPItem item, SPDBManager spdbManager) {
		IdentityCreditCard cc = (IdentityCreditCard)item;
		
		int result = 0;
		
		// type
		if(saveDetail(cc.getType()!=null?cc.getType():"", 1537L, cc.getId(), spdbManager) != 0) result++;
		
		// number
		if(saveDetail(cc.getNumber(), 1538L, cc.getId(), spdbManager) != 0) result++;
		
		// valCode
		if(saveDetail(cc.getValidationCode(), 1539L, cc.getId(), spdbManager) != 0) result++;
		
		// expiry
		
		WString expiryString = new WString("");
		// A null date stays as the empty WString, and saveDetail takes that as a request to delete
		// the stored value. A set date is converted with WTimestamp.convertToWinValue and
		// TimeStampToRoleValue.
		if(cc.getExpiration() != null) {
			spdbManager.spdb.TimeStampToRoleValue(WTimestamp.convertToWinValue(cc.getExpiration()), expiryString);
		}
		if(saveDetail(expiryString.getValue(), 1540L, cc.getId(), spdbManager) != 0) result++;
		
		// validFrom
		
		WString validString = new WString("");
		if(cc.getValidFrom() != null) {
			spdbManager.spdb.TimeStampToRoleValue(WTimestamp.convertToWinValue(cc.getValidFrom()), validString);
		}
		if(saveDetail(validString.getValue(), 1541L, cc.getId(), spdbManager) != 0) result++;
		
		// username
		if(saveDetail(cc.getUsername(), 1542L, cc.getId(), spdbManager) != 0) result++;
		
		// bank
		if(saveDetail(cc.getBank(), 1543L, cc.getId(), spdbManager) != 0) result++;
		
		// custServicePhone
		if(saveDetail(cc.getCustomerServicePhone(), 1544L, cc.getId(), spdbManager) != 0) result++;
		
		// intServicePhone
		if(saveDetail(cc.getInternationalServicePhone(), 1545L, cc.getId(), spdbManager) != 0) result++;
		
		// pin
		if(saveDetail(cc.getPin(), 1546L, cc.getId(), spdbManager) != 0) result++;

		return result;		
	}
	
	/**
	 * Creates, modifies or deletes one detail value of card ccID. A null detail does nothing and
	 * returns 0, and so does an empty detail with no live stored value. Otherwise it returns the
	 * database call's result.
	 */
	private int saveDetail(String detail, long valueID, long ccID, SPDBManager spdbManager) {
		int result = 0;
		
		WString detailValue = new WString();
		if(detail != null) {
			// check whether the detail exists and is not deleted
			boolean existing = false;
			WTimestamp deleted = new WTimestamp();
			// A return of 0 means a value exists for this card and value ID. The value itself is
			// read into detailValue but not used.
			if(spdbManager.spdb.Identity_GetCCValueById(spdbManager.dbHandle, ccID, valueID, detailValue, new WTimestamp(), new WTimestamp(), deleted) == 0) existing = true;
			// A value with a non-zero deleted timestamp counts as absent, so a new value is
			// created instead of the deleted one being modified.
			if(existing && deleted.getValue() != 0) existing = false;
			
			// For a live value, a non-empty detail modifies it and an empty detail deletes it.
			if(existing) {
				// update or delete existing detail
				if(!detail.equals("")) result = spdbManager.spdb.Identity_ModifyCCValue(spdbManager.dbHandle, ccID, valueID, detail);
				else result = spdbManager.spdb.Identity_DeleteCCValue(spdbManager.dbHandle, ccID, valueID, 1L);
			} else if(!detail.equals("")) {
				// add detail
				result = spdbManager.spdb.Identity_CreateCCValue(spdbManager.dbHandle, ccID, valueID, detail);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the card to save from the views, working on the object that cloneSPItem returns
	 * rather than on the argument.
	 */
	@Override
	public SPItem loadSPItem(SPItem account)
	{
		account = account.cloneSPItem();
		IdentityCreditCard creditCard = (IdentityCreditCard)account;

		// set name
		creditCard.setName(nameEdit.getText().toString());
		
		// A hidden type row yields null, which saveDetails turns into an empty string, deleting
		// any stored type.
		if(typeLayout.getVisibility() == View.VISIBLE) {
			creditCard.setType(typeEdit.getText().toString());
		} else {
			creditCard.setType(null);
		}
		
		// These text fields are read whether or not their rows are visible, and
		// getText().toString() never returns null, so saveDetail acts on each of them.
		creditCard.setNumber(numberEdit.getText().toString());
		
		creditCard.setValidationCode(valCodeEdit.getText().toString());
		
		if(expiration != null) {
			// Adds the zone's raw UTC offset to the picked local midnight. With a raw offset of
			// 3600000 ms, the stored value is the date's epoch milliseconds plus 3600000.
			creditCard.setExpiration(expiration.getTimeInMillis() + expiration.getTimeZone().getRawOffset());
		} else {
			creditCard.setExpiration(null);
		}
		
		if(validFrom != null) {
			creditCard.setValidFrom(validFrom.getTimeInMillis() + validFrom.getTimeZone().getRawOffset());
		} else {
			creditCard.setValidFrom(null);
		}
		
		// An empty field becomes an empty string, and saveDetail then deletes any value stored for
		// it.
		creditCard.setUsername(usernameEdit.getText().toString());
		creditCard.setBank(bankEdit.getText().toString());
		creditCard.setCustomerServicePhone(custServiceEdit.getText().toString());
		creditCard.setInternationalServicePhone(intServiceEdit.getText().toString());
		creditCard.setPin(pinEdit.getText().toString());

		return creditCard;
	}


}
