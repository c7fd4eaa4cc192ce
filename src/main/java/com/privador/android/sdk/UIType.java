/*
 * Challenge screen kinds, each mapped to the two-digit code getValue returns, from 01 for text to
 * 05 for HTML.
 */
package com.privador.android.sdk;

enum UIType implements EnumValue {
    TEXT("01"),
    SINGLE_SELECT("02"),
    MULTI_SELECT("03"),
    OOB("04"),
    HTML("05");

    private final String value;

    UIType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
