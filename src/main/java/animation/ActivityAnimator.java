package animation;

import android.app.Activity;

import com.melritix.viprepasswordvault.R;

/**
 * Screen transitions, looked up by name: the method "&lt;name&gt;Animation" applies the
 * transition called name to the activity that has just started another or finished.
 */
public class ActivityAnimator {

    /** The transition the screens use when none is asked for. */
    public static String defaultAnimation = "fade";

    public void fadeAnimation(Activity a) {
        a.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
