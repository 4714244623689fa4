/*
 * Shows the about screen, either full-screen or as a dimmed, dialog-sized window when started with
 * the "theme_dialog" extra. It displays the stored autofill version and a legal section. A
 * checkbox expands or collapses that section with height animations, scrolling so the growing
 * section stays in view. PIN protection is told of each resume and pause, including whether the
 * activity is finishing.
 */
package com.cyvatro.android.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontIdentitySectionCheckBox;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.melritix.viprepasswordvault.R;

public class AboutActivity extends SherlockActivity implements CyvaTroConstants {

	/**
	 * Set in onCreate; the expand animation reads scrollView to keep the growing section visible.
	 */
	private ScrollView scrollView;
	private AssetsFontIdentitySectionCheckBox legalCheckBox;
	private View legalLayout;
	private PINProtection pinProtection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // The theme is also chosen in this branch before super.onCreate, since a theme set after
        // it would not style the window.
        if (getIntent().getBooleanExtra("theme_dialog", false)) {
            // as dialog
            requestWindowFeature(8L); // has to be requested before super.onCreate

            // makes dialog behind dialog darker
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();

            params.height = ActionBar.LayoutParams.WRAP_CONTENT;
            // Width is 80% of the shorter screen side, e.g. 0.8 × 1080 = 864 px on a 1080×1920
            // display, so the window fits in either orientation.
            params.width = (int) (Math.min(width, height) * 0.8f);
            params.alpha = 1.0f;
            params.dimAmount = 0.75f;
            getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

            super.setTheme(R.style.Theme_StyledActionBarDialog);

        } else
            super.setTheme(R.style.Theme_StyledActionBar);

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 is both the default when nothing is stored and the trigger for the internal-version
        // label, so a stored 0 also shows the label.
        int currentVersion = prefs.getInt("autoFill_version_ffe", 0);

        TextView aFVersionView = (TextView) findViewById(R.id.autofillVersionView);

        if(currentVersion == 0)
            aFVersionView.setText(getText(R.string.af_version_internal));
        else
            aFVersionView.setText( ""+currentVersion);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // The activity title is wrapped in a span that draws it with the roboto_light asset font
        // before it goes on the action bar.
        SpannableString s = new SpannableString(getTitle());
        s.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"),
        		0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back_icon);
		actionBar.setTitle(s);
		
		legalCheckBox = (AssetsFontIdentitySectionCheckBox) scrollView.findViewById(R.id.legalCheckBox);
		legalLayout = scrollView.findViewById(R.id.legalLayout);
		legalCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The checkbox has already toggled when onClick runs, so checked means expand.
				if (legalCheckBox.isChecked())
					expandView(legalLayout);
				else
					collapseView(legalLayout);
			}
		});


        // onResume and onPause use this field, and both run only after onCreate has set it.
        this.pinProtection = new PINProtection(this);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        	case android.R.id.home:
    			finish();
    			return true;
        	default:
        		return super.onOptionsItemSelected(item);
    	}
	}

    @Override
    protected void onResume() {
        super.onResume();
        pinProtection.activityOnResume();
    }

    @Override
    protected void onPause() {
        // Called before super.onPause, passing whether the activity is going away for good rather
        // than just being covered.
        pinProtection.activityOnPause(isFinishing());
        super.onPause();
    }

    /**
     * Measures the view's full height, then animates its layout height from 0 up to that value.
     */
    protected void expandView(final View v) {
	    // Get the measured height of the view
	    v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    final int targetHeight = v.getMeasuredHeight();
	    final int dp10px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

	    // Set the height of the view
	    // to 0, so that it is not visible
	    v.getLayoutParams().height = 0;
	    // Make the view visible now
	    v.setVisibility(View.VISIBLE);

	    // Drive the expansion
	    Animation animation = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
		    // On the final frame the height becomes WRAP_CONTENT, so the section can still resize
		    // to later content instead of staying fixed at the measured pixels.
		    v.getLayoutParams().height = 
		       interpolatedTime == 1 ?
		           LayoutParams.WRAP_CONTENT
		         : (int)(targetHeight * interpolatedTime);
		    
			// If the view's bottom is below the visible part of scrollView, this scrolls so the
			// bottom plus 10 dp shows. For example, with height 800, scrollY 0 and bottom 900, it
			// scrolls to 900 - 800 + dp10px.
			if (scrollView.getHeight() < (v.getBottom() - scrollView.getScrollY()))
				scrollView.scrollTo(0, v.getBottom() - scrollView.getHeight() + dp10px);
		    v.requestLayout();

	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // Set the length of the animation,
	    // 1 dp per ms
	    animation.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    // Duration is height divided by density, e.g. 300 px at density 2 gives 150 ms.
	    v.startAnimation(animation);
	}

	protected void collapseView(final View v) {
	    // Uses the last measured height, the size the section had at its last layout pass.
	    final int initialHeight = v.getMeasuredHeight();

	    Animation animation = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // At the end the view is hidden with GONE while its layout height keeps its last
	            // small value; expandView resets the height to 0 before showing it again.
	            if(interpolatedTime == 1) {
	                v.setVisibility(View.GONE);
	            } else {	           
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	    
	    // Set the length of the animation,
	    // 1 dp per ms
	    animation.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    // Same duration formula as expandView, so collapsing a section takes as long as expanding
	    // it.
	    v.startAnimation(animation);
	}
	
}
