/*
 * Builds and drives the contact section of an identity screen: phone, fax, web and email text
 * rows, two yes/no rows, a country spinner, address text rows and a UTC-offset spinner.
 * onCreateView must run first, because it binds every field and fills both spinner adapters, and
 * every later method reads those fields. updateWithIdentity copies an Identity into the widgets,
 * startEdit and endEdit switch the rows between editing and read-only, and loadIdentity reads the
 * widgets back into a cloned Identity. processDetailsVisibility uses the rows' visibility to
 * decide which empty details the "add" dialog offers and which row gets the bottom background. A
 * row's visibility also decides whether loadIdentity saves the yes/no, country and time-zone
 * values or clears them to null.
 */
package com.cyvatro.android.fragment.identity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.model.id.Identity;
import com.melritix.viprepasswordvault.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.ontopia.utils.spfork.HashMap;

/**
 * Contact-section manager. Most other work (expand and collapse, enabling rows, the per-row
 * visibility pass) goes through helpers inherited from AbstractIdentityViewsManager.
 */
public class IdentityContactViewsManager extends AbstractIdentityViewsManager {

    /**
     * Section header check box. Its checked state decides whether contactLayout is expanded, both
     * on click and in onViewRestored.
     */
    private AssetsFontIdentitySectionCheckBox contactCheckBox;
    private LinearLayout contactLayout;

    /**
     * Row that opens the "add detail" dialog. Its click listener is set in onCreateView and
     * replaced on each processDetailsVisibility pass.
     */
    private FrameLayout addContactDetailLayout;
    /**
     * Shows the accumulated info text from the visibility pass, or is hidden when that text is
     * empty.
     */
    private TextView addContactDetailInfo;

    /**
     * Each detail has a layout row, a title and an input. The layout's visibility marks whether
     * the detail is shown, and loadIdentity relies on it for the nullable values.
     */
    private LinearLayout hPhoneLayout, mPhoneLayout, faxLayout, webLayout, emailLayout,
            hideEmailLayout, receiveNewsLayout, countryLayout, stateLayout, cityLayout, zipLayout,
            address1Layout, address2Layout, timezoneLayout;
    private TextView hPhoneTitle, mPhoneTitle, faxTitle, webTitle, emailTitle, hideEmailTitle,
            receiveNewsTitle, countryTitle, stateTitle, cityTitle, zipTitle, address1Title,
            address2Title, timezoneTitle;
    private EditText hPhoneEdit, mPhoneEdit, faxEdit, webEdit, emailEdit, stateEdit, cityEdit,
            zipEdit, address1Edit, address2Edit;
    private CheckBox hideEmailCheckBox, receiveNewsCheckBox;
    private Spinner countrySpinner, timezoneSpinner;

    public IdentityContactViewsManager(IdentityFragment fragment) {
        super(fragment);
    }

