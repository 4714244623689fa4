/*
 * Lists payment methods, with the unknown value first at ordinal 0.
 */
package com.selvalix.spdb.iface.enums;

/**
 * Represents SPDBPaymentMethod
 */
public enum SPDBPaymentMethod {
    spdb_pmUnknown,

    spdb_pmCash,
    spdb_pmWireTransfer,
    spdb_pmCheck,
    spdb_pmCreditCard,
    spdb_pmPayPal;

}
