/*
 * Creates and caches an open vault, opens LockPatternActivity in set mode and draws patterns on it
 * with synthetic touch events. Each drawing is checked against the stored setting and whether the
 * screen finishes. The test then marks the app locked and opens the same screen in unlock mode,
 * where the last toast tells a wrong pattern from a right one.
 */
package com.cyvatro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A pattern is set by drawing it twice alike, and then unlocks; a wrong one does not. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

	/** Drags a finger over the dots given ("1" top left to "9" bottom right), then lifts it. */
	private static void draw(Activity activity, String dots) {
		View grid = activity.findViewById(R.id.lockPatternView);
		// The cell size comes from the width alone and serves for both axes, so the grid is taken
		// as square.
		float cell = grid.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length(); i++) {
			// Dots run from 0 to 8, with column dot % 3 and row dot / 3, and each touch lands at
			// its cell's centre. For "5", dot 4 gives column 1 and row 1, at (1.5, 1.5) cells.
			int dot = dots.charAt(i) - '1';
			// The first dot starts the stroke and the rest move along it, with all events sharing
			// one time stamp.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					(dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void patternDrawnTwiceIsStoredAndThenUnlocks() {
		// An open vault in the cache, as after an unlock: the settings screens run only then.
		CyvaTroApp app = (CyvaTroApp) RuntimeEnvironment.getApplication();
		SPDBManager.setUsernamePassword(SPDBManager.DEFAULT_USERNAME, "master");
		SPDBManager m = new SPDBManager(app);
		m.create();
		m.open();
		app.cache(m);
		SharedPreferences settings = app.getSharedPreferences("sticky_password_settings", 0);
		Intent set = new Intent(app, LockPatternActivity.class).putExtra("set_lockpattern", true);
		LockPatternActivity setter = Robolectric.buildActivity(LockPatternActivity.class, set).setup().get();

		// Two different drawings leave nothing stored, and the screen stays open for another try.
		draw(setter, "1235");
		draw(setter, "1236");
		assertNull(settings.getString("lockpattern", null));
		assertFalse(setter.isFinishing());

		draw(setter, "1235");
		draw(setter, "1235");
		assertTrue(setter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
		assertNotNull(settings.getString("lockpattern", null));

		// With the locked flag set, an intent without the set extra opens the screen in unlock
		// mode.
		PINProtection.writeBoolean(PINProtection.LOCKED, true);
		LockPatternActivity unlock = Robolectric.buildActivity(LockPatternActivity.class).setup().get();
		draw(unlock, "1236");
		assertFalse(unlock.isFinishing());
		assertEquals(unlock.getString(R.string.invalid_lockpattern), ShadowToast.getTextOfLatestToast());

		draw(unlock, "1235");
		assertTrue(unlock.isFinishing());
		assertEquals(unlock.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast());
	}
}
