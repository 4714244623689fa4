package com.cyvatro.android.activity.frw;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.melritix.viprepasswordvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence key field of the wizard's licence step. */
@RunWith(RobolectricTestRunner.class)
public class FrwActivity6LicTest {

	@Test
	public void keyMistypedWithACommaStaysInTheField() {
		FrwActivity_6_lic activity = Robolectric.buildActivity(FrwActivity_6_lic.class).setup().get();
		EditText field = (EditText) activity.findViewById(R.id.passwordField);

		// three groups, the third with a comma: no crash, and not a short key, so a fourth group starts
		field.setText("ABCDEF-123456-12,456");

		assertEquals("ABCDEF-123456-12,456-", field.getText().toString());
	}
}
