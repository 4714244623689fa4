/*
 * Builds and drives the finance section of an identity screen: a payment-method spinner, a
 * currency spinner, and two rows that lead to the identity's credit cards and bank accounts.
 * onCreateView must run first, because it looks up every view and installs the adapters and
 * listeners that the other methods use. updateWithIdentity copies an identity's values into the
 * spinners and rows, and loadIdentity reads them back into a clone. startEdit and endEdit switch
 * the widgets between edit and view mode, and updateIndicatorViews keeps the two count rows in
 * step with the identity and the fragment's edit mode.
 */
package com.cyvatro.android.fragment.identity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvalix.spdb.iface.enums.SPDBPaymentMethod;
import com.cyvatro.android.activity.MyDataActivity;
import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.id.BankAccountsGroup;
import com.cyvatro.android.model.id.CreditCardsGroup;
import com.cyvatro.android.model.id.Identity;
import com.cyvatro.android.model.id.IdentityBankAccount;
import com.cyvatro.android.model.id.IdentityCreditCard;
import com.melritix.viprepasswordvault.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.ontopia.utils.spfork.HashMap;

public class IdentityFinanceViewsManager extends AbstractIdentityViewsManager {
    /**
     * Header checkbox whose checked state decides whether financeLayout is expanded; it is also
     * passed to the base class's edit and save helpers.
     */
    private AssetsFontIdentitySectionCheckBox financeCheckBox;
    /**
     * Every view field is assigned in onCreateView, and the other methods use them without null
     * checks, so they must not be called before it.
     */
    private LinearLayout financeLayout, paymentLayout, currencyLayout, ccLayout, ccClickLayout, baLayout, baClickLayout;
    private TextView ccIndicatorView, ccText, baIndicatorView, baText, paymentTitle, currencyTitle;
	private ImageView baArrowView, ccArrowView;
    private Spinner paymentSpinner, currencySpinner;

    public IdentityFinanceViewsManager(IdentityFragment fragment) {
        super(fragment);
    }

	/**
	 * Rebuilds only the credit card and bank account rows from the fragment's current identity
	 * each time the fragment resumes; the spinners are left as they are.
	 */
	public void onResume() {
		Identity identity = fragment.getIdentity();
	    updateIndicatorViews(identity);
	}

