/*
 * Whether challenge information text is displayed, given as Y or N through getValue.
 */
package com.privador.android.sdk;

enum ChallengeInfoTextIndicator implements EnumValue {
    DISPLAY("Y"),
    NOT_DISPLAY("N");

    private final String value;

    ChallengeInfoTextIndicator(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
