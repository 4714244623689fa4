/*
 * Manages the business section of the identity editor, which has nine text rows: company,
 * department, job title, work phone, work email, work website, VAT number, registration id and
 * IBAN, each made of a layout, a title and an edit field. onCreateView finds the views and gives
 * each field a long-click copy listener; updateWithIdentity shows only rows whose value is not
 * null; startEdit and endEdit switch styles. processDetailsVisibility lists the hidden rows so
 * they can be added through a dialog, and loadIdentity writes every field into the Identity that
 * cloneSPItem returns. The section checkbox animates businessLayout open and shut, and
 * onViewRestored matches that layout to the checkbox state.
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

/**
 * Manager processing the business part of the identity editor.
 */
public class IdentityBusinessViewsManager extends AbstractIdentityViewsManager{

    /**
     * Its checked state decides whether businessLayout is shown; it is disabled when the section
     * has nothing to show.
     */
    private AssetsFontIdentitySectionCheckBox businessCheckBox;
    private LinearLayout businessLayout;
    private LinearLayout companyLayout;
    private EditText companyEdit;
    private TextView companyTitle;
    private LinearLayout departmentLayout;
    private EditText departmentEdit;
    private TextView departmentTitle;
    private LinearLayout jobLayout;
    private EditText jobEdit;
    private TextView jobTitle;
    private LinearLayout phoneLayout;
    private EditText phoneEdit;
    private TextView phoneTitle;
    private LinearLayout emailLayout;
    private EditText emailEdit;
    private TextView emailTitle;
    private LinearLayout webLayout;
    private EditText webEdit;
    private TextView webTitle;
    private LinearLayout vatLayout;
    private EditText vatEdit;
    private TextView vatTitle;
    private LinearLayout regIdLayout;
    private EditText regIdEdit;
    private TextView regIdTitle;
    private LinearLayout ibanLayout;
    private EditText ibanEdit;
    private TextView ibanTitle;
    /**
     * Shows the comma-joined titles of hidden rows, ending in "...".
     */
    private TextView addBusinessDetailInfo;
    /**
     * Tap target that opens the dialog for adding a hidden row.
     */
    private FrameLayout addBusinessDetailLayout;

