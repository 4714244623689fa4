/*
 * Lists genders, with the unknown value first at ordinal 0.
 */
package com.selvalix.spdb.iface.enums;

/**
 * Represents SPDBGender
 */
public enum SPDBGender {
    spdb_grUnknown,
    spdb_grMale,
    spdb_grFemale;

}
