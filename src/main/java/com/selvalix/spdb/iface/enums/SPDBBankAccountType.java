/*
 * Lists bank account types, with the unknown value first at ordinal 0.
 */
package com.selvalix.spdb.iface.enums;

/**
 * Represents SPDBBankAccountType
 */
public enum SPDBBankAccountType {
    spdb_batUnknown,

    spdb_batChecking,
    spdb_batSavings,
    spdb_batMoneyManager;

}
