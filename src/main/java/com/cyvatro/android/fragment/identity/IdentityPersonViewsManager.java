/*
 * Binds the personal-details section of the identity screen to an Identity. onCreateView looks up
 * the views and installs adapters and listeners. updateWithIdentity fills the views from a stored
 * identity, and loadIdentity reads them back into an Identity built from cloneSPItem. startEdit
 * and endEdit switch the same views between editable and read-only styling, and
 * processDetailsVisibility works out which hidden rows can be added through a picker dialog. Every
 * method uses the view fields that onCreateView assigns, so onCreateView must run before any of
 * them.
 */
package com.cyvatro.android.fragment.identity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvalix.spdb.iface.data.WTimestamp;
import com.selvalix.spdb.iface.enums.SPDBGender;
import com.selvalix.spdb.iface.enums.SPDBMStatus;
import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.id.Identity;
import com.melritix.viprepasswordvault.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import net.ontopia.utils.spfork.HashMap;

/**
 * Each optional detail is a layout, a title and an input. For the three spinner rows, the layout's
 * visibility is what loadIdentity checks to decide whether the selected value is saved or replaced
 * by null. The birth row is saved from the birthday field instead.
 */
public class IdentityPersonViewsManager extends AbstractIdentityViewsManager {

    private AssetsFontIdentitySectionCheckBox personCheckBox;
    private LinearLayout personLayout;
    private FrameLayout addPersonDetailLayout;
    private TextView addPersonDetailInfo;
    private LinearLayout titleLayout;
    private TextView titleTitle;
    private EditText titleEdit;
    private LinearLayout fNameLayout;
    private TextView fNameTitle;
    private EditText fNameEdit;
    private LinearLayout midNameLayout;
    private TextView midNameTitle;
    private EditText midNameEdit;
    private LinearLayout lNameLayout;
    private TextView lNameTitle;
    private EditText lNameEdit;
    private LinearLayout genderLayout;
    private TextView genderTitle;
    private Spinner genderSpinner;
    private LinearLayout languageLayout;
    private TextView languageTitle;
    private Spinner languageSpinner;
    private LinearLayout maritalLayout;
    private TextView maritalTitle;
    private Spinner maritalSpinner;
    private LinearLayout birthLayout;
    private TextView birthTitle;
    private Button birthButton;
    private ImageButton deleteBirthdayButton;
    /**
     * Null means no birth date is set. Otherwise it holds the chosen day. The picker sets it as a
     * UTC calendar and updateWithIdentity sets it as a default-zone calendar. loadIdentity reads
     * it, the delete button clears it, and the picker preselects its day.
     */
    private Calendar birthday = null;
    private LinearLayout birthplaceLayout;
    private TextView birthplaceTitle;
    private EditText birthplaceEdit;

