/*
 * Runs the internet section of an identity form: one checkbox expands or collapses the section,
 * and eight text rows hold the favourite login, five messenger handles and a security question and
 * answer. onCreateView binds every field, so it must run before the other methods, which all use
 * them. updateWithIdentity fills the rows, startEdit and endEdit switch them through the
 * base-class helpers, and loadIdentity reads them back into a copy of a template.
 * processDetailsVisibility walks the rows in a fixed order to build a summary line and a list of
 * rows that the add button offers in a dialog, and it re-runs itself after the user picks one.
 */
package com.cyvatro.android.fragment.identity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.id.Identity;
import com.melritix.viprepasswordvault.R;

public class IdentityInternetViewsManager extends AbstractIdentityViewsManager {

	/**
	 * Its checked state drives whether internetLayout is expanded, and processDetailsVisibility
	 * enables or disables it depending on which rows are available or visible.
	 */
	private AssetsFontIdentitySectionCheckBox internetCheckBox;
	private LinearLayout internetLayout;
	private FrameLayout addInternetDetailLayout;
	/**
	 * Shows the summary text from processDetailsVisibility with an ellipsis, and is hidden when
	 * that summary is empty.
	 */
	private TextView addInternetDetailInfo;
	/**
	 * Each detail uses a layout, title and edit triple, and the same eight triples appear in the
	 * same order in every method below.
	 */
	private LinearLayout favLoginLayout;
	private TextView favLoginTitle;
	private EditText favLoginEdit;
	private LinearLayout yahooLayout;
	private TextView yahooTitle;
	private EditText yahooEdit;
	private LinearLayout msnLayout;
	private TextView msnTitle;
	private EditText msnEdit;
	private LinearLayout aolLayout;
	private TextView aolTitle;
	private EditText aolEdit;
	private LinearLayout skypeLayout;
	private TextView skypeTitle;
	private EditText skypeEdit;
	private LinearLayout icqLayout;
	private TextView icqTitle;
	private EditText icqEdit;
	private LinearLayout questionLayout;
	private TextView questionTitle;
	private EditText questionEdit;
	private LinearLayout answerLayout;
	private TextView answerTitle;
	private EditText answerEdit;
	
	public IdentityInternetViewsManager(IdentityFragment fragment) {
		super(fragment);
	}
	
