package com.cyvatro.android.misc.clipboardcompat;

import android.content.Context;
import android.os.Build;

/**
 * Class to get the correct {@link ClipboardManagerCompat}
 * In this file, the factory looks if API_LEVEL is greater than 10, and declare
 * the correct wrapper to use.
 */
public class ClipboardManagerCompatFactory {

	public static ClipboardManagerCompat create(Context context) {

		String aplLevelString = Build.VERSION.SDK;
		
		int iAplLevelInt = 0;

		try {
			// Build.VERSION.SDK is a string field. If it cannot be parsed, the level stays 0.
			iAplLevelInt = Integer.parseInt(aplLevelString);
			
		} catch (Exception e) {
			/* unparsable level: fall back to the pre-Honeycomb wrapper */
		}

		// Levels below HONEYCOMB use the older text clipboard wrapper. Honeycomb and later use the
		// content clipboard wrapper.
		if (iAplLevelInt < Build.VERSION_CODES.HONEYCOMB) {
			return new ClipboardManagerCompatImplHCBefore(context);
		} else {
			return new ClipboardManagerCompatImplHC(context);
		}

	}

}
