/*
 * Lists marital statuses, with the unknown value first at ordinal 0.
 */
package com.selvalix.spdb.iface.enums;

public enum SPDBMStatus {
    spdb_msUnknown,
    spdb_msSingle,
    spdb_msMarried,
    spdb_msDivorced,
    spdb_msWidowed;

}
