/*
 * Cancellation reasons, each with the code getValue returns. Cancellation by the cardholder is the
 * only one.
 */
package com.privador.android.sdk;

enum ChallengeCancelEnumeration implements EnumValue {
    CANCEL_BY_CARDHOLDER("01");

    private final String value;

    ChallengeCancelEnumeration(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