    public IdentityPersonViewsManager(IdentityFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreateView(View scrollView) {
        personCheckBox = (AssetsFontIdentitySectionCheckBox) scrollView.findViewById(R.id.personalCheckBox);
        // The checkbox only animates the section open or shut on a user click. onViewRestored sets
        // the same state directly when views come back.
        personCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (personCheckBox.isChecked()) {
                    expandView(personLayout);
                } else {
                    collapseView(personLayout);
                }
            }
        });
        personLayout = (LinearLayout) scrollView.findViewById(R.id.personalLayout);
        addPersonDetailLayout = (FrameLayout) scrollView.findViewById(R.id.addPersonLayout);
        // processDetailsVisibility installs a new click listener on this same layout, so this one
        // is active only until that method first runs.
        addPersonDetailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MiscMethods.showToast(fragment.getActivity(), "Hello.", false);
            }
        });
        addPersonDetailInfo = (TextView) scrollView.findViewById(R.id.addPersonDetailInfoView);

        fNameLayout = (LinearLayout) scrollView.findViewById(R.id.firstNameLayout);
        fNameTitle = (TextView) scrollView.findViewById(R.id.fNameTitle);
        fNameEdit = (EditText) scrollView.findViewById(R.id.fNameEditText);
        // Each free-text field gets its own instance of this long-press listener, built with that
        // field's localized label.
        fNameEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.first_name)));

        titleLayout = (LinearLayout) scrollView.findViewById(R.id.titleLayout);
        titleTitle = (TextView) scrollView.findViewById(R.id.titleTitle);
        titleEdit = (EditText) scrollView.findViewById(R.id.titleEdit);
        titleEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.title)));

        midNameLayout = (LinearLayout) scrollView.findViewById(R.id.midNameLayout);
        midNameTitle = (TextView) scrollView.findViewById(R.id.midNameTitle);
        midNameEdit = (EditText) scrollView.findViewById(R.id.midNameEdit);
        midNameEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.middle_name)));

        lNameLayout = (LinearLayout) scrollView.findViewById(R.id.lastNameLayout);
        lNameTitle = (TextView) scrollView.findViewById(R.id.lNameTitle);
        lNameEdit = (EditText) scrollView.findViewById(R.id.lNameEditText);
        lNameEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.last_name)));

        genderLayout = (LinearLayout) scrollView.findViewById(R.id.genderLayout);
        genderTitle = (TextView) scrollView.findViewById(R.id.genderTitle);
        genderSpinner = (Spinner) scrollView.findViewById(R.id.genderSpinner);
        // Items are SPDBGender.values() in declaration order, so spinner position i holds the i-th
        // constant. updateWithIdentity relies on this when it scans positions for the stored
        // value.
        ArrayAdapter<SPDBGender> genderAdapter = new ArrayAdapter<SPDBGender>(fragment.getActivity(), R.layout.simple_spinner_item, SPDBGender.values()) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            // Turns a constant into its localized label. A constant not listed here yields null
            // text.
            private String getText(SPDBGender gender) {
                String text = null;
                switch (gender) {
                case spdb_grFemale:
                    text = fragment.getResources().getString(R.string.female);
                    break;
                case spdb_grMale:
                    text = fragment.getResources().getString(R.string.male);
                    break;
                case spdb_grUnknown:
                    text = fragment.getResources().getString(R.string.unknown);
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
                // The colour is chosen each time the closed spinner is drawn: white when
                // read-only, black in edit mode. The mode is read at draw time, so a mode change
                // shows up once the spinner redraws. Dropdown rows keep the colour from their own
                // layout.
                if (!fragment.isEditMode()) {
                    text.setTextColor(Color.WHITE);
                } else {
                    text.setTextColor(Color.BLACK);
                }
                text.setText(getText(getItem(position)));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                TextView text = (TextView) dropDownV.findViewById(android.R.id.text1);
                text.setText(getText(getItem(position)));
                return dropDownV;
            }
        };
        genderSpinner.setAdapter(genderAdapter);

        languageLayout = (LinearLayout) scrollView.findViewById(R.id.languageLayout);
        languageTitle = (TextView) scrollView.findViewById(R.id.languageTitle);
        languageSpinner = (Spinner) scrollView.findViewById(R.id.languageSpinner);
        // Sorts languages by display name with a US-locale Collator, so the order follows the
        // collator rather than raw char codes. Because TreeSet treats a result of 0 as a
        // duplicate, two codes whose names compare equal leave only the first one inserted.
        TreeSet<LanguageWrap> languages = new TreeSet<>(new Comparator<LanguageWrap>(){

            Collator collator = Collator.getInstance(Locale.US);
            @Override
            public int compare(LanguageWrap lhs, LanguageWrap rhs) {
                int res = 0;
                // Entries with an empty name are ordered before non-empty ones, and two empty
                // names count as equal.
                if(lhs.name.equals("")) {
                    res = (rhs.name.equals("")) ? 0 : -1;
                } else if(!rhs.name.equals("")) {
                    res = collator.compare(lhs.name, rhs.name);
                }
                return res;
            }
        });
        // The map's iteration order does not matter, because the TreeSet re-sorts every entry by
        // its localized name.
        for (String currKey : LANGUAGES_MAP.keySet()) {
            languages.add(new LanguageWrap(currKey, fragment.getResources().getString(LANGUAGES_MAP.get(currKey))));
        }
        // The "unknown" entry with key "" goes at index 0, ahead of the sorted names. For example,
        // with two mapped names it becomes unknown, then the first name by collation, then the
        // second. Index 0 is therefore the fallback position that updateWithIdentity selects.
        LanguageWrap[] languagesArray = new ArrayList<LanguageWrap>() {
            {
                add(new LanguageWrap("", fragment.getResources().getString(R.string.unknown)));
                for(LanguageWrap lW: languages) {
                    add(lW);
                }
            }
        }.toArray(new LanguageWrap[]{});
        // Shows only each entry's localized name. The code key stays hidden and is what
        // loadIdentity stores.
        ArrayAdapter<LanguageWrap> languageAdapter = new ArrayAdapter<LanguageWrap>(fragment.getActivity(), R.layout.simple_spinner_item, languagesArray) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);
                if (!fragment.isEditMode()) {
                    text.setTextColor(Color.WHITE);
                } else {
                    text.setTextColor(Color.BLACK);
                }
                text.setText(getItem(position).name);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                TextView text = (TextView) dropDownV.findViewById(android.R.id.text1);
                text.setText(getItem(position).name);
                return dropDownV;
            }
        };
        languageSpinner.setAdapter(languageAdapter);

        maritalLayout = (LinearLayout) scrollView.findViewById(R.id.maritalLayout);
        maritalTitle = (TextView) scrollView.findViewById(R.id.maritalTitle);
        maritalSpinner = (Spinner) scrollView.findViewById(R.id.maritalSpinner);
        // Built the same way as the gender adapter: SPDBMStatus.values() in declaration order,
        // with each constant shown through its localized label.
        ArrayAdapter<SPDBMStatus> maritalAdapter = new ArrayAdapter<SPDBMStatus>(fragment.getActivity(), R.layout.simple_spinner_item, SPDBMStatus.values()) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            // Five statuses have labels here. Any other constant produces null text.
            private String getText(SPDBMStatus status) {
                String text = null;
                switch (status) {
                case spdb_msDivorced:
                    text = fragment.getResources().getString(R.string.divorced);
                    break;
                case spdb_msMarried:
                    text = fragment.getResources().getString(R.string.married);
                    break;
                case spdb_msSingle:
                    text = fragment.getResources().getString(R.string.single);
                    break;
                case spdb_msWidowed:
                    text = fragment.getResources().getString(R.string.widowed);
                    break;
                case spdb_msUnknown:
                    text = fragment.getResources().getString(R.string.unknown);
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
                text.setText(getText(getItem(position)));
                if (!fragment.isEditMode()) {
                    text.setTextColor(Color.WHITE);
                } else {
                    text.setTextColor(Color.BLACK);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                TextView text = (TextView) dropDownV.findViewById(android.R.id.text1);
                text.setText(getText(getItem(position)));
                return dropDownV;
            }
        };
        maritalSpinner.setAdapter(maritalAdapter);

        birthLayout = (LinearLayout) scrollView.findViewById(R.id.birthLayout);
        birthTitle = (TextView) scrollView.findViewById(R.id.birthTitle);
        birthButton = (Button) scrollView.findViewById(R.id.birthButton);
        deleteBirthdayButton = (ImageButton) scrollView.findViewById(R.id.deleteBirthdayButton);
        // Clearing the field alone is enough to drop the date, because loadIdentity stores null
        // whenever birthday is null. The label goes back to the "set birthday" prompt.
        deleteBirthdayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                birthday = null;
                birthButton.setText(fragment.getResources().getString(R.string.set_birthday));
            }
        });
        // Opens the picker on the stored birthday, or on today when none is set. Calendar.MONTH
        // and the dialog both count months from zero, so month passes through without adjustment.
        birthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int year, month, day;
                if (birthday == null) {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    year = birthday.get(Calendar.YEAR);
                    month = birthday.get(Calendar.MONTH);
                    day = birthday.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog dialog = new DatePickerDialog(fragment.getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Building the date in UTC after clear() gives midnight UTC of the picked
                        // day. For example, picking 15 March passes month 2, and the stored millis
                        // become 00:00 UTC on 15 March of that year, with the hour, minute, second
                        // and millisecond all zero.
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.clear();
                        c.set(year, month, day);
                        Date date = new Date(c.getTimeInMillis());
                        // The locale's short date format is used. Because it is formatted in UTC
                        // as well, the label shows the same day the calendar holds.
                        java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(fragment.getActivity());
                        // shown in UTC too, so the label is the picked day in any zone
                        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        birthButton.setText(dateformat.format(date));
                        // birthday is replaced only when a date is confirmed, so cancelling the
                        // dialog leaves the previous value and label in place.
                        birthday = c;
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        birthplaceLayout = (LinearLayout) scrollView.findViewById(R.id.birthplaceLayout);
        birthplaceTitle = (TextView) scrollView.findViewById(R.id.birthplaceTitle);
        birthplaceEdit = (EditText) scrollView.findViewById(R.id.birthplaceEdit);
        birthplaceEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(fragment.getString(R.string.birthplace)));
    }

    @Override
    public void updateWithIdentity(final Identity identity) {
        // Each text detail goes through the same shared helper with its value, input and row
        // layout. The title, first, middle and last names use it here, and the birthplace uses it
        // at the end.
        updateTextDetail(identity.getTitle(), titleEdit, titleLayout);

        updateTextDetail(identity.getFirstName(), fNameEdit, fNameLayout);

        updateTextDetail(identity.getMiddleName(), midNameEdit, midNameLayout);

        updateTextDetail(identity.getLastName(), lNameEdit, lNameLayout);

        // When a gender is stored, the row is shown and its constant is selected. If no position
        // matches, position 0 is selected.
        if (identity.getGender() != null) {
            int genderPos = 0;
            for (int i = 0; i < genderSpinner.getCount(); i++) {
                // Enum constants are singletons, so identity comparison matches the stored gender
                // against the adapter item at each position.
                if (identity.getGender() == genderSpinner.getItemAtPosition(i)) {
                    genderPos = i;
                    break;
                }
            }
            genderSpinner.setSelection(genderPos);
            genderLayout.setVisibility(View.VISIBLE);
        } else {
            // Resetting to position 0 keeps a previous identity's choice from lingering in the
            // hidden spinner.
            genderSpinner.setSelection(0);
            genderLayout.setVisibility(View.GONE);
        }

        if (identity.getLanguage() != null) {
            int currPos = 0;
            for (int i = 0; i < languageSpinner.getCount(); i++) {
                // Codes are compared ignoring case against each entry's key. An unmatched code, or
                // one absent from LANGUAGES_MAP, falls back to index 0, the "unknown" entry.
                if (identity.getLanguage().equalsIgnoreCase(((LanguageWrap) languageSpinner.getItemAtPosition(i)).key)) {
                    currPos = i;
                    break;
                }
            }
            languageSpinner.setSelection(currPos);
            languageLayout.setVisibility(View.VISIBLE);
        } else {
            // With no language the row is hidden, so loadIdentity later saves null rather than the
            // "unknown" entry's empty key.
            languageSpinner.setSelection(0);
            languageLayout.setVisibility(View.GONE);
        }

        if (identity.getMaritalStatus() != null) {
            int statusPos = 0;
            for (int i = 0; i < maritalSpinner.getCount(); i++) {
                // Same positional scan as for gender, again comparing enum constants by identity.
                if (identity.getMaritalStatus() == maritalSpinner.getItemAtPosition(i)) {
                    statusPos = i;
                    break;
                }
            }
            maritalSpinner.setSelection(statusPos);
            maritalLayout.setVisibility(View.VISIBLE);
        } else {
            maritalSpinner.setSelection(0);
            maritalLayout.setVisibility(View.GONE);
        }

        // A date is shown only when it is non-null and WTimestamp.convertToWinValue of it is
        // positive. Otherwise the row is hidden and birthday is cleared.
        if (identity.getBirthDate() != null && WTimestamp.convertToWinValue(identity.getBirthDate()) > 0) {
            Date date = new Date(identity.getBirthDate());
            // This calendar uses the default time zone, and the label is formatted in that zone
            // too, unlike the UTC calendar the picker creates.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setTime(date);
            birthday = c;
            java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(fragment.getActivity());
            birthButton.setText(dateformat.format(date));
            birthLayout.setVisibility(View.VISIBLE);
        } else {
            birthday = null;
            // Clearing birthday here matters because loadIdentity saves whatever birthday holds. A
            // date from an earlier identity would otherwise be written into this one.
            birthButton.setText(fragment.getResources().getString(R.string.set_birthday));
            birthLayout.setVisibility(View.GONE);
        }

        updateTextDetail(identity.getBirthPlace(), birthplaceEdit, birthplaceLayout);
    }

    @Override
    public void startEdit() {
        // Switches the section checkbox to its edit state first, then turns each text and spinner
        // row editable through the shared helpers.
        editSectionCheckBox(personCheckBox);
        enableTextDetail(titleTitle, titleEdit);
        enableTextDetail(fNameTitle, fNameEdit);
        enableTextDetail(lNameTitle, lNameEdit);
        enableTextDetail(midNameTitle, midNameEdit);

        enableSpinnerDetail(genderTitle, genderSpinner);
        enableSpinnerDetail(languageTitle, languageSpinner);
        enableSpinnerDetail(maritalTitle, maritalSpinner);

        // The birth row has no shared helper, so its title colour, button colour, button enabled
        // state and delete button are set one by one here. endEdit reverses them.
        birthTitle.setTextColor(Color.parseColor("#999999"));
        birthButton.setTextColor(Color.BLACK);
        birthButton.setEnabled(true);
        deleteBirthdayButton.setEnabled(true);
        deleteBirthdayButton.setVisibility(View.VISIBLE);

        enableTextDetail(birthplaceTitle, birthplaceEdit);

        // Title, first name and last name rows are forced visible in edit mode even when empty.
        // The middle name and the other rows stay as updateWithIdentity left them.
        titleLayout.setVisibility(View.VISIBLE);
        fNameLayout.setVisibility(View.VISIBLE);
        lNameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void processDetailsVisibility(int middle, int bottom) {
        // One result object is threaded through the rows in on-screen order, with each call
        // returning the updated result. Afterwards its info, availableItems, availableLayouts and
        // lastVisible fields drive the summary text, the add dialog and the checkbox state.
        ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();

        result = processDetailVisibility(titleLayout, titleTitle, middle, result);
        result = processDetailVisibility(fNameLayout, fNameTitle, middle, result);
        result = processDetailVisibility(midNameLayout, midNameTitle, middle, result);
        result = processDetailVisibility(lNameLayout, lNameTitle, middle, result);
        result = processDetailVisibility(genderLayout, genderTitle, middle, result);
        result = processDetailVisibility(languageLayout, languageTitle, middle, result);
        result = processDetailVisibility(maritalLayout, maritalTitle, middle, result);
        result = processDetailVisibility(birthLayout, birthTitle, middle, result);
        result = processDetailVisibility(birthplaceLayout, birthplaceTitle, middle, result);

        // When the pass produced any info text, it is shown with "..." appended. Otherwise the
        // info view is emptied and hidden.
        if (!result.info.equals("")) {
            result.info += "...";
            addPersonDetailInfo.setText(result.info);
            addPersonDetailInfo.setVisibility(View.VISIBLE);
        } else {
            addPersonDetailInfo.setText("");
            addPersonDetailInfo.setVisibility(View.GONE);
        }

        // A final copy is needed so the anonymous click listener can capture the result of this
        // pass.
        final ProcessDetailsVisibilityResult resultF = result;
        addPersonDetailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final SPDialog dialog = new SPDialog(fragment.getActivity());
                dialog.setTitle(R.string.new_record);
                // The dialog lists resultF.availableItems. The click handler then indexes
                // resultF.availableLayouts with the same position, so the two lists are relied on
                // to line up entry by entry.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(fragment.getActivity(), R.layout.simple_list_item, resultF.availableItems);
                dialog.setItems(adapter, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
                        // The chosen row is shown and focused, and the no-argument
                        // processDetailsVisibility is then called. This rebuilds the result and
                        // this listener.
                        resultF.availableLayouts.get(which).setVisibility(View.VISIBLE);
                        resultF.availableLayouts.get(which).requestFocus();
                        processDetailsVisibility();
                    }
                });
                dialog.show();
            }
        });

        // The add entry is offered only in edit mode and only when some row can still be added.
        if (!result.availableItems.isEmpty() && fragment.isEditMode()) {
            addPersonDetailLayout.setVisibility(View.VISIBLE);
            personCheckBox.setEnabled(true);
        } else {
            addPersonDetailLayout.setVisibility(View.GONE);
            // Otherwise the last visible row gets the bottom background resource. If no row is
            // visible at all, the section checkbox is disabled.
            if (result.lastVisible != null) {
                result.lastVisible.setBackgroundResource(bottom);
                personCheckBox.setEnabled(true);
            } else {
                personCheckBox.setEnabled(false);
            }
        }
    }

    @Override
    public void endEdit() {
        // Undoes startEdit row by row, switching the checkbox back to its saved state and
        // disabling each detail.
        saveSectionCheckBox(personCheckBox);
        disableTextDetail(titleTitle, titleEdit);
        disableTextDetail(fNameTitle, fNameEdit);
        disableTextDetail(midNameTitle, midNameEdit);
        disableTextDetail(lNameTitle, lNameEdit);
        disableSpinnerDetail(genderTitle, genderSpinner);
        disableSpinnerDetail(languageTitle, languageSpinner);
        disableSpinnerDetail(maritalTitle, maritalSpinner);
        birthTitle.setTextColor(Color.parseColor("#a5daf2"));
        birthButton.setTextColor(Color.WHITE);
        birthButton.setEnabled(false);
        deleteBirthdayButton.setEnabled(false);
        deleteBirthdayButton.setVisibility(View.GONE);
        disableTextDetail(birthplaceTitle, birthplaceEdit);
    }

    @Override
    public Identity loadIdentity(Identity identity) {
        // Values are written onto the object that cloneSPItem returns, not onto the argument, and
        // that object is returned.
        Identity copy = (Identity) identity.cloneSPItem();
        // Text fields are read whatever their row visibility, so a hidden field still contributes
        // its current text.
        copy.setTitle(titleEdit.getText().toString());
        copy.setFirstName(fNameEdit.getText().toString());
        copy.setMiddleName(midNameEdit.getText().toString());
        copy.setLastName(lNameEdit.getText().toString());

        // Spinner values are kept only for visible rows. A hidden row saves null, which matches
        // the way updateWithIdentity hides rows for null values.
        if (genderLayout.getVisibility() == View.VISIBLE) {
            copy.setGender((SPDBGender) genderSpinner.getSelectedItem());
        } else {
            copy.setGender(null);
        }

        if (languageLayout.getVisibility() == View.VISIBLE) {
            // The stored language is the entry's code key. Index 0 gives "", which is kept if that
            // row is visible.
            copy.setLanguage(((LanguageWrap) languageSpinner.getSelectedItem()).key);
        } else {
            copy.setLanguage(null);
        }

        if (maritalLayout.getVisibility() == View.VISIBLE) {
            copy.setMaritalStatus((SPDBMStatus) maritalSpinner.getSelectedItem());
        } else {
            copy.setMaritalStatus(null);
        }

        if (birthday != null) {
            // The zone's raw offset is added to the calendar's millis. For a picker date the zone
            // is UTC, so the offset is 0 and midnight UTC is saved. For a date loaded by
            // updateWithIdentity, the default zone's raw offset is added.
            copy.setBirthDate(birthday.getTimeInMillis() + birthday.getTimeZone().getRawOffset());
        } else {
            copy.setBirthDate(null);
        }
        copy.setBirthPlace(birthplaceEdit.getText().toString());
        return copy;
    }

    @Override
    public void onViewRestored() {
        // Restores the expanded or collapsed state directly from the checkbox, because its click
        // listener only runs on user clicks.
        personLayout.setVisibility(personCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Pairs a language code (key, what Identity stores) with its localized display name (name,
     * what the spinner shows). An empty key marks the "unknown" entry.
     */
    private class LanguageWrap {
        public String key;
        public String name;

        public LanguageWrap(String k, String n) {
            key = k;
            name = n;
        }
    }

    // Language codes mapped to their display name resources.
    private static final Map<String, Integer> LANGUAGES_MAP = new HashMap<String, Integer>() {

                {
                    // The static map is filled by an instance initializer of an anonymous subclass
                    // when the class loads. Keys are the codes compared against
                    // Identity.getLanguage ignoring case, and values are string resource ids
                    // resolved into display names in onCreateView.
                    put("KL", R.string.language_KL);
                    put("TJ", R.string.language_TJ);
                    put("LV", R.string.language_LV);
                    put("LT", R.string.language_LT);
                    put("KOK", R.string.language_KOK);
                    put("LO", R.string.language_LO);
                    put("DV", R.string.language_DV);
                    put("VI", R.string.language_VI);
                    put("MK", R.string.language_MK);
                    put("ML", R.string.language_ML);
                    put("MI", R.string.language_MI);
                    put("DE", R.string.language_DE);
                    put("UZ", R.string.language_UZ);
                    put("FA", R.string.language_FA);
                    put("UR", R.string.language_UR);
                    put("MW", R.string.language_MW);
                    put("SYC", R.string.language_SYC);
                    put("HAW", R.string.language_HAW);
                    put("UI", R.string.language_UI);
                    put("MN", R.string.language_MN);
                    put("MP", R.string.language_MP);
                    put("EU", R.string.language_EU);
                    put("UK", R.string.language_UK);
                    put("SAH", R.string.language_SAH);
                    put("MR", R.string.language_MR);
                    put("MT", R.string.language_MT);
                    put("MS", R.string.language_MS);
                    put("EN", R.string.language_EN);
                    put("ET", R.string.language_ET);
                    put("ES", R.string.language_ES);
                    put("NL", R.string.language_NL);
                    put("TZ", R.string.language_TZ);
                    put("EL", R.string.language_EL);
                    put("NB", R.string.language_NB);
                    put("TU", R.string.language_TU);
                    put("TT", R.string.language_TT);
                    put("HSB", R.string.language_HSB);
                    put("NE", R.string.language_NE);
                    put("GD", R.string.language_GD);
                    put("XH", R.string.language_XH);
                    put("FY", R.string.language_FY);
                    put("QUC", R.string.language_QUC);
                    put("FR", R.string.language_FR);
                    put("FO", R.string.language_FO);
                    put("FP", R.string.language_FP);
                    put("OC", R.string.language_OC);
                    put("FF", R.string.language_FF);
                    put("FI", R.string.language_FI);
                    put("WO", R.string.language_WO);
                    put("HE", R.string.language_HE);
                    put("HA", R.string.language_HA);
                    put("OR", R.string.language_OR);
                    put("PL", R.string.language_PL);
                    put("GU", R.string.language_GU);
                    put("GS", R.string.language_GS);
                    put("GL", R.string.language_GL);
                    put("PA", R.string.language_PA);
                    put("HI", R.string.language_HI);
                    put("HR", R.string.language_HR);
                    put("RO", R.string.language_RO);
                    put("RM", R.string.language_RM);
                    put("HU", R.string.language_HU);
                    put("HY", R.string.language_HY);
                    put("QU", R.string.language_QU);
                    put("IB", R.string.language_IB);
                    put("ZU", R.string.language_ZU);
                    put("II", R.string.language_II);
                    put("AS", R.string.language_AS);
                    put("AR", R.string.language_AR);
                    put("IN", R.string.language_IN);
                    put("IR", R.string.language_IR);
                    put("AZ", R.string.language_AZ);
                    put("IS", R.string.language_IS);
                    put("IT", R.string.language_IT);
                    put("BA", R.string.language_BA);
                    put("IU", R.string.language_IU);
                    put("PT", R.string.language_PT);
                    put("YO", R.string.language_YO);
                    put("PR", R.string.language_PR);
                    put("JA", R.string.language_JA);
                    put("AF", R.string.language_AF);
                    put("PS", R.string.language_PS);
                    put("AM", R.string.language_AM);
                    put("TE", R.string.language_TE);
                    put("BR", R.string.language_BR);
                    put("TI", R.string.language_TI);
                    put("TH", R.string.language_TH);
                    put("CA", R.string.language_CA);
                    put("TS", R.string.language_TS);
                    put("TR", R.string.language_TR);
                    put("SV", R.string.language_SV);
                    put("BG", R.string.language_BG);
                    put("KA", R.string.language_KA);
                    put("ST", R.string.language_ST);
                    put("SW", R.string.language_SW);
                    put("BE", R.string.language_BE);
                    put("BN", R.string.language_BN);
                    put("KI", R.string.language_KI);
                    put("BO", R.string.language_BO);
                    put("CHR", R.string.language_CHR);
                    put("TA", R.string.language_TA);
                    put("KO", R.string.language_KO);
                    put("SD", R.string.language_SD);
                    put("CY", R.string.language_CY);
                    put("SE", R.string.language_SE);
                    put("KK", R.string.language_KK);
                    put("KM", R.string.language_KM);
                    put("CS", R.string.language_CS);
                    put("KN", R.string.language_KN);
                    put("SI", R.string.language_SI);
                    put("SL", R.string.language_SL);
                    put("SK", R.string.language_SK);
                    put("DA", R.string.language_DA);
                    put("KY", R.string.language_KY);
                    put("KU", R.string.language_KU);
                    put("SQ", R.string.language_SQ);
                    put("LB", R.string.language_LB);
                    put("CH", R.string.language_CH);
                    put("RU", R.string.language_RU);
                    put("CO", R.string.language_CO);
                    put("SA", R.string.language_SA);
                }
            };
}
