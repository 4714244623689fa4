/*
 * Sets up the shared look and behaviour of the first-run screens. onCreate locks phones to
 * portrait and replaces the action bar title with a centred custom text view, which subclasses
 * fill through getTitleView. Each subclass supplies getHelpString; a non-null value adds a help
 * item to the options menu, and choosing that item shows the text in an alert. A simple password
 * scoring helper is also provided for subclasses.
 */
package com.cyvatro.android.activity.frw;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.fontviews.AssetsFontTextView;
import com.cyvatro.android.misc.MiscMethods;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FrwAbstractActivity extends SherlockActivity {

    private AssetsFontTextView title;

    /**
     * Returns null until onCreate has run, so subclasses call it only after super.onCreate.
     */
    public AssetsFontTextView getTitleView() {
        return title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only non-tablets are locked to portrait; tablets keep whatever orientation the system
        // chooses.
        if (!MiscMethods.isTablet(FrwAbstractActivity.this)) {
            FrwAbstractActivity.this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        title = new AssetsFontTextView(this);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        titleParams.gravity = Gravity.CENTER;
        title.setLayoutParams(titleParams);
        title.setTextAppearance(FrwAbstractActivity.this, R.style.TextAppearance_Sherlock_Widget_ActionBar_Title);
        title.setGravity(Gravity.CENTER);

        FrameLayout frame = new FrameLayout(FrwAbstractActivity.this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameParams.gravity = Gravity.CENTER;
        frame.setLayoutParams(frameParams);

        frame.addView(title);

        // The custom view takes over the title area: the built-in title is emptied and the icon
        // made transparent so only the centred view shows.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(frame);
        actionBar.setTitle("");
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    /**
     * Counts one point each for a lowercase letter, an uppercase letter, a digit and a length of
     * at least eight, giving 0 to 4; for example "abcDEF12" scores 4 and "abc" scores 1.
     */
    protected int getPasswordStrength(String password) {

        int score = 0;

        Pattern pattern = Pattern.compile(".*[a-z].*");
        Matcher matcher = pattern.matcher(password);
        if (matcher.matches()) {
            score++;
        }

        pattern = Pattern.compile(".*[A-Z].*");
        matcher = pattern.matcher(password);
        if (matcher.matches()) {
            score++;
        }

        pattern = Pattern.compile(".*[0-9].*");
        matcher = pattern.matcher(password);
        if (matcher.matches()) {
            score++;
        }

        if (password.length() >= 8) {
            score++;
        }

        return score;
    }

    /**
     * Strong only when all four checks pass, so "abcdefgh1", which has no uppercase letter, scores
     * 3 and fails.
     */
    protected boolean isPasswordStrong(String password) {
        return getPasswordStrength(password) >= 4;
    }

    abstract public SpannableString getHelpString();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getHelpString is called here and again when help is picked, so it should return
        // equivalent text each time; a null result leaves the menu without the help item.
        if (getHelpString() != null) {
            getSupportMenuInflater().inflate( com.melritix.viprepasswordvault.R.menu.activity_frw, menu );
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case com.melritix.viprepasswordvault.R.id.menu_help:
                MiscMethods.showAlert(  1,
                                        getResources().getString(com.melritix.viprepasswordvault.R.string.help),
                                        getHelpString(),
                                        FrwAbstractActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
