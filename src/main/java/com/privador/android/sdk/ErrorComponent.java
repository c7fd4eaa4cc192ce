/*
 * Maps each 3DS component that can be the source of an error to the one-letter code that getValue
 * returns.
 */
package com.privador.android.sdk;

enum ErrorComponent implements EnumValue {
    THREE_DS_SDK("C"),
    THREE_DS_SERVER("S"),
    DIRECTORY_SERVER("D"),
    ACS("A");

    private final String value;

    ErrorComponent(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