    public IdentityBusinessViewsManager(IdentityFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreateView(View view) {
        businessCheckBox = (AssetsFontIdentitySectionCheckBox) view.findViewById(R.id.businessCheckBox);
        businessCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // businessLayout is read when the click happens, so assigning it after this
                // listener is set still works.
                if (businessCheckBox.isChecked()) {
                    expandView(businessLayout);
                } else {
                    collapseView(businessLayout);
                }
            }
        });

        businessLayout = (LinearLayout) view.findViewById(R.id.businessLayout);

        addBusinessDetailLayout = (FrameLayout) view.findViewById(R.id.addBusinessLayout);
        // processDetailsVisibility replaces this toast listener with the add-row dialog listener
        // each time it runs.
        addBusinessDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscMethods.showToast(fragment.getActivity(), "Hello.", false);
            }
        });
        addBusinessDetailInfo = (TextView) view.findViewById(R.id.addBusinessDetailInfoView);

        companyLayout = (LinearLayout) view.findViewById(R.id.companyLayout);
        companyTitle= (TextView) view.findViewById(R.id.companyTitle);
        companyEdit = (EditText) view.findViewById(R.id.companyEdit);
        // Each field's long-click listener is labelled with that field's string resource;
        // read-only styling keeps long-click on, so copying works outside edit mode too.
        companyEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.company)));

        departmentLayout = (LinearLayout) view.findViewById(R.id.departmentLayout);
        departmentTitle= (TextView) view.findViewById(R.id.departmentTitle);
        departmentEdit = (EditText) view.findViewById(R.id.departmentEdit);
        departmentEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.department)));

        jobLayout = (LinearLayout) view.findViewById(R.id.jobLayout);
        jobTitle= (TextView) view.findViewById(R.id.jobTitle);
        jobEdit = (EditText) view.findViewById(R.id.jobEdit);
        jobEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.job_title)));

        // The view ids use workPhone, workEmail and workWeb names while the fields are named
        // phone, email and web.
        phoneLayout = (LinearLayout) view.findViewById(R.id.workPhoneLayout);
        phoneTitle= (TextView) view.findViewById(R.id.workPhoneTitle);
        phoneEdit = (EditText) view.findViewById(R.id.workPhoneEdit);
        phoneEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.work_phone)));

        emailLayout = (LinearLayout) view.findViewById(R.id.workEmailLayout);
        emailTitle= (TextView) view.findViewById(R.id.workEmailTitle);
        emailEdit = (EditText) view.findViewById(R.id.workEmailEdit);
        emailEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.work_email)));

        webLayout = (LinearLayout) view.findViewById(R.id.workWebLayout);
        webTitle= (TextView) view.findViewById(R.id.workWebTitle);
        webEdit = (EditText) view.findViewById(R.id.workWebEdit);
        webEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.work_website)));

        vatLayout = (LinearLayout) view.findViewById(R.id.vatLayout);
        vatTitle= (TextView) view.findViewById(R.id.vatTitle);
        vatEdit = (EditText) view.findViewById(R.id.vatEdit);
        vatEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.vat_number)));

        regIdLayout = (LinearLayout) view.findViewById(R.id.regIdLayout);
        regIdTitle= (TextView) view.findViewById(R.id.regIdTitle);
        regIdEdit = (EditText) view.findViewById(R.id.regIdEdit);
        regIdEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.registration_id)));

        ibanLayout = (LinearLayout) view.findViewById(R.id.ibanLayout);
        ibanTitle= (TextView) view.findViewById(R.id.ibanTitle);
        ibanEdit = (EditText) view.findViewById(R.id.ibanEdit);
        ibanEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.iban)));
    }

    @Override
    public void updateWithIdentity(Identity identity) {
        // A null getter hides that row, while an empty string keeps it visible with blank text.
        updateTextDetail(identity.getCompanyName(), companyEdit, companyLayout);
        updateTextDetail(identity.getDepartment(), departmentEdit, departmentLayout);
        updateTextDetail(identity.getJobTitle(), jobEdit, jobLayout);
        updateTextDetail(identity.getWorkPhone(), phoneEdit, phoneLayout);
        updateTextDetail(identity.getWorkEmail(), emailEdit, emailLayout);
        updateTextDetail(identity.getWorkWebsite(), webEdit, webLayout);
        updateTextDetail(identity.getVatNumber(), vatEdit, vatLayout);
        updateTextDetail(identity.getRegistationID(), regIdEdit, regIdLayout);
        updateTextDetail(identity.getIban(), ibanEdit, ibanLayout);
    }

    @Override
    public void startEdit() {
        // Each of the nine fields becomes editable, but visibility is not changed here except for
        // the three rows below.
        editSectionCheckBox(businessCheckBox);
        enableTextDetail(companyTitle, companyEdit);
        enableTextDetail(departmentTitle, departmentEdit);
        enableTextDetail(jobTitle, jobEdit);
        enableTextDetail(phoneTitle, phoneEdit);
        enableTextDetail(emailTitle, emailEdit);
        enableTextDetail(webTitle, webEdit);
        enableTextDetail(vatTitle, vatEdit);
        enableTextDetail(regIdTitle, regIdEdit);
        enableTextDetail(ibanTitle, ibanEdit);

        // Company, department and job title are always shown in edit mode, even when empty; the
        // other six stay hidden until chosen from the add dialog.
        companyLayout.setVisibility(View.VISIBLE);
        departmentLayout.setVisibility(View.VISIBLE);
        jobLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are processed in a fixed order, which sets the order of both the info text and the
     * dialog's list.
     */
    @Override
    protected void processDetailsVisibility(int middle, int bottom) {
        // A fresh result per call, so the lists reflect only the rows hidden right now.
        ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();

        result = processDetailVisibility(companyLayout, companyTitle, middle, result);
        result = processDetailVisibility(departmentLayout, departmentTitle, middle, result);
        result = processDetailVisibility(jobLayout, jobTitle, middle, result);
        result = processDetailVisibility(phoneLayout, phoneTitle, middle, result);
        result = processDetailVisibility(emailLayout, emailTitle, middle, result);
        result = processDetailVisibility(webLayout, webTitle, middle, result);
        result = processDetailVisibility(vatLayout, vatTitle, middle, result);
        result = processDetailVisibility(regIdLayout, regIdTitle, middle, result);
        result = processDetailVisibility(ibanLayout, ibanTitle, middle, result);

        // If the VAT and IBAN rows are hidden, info becomes their two titles joined by ", " and
        // followed by "...".
        if (!result.info.equals("")) {
            result.info += "...";
            addBusinessDetailInfo.setText(result.info);
            addBusinessDetailInfo.setVisibility(View.VISIBLE);
        } else {
            addBusinessDetailInfo.setText("");
            addBusinessDetailInfo.setVisibility(View.GONE);
        }

        // The anonymous listener needs a final reference, and it keeps the snapshot from this
        // call: the dialog offers the rows hidden when processDetailsVisibility last ran.
        final ProcessDetailsVisibilityResult resultF = result;

        addBusinessDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPDialog dialog = new SPDialog(fragment.getActivity());
                dialog.setTitle(R.string.new_record);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(), R.layout.simple_list_item, resultF.availableItems);

                dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The dialog position indexes both lists because availableItems and
                        // availableLayouts were filled together.
                        resultF.availableLayouts.get(position).setVisibility(View.VISIBLE);
                        resultF.availableLayouts.get(position).requestFocus();

                        // Recomputes the section so the newly shown row drops out of the list and
                        // the row backgrounds and the bottom row are redone, with drawables picked
                        // from the current edit mode.
                        processDetailsVisibility();
                    }
                });
                dialog.show();
            }
        });

        // In edit mode with hidden rows the add button is shown, and in this branch no row is
        // given the bottom background.
        if (!result.availableItems.isEmpty() && fragment.isEditMode()){
            addBusinessDetailLayout.setVisibility(View.VISIBLE);
            businessCheckBox.setEnabled(true);
        } else {
            addBusinessDetailLayout.setVisibility(View.GONE);

            // Otherwise the last visible row gets the bottom background; with no visible row at
            // all, the checkbox is disabled so an empty section cannot be opened.
            if(result.lastVisible != null) {
                result.lastVisible.setBackgroundResource(bottom);
                businessCheckBox.setEnabled(true);
            } else {
                businessCheckBox.setEnabled(false);
            }
        }
    }

    @Override
    public void endEdit() {
        // Only styling changes; rows made visible by startEdit or the add dialog keep their
        // visibility.
        saveSectionCheckBox(businessCheckBox);

        disableTextDetail(companyTitle, companyEdit);
        disableTextDetail(departmentTitle, departmentEdit);
        disableTextDetail(jobTitle, jobEdit);
        disableTextDetail(phoneTitle, phoneEdit);
        disableTextDetail(emailTitle, emailEdit);
        disableTextDetail(webTitle, webEdit);
        disableTextDetail(vatTitle, vatEdit);
        disableTextDetail(regIdTitle, regIdEdit);
        disableTextDetail(ibanTitle, ibanEdit);
    }

    @Override
    public Identity loadIdentity(Identity sourceIdentity) {
        // Every field is set on the object cloneSPItem returns, not on sourceIdentity.
        Identity result = (Identity) sourceIdentity.cloneSPItem();

        // Each value comes from the edit field's text, so a hidden empty row is stored as ""
        // rather than null, and a later updateWithIdentity will show that row blank.
        result.setCompanyName(companyEdit.getText().toString());
        result.setDepartment(departmentEdit.getText().toString());
        result.setJobTitle(jobEdit.getText().toString());
        result.setWorkPhone(phoneEdit.getText().toString());
        result.setWorkEmail(emailEdit.getText().toString());
        result.setWorkWebsite(webEdit.getText().toString());
        result.setVatNumber(vatEdit.getText().toString());
        result.setRegistationID(regIdEdit.getText().toString());
        result.setIban(ibanEdit.getText().toString());

        return result;
    }

    @Override
    public void onViewRestored() {
        // Sets visibility directly, without animation, so it matches a checkbox state that may
        // have been restored.
        businessLayout.setVisibility(businessCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }
}