    @Override
    public void onCreateView(View rView) {
        financeCheckBox = (AssetsFontIdentitySectionCheckBox) rView
                .findViewById(R.id.financeCheckBox);
        // The listener reads the checkbox state after the click has toggled it, so checking it
        // expands the section and unchecking it collapses it.
        financeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (financeCheckBox.isChecked()) {
					expandView(financeLayout);
				} else {
					collapseView(financeLayout);
				}
			}
		});
        financeLayout = (LinearLayout) rView.findViewById(R.id.financeLayout);
        paymentLayout = (LinearLayout) rView.findViewById(R.id.paymentLayout);
        paymentTitle = (TextView) rView.findViewById(R.id.paymentTitle);
        paymentSpinner = (Spinner) rView.findViewById(R.id.paymentSpinner);
        //noinspection ResourceType
        paymentSpinner.setAdapter(new ArrayAdapter<SPDBPaymentMethod>(fragment.getActivity(), R.layout.simple_spinner_item, SPDBPaymentMethod.values()) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            // Maps each payment constant to a localized label; a constant not named in the switch
            // gets a null label.
            private String getText(SPDBPaymentMethod payment) {
                String text = null;
                switch (payment) {
                    case spdb_pmCash:
                        text = fragment.getResources().getString(R.string.cash);
                        break;
                    case spdb_pmCheck:
                        text = fragment.getResources().getString(R.string.check);
                        break;
                    case spdb_pmCreditCard:
                        text = fragment.getResources().getString(R.string.credit_card);
                        break;
                    case spdb_pmPayPal:
                        text = fragment.getResources().getString(R.string.pay_pal);
                        break;
                    case spdb_pmUnknown:
                        text = fragment.getResources().getString(R.string.unknown);
                        break;
                    case spdb_pmWireTransfer:
                        text = fragment.getResources().getString(R.string.wire_transfer);
                        break;
                }
                return text;
            }

            // Uses the stock row layout, then replaces the label with the localized name and sets
            // the text colour: opaque white (0xffffffff) outside edit mode and opaque black
            // (0xff000000) in edit mode.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);
                if (!fragment.isEditMode()) {
                    text.setTextColor(0xffffffff);
                } else {
                    text.setTextColor(0xff000000);
                }
                text.setText(getText(getItem(position)));
                return v;
            }

            // The drop-down rows get only the localized label and keep the layout's own text
            // colour, because the list opens only when the user interacts with the spinner.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                TextView dropDownText = (TextView) dropDownV.findViewById(android.R.id.text1);
                dropDownText.setText(getText(getItem(position)));
                return dropDownV;
            }
        });

        currencyLayout = (LinearLayout) rView.findViewById(R.id.currencyLayout);
        currencyTitle = (TextView) rView.findViewById(R.id.currencyTitle);
        currencySpinner = (Spinner) rView.findViewById(R.id.currencySpinner);

        // Sorts currency entries by key, comparing codes with a US-locale Collator. An entry with
        // an empty key is always the left operand when it is added, so the comparator returns -1
        // at each step and the entry ends up first in the set.
        TreeSet<CurrencyWrap> currencies = new TreeSet<CurrencyWrap>(new Comparator<CurrencyWrap>() {
            Collator collator = Collator.getInstance(Locale.US);

            @Override
            public int compare(CurrencyWrap lhs, CurrencyWrap rhs) {
                if (lhs.key.equals("")) {
                    return rhs.key.equals("") ? 0 : -1;
                } else  return rhs.key.equals("") ? 0 : this.collator.compare(lhs.key, rhs.key);
            }
        });
        // Adds one entry per code in CURRENCIES_MAP, with a localized display name; the TreeSet,
        // not the map, decides the order.
        for (String currKey : CURRENCIES_MAP.keySet()) {
            currencies.add(new CurrencyWrap(currKey, fragment.getResources().getString(CURRENCIES_MAP.get(currKey))));
        }
        // The "unknown" entry has an empty key and is added after all the codes. Because of that
        // order it sits at index 0 of the adapter, which updateWithIdentity relies on as its
        // fallback position.
        currencies.add(new CurrencyWrap("", fragment.getResources().getString(R.string.unknown)));
        //noinspection ResourceType
        currencySpinner.setAdapter(new ArrayAdapter<CurrencyWrap>(fragment.getActivity(), R.layout.simple_spinner_item, currencies.toArray(new CurrencyWrap[]{})) {
            {
                setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            }

            // Shows the entry's display name instead of the object's toString, using the same
            // white-or-black colour rule as the payment spinner.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text = (TextView) v.findViewById(android.R.id.text1);
                if (!fragment.isEditMode()) {
                    text.setTextColor(0xffffffff);
                } else {
                    text.setTextColor(0xff000000);
                }
                text.setText(getItem(position).name);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownV = super.getDropDownView(position, convertView, parent);
                TextView dropDownText = (TextView) dropDownV.findViewById(android.R.id.text1);
                dropDownText.setText(getItem(position).name);
                return dropDownV;
            }
        });

        ccLayout = (LinearLayout) rView.findViewById(R.id.ccLayout);
        ccIndicatorView = (TextView) rView.findViewById(R.id.ccIndicatorView);
        ccText = (TextView) rView.findViewById(R.id.ccText);
        ccClickLayout = (LinearLayout) rView.findViewById(R.id.ccClickLayout);
        baLayout = (LinearLayout) rView.findViewById(R.id.baLayout);
        baClickLayout = (LinearLayout) rView.findViewById(R.id.baClickLayout);
        baText = (TextView) rView.findViewById(R.id.baText);
        baIndicatorView = (TextView) rView.findViewById(R.id.baIndicatorView);

        // In view mode a tap opens a CreditCardsGroup for this identity. In edit mode it opens a
        // new card with id -1 for this identity. An identity whose id is not above zero only shows
        // a "save identity first" toast, so a card is never created for an unsaved identity.
        ccClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fragment.isEditMode()) {
                    // display credit card group
                    CreditCardsGroup ccGroup = new CreditCardsGroup();
                    ccGroup.setIdentityID(fragment.getIdentity().getId());
                    ccGroup.setName(fragment.getResources().getString(R.string.credit_cards));
                    ((MyDataActivity) fragment.getActivity()).updateWithSPItem(ccGroup);
                } else {
                    // An id of 0 or less means the identity has not been saved yet, so there is no
                    // id to link the new card to.
                    if(fragment.getIdentity().getId()>0) {
                        // add credit card
                        IdentityCreditCard cc = new IdentityCreditCard();
                        cc.setIdentityID(fragment.getIdentity().getId());
                        cc.setId(-1);
                        ((MyDataActivity) fragment.getActivity()).updateWithSPItem(cc);
                    } else {
                        MiscMethods.showToast(fragment.getActivity(),
                                fragment.getActivity().getString(R.string.save_identity_first), false);
                    }
                }
            }
        });

        // Mirrors the credit card row for bank accounts: in view mode it opens the
        // BankAccountsGroup, and in edit mode it creates an account with id -1, but only for a
        // saved identity.
        baClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fragment.isEditMode()) {
                    // display bank account group
                    BankAccountsGroup baGroup = new BankAccountsGroup();
                    baGroup.setIdentityID(fragment.getIdentity().getId());
                    baGroup.setName(fragment.getResources().getString(R.string.bank_accounts));
                    ((MyDataActivity) fragment.getActivity()).updateWithSPItem(baGroup);
                } else {
                    if(fragment.getIdentity().getId()>0) {
                        // add bank account
                        IdentityBankAccount ba = new IdentityBankAccount();
                        ba.setIdentityID(fragment.getIdentity().getId());
                        ba.setId(-1);
                        ((MyDataActivity) fragment.getActivity()).updateWithSPItem(ba);
                    } else {
                        MiscMethods.showToast(fragment.getActivity(),
                                fragment.getActivity().getString(R.string.save_identity_first), false);
                    }
                }
            }
        });
		baArrowView = (ImageView) rView.findViewById(R.id.baArrowView);
		ccArrowView = (ImageView) rView.findViewById(R.id.ccArrowView);
    }

    /**
     * Selects the identity's payment method and currency in the spinners. Each row is shown only
     * when its value is non-null; a null value resets that spinner to position 0 and hides its
     * row.
     */
    @Override
    public void updateWithIdentity(Identity identity) {
        if (identity.getPayMethod() != null) {
            int payPos = 0;
            // Enum constants are compared by identity. If no item matches, payPos stays 0 and the
            // first item is selected.
            for (int i = 0; i < paymentSpinner.getCount(); i++) {
                if (identity.getPayMethod() == paymentSpinner.getItemAtPosition(i)) {
                    payPos = i;
                    break;
                }
            }
            paymentSpinner.setSelection(payPos);
            paymentLayout.setVisibility(View.VISIBLE);
        } else {
            paymentSpinner.setSelection(0);
            paymentLayout.setVisibility(View.GONE);
        }

        if (identity.getCurrency() != null) {
            int currPos = 0;
            // Currency codes are compared without regard to case, so "usd" selects the "USD"
            // entry. A code that is not in the list leaves currPos at 0, which is the unknown
            // entry.
            for (int i = 0; i < currencySpinner.getCount(); i++) {
                if (identity.getCurrency().equalsIgnoreCase(((CurrencyWrap)currencySpinner.getItemAtPosition(i)).key)) {
                    currPos = i;
                    break;
                }
            }
            currencySpinner.setSelection(currPos);
            currencyLayout.setVisibility(View.VISIBLE);
        } else {
            currencySpinner.setSelection(0);
            currencyLayout.setVisibility(View.GONE);
        }
		updateIndicatorViews(identity);
    }

	/**
	 * Sets up each count row. A non-zero count is written into the indicator, but the indicator is
	 * hidden and the arrow is shown. A zero count clears the text and makes the row unclickable;
	 * in view mode the indicator is shown and the arrow hidden, and in edit mode the arrow is
	 * shown instead. For example, 3 cards in view mode give the text "3", a hidden indicator, a
	 * visible arrow and a clickable row.
	 */
	private void updateIndicatorViews(Identity identity) {
        if (identity.getCreditCardsCount() != 0) {
            // The empty-string concatenation turns the int count into text; setText(int) would
            // treat the number as a resource id.
            ccIndicatorView.setText("" + identity.getCreditCardsCount());
            ccClickLayout.setClickable(true);
            ccIndicatorView.setVisibility(View.GONE);
			ccArrowView.setVisibility(View.VISIBLE);
        } else {
            ccIndicatorView.setText(R.string.empty);
            // Making the row unclickable means a view-mode tap on an empty row never opens an
            // empty group. In edit mode this is overridden at the end of the method.
            ccClickLayout.setClickable(false);
            if (!fragment.isEditMode()) {
                ccIndicatorView.setVisibility(View.VISIBLE);
				ccArrowView.setVisibility(View.GONE);
            } else {
				ccIndicatorView.setVisibility(View.GONE);
				ccArrowView.setVisibility(View.VISIBLE);
			}
        }

        if (identity.getBankAccountsCount() != 0) {
            baIndicatorView.setText(""
                    + identity.getBankAccountsCount());
            baClickLayout.setClickable(true);
            baIndicatorView.setVisibility(View.GONE);
			baArrowView.setVisibility(View.VISIBLE);
        } else {
            baIndicatorView.setText(R.string.empty);
            baClickLayout.setClickable(false);
            if (!fragment.isEditMode()) {
                baIndicatorView.setVisibility(View.VISIBLE);
				baArrowView.setVisibility(View.GONE);
            } else {
				baIndicatorView.setVisibility(View.GONE);
				baArrowView.setVisibility(View.VISIBLE);
			}
        }

        // In edit mode both rows stay tappable whatever the counts are, so the first card or
        // account can still be added.
        if (fragment.isEditMode()) {
            ccClickLayout.setClickable(true);
            baClickLayout.setClickable(true);
        }
	}

    @Override
    public void startEdit() {
        editSectionCheckBox(financeCheckBox);
        enableSpinnerDetail(paymentTitle, paymentSpinner);
        enableSpinnerDetail(currencyTitle, currencySpinner);
        ccText.setText(R.string.add_credit_card);
        ccIndicatorView.setVisibility(View.GONE);
        ccClickLayout.setClickable(true);
        baText.setText(R.string.add_bank_account);
        baIndicatorView.setVisibility(View.GONE);
        baClickLayout.setClickable(true);
        paymentLayout.setVisibility(View.VISIBLE);
        currencyLayout.setVisibility(View.VISIBLE);
        ccArrowView.setVisibility(View.VISIBLE);
        baArrowView.setVisibility(View.VISIBLE);
    }

    /**
     * Passes one result object through processDetailVisibility for each row in display order, so
     * after the last call it holds the last visible row. That row alone gets the bottom background
     * resource. The two count rows have no title view and pass null.
     */
    @Override
    protected void processDetailsVisibility(int middle, int bottom) {
        ProcessDetailsVisibilityResult result = new ProcessDetailsVisibilityResult();
        result = processDetailVisibility(paymentLayout, paymentTitle, middle, result);
        result = processDetailVisibility(currencyLayout, currencyTitle, middle, result);
        result = processDetailVisibility(ccLayout, null, middle, result);
        result = processDetailVisibility(baLayout, null, middle, result);

        // lastVisible stays null when no row is visible, in which case no background is changed.
        if (result.lastVisible != null) {
            result.lastVisible.setBackgroundResource(bottom);
        }
    }

    @Override
    public void endEdit() {
        saveSectionCheckBox(financeCheckBox);
        disableSpinnerDetail(paymentTitle, paymentSpinner);
        disableSpinnerDetail(currencyTitle, currencySpinner);
        ccText.setText(R.string.credit_cards);
        baText.setText(R.string.bank_accounts);
		updateIndicatorViews(fragment.getIdentity());
    }

    @Override
    public Identity loadIdentity(Identity identity) {
        Identity copy = (Identity) identity.cloneSPItem();
        if (paymentLayout.getVisibility() == View.VISIBLE) {
            copy.setPayMethod((SPDBPaymentMethod) paymentSpinner.getSelectedItem());
        } else {
            copy.setPayMethod(null);
        }
        if (currencyLayout.getVisibility() == View.VISIBLE) {
            copy.setCurrency(((CurrencyWrap)currencySpinner.getSelectedItem()).key);
        } else {
            copy.setCurrency(null);
        }
        return copy;
    }

    @Override
    public void onViewRestored() {
        financeLayout.setVisibility(financeCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

	/**
	 * Pairs a currency key, which is stored on the identity, with the name shown in the spinner.
	 * The empty key marks the unknown choice.
	 */
	private class CurrencyWrap {
        public String key;
        public String name;

        public CurrencyWrap(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Links three-letter currency codes to string resources holding their display names. Its keys
     * make up the currency spinner's list, and codes stored on an identity that are not keys here
     * fall back to the unknown entry.
     */
    private static final Map<String, Integer> CURRENCIES_MAP = new HashMap<String, Integer>() {{
        put("XFU", R.string.currency_XFU);
        put("XSU", R.string.currency_XSU);
        put("AFN", R.string.currency_AFN);
        put("ALL", R.string.currency_ALL);
        put("DZD", R.string.currency_DZD);
        put("AOA", R.string.currency_AOA);
        put("ARS", R.string.currency_ARS);
        put("AMD", R.string.currency_AMD);
        put("AWG", R.string.currency_AWG);
        put("AUD", R.string.currency_AUD);
        put("AZN", R.string.currency_AZN);
        put("BSD", R.string.currency_BSD);
        put("BHD", R.string.currency_BHD);
        put("BDT", R.string.currency_BDT);
        put("BBD", R.string.currency_BBD);
        put("BYR", R.string.currency_BYR);
        put("BZD", R.string.currency_BZD);
        put("BMD", R.string.currency_BMD);
        put("BTN", R.string.currency_BTN);
        put("BOV", R.string.currency_BOV);
        put("BOB", R.string.currency_BOB);
        put("BAM", R.string.currency_BAM);
        put("BWP", R.string.currency_BWP);
        put("BRL", R.string.currency_BRL);
        put("GBP", R.string.currency_GBP);
        put("BND", R.string.currency_BND);
        put("BGN", R.string.currency_BGN);
        put("BIF", R.string.currency_BIF);
        put("KHR", R.string.currency_KHR);
        put("CAD", R.string.currency_CAD);
        put("CVE", R.string.currency_CVE);
        put("KYD", R.string.currency_KYD);
        put("XOF", R.string.currency_XOF);
        put("XAF", R.string.currency_XAF);
        put("XPF", R.string.currency_XPF);
        put("CLP", R.string.currency_CLP);
        put("CNY", R.string.currency_CNY);
        put("COP", R.string.currency_COP);
        put("KMF", R.string.currency_KMF);
        put("CDF", R.string.currency_CDF);
        put("CRC", R.string.currency_CRC);
        put("HRK", R.string.currency_HRK);
        put("CUC", R.string.currency_CUC);
        put("CUP", R.string.currency_CUP);
        put("CZK", R.string.currency_CZK);
        put("DKK", R.string.currency_DKK);
        put("DJF", R.string.currency_DJF);
        put("DOP", R.string.currency_DOP);
        put("XCD", R.string.currency_XCD);
        put("EGP", R.string.currency_EGP);
        put("ERN", R.string.currency_ERN);
        put("ETB", R.string.currency_ETB);
        put("EUR", R.string.currency_EUR);
        put("FKP", R.string.currency_FKP);
        put("FJD", R.string.currency_FJD);
        put("GMD", R.string.currency_GMD);
        put("GEL", R.string.currency_GEL);
        put("GHS", R.string.currency_GHS);
        put("GIP", R.string.currency_GIP);
        put("GTQ", R.string.currency_GTQ);
        put("GNF", R.string.currency_GNF);
        put("GYD", R.string.currency_GYD);
        put("HTG", R.string.currency_HTG);
        put("HNL", R.string.currency_HNL);
        put("HKD", R.string.currency_HKD);
        put("HUF", R.string.currency_HUF);
        put("ISK", R.string.currency_ISK);
        put("INR", R.string.currency_INR);
        put("IDR", R.string.currency_IDR);
        put("IRR", R.string.currency_IRR);
        put("IQD", R.string.currency_IQD);
        put("ILS", R.string.currency_ILS);
        put("JMD", R.string.currency_JMD);
        put("JPY", R.string.currency_JPY);
        put("JOD", R.string.currency_JOD);
        put("KZT", R.string.currency_KZT);
        put("KES", R.string.currency_KES);
        put("KWD", R.string.currency_KWD);
        put("KGS", R.string.currency_KGS);
        put("LAK", R.string.currency_LAK);
        put("LVL", R.string.currency_LVL);
        put("LBP", R.string.currency_LBP);
        put("LSL", R.string.currency_LSL);
        put("LRD", R.string.currency_LRD);
        put("LYD", R.string.currency_LYD);
        put("LTL", R.string.currency_LTL);
        put("MOP", R.string.currency_MOP);
        put("MKD", R.string.currency_MKD);
        put("MGA", R.string.currency_MGA);
        put("MWK", R.string.currency_MWK);
        put("MYR", R.string.currency_MYR);
        put("MVR", R.string.currency_MVR);
        put("MRO", R.string.currency_MRO);
        put("MUR", R.string.currency_MUR);
        put("MXN", R.string.currency_MXN);
        put("MXV", R.string.currency_MXV);
        put("MDL", R.string.currency_MDL);
        put("MNT", R.string.currency_MNT);
        put("MAD", R.string.currency_MAD);
        put("MZN", R.string.currency_MZN);
        put("MMK", R.string.currency_MMK);
        put("NAD", R.string.currency_NAD);
        put("NPR", R.string.currency_NPR);
        put("ANG", R.string.currency_ANG);
        put("NZD", R.string.currency_NZD);
        put("NIO", R.string.currency_NIO);
        put("NGN", R.string.currency_NGN);
        put("KPW", R.string.currency_KPW);
        put("NOK", R.string.currency_NOK);
        put("OMR", R.string.currency_OMR);
        put("PKR", R.string.currency_PKR);
        put("PAB", R.string.currency_PAB);
        put("PGK", R.string.currency_PGK);
        put("PYG", R.string.currency_PYG);
        put("PEN", R.string.currency_PEN);
        put("PHP", R.string.currency_PHP);
        put("PLN", R.string.currency_PLN);
        put("QAR", R.string.currency_QAR);
        put("RON", R.string.currency_RON);
        put("RUB", R.string.currency_RUB);
        put("RWF", R.string.currency_RWF);
        put("SHP", R.string.currency_SHP);
        put("WST", R.string.currency_WST);
        put("STD", R.string.currency_STD);
        put("SAR", R.string.currency_SAR);
        put("RSD", R.string.currency_RSD);
        put("SCR", R.string.currency_SCR);
        put("SLL", R.string.currency_SLL);
        put("SGD", R.string.currency_SGD);
        put("SBD", R.string.currency_SBD);
        put("SOS", R.string.currency_SOS);
        put("ZAR", R.string.currency_ZAR);
        put("KRW", R.string.currency_KRW);
        put("SSP", R.string.currency_SSP);
        put("LKR", R.string.currency_LKR);
        put("SDG", R.string.currency_SDG);
        put("SRD", R.string.currency_SRD);
        put("SZL", R.string.currency_SZL);
        put("SEK", R.string.currency_SEK);
        put("CHF", R.string.currency_CHF);
        put("SYP", R.string.currency_SYP);
        put("TWD", R.string.currency_TWD);
        put("TJS", R.string.currency_TJS);
        put("TZS", R.string.currency_TZS);
        put("THB", R.string.currency_THB);
        put("TOP", R.string.currency_TOP);
        put("TTD", R.string.currency_TTD);
        put("TND", R.string.currency_TND);
        put("TRY", R.string.currency_TRY);
        put("TMT", R.string.currency_TMT);
        put("UGX", R.string.currency_UGX);
        put("UAH", R.string.currency_UAH);
        put("CLF", R.string.currency_CLF);
        put("COU", R.string.currency_COU);
        put("AED", R.string.currency_AED);
        put("USD", R.string.currency_USD);
        put("UYI", R.string.currency_UYI);
        put("UYU", R.string.currency_UYU);
        put("UZS", R.string.currency_UZS);
        put("VUV", R.string.currency_VUV);
        put("VEF", R.string.currency_VEF);
        put("VND", R.string.currency_VND);
        put("CHE", R.string.currency_CHE);
        put("CHW", R.string.currency_CHW);
        put("YER", R.string.currency_YER);
        put("ZMW", R.string.currency_ZMW);
        put("ZWL", R.string.currency_ZWL);
    }};
}
