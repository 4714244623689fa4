/*
 * Turns a card type into a display name by reading a string resource through the given Android
 * Context, so the text follows the app's resource localization.
 */
package com.selvalix.spdb.iface.enums;

import android.content.Context;

import com.melritix.viprepasswordvault.R;

public class SPDBEnumsUtils {
	/**
	 * Each of the fifteen SPDBCardType constants has its own case, so for any current constant the
	 * result is a resource string. A null ccType throws NullPointerException at the switch,
	 * because switching on a null enum does that in Java.
	 */
	public static String creditCardTypeToString(Context context, SPDBCardType ccType) {
		String text = null;
		// Cases run in alphabetical order, not declaration order. A constant added to SPDBCardType
		// without a matching case falls through the switch and returns null.
		switch (ccType) {
			case spdb_cctAmericanExpress:
				text = context.getResources().getString(R.string.american_express);
				break;
			case spdb_cctCarteBancaire:
				text = context.getResources().getString(R.string.carte_bancaire);
				break;
			case spdb_cctCarteBlanche:
				text = context.getResources().getString(R.string.carte_blanche);
				break;
			case spdb_cctCarteBleue:
				text = context.getResources().getString(R.string.carte_bleue);
				break;
			case spdb_cctDelta:
				text = context.getResources().getString(R.string.delta);
				break;
			case spdb_cctDinersClub:
				text = context.getResources().getString(R.string.diners_club);
				break;
			case spdb_cctDiscover:
				text = context.getResources().getString(R.string.discover);
				break;
			case spdb_cctJCB:
				text = context.getResources().getString(R.string.jcb);
				break;
			case spdb_cctMaestro:
				text = context.getResources().getString(R.string.maestro);
				break;
			case spdb_cctMasterCard:
				text = context.getResources().getString(R.string.master_card);
				break;
			case spdb_cctSolo:
				text = context.getResources().getString(R.string.solo);
				break;
			case spdb_cctSwitch:
				text = context.getResources().getString(R.string.cct_switch);
				break;
			case spdb_cctUATP:
				text = context.getResources().getString(R.string.uatp);
				break;
			// The unknown type still maps to a displayable resource string, so it yields text
			// rather than null.
			case spdb_cctUnknown:
				text = context.getResources().getString(R.string.unknown);
				break;
			case spdb_cctVisa:
				text = context.getResources().getString(R.string.visa);
				break;
		}
		return text;
	}
}