	@Override
	public void onCreateView(View v) {
		internetCheckBox = (AssetsFontIdentitySectionCheckBox) v.findViewById(R.id.internetCheckBox);
		// The listener reads internetLayout only when clicked, so assigning that field a few lines
		// later is fine; clicks cannot arrive before onCreateView returns.
		internetCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (internetCheckBox.isChecked()) expandView(internetLayout);
				else collapseView(internetLayout);
			}
		});
		internetLayout = (LinearLayout) v.findViewById(R.id.internetLayout);
		addInternetDetailLayout = (FrameLayout) v.findViewById(R.id.addInternetLayout);
		// This listener only answers clicks until processDetailsVisibility first runs, since that
		// method installs a new one each time.
		addInternetDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MiscMethods.showToast(fragment.getActivity(), "Hello.", false);
			}
		});
		addInternetDetailInfo = (TextView) v.findViewById(R.id.addInternetDetailInfoView);
		favLoginLayout = (LinearLayout) v.findViewById(R.id.favLoginLayout);
		favLoginTitle = (TextView) v.findViewById(R.id.favLoginTitle);
		favLoginEdit = (EditText) v.findViewById(R.id.favLoginEdit);
		// Each edit gets a long-click listener built with its row's label string, and the same
		// pattern repeats for every row.
		favLoginEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.favourite_login)));
		yahooLayout = (LinearLayout) v.findViewById(R.id.yahooLayout);
		yahooTitle = (TextView) v.findViewById(R.id.yahooTitle);
		yahooEdit = (EditText) v.findViewById(R.id.yahooEdit);
		yahooEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.yahoo)));
		msnLayout = (LinearLayout) v.findViewById(R.id.msnLayout);
		msnTitle = (TextView) v.findViewById(R.id.msnTitle);
		msnEdit = (EditText) v.findViewById(R.id.msnEdit);
		msnEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.msn)));
		aolLayout = (LinearLayout) v.findViewById(R.id.aolLayout);
		aolTitle = (TextView) v.findViewById(R.id.aolTitle);
		aolEdit = (EditText) v.findViewById(R.id.aolEdit);
		aolEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.aol)));
		skypeLayout = (LinearLayout) v.findViewById(R.id.skypeLayout);
		skypeTitle = (TextView) v.findViewById(R.id.skypeTitle);
		skypeEdit = (EditText) v.findViewById(R.id.skypeEdit);
		skypeEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.skype)));
		icqLayout = (LinearLayout) v.findViewById(R.id.icqLayout);
		icqTitle = (TextView) v.findViewById(R.id.icqTitle);
		icqEdit = (EditText) v.findViewById(R.id.icqEdit);
		icqEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.icq)));
		questionLayout = (LinearLayout) v.findViewById(R.id.questionLayout);
		questionTitle = (TextView) v.findViewById(R.id.questionTitle);
		questionEdit = (EditText) v.findViewById(R.id.questionEdit);
		questionEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.security_question)));
		answerLayout = (LinearLayout) v.findViewById(R.id.answerLayout);
		answerTitle = (TextView) v.findViewById(R.id.answerTitle);
		answerEdit = (EditText) v.findViewById(R.id.answerEdit);
		answerEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.security_answer)));
	}

	@Override
	public void updateWithIdentity(Identity identity) {
		// Each getter is paired with its own edit and layout; a mismatch here would show one value
		// in another row.
		updateTextDetail(identity.getFavLogin(), favLoginEdit, favLoginLayout);
		updateTextDetail(identity.getYahoo(), yahooEdit, yahooLayout);
		updateTextDetail(identity.getMsn(), msnEdit, msnLayout);
		updateTextDetail(identity.getAol(), aolEdit, aolLayout);
		updateTextDetail(identity.getSkype(), skypeEdit, skypeLayout);
		updateTextDetail(identity.getIcq(), icqEdit, icqLayout);
		updateTextDetail(identity.getSecurityQuestion(), questionEdit, questionLayout);
		updateTextDetail(identity.getSecurityAnswer(), answerEdit, answerLayout);
	}

	@Override
	public void startEdit() {
		editSectionCheckBox(internetCheckBox);
		enableTextDetail(favLoginTitle, favLoginEdit);
		enableTextDetail(yahooTitle, yahooEdit);
		enableTextDetail(msnTitle, msnEdit);
		enableTextDetail(aolTitle, aolEdit);
		enableTextDetail(skypeTitle, skypeEdit);
		enableTextDetail(icqTitle, icqEdit);
		enableTextDetail(questionTitle, questionEdit);
		enableTextDetail(answerTitle, answerEdit);
		// Yahoo, MSN and Skype rows are set visible whenever editing starts, whatever their
		// content, while the other rows keep their current visibility.
		yahooLayout.setVisibility(View.VISIBLE);
		msnLayout.setVisibility(View.VISIBLE);
		skypeLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void processDetailsVisibility(int detailBackTmp, int detailsBackBottom) {
		// The result is passed through each call and replaced by its return value; the order of
		// these calls sets the order of the dialog items and decides which row ends up as
		// lastVisible.
		ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();
		result = processDetailVisibility(favLoginLayout, favLoginTitle, detailBackTmp, result);
		result = processDetailVisibility(yahooLayout, yahooTitle, detailBackTmp, result);
		result = processDetailVisibility(msnLayout, msnTitle, detailBackTmp, result);
		result = processDetailVisibility(aolLayout, aolTitle, detailBackTmp, result);
		result = processDetailVisibility(skypeLayout, skypeTitle, detailBackTmp, result);
		result = processDetailVisibility(icqLayout, icqTitle, detailBackTmp, result);
		result = processDetailVisibility(questionLayout, questionTitle, detailBackTmp, result);
		result = processDetailVisibility(answerLayout, answerTitle, detailBackTmp, result);
		//info
		if (!result.info.equals("")) {
			result.info = result.info + "...";
			addInternetDetailInfo.setText(result.info);
			addInternetDetailInfo.setVisibility(View.VISIBLE);
		}
		else {
			addInternetDetailInfo.setText("");
			addInternetDetailInfo.setVisibility(View.GONE);
		}
		// A final copy is needed because result is reassigned above, and the anonymous listener
		// can only capture a final variable.
		final ProcessDetailsVisibilityResult resultF = result;
		addInternetDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPDialog dialog = new SPDialog(fragment.getActivity());
				dialog.setTitle(R.string.new_record);
				// The adapter lists availableItems in order, so the position clicked in the dialog
				// indexes availableLayouts directly, and the two lists must stay aligned.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(), R.layout.simple_list_item, resultF.availableItems);
				dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
						// The chosen row is shown and focused, then visibility processing runs
						// again so the summary, the item list and this listener reflect the new
						// row.
						resultF.availableLayouts.get(position).setVisibility(View.VISIBLE);
						resultF.availableLayouts.get(position).requestFocus();
						processDetailsVisibility();
					}
				});
				dialog.show();
			}
		});
		//visibility
		if (!result.availableItems.isEmpty() && fragment.isEditMode()) {
			addInternetDetailLayout.setVisibility(View.VISIBLE);
			internetCheckBox.setEnabled(true);
		}
		else {
			addInternetDetailLayout.setVisibility(View.GONE);
			// Without the add button, the last visible row gets the bottom background; if no row
			// is visible, the checkbox is disabled so an empty section cannot be toggled.
			if (result.lastVisible != null) {
				result.lastVisible.setBackgroundResource(detailsBackBottom);
				internetCheckBox.setEnabled(true);
			}
			else {
				internetCheckBox.setEnabled(false);
			}
		}
	}

	@Override
	public void endEdit() {
		// This is the counterpart of editSectionCheckBox in startEdit, and the rows are then made
		// read-only in the same order.
		saveSectionCheckBox(internetCheckBox);
		disableTextDetail(favLoginTitle, favLoginEdit);
		disableTextDetail(yahooTitle, yahooEdit);
		disableTextDetail(msnTitle, msnEdit);
		disableTextDetail(aolTitle, aolEdit);
		disableTextDetail(skypeTitle, skypeEdit);
		disableTextDetail(icqTitle, icqEdit);
		disableTextDetail(questionTitle, questionEdit);
		disableTextDetail(answerTitle, answerEdit);
	}

	@Override
	public Identity loadIdentity(Identity template) {
		// The method starts from the template's cloneSPItem result and overwrites only this
		// section's eight fields, taken as plain strings from the edits, so other fields keep
		// whatever that clone holds.
		Identity identity = (Identity)template.cloneSPItem();
		identity.setFavLogin(favLoginEdit.getText().toString());
		identity.setYahoo(yahooEdit.getText().toString());
		identity.setMsn(msnEdit.getText().toString());
		identity.setAol(aolEdit.getText().toString());
		identity.setSkype(skypeEdit.getText().toString());
		identity.setIcq(icqEdit.getText().toString());
		identity.setSecurityQuestion(questionEdit.getText().toString());
		identity.setSecurityAnswer(answerEdit.getText().toString());
		return identity;
	}
	
	@Override
	public void onViewRestored() {
		// The layout's visibility is recomputed from the restored checkbox state, so a checked box
		// shows the section and an unchecked one hides it without any animation.
		internetLayout.setVisibility(internetCheckBox.isChecked() ? LinearLayout.VISIBLE : LinearLayout.GONE);
	}

}
