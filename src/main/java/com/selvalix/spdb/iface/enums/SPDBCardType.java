/*
 * Lists credit card types, with the unknown value first at ordinal 0. SPDBEnumsUtils maps each
 * constant to a localized display name.
 */
package com.selvalix.spdb.iface.enums;

/**
 * Represents SPDBCardType
 */
public enum SPDBCardType {
	spdb_cctUnknown,

	spdb_cctVisa,
	spdb_cctMasterCard,
	spdb_cctAmericanExpress,
	spdb_cctDinersClub,
	spdb_cctDiscover,
	spdb_cctJCB,
	spdb_cctCarteBancaire,
	spdb_cctCarteBlanche,
	spdb_cctCarteBleue,
	spdb_cctDelta,
	spdb_cctSolo,
	spdb_cctSwitch,
	spdb_cctMaestro,
	spdb_cctUATP;

}
