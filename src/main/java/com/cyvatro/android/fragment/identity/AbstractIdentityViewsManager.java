/*
 * Provides the shared base for managers that each drive one section of the identity editor inside
 * IdentityFragment, whose resources, edit-mode flag and scrollView they all reach through the
 * fragment field. A subclass binds its views in onCreateView, fills them from an Identity in
 * updateWithIdentity, and switches between editable and read-only styling in startEdit and endEdit
 * using the enable and disable helpers here. It then reads the views back into an Identity in
 * loadIdentity. processDetailsVisibility chooses row backgrounds from the fragment's edit mode and
 * hands them to the subclass, which passes each row through processDetailVisibility into a
 * ProcessDetailsVisibilityResult. expandView and collapseView animate a section's height open and
 * shut.
 */
package com.cyvatro.android.fragment.identity;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.model.id.Identity;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractIdentityViewsManager {

    /**
     * Set once by the constructor and used for resources, the edit-mode flag, the activity and the
     * scroll view the section lives in.
     */
    protected IdentityFragment fragment;

    public AbstractIdentityViewsManager(IdentityFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A null detail hides the row and clears its text, but an empty string counts as present, so
     * the row stays visible with blank text.
     */
    protected void updateTextDetail(String detail, TextView detailView, View detailLayout) {
        if (detail != null) {
            detailView.setText(detail);
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            detailView.setText("");
            detailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null Boolean hides the row and unchecks the box, while false shows the row with the box
     * unchecked.
     */
    protected void updateBoolDetail(Boolean detail, CheckBox checkBox, View detailLayout) {
        if (detail != null) {
            checkBox.setChecked(detail);
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            detailLayout.setVisibility(View.GONE);
        }
    }

    public abstract void onCreateView(View view);

    public abstract void updateWithIdentity(Identity identity);

    /**
     * Gives the section header its edit-mode look: the white-background checked and unchecked
     * selectors, the black-and-white arrow and grey text; saveSectionCheckBox undoes it.
     */
    protected void editSectionCheckBox(AssetsFontIdentitySectionCheckBox checkBox){
        checkBox.setCheckedUncheckedBackgroundRes(R.drawable.identity_section_checked_bg_white_selector, R.drawable.identity_section_unchecked_bg_white_selector);
        checkBox.refreshbackgroundResource();

        // getDrawable(int) on Resources is deprecated on newer Android versions but still returns
        // the drawable.
        checkBox.setRightDrawable(fragment.getResources().getDrawable(R.drawable.checkbox_arrow_bw_selector));
        checkBox.setTextColor(Color.parseColor("#999999"));
    }

    /**
     * Makes the field fully editable with black text. Static, so callers need no manager instance.
     */
    public static void enableTextDetail(TextView title, EditText editText) {
        title.setTextColor(Color.parseColor("#999999"));
        editText.setTextColor(Color.BLACK);
        editText.setEnabled(true);
        editText.setInputType(editText.getInputType() & ~0);
        editText.setClickable(true);
        editText.setLongClickable(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    /**
     * Unlike the text fields, a checkbox is re-enabled here because disableBoolDetail turns it off
     * entirely.
     */
    protected void enableBoolDetail(TextView title, CheckBox checkBox) {
        title.setTextColor(Color.parseColor("#999999"));
        checkBox.setTextColor(Color.BLACK);
        checkBox.setEnabled(true);
        checkBox.setClickable(true);
        checkBox.setFocusable(true);
    }

    protected void enableSpinnerDetail(TextView title, Spinner spinner) {
        title.setTextColor(Color.parseColor("#999999"));
        spinner.setEnabled(true);
        spinner.setClickable(true);
        spinner.setFocusable(true);
        // refresh spinner adapter (spinner stays disabled without it)
        int genP = spinner.getSelectedItemPosition();
        // Setting the adapter resets the spinner's selection, so the position saved just before is
        // restored on the next line.
        spinner.setAdapter(spinner.getAdapter());
        spinner.setSelection(genP);
    }

    /**
     * The blue drawables are used in read-only mode and the plain ones in edit mode; the subclass
     * gives every row the middle drawable and may then give the last visible row the bottom one.
     */
    public void processDetailsVisibility() {
        int middle = R.drawable.acccount_detail_middle_blue;
        int bottom = R.drawable.acccount_detail_bottom_blue;
        if (fragment.isEditMode()) {
            middle = R.drawable.acccount_detail_middle;
            bottom = R.drawable.acccount_detail_bottom;
        }

        processDetailsVisibility(middle, bottom);
    }

    public abstract void onViewRestored();

    protected abstract void processDetailsVisibility(int middle, int bottom);

    /**
     * Reverses editSectionCheckBox for read-only mode with the blue selectors, the coloured arrow
     * and light blue text.
     */
    protected void saveSectionCheckBox(AssetsFontIdentitySectionCheckBox checkBox){
        checkBox.setCheckedUncheckedBackgroundRes(R.drawable.identity_section_checked_bg_selector, R.drawable.identity_section_unchecked_bg_selector);
        checkBox.refreshbackgroundResource();

        checkBox.setRightDrawable(fragment.getResources().getDrawable(R.drawable.checkbox_arrow_selector));
        checkBox.setTextColor(Color.parseColor("#a6e3ff"));
    }

    /**
     * The field stays enabled and long-clickable but loses focus and click, so it cannot be typed
     * into while long-click listeners such as the copy listeners set by subclasses still fire.
     */
    public static void disableTextDetail(TextView title, EditText edit) {
        title.setTextColor(Color.parseColor("#a5daf2"));
        edit.setTextColor(Color.WHITE);
        edit.setEnabled(true);
        edit.setInputType(edit.getInputType() | 0);
        edit.setFocusable(false);
        edit.setClickable(false);
        edit.setLongClickable(true);
        edit.setFocusableInTouchMode(false);
    }

    /**
     * A checkbox has no long-click role here, so it is fully disabled, unlike the text fields.
     */
    protected void disableBoolDetail(TextView title, CheckBox checkBox) {
        title.setTextColor(Color.parseColor("#a5daf2"));
        checkBox.setTextColor(Color.WHITE);
        checkBox.setEnabled(false);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
    }

    protected void disableSpinnerDetail(TextView title, Spinner spinner) {
        title.setTextColor(Color.parseColor("#a5daf2"));
        spinner.setEnabled(false);
        spinner.setClickable(false);
        spinner.setFocusable(false);
        // refresh spinner adapter (spinner stays disabled without it)
        int genP = spinner.getSelectedItemPosition();
        // Setting the adapter resets the selection, so the saved position is put back afterwards.
        spinner.setAdapter(spinner.getAdapter());
        spinner.setSelection(genP);
    }

    /**
     * Accumulator passed through one processDetailVisibility call per row. availableItems and
     * availableLayouts are parallel lists, so index i of one names the row at index i of the
     * other, and info joins the same titles with commas. Being a non-static inner class, it can
     * only be created from a manager instance.
     */
    public class ProcessDetailsVisibilityResult {
        public String info = "";
        public View lastVisible = null;
        public List<String> availableItems = new ArrayList<String>();
        public List<View> availableLayouts = new ArrayList<View>();
    }

    /**
     * Every row first gets the middle background, and the caller later overrides the last visible
     * one. A hidden row whose title is null is left out of info, availableItems and
     * availableLayouts, so the index alignment holds.
     */
    protected ProcessDetailsVisibilityResult processDetailVisibility(View layout, TextView title, int middle, ProcessDetailsVisibilityResult result) {
        layout.setBackgroundResource(middle);
        if (layout.getVisibility() == View.VISIBLE) {
            // Each later visible row overwrites this, so after all rows are processed it holds the
            // last visible row in call order.
            result.lastVisible = layout;
        } else {
            if (title != null) {
                // The separator is added only once info already holds a title: hiding two rows
                // titled A and B gives "A, B".
                if (!result.info.equals("")) {
                    result.info += ", ";
                }
                result.info += title.getText().toString();
                result.availableItems.add(title.getText().toString());
                result.availableLayouts.add(layout);
            }
        }

        return result;
    }

    public abstract void startEdit();

    public abstract void endEdit();

    public abstract Identity loadIdentity(Identity identity);

    /**
     * Measures the view at its parent's exact width and unbounded height to find its natural
     * height, then grows it from 0 to that height. Duration is the height in pixels divided by
     * density, about 1 ms per dp: 300 px at density 2.0 runs 150 ms.
     */
    protected void expandView(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        // 10 dp in pixels, a margin kept below the view's bottom when auto-scrolling.
        final int dp10px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, fragment.getResources().getDisplayMetrics());

        // Height is set to 0 before the view becomes visible, so the first drawn frame shows
        // nothing rather than the full section.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so the section can still resize when
                // rows inside it appear or disappear later.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);

                // Scrolls when the view's bottom passes the visible part of the scroll view. With
                // a height of 800, scrollY 0 and bottom 900, 800 < 900, so it scrolls to 100 plus
                // 10 dp.
                if(fragment.scrollView.getHeight() < v.getBottom() - fragment.scrollView.getScrollY())
                    fragment.scrollView.scrollTo(0, v.getBottom() - fragment.scrollView.getHeight() + dp10px);

                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that the animation changes the view's bounds, since each frame changes
                // its layout height.
                return true;
            }
        };

        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Starts from the height measured in the last layout pass and shrinks it to nothing over about
     * 1 ms per dp, like expandView.
     */
    protected void collapseView(View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The view is set to GONE on the last frame instead of being given height 0. Its
                // layout height goes back to WRAP_CONTENT so it shows at full size when made visible.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // With initialHeight 200 at interpolatedTime 0.25 the height is 200 - 50 =
                    // 150.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