    /**
     * Binds every view from the inflated scroll view and builds both spinner adapters. All fields
     * are null until this runs, so other methods must not be called before it.
     */
    @Override
    public void onCreateView(View scrollView) {
        contactCheckBox = scrollView.findViewById(R.id.contactCheckBox);
        // The check box flips its own state before onClick runs, so isChecked here is the new
        // state: checked expands the section, unchecked collapses it.
        contactCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactCheckBox.isChecked()) {
                    expandView(contactLayout);
                } else {
                    collapseView(contactLayout);
                }
            }
        });
        // contactLayout is assigned after the listener is registered, which works because the
        // listener reads the field only when clicked.
        contactLayout = scrollView.findViewById(R.id.contactLayout);

        addContactDetailLayout = scrollView.findViewById(R.id.addContactLayout);
        // Placeholder listener, which the first processDetailsVisibility pass overwrites with the
        // dialog-opening listener.
        addContactDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscMethods.showToast(IdentityContactViewsManager.this.fragment.getActivity(), "Hello.", false);
            }
        });
        addContactDetailInfo = scrollView.findViewById(R.id.addContactDetailInfoView);

        hPhoneLayout = scrollView.findViewById(R.id.hPhoneLayout);
        hPhoneTitle = scrollView.findViewById(R.id.hPhoneTitle);
        hPhoneEdit = scrollView.findViewById(R.id.hPhoneEdit);
        // Long-pressing a text field uses a LongClickCopyListener labelled with the field's
        // string; every text field below is wired the same way.
        hPhoneEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.home_phone)));

        mPhoneLayout = scrollView.findViewById(R.id.mPhoneLayout);
        mPhoneTitle = scrollView.findViewById(R.id.mPhoneTitle);
        mPhoneEdit = scrollView.findViewById(R.id.mPhoneEdit);
        mPhoneEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.mobile_phone)));

        faxLayout = scrollView.findViewById(R.id.faxLayout);
        faxTitle = scrollView.findViewById(R.id.faxTitle);
        faxEdit = scrollView.findViewById(R.id.faxEdit);
        faxEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.fax)));

        webLayout = scrollView.findViewById(R.id.webLayout);
        webTitle = scrollView.findViewById(R.id.webTitle);
        webEdit = scrollView.findViewById(R.id.webEdit);
        webEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.website)));

        emailLayout = scrollView.findViewById(R.id.emailLayout);
        emailTitle = scrollView.findViewById(R.id.emailTitle);
        emailEdit = scrollView.findViewById(R.id.emailEdit);
        emailEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.email)));

        hideEmailLayout = scrollView.findViewById(R.id.hideEmailLayout);
        hideEmailTitle = scrollView.findViewById(R.id.hideEmailTitle);
        hideEmailCheckBox = scrollView.findViewById(R.id.hideEmailCheckBox);

        receiveNewsLayout = scrollView.findViewById(R.id.receiveNewsLayout);
        receiveNewsTitle = scrollView.findViewById(R.id.receiveNewsTitle);
        receiveNewsCheckBox = scrollView.findViewById(R.id.receiveNewsCheckBox);

        countryLayout = scrollView.findViewById(R.id.countryLayout);
        countryTitle = scrollView.findViewById(R.id.countryTitle);
        countrySpinner = scrollView.findViewById(R.id.countrySpinner);


        // The sorted set orders the country entries by display name. A TreeSet drops an entry that
        // compares equal to one already present, so two countries with the same localized name
        // would leave only the first added.
        final TreeSet<CountryWrap> currentCountries = new TreeSet<>(new Comparator<CountryWrap>() {
            // A collator fixed to Locale.US compares names by letter, not by raw char code, so
            // accented names sort beside their base letters instead of after 'z'.
            private Collator collator = Collator.getInstance(Locale.US);

            @Override
            public int compare(CountryWrap lhs, CountryWrap rhs) {
                // When neither name is empty, the collator decides the order. Empty names are
                // handled before that so the collator never sees them.
                return lhs.name.equals("") ? (rhs.name.equals("") ? 0 : -1) : (rhs.name.equals("") ? 0 : collator.compare(lhs.name, rhs.name));
            }
        });
        // Builds one CountryWrap per map key, resolving its resource id to a localized name
        // through the fragment's resources, so the list follows the device language.
        Set<String> currentCountriesKeys = COUNTRIES_MAP.keySet();
        for (String currKey : currentCountriesKeys) {
            currentCountries.add(new CountryWrap(currKey, fragment.getResources().getString(COUNTRIES_MAP.get(currKey))));
        }
        // Flattens the sorted countries into an array with an "unknown" entry with an empty key at
        // index 0. updateWithIdentity relies on position 0 being the fallback when a country is
        // absent or not found.
        CountryWrap[] currentCountriesArray =
                new ArrayList<CountryWrap>() {{
                    add(new CountryWrap("", fragment.getResources().getString(R.string.unknown)));
                    for (CountryWrap cW : currentCountries) {
                        add(cW);
                    }
                }}.toArray(new CountryWrap[0]);
        // ArrayAdapter would show CountryWrap.toString(), so both view overrides set the text to
        // the entry's name themselves.
        countrySpinner.setAdapter(new ArrayAdapter<CountryWrap>(fragment.getActivity(),
                R.layout.simple_spinner_item, currentCountriesArray) {

            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner's text is white when the fragment is not in edit mode and
                // black in edit mode. getView is called again on redraw, so the color follows the
                // current mode.
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);
                if (!IdentityContactViewsManager.this.fragment.isEditMode()) {
                    text.setTextColor(Color.WHITE);
                } else {
                    text.setTextColor(Color.BLACK);
                }
                text.setText(getItem(position).name);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down rows get only the name and keep the layout's own text color.
                View dropDownV = super.getDropDownView(position, convertView, parent);
                ((TextView) dropDownV.findViewById(android.R.id.text1)).setText(getItem(position).name);
                return dropDownV;
            }
        });

        stateLayout = scrollView.findViewById(R.id.stateLayout);
        stateTitle = scrollView.findViewById(R.id.stateTitle);
        stateEdit = scrollView.findViewById(R.id.stateEdit);
        stateEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.state)));

        cityLayout = scrollView.findViewById(R.id.cityLayout);
        cityTitle = scrollView.findViewById(R.id.cityTitle);
        cityEdit = scrollView.findViewById(R.id.cityEdit);
        cityEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.city)));

        zipLayout = scrollView.findViewById(R.id.zipLayout);
        zipTitle = scrollView.findViewById(R.id.zipTitle);
        zipEdit = scrollView.findViewById(R.id.zipEdit);
        zipEdit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.zip)));

        address1Layout = scrollView.findViewById(R.id.address1Layout);
        address1Title = scrollView.findViewById(R.id.address1Title);
        address1Edit = scrollView.findViewById(R.id.address1Edit);
        address1Edit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.address)));

        address2Layout = scrollView.findViewById(R.id.address2Layout);
        address2Title = scrollView.findViewById(R.id.address2Title);
        address2Edit = scrollView.findViewById(R.id.address2Edit);
        address2Edit.setOnLongClickListener(new MiscMethods.LongClickCopyListener(
                fragment.getString(R.string.address)));

        timezoneLayout = scrollView.findViewById(R.id.timezoneLayout);
        timezoneTitle = scrollView.findViewById(R.id.timezoneTitle);
        timezoneSpinner = scrollView.findViewById(R.id.timezoneSpinner);

        // Collects the distinct raw UTC offsets, in minutes, in ascending order. Subtracting is
        // enough for the comparator because offsets are at most a few hundred minutes, far from
        // int overflow.
        Set<Integer> offsets = new TreeSet<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }

        });
        // Walks every zone ID the runtime knows. Many zones share an offset, and the set keeps
        // each value once.
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            // getRawOffset is in milliseconds and ignores daylight saving, so dividing by 1000 and
            // then by 60 gives whole minutes: for example, 19800000 ms becomes 19800 s and then
            // 330 min.
            int offset = (int) (TimeZone.getTimeZone(id).getRawOffset() / 1000 / 60);
            if (!offsets.contains(offset)) {
                offsets.add(offset);
            }
        }
        // One slot larger than the set, so index 0 can hold the "unknown" marker ahead of the
        // sorted offsets.
        Integer[] offsetsArray = new Integer[offsets.size() + 1];
        // -1 is the marker that getText shows as "unknown", and updateWithIdentity selects
        // position 0 when the identity has no time zone.
        offsetsArray[0] = -1;
        int i = 1;
        for (Integer o : offsets) {
            offsetsArray[i] = o;
            i++;
        }
        timezoneSpinner.setAdapter(new ArrayAdapter<Integer>(fragment.getActivity(),
                R.layout.simple_spinner_item, offsetsArray) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            // Turns an offset in minutes into its label. The -1 marker becomes the localized
            // "unknown"; any other value becomes "UTC ±h:mm".
            private String getText(Integer offset) {
                String s;
                if (offset == -1) {
                    s = IdentityContactViewsManager.this.fragment.getResources().getString(R.string.unknown);
                } else {
                    // Java division truncates toward zero, so for 330 the hours are 5, days 0 and
                    // minutes 330 - 300 = 30, giving "UTC +5:30". For -210 the hours are -3 and
                    // the minutes -210 - (-180) = -30, flipped to 30, giving "UTC -3:30".
                    long offsetMins = offset;
                    long hours = offsetMins / 60;
                    // Whole days are removed from the hours, so an offset of 24 hours or more
                    // would wrap back into the range -23..23.
                    long days = hours / 24;
                    hours = hours - 24 * days;
                    long mins = offsetMins - 60 * (offsetMins / 60);
                    if (mins < 0) {
                        mins = -mins;
                    }
                    // The doubled percent escapes the literal sign, so this produces the pattern
                    // "%02d", which zero-pads the minutes to two digits, such as 5 to "05".
                    String hmsFormat = String.format(Locale.getDefault(), "%%0%dd", 2);
                    // Only non-negative hours get an explicit "+"; negative hours already print
                    // their own minus sign.
                    s = "UTC " + (hours >= 0 ? "+" : "") + hours + ":" + String.format(hmsFormat, mins);
                }
                return s;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);
                text.setText(getText(getItem(position)));
                if (!IdentityContactViewsManager.this.fragment.isEditMode()) {
                    text.setTextColor(Color.WHITE);
                } else {
                    text.setTextColor(Color.BLACK);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                ((TextView) dropDownV.findViewById(android.R.id.text1)).setText(getText(getItem(position)));
                return dropDownV;
            }
        });

    }

    /**
     * Copies each Identity value into its widget. The update helpers get both the input and its
     * row, and the country and time-zone blocks below show their rows only when the identity has a
     * non-null value.
     */
    @Override
    public void updateWithIdentity(Identity identity) {
        updateTextDetail(identity.getHomePhone(), hPhoneEdit, hPhoneLayout);
        updateTextDetail(identity.getMobilePhone(), mPhoneEdit, mPhoneLayout);
        updateTextDetail(identity.getFax(), faxEdit, faxLayout);
        updateTextDetail(identity.getWebsiteContact(), webEdit, webLayout);
        updateTextDetail(identity.getEmailContact(), emailEdit, emailLayout);
        updateBoolDetail(identity.getHideEmail(), hideEmailCheckBox, hideEmailLayout);
        updateBoolDetail(identity.getReceiveNews(), receiveNewsCheckBox, receiveNewsLayout);
        if (identity.getCountry() != null) {
            // Starts at 0, so a country code that matches no entry falls back to "unknown" while
            // the row stays visible.
            int currPos = 0;
            for (int i = 0; i < countrySpinner.getCount(); i++) {
                // The comparison ignores case, so a stored "us" still selects the entry keyed
                // "US".
                if (identity.getCountry().equalsIgnoreCase(
                        ((CountryWrap) countrySpinner.getItemAtPosition(i)).key)) {
                    currPos = i;
                    break;
                }
            }
            countrySpinner.setSelection(currPos);
            countryLayout.setVisibility(View.VISIBLE);
        } else {
            countrySpinner.setSelection(0); // first item is the unknown country with an empty key
            countryLayout.setVisibility(View.GONE);
        }
        updateTextDetail(identity.getState(), stateEdit, stateLayout);
        updateTextDetail(identity.getCity(), cityEdit, cityLayout);
        updateTextDetail(identity.getZip(), zipEdit, zipLayout);
        updateTextDetail(identity.getAddressLine1(), address1Edit, address1Layout);
        updateTextDetail(identity.getAddressLine2(), address2Edit, address2Layout);
        // Time zones are matched with Integer.equals against the offsets in minutes. A stored
        // value that is not among them leaves position 0 ("unknown") selected, with the row
        // visible.
        if (identity.getTimezone() != null) {
            int currPos = 0;
            for (int i = 0; i < timezoneSpinner.getCount(); i++) {
                if (identity.getTimezone().equals(
                        (Integer) timezoneSpinner.getItemAtPosition(i))) {
                    currPos = i;
                    break;
                }
            }
            timezoneSpinner.setSelection(currPos);
            timezoneLayout.setVisibility(View.VISIBLE);
        } else {
            timezoneSpinner.setSelection(0); // first item is always the unknown timezone
            timezoneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the section into edit mode: the header check box, then every title and input in the
     * same order as the rows are laid out.
     */
    @Override
    public void startEdit() {
        editSectionCheckBox(contactCheckBox);
        enableTextDetail(hPhoneTitle, hPhoneEdit);
        enableTextDetail(mPhoneTitle, mPhoneEdit);
        enableTextDetail(faxTitle, faxEdit);
        enableTextDetail(webTitle, webEdit);
        enableTextDetail(emailTitle, emailEdit);
        enableBoolDetail(hideEmailTitle, hideEmailCheckBox);
        enableBoolDetail(receiveNewsTitle, receiveNewsCheckBox);
        enableSpinnerDetail(countryTitle, countrySpinner);
        enableTextDetail(stateTitle, stateEdit);
        enableTextDetail(cityTitle, cityEdit);
        enableTextDetail(zipTitle, zipEdit);
        enableTextDetail(address1Title, address1Edit);
        enableTextDetail(address2Title, address2Edit);
        enableSpinnerDetail(timezoneTitle, timezoneSpinner);

        // Mobile phone, email and website are always shown while editing, even when empty, so
        // these three rows never appear in the "add detail" dialog during editing.
        mPhoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        webLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the inherited per-row visibility helper over the fourteen rows in display order and
     * folds everything into one result. That result gives the info text, the hidden details the
     * dialog can offer, and the last visible row. middle and bottom are background resources.
     */
    @Override
    protected void processDetailsVisibility(int middle, int bottom) {
        // Each processDetailVisibility call returns the result to pass into the next call. The
        // rows go in screen order, so lastVisible ends as the lowest visible row.
        ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();
        result = processDetailVisibility(hPhoneLayout, hPhoneTitle, middle, result);
        result = processDetailVisibility(mPhoneLayout, mPhoneTitle, middle, result);
        result = processDetailVisibility(faxLayout, faxTitle, middle, result);
        result = processDetailVisibility(webLayout, webTitle, middle, result);
        result = processDetailVisibility(emailLayout, emailTitle, middle, result);
        result = processDetailVisibility(hideEmailLayout, hideEmailTitle, middle, result);
        result = processDetailVisibility(receiveNewsLayout, receiveNewsTitle, middle, result);
        result = processDetailVisibility(countryLayout, countryTitle, middle, result);
        result = processDetailVisibility(stateLayout, stateTitle, middle, result);
        result = processDetailVisibility(cityLayout, cityTitle, middle, result);
        result = processDetailVisibility(zipLayout, zipTitle, middle, result);
        result = processDetailVisibility(address1Layout, address1Title, middle, result);
        result = processDetailVisibility(address2Layout, address2Title, middle, result);
        result = processDetailVisibility(timezoneLayout, timezoneTitle, middle, result);

        // A non-empty info string gets an ellipsis and is shown; an empty one clears and hides the
        // info view so it takes no space.
        if(!result.info.equals("")) {
            result.info = result.info + "...";
            addContactDetailInfo.setText(result.info);
            addContactDetailInfo.setVisibility(View.VISIBLE);
        } else {
            addContactDetailInfo.setText("");
            addContactDetailInfo.setVisibility(View.GONE);
        }

        // Copied into a final local so the anonymous listener can capture this pass's result.
        final ProcessDetailsVisibilityResult resultF = result;

        // Replaces the listener on every pass, so the dialog always lists the items from the
        // latest visibility state and never from an older one.
        addContactDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPDialog dialog = new SPDialog(fragment.getActivity());
                dialog.setTitle(R.string.new_record);
                // The adapter shows availableItems. The click handler indexes availableLayouts
                // with the same position, so the two lists must stay the same length and in the
                // same order.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(fragment.getActivity(),
                        R.layout.simple_list_item, resultF.availableItems);
                dialog.setItems(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int item,
                            long id)
                    {
                        // Shows the chosen row and focuses its input, then recomputes visibility
                        // so the row leaves the dialog list and the backgrounds update.
                        resultF.availableLayouts.get(item).setVisibility(View.VISIBLE);
                        resultF.availableLayouts.get(item).requestFocus();
                        processDetailsVisibility();
                    }
                });
                dialog.show();
            }
        });

        // The add row shows only in edit mode and only when some detail is still hidden. Otherwise
        // the lowest visible row takes the bottom background.
        if (!result.availableItems.isEmpty() && fragment.isEditMode()) {
            addContactDetailLayout.setVisibility(View.VISIBLE);
            contactCheckBox.setEnabled(true);
        } else {
            addContactDetailLayout.setVisibility(View.GONE);
            // With no visible row the section has nothing to expand, so the header check box is
            // disabled.
            if (result.lastVisible != null) {
                result.lastVisible.setBackgroundResource(bottom);
                contactCheckBox.setEnabled(true);
            } else {
                contactCheckBox.setEnabled(false);
            }
        }
    }

    /**
     * Leaves edit mode, undoing startEdit row by row. It does not hide the three rows that
     * startEdit forced visible; those stay as they are until the next visibility update.
     */
    @Override
    public void endEdit() {
        saveSectionCheckBox(contactCheckBox);
        disableTextDetail(hPhoneTitle, hPhoneEdit);
        disableTextDetail(mPhoneTitle, mPhoneEdit);
        disableTextDetail(faxTitle, faxEdit);
        disableTextDetail(webTitle, webEdit);
        disableTextDetail(emailTitle, emailEdit);
        disableBoolDetail(hideEmailTitle, hideEmailCheckBox);
        disableBoolDetail(receiveNewsTitle, receiveNewsCheckBox);
        disableSpinnerDetail(countryTitle, countrySpinner);
        disableTextDetail(stateTitle, stateEdit);
        disableTextDetail(cityTitle, cityEdit);
        disableTextDetail(zipTitle, zipEdit);
        disableTextDetail(address1Title, address1Edit);
        disableTextDetail(address2Title, address2Edit);
        disableSpinnerDetail(timezoneTitle, timezoneSpinner);
    }

    /**
     * Returns a modified clone and leaves the passed Identity unchanged.
     */
    @Override
    public Identity loadIdentity(Identity identity) {
        Identity copy = (Identity) identity.cloneSPItem();
        // Text values are always saved from their inputs, whether or not the row is visible.
        copy.setHomePhone(hPhoneEdit.getText().toString());
        copy.setMobilePhone(mPhoneEdit.getText().toString());
        copy.setFax(faxEdit.getText().toString());
        copy.setWebsiteContact(webEdit.getText().toString());
        copy.setEmailContact(emailEdit.getText().toString());
        // The yes/no, country and time-zone values are saved only while their row is visible. A
        // hidden row stores null, so an unchecked box is not confused with an unset value.
        if (hideEmailLayout.getVisibility() == View.VISIBLE) {
            copy.setHideEmail(hideEmailCheckBox.isChecked());
        } else {
            copy.setHideEmail(null);
        }
        if (receiveNewsLayout.getVisibility() == View.VISIBLE) {
            copy.setReceiveNews(receiveNewsCheckBox.isChecked());
        } else {
            copy.setReceiveNews(null);
        }
        if (countryLayout.getVisibility() == View.VISIBLE) {
            CountryWrap w = (CountryWrap) countrySpinner.getSelectedItem();
            // The key is saved, not the display name. The "unknown" entry saves an empty string,
            // which differs from the null stored when the row is hidden.
            copy.setCountry(w.key);
        } else {
            copy.setCountry(null);
        }
        copy.setCity(cityEdit.getText().toString());
        copy.setZip(zipEdit.getText().toString());
        copy.setAddressLine1(address1Edit.getText().toString());
        copy.setAddressLine2(address2Edit.getText().toString());
        copy.setState(stateEdit.getText().toString());
        if (timezoneLayout.getVisibility() == View.VISIBLE) {
            // The spinner item is the offset in minutes. The "unknown" entry saves -1, not null.
            copy.setTimezone((Integer) timezoneSpinner.getSelectedItem());
        } else {
            copy.setTimezone(null);
        }
        return copy;
    }

    /**
     * After a view-state restore, makes the section's visibility match the restored check box
     * state without running the expand or collapse animation.
     */
    @Override
    public void onViewRestored() {
        contactLayout.setVisibility(contactCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Spinner entry that pairs the stored country key with its localized display name. The
     * adapters show only the name.
     */
    private class CountryWrap {

        public String key;
        public String name;

        public CountryWrap(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Maps each stored country key to its display-name string resource. onCreateView sorts the
     * entries by localized name, so the order here does not matter, and every key must have a
     * matching string resource.
     */
    private final static Map<String, Integer> COUNTRIES_MAP = new HashMap<String, Integer>() {
        {
            put("SD", R.string.country_SD);
            put("VU", R.string.country_VU);
            put("VN", R.string.country_VN);
            put("EC", R.string.country_EC);
            put("VI", R.string.country_VI);
            put("DZ", R.string.country_DZ);
            put("VG", R.string.country_VG);
            put("VE", R.string.country_VE);
            put("DM", R.string.country_DM);
            put("VC", R.string.country_VC);
            put("DO", R.string.country_DO);
            put("VA", R.string.country_VA);
            put("DE", R.string.country_DE);
            put("UZ", R.string.country_UZ);
            put("UY", R.string.country_UY);
            put("DK", R.string.country_DK);
            put("DJ", R.string.country_DJ);
            put("US", R.string.country_US);
            put("UM", R.string.country_UM);
            put("UK", R.string.country_UK);
            put("UG", R.string.country_UG);
            put("UA", R.string.country_UA);
            put("ET", R.string.country_ET);
            put("ES", R.string.country_ES);
            put("ER", R.string.country_ER);
            put("EH", R.string.country_EH);
            put("EG", R.string.country_EG);
            put("EE", R.string.country_EE);
            put("TZ", R.string.country_TZ);
            put("TT", R.string.country_TT);
            put("TW", R.string.country_TW);
            put("TV", R.string.country_TV);
            put("GD", R.string.country_GD);
            put("GE", R.string.country_GE);
            put("GF", R.string.country_GF);
            put("GA", R.string.country_GA);
            put("FR", R.string.country_FR);
            put("FO", R.string.country_FO);
            put("FK", R.string.country_FK);
            put("FJ", R.string.country_FJ);
            put("FM", R.string.country_FM);
            put("FI", R.string.country_FI);
            put("HD", R.string.country_HD);
            put("WS", R.string.country_WS);
            put("GY", R.string.country_GY);
            put("GW", R.string.country_GW);
            put("GU", R.string.country_GU);
            put("GT", R.string.country_GT);
            put("GS", R.string.country_GS);
            put("GR", R.string.country_GR);
            put("GQ", R.string.country_GQ);
            put("WF", R.string.country_WF);
            put("GP", R.string.country_GP);
            put("GN", R.string.country_GN);
            put("GM", R.string.country_GM);
            put("GL", R.string.country_GL);
            put("GI", R.string.country_GI);
            put("GH", R.string.country_GH);
            put("GG", R.string.country_GG);
            put("RE", R.string.country_RE);
            put("RO", R.string.country_RO);
            put("AT", R.string.country_AT);
            put("AS", R.string.country_AS);
            put("AR", R.string.country_AR);
            put("AQ", R.string.country_AQ);
            put("AX", R.string.country_AX);
            put("AW", R.string.country_AW);
            put("QA", R.string.country_QA);
            put("AU", R.string.country_AU);
            put("AZ", R.string.country_AZ);
            put("BA", R.string.country_BA);
            put("PT", R.string.country_PT);
            put("AD", R.string.country_AD);
            put("PW", R.string.country_PW);
            put("AG", R.string.country_AG);
            put("PR", R.string.country_PR);
            put("AE", R.string.country_AE);
            put("AF", R.string.country_AF);
            put("PS", R.string.country_PS);
            put("AL", R.string.country_AL);
            put("AI", R.string.country_AI);
            put("AO", R.string.country_AO);
            put("PY", R.string.country_PY);
            put("AM", R.string.country_AM);
            put("BW", R.string.country_BW);
            put("TG", R.string.country_TG);
            put("TF", R.string.country_TF);
            put("BV", R.string.country_BV);
            put("BY", R.string.country_BY);
            put("TD", R.string.country_TD);
            put("TK", R.string.country_TK);
            put("BS", R.string.country_BS);
            put("BR", R.string.country_BR);
            put("TJ", R.string.country_TJ);
            put("BT", R.string.country_BT);
            put("TH", R.string.country_TH);
            put("TO", R.string.country_TO);
            put("TN", R.string.country_TN);
            put("TM", R.string.country_TM);
            put("TL", R.string.country_TL);
            put("CA", R.string.country_CA);
            put("BZ", R.string.country_BZ);
            put("TR", R.string.country_TR);
            put("BF", R.string.country_BF);
            put("SV", R.string.country_SV);
            put("BG", R.string.country_BG);
            put("BH", R.string.country_BH);
            put("BI", R.string.country_BI);
            put("ST", R.string.country_ST);
            put("BB", R.string.country_BB);
            put("SY", R.string.country_SY);
            put("SZ", R.string.country_SZ);
            put("BD", R.string.country_BD);
            put("SX", R.string.country_SX);
            put("BE", R.string.country_BE);
            put("BN", R.string.country_BN);
            put("BO", R.string.country_BO);
            put("BQ", R.string.country_BQ);
            put("BJ", R.string.country_BJ);
            put("TC", R.string.country_TC);
            put("BL", R.string.country_BL);
            put("BM", R.string.country_BM);
            put("CZ", R.string.country_CZ);
            put("SS", R.string.country_SS);
            put("CY", R.string.country_CY);
            put("SC", R.string.country_SC);
            put("CX", R.string.country_CX);
            put("CW", R.string.country_CW);
            put("SE", R.string.country_SE);
            put("SH", R.string.country_SH);
            put("CV", R.string.country_CV);
            put("CU", R.string.country_CU);
            put("SG", R.string.country_SG);
            put("SJ", R.string.country_SJ);
            put("CS", R.string.country_CS);
            put("SI", R.string.country_SI);
            put("SL", R.string.country_SL);
            put("SK", R.string.country_SK);
            put("SN", R.string.country_SN);
            put("SM", R.string.country_SM);
            put("SO", R.string.country_SO);
            put("SR", R.string.country_SR);
            put("CI", R.string.country_CI);
            put("RS", R.string.country_RS);
            put("CG", R.string.country_CG);
            put("RU", R.string.country_RU);
            put("CH", R.string.country_CH);
            put("CF", R.string.country_CF);
            put("RW", R.string.country_RW);
            put("CC", R.string.country_CC);
            put("CD", R.string.country_CD);
            put("CR", R.string.country_CR);
            put("CO", R.string.country_CO);
            put("CM", R.string.country_CM);
            put("CN", R.string.country_CN);
            put("CK", R.string.country_CK);
            put("SA", R.string.country_SA);
            put("SB", R.string.country_SB);
            put("CL", R.string.country_CL);
            put("LV", R.string.country_LV);
            put("LU", R.string.country_LU);
            put("LT", R.string.country_LT);
            put("LY", R.string.country_LY);
            put("LS", R.string.country_LS);
            put("LR", R.string.country_LR);
            put("MG", R.string.country_MG);
            put("MH", R.string.country_MH);
            put("ME", R.string.country_ME);
            put("MF", R.string.country_MF);
            put("MK", R.string.country_MK);
            put("ML", R.string.country_ML);
            put("MC", R.string.country_MC);
            put("MD", R.string.country_MD);
            put("MA", R.string.country_MA);
            put("MV", R.string.country_MV);
            put("MU", R.string.country_MU);
            put("MX", R.string.country_MX);
            put("MW", R.string.country_MW);
            put("MZ", R.string.country_MZ);
            put("MY", R.string.country_MY);
            put("MN", R.string.country_MN);
            put("MM", R.string.country_MM);
            put("MP", R.string.country_MP);
            put("MO", R.string.country_MO);
            put("MR", R.string.country_MR);
            put("MQ", R.string.country_MQ);
            put("MT", R.string.country_MT);
            put("MS", R.string.country_MS);
            put("NF", R.string.country_NF);
            put("NG", R.string.country_NG);
            put("NI", R.string.country_NI);
            put("NL", R.string.country_NL);
            put("NA", R.string.country_NA);
            put("NC", R.string.country_NC);
            put("NE", R.string.country_NE);
            put("NZ", R.string.country_NZ);
            put("NU", R.string.country_NU);
            put("NR", R.string.country_NR);
            put("NP", R.string.country_NP);
            put("NO", R.string.country_NO);
            put("OM", R.string.country_OM);
            put("PL", R.string.country_PL);
            put("PM", R.string.country_PM);
            put("PN", R.string.country_PN);
            put("PH", R.string.country_PH);
            put("PK", R.string.country_PK);
            put("PE", R.string.country_PE);
            put("PF", R.string.country_PF);
            put("PG", R.string.country_PG);
            put("PA", R.string.country_PA);
            put("HK", R.string.country_HK);
            put("ZA", R.string.country_ZA);
            put("HN", R.string.country_HN);
            put("HR", R.string.country_HR);
            put("HT", R.string.country_HT);
            put("HU", R.string.country_HU);
            put("ZM", R.string.country_ZM);
            put("ZW", R.string.country_ZW);
            put("ID", R.string.country_ID);
            put("IE", R.string.country_IE);
            put("IL", R.string.country_IL);
            put("IM", R.string.country_IM);
            put("IN", R.string.country_IN);
            put("IO", R.string.country_IO);
            put("IP", R.string.country_IP);
            put("IQ", R.string.country_IQ);
            put("IR", R.string.country_IR);
            put("YE", R.string.country_YE);
            put("IS", R.string.country_IS);
            put("IT", R.string.country_IT);
            put("JE", R.string.country_JE);
            put("YT", R.string.country_YT);
            put("JP", R.string.country_JP);
            put("JO", R.string.country_JO);
            put("JM", R.string.country_JM);
            put("KI", R.string.country_KI);
            put("KH", R.string.country_KH);
            put("KG", R.string.country_KG);
            put("KE", R.string.country_KE);
            put("KP", R.string.country_KP);
            put("KR", R.string.country_KR);
            put("KM", R.string.country_KM);
            put("KN", R.string.country_KN);
            put("KW", R.string.country_KW);
            put("KY", R.string.country_KY);
            put("KZ", R.string.country_KZ);
            put("LA", R.string.country_LA);
            put("LC", R.string.country_LC);
            put("LB", R.string.country_LB);
            put("LI", R.string.country_LI);
            put("LK", R.string.country_LK);
        }
    };
}
